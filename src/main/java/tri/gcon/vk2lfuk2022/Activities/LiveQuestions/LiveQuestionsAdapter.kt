/*
 * Renders the live-questions list with two row layouts. Question rows show text, participant and
 * time, and every other row type shares one placeholder layout whose message depends on the type.
 * The item list is the activity's own mutable list and is read on each bind, so the view reflects
 * changes once the activity calls a notify method.
 */
package tri.gcon.vk2lfuk2022.Activities.LiveQuestions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import tri.gcon.vk2lfuk2022.R

/**
 * These extension lookups call findViewById on each access; the holders read them once at
 * construction.
 */
private val View.root_box: ConstraintLayout get() = findViewById(R.id.root_box)
private val View.question_time: TextView get() = findViewById(R.id.question_time)
private val View.question_text: TextView get() = findViewById(R.id.question_text)
private val View.participant_name: TextView get() = findViewById(R.id.participant_name)
private val View.empty_text: TextView get() = findViewById(R.id.empty_text)

class LiveQuestionsAdapter(private val items : List<LiveObj>, val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  var error = false
  override fun getItemCount(): Int {
    return items.size
  }

  // Type 0 means a question row and 1 means anything else. onCreateViewHolder and the casts in
  // onBindViewHolder rely on this same mapping, so a new type must be added in all three places.
  override fun getItemViewType(position: Int): Int {
    return if (items[position].type == "question") 0 else 1
  }

  // Inflates the item views
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return if (viewType == 0) {
      ViewHolderQuestion(LayoutInflater.from(context).inflate(R.layout.live_questions_item, parent, false))
    }else {
      ViewHolderEmpty(LayoutInflater.from(context).inflate(R.layout.news_item_empty, parent, false))
    }
  }

  // Binds each item in the list to a view
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

    val item = items[position]
    val type = item.type
    // "error" shows the connection message; any other non-question type, including "empty", shows
    // the no-questions text.
    when(type) {
      "question" -> {
        initLiveQuestions(holder as ViewHolderQuestion, position)
      }
      "error" -> {
        initError(holder as ViewHolderEmpty)
      }
      else -> {
        initEmpty(holder as ViewHolderEmpty)
      }
    }
  }

  private fun initLiveQuestions(holder: ViewHolderQuestion, position: Int) {
    val item = items[position]
    holder.text.text = item.text
    holder.participant.text = item.participantName
    holder.time.text = item.time

  }

  private fun initEmpty(holder: ViewHolderEmpty) {
    holder.text.text = context!!.getString(R.string.empty_live_questions)
  }

  private fun initError(holder: ViewHolderEmpty) {
    holder.text.text = context!!.getString(R.string.check_internet_connection)
  }

  // Holds the views of a question item
  class ViewHolderQuestion(view: View) : RecyclerView.ViewHolder(view) {
    val rootBox: ConstraintLayout = view.root_box
    val time: TextView = view.question_time
    val text: TextView = view.question_text
    val participant: TextView = view.participant_name
  }

  // Shared by the error and empty rows; only the message text differs between them.
  class ViewHolderEmpty(view: View) : RecyclerView.ViewHolder(view) {
    val text: TextView = view.empty_text
  }
}
