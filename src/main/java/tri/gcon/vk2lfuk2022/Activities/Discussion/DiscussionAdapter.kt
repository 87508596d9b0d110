/*
 * Fills a RecyclerView with DiscussionObj items, using each item's type string to pick one of two
 * row kinds. getItemViewType maps "discussion" to 0 and every other type to 1. onCreateViewHolder
 * inflates discussion_item or news_item_empty from that number. onBindViewHolder branches on the
 * type string again: "error" shows a connection message and any other non-discussion type shows
 * the empty-list text. Tapping a discussion row calls openDiscussionDetail on the context, so the
 * context has to be a DiscussionActivity.
 */
package tri.gcon.vk2lfuk2022.Activities.Discussion

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import tri.gcon.vk2lfuk2022.R

class DiscussionAdapter(private val items: List<DiscussionObj>, val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolderDiscussion(view: View) : RecyclerView.ViewHolder(view) {
       val rootBox: ConstraintLayout = view.findViewById(R.id.root_box)
       val time: TextView = view.findViewById(R.id.discussion_time)
       val text: TextView = view.findViewById(R.id.discussion_text)
       val participant: TextView = view.findViewById(R.id.participant_name)
       val replies: TextView = view.findViewById(R.id.replies_count)
    }

    class ViewHolderEmpty(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.empty_text)
    }

    var error = false

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // For example, "error" and "empty" both give 1 and share ViewHolderEmpty.
        return if(item.type != "discussion") 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            val view: View = LayoutInflater.from(context).inflate(R.layout.discussion_item, parent, false)
            ViewHolderDiscussion(view)
        } else {
            val view: View = LayoutInflater.from(context).inflate(R.layout.news_item_empty, parent, false)
            ViewHolderEmpty(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemDiscussion = items[position]
        // The strings here must agree with getItemViewType, or the holder cast fails with a
        // ClassCastException.
        when (itemDiscussion.type) {
            "discussion" ->  {
                initDiscussion(holder as ViewHolderDiscussion, position)
            }
            "error" -> {
                initError(holder as ViewHolderEmpty)
            }
            else -> {
                initEmpty(holder as ViewHolderEmpty)
            }
        }
    }

    private fun initDiscussion(holder: ViewHolderDiscussion, position: Int){
        val data = items[position]
        holder.text.text = data.text
        holder.participant.text = data.participantName
        holder.time.text = data.time
        // The reply count is shown exactly as stored, with no formatting.
        holder.replies.text = data.count
        // The listener captures this position's item, so each rebind replaces it with the current
        // row's data.
        holder.itemView.setOnClickListener {
            (context as DiscussionActivity).openDiscussionDetail(data.id, data.participantName, data.time, data.text)
        }
    }

    private fun initEmpty(holder: ViewHolderEmpty){
        // The non-null assertion throws if the adapter was built with a null context.
        holder.text.text = context!!.getString(R.string.empty_live_questions)
    }

    private fun initError(holder: ViewHolderEmpty){
        holder.text.text = context!!.getString(R.string.check_internet_connection)
    }

    override fun getItemCount(): Int {
        // Placeholder items such as "error" count as rows too.
        return items.size
    }
}
