/*
 * Shows one survey question as a list: position 0 is a header with the question's name,
 * description and optional image, and each later position shows one entry of items, either a
 * checkable option or a free-text field. Tapping an option flips the checked flag on its OptionObj
 * and changes the answer counter held by the SurveyFragment, which also supplies the maximum. Text
 * typed into an input row is written back into that OptionObj's name. getAnswers later reads those
 * same objects, so they carry the state from binding and clicks through to submission.
 */
package tri.gcon.vk2lfuk2022.Activities.Survey

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import org.json.JSONArray

import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.SurveyCheckBox

class SurveyQuestionAdapter(private val question: QuestionObj, private val items: List<OptionObj>, val context: Context?, val fragment: SurveyFragment) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var error = false

    // 1 = question header, 2 = selectable option, 3 = free text input
    override fun getItemViewType(position: Int): Int {
        Log.e("position", position.toString())
        // The header takes position 0, so item rows are shifted by one: position 3 reads items[2].
        // Any type other than "option" falls to the text-input row.
        return if (position == 0) {
            1
        } else if (items[position - 1].type == "option")
            2
        else
            3
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            1 -> {
                val v = LayoutInflater.from(context).inflate(R.layout.survey_question_item, parent, false)
                ViewHolderQuestion(v)
            }
            2 -> {
                val v = LayoutInflater.from(context).inflate(R.layout.survey_option_item, parent, false)
                ViewHolderOption(v)
            }
            else -> {
                val v = LayoutInflater.from(context).inflate(R.layout.survey_input_option_item, parent, false)
                ViewHolderInputOption(v)
            }
        }
    }

    /**
     * Must choose the branch by the same test as getItemViewType, or the holder casts below fail.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            initQuestion(holder as ViewHolderQuestion)
        } else if (items[position - 1].type != "option") {
            initInputOption(holder as ViewHolderInputOption, items[position - 1])
        } else {
            initOption(holder as ViewHolderOption, items[position - 1])
        }
    }

    class ViewHolderQuestion(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.question_name)
        val description: TextView = view.findViewById(R.id.question_description)
        val image: ImageView = view.findViewById(R.id.image)
    }

    class ViewHolderOption(view: View) : RecyclerView.ViewHolder(view) {

        val checkbox: SurveyCheckBox = view.findViewById(R.id.checkbox)
        val name: TextView = view.findViewById(R.id.option_name)

    }

    class ViewHolderInputOption(view: View) : RecyclerView.ViewHolder(view) {
        val input: EditText = view.findViewById(R.id.input)
        /**
         * Kept on the holder so that a later bind of the recycled row can detach it.
         */
        var watcher: TextWatcher? = null
    }

    private fun initQuestion(holder: ViewHolderQuestion) {
        holder.name.text = question.name
        holder.description.text = question.description

        // The image is fetched through Glide by question id from the server, and context must be
        // non-null here.
        if (question.image) {
            Glide.with(context!!)
                    .load(gConApp.settings.SERVER_URL() + "survey/question/" + question.id + "/image")
                    .into(holder.image)
            holder.image.visibility = View.VISIBLE
        } else {
            holder.image.visibility = View.GONE
        }

        if (question.description.isNotEmpty()) {
            holder.description.visibility = View.VISIBLE
        } else {
            holder.description.visibility = View.GONE
        }
    }

    private fun initOption(holder: ViewHolderOption, option: OptionObj) {

        holder.name.text = option.name
        // Recycled rows take their checkbox state from the model on every bind, not from the
        // option shown before.
        holder.checkbox.changeChecked(option.checked)

        // The listener is replaced on each bind and captures this option. Example with a maximum
        // of 2 and a count of 2: tapping an unchecked option only shows a toast, while tapping a
        // checked one clears it and drops the count to 1.
        holder.itemView.setOnClickListener {
            if (option.checked) {
                fragment.currentAnswersCount -= 1
                option.checked = false
                holder.checkbox.changeChecked(option.checked)
            } else {
                // Requires context to be an UpdateActivity for the toast.
                if (fragment.currentAnswersCount == fragment.maximumAnswers) {
                    (context as UpdateActivity).createToast(context.getString(R.string.reached_maximum_answers) + ".");
                } else {
                    fragment.currentAnswersCount += 1
                    option.checked = true
                    holder.checkbox.changeChecked(option.checked)
                }
            }
        }

    }

    private fun initInputOption(holder: ViewHolderInputOption, option: OptionObj) {
        // The watcher of an earlier bind goes first, so the reset below cannot write into its option.
        holder.watcher?.let { holder.input.removeTextChangedListener(it) }
        holder.input.setText("")
        holder.input.append(option.name)

        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                // Every edit is stored in option.name, which getAnswers sends for text questions.
                option.name = holder.input.text.toString()
            }
        }
        // Added only after the reset and refill above, so that text write reaches no watcher.
        holder.input.addTextChangedListener(holder.watcher)
    }

    /**
     * Collects the ids of checked options for "options" questions and the first item's non-empty
     * text for "text" questions. Any other type returns an empty array.
     */
    fun getAnswers(): JSONArray {
        val selectedAnswers = JSONArray()
        if (question.type == "options") {
            for (option in items) {
                if (option.checked) {
                    selectedAnswers.put(option.id)
                }
            }
        } else if (question.type == "text") {
            // Text questions depend on the first item holding the typed answer, so items must not
            // be empty here.
            if (items[0].name.isNotEmpty()) {
                selectedAnswers.put(items[0].name)
            }
        }
        return selectedAnswers
    }

    /**
     * One header row plus one row per item, so 3 items give 4 rows. An "empty" question shows no
     * rows at all.
     */
    override fun getItemCount(): Int {
        if (question.type == "empty")
            return 0
        return items.size + 1
    }

}
