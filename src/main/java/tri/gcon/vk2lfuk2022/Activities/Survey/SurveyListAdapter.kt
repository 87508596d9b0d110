/*
 * Adapter that renders a survey list in a RecyclerView, with one row per SurveyListObj and the row
 * chosen by the item's type string. getItemViewType turns that string into a view type, and
 * onCreateViewHolder inflates a layout for it: the survey row for "default" and "success", and the
 * empty-message row for everything else. onBindViewHolder reads the type string again and casts
 * the holder to match, so the two mappings must stay in step. Clicks and the single-item auto-open
 * call into SurveyActivity, so the context must be that activity.
 */
package tri.gcon.vk2lfuk2022.Activities.Survey

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import tri.gcon.vk2lfuk2022.R

/**
 * Context is nullable here, but every bind dereferences it with !!, and clicks cast it to
 * SurveyActivity.
 */
class SurveyListAdapter (private val items: List<SurveyListObj>, val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    var error = false
    /**
     * Belongs to this adapter instance, so a new adapter built for a refreshed list starts at
     * false and can auto-open again.
     */
    private var opened = false


    override fun getItemViewType(position: Int): Int {

        // Any other string, such as "error", maps to 3, which gets the empty layout and the
        // internet-connection message.
        return when (items[position].type) {
            "default" -> 0
            "success" -> 1
            "empty" -> 2
            else -> 3
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            ViewHolderSurvey(
                LayoutInflater.from(context).inflate(R.layout.survey_list_item, parent, false)
            )
        } else if (viewType == 1) {
            ViewHolderSurvey(
                LayoutInflater.from(context).inflate(R.layout.survey_list_item, parent, false)
            )
        } else {
            ViewHolderEmpty(
                LayoutInflater.from(context).inflate(R.layout.news_item_empty, parent, false)
            )
        }
    }

    /**
     * The casts hold only because "default" and "success" are the only types given
     * ViewHolderSurvey in onCreateViewHolder. A new type string needs a matching branch there too.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (items[position].type) {
            "default" -> initSurvey(holder as ViewHolderSurvey, items[position])
            "success" -> initSurveySuccess(holder as ViewHolderSurvey, items[position])
            "empty" -> initEmpty(holder as ViewHolderEmpty)
            else -> initError(holder as ViewHolderEmpty)
            }
    }

    /**
     * Pending survey: the anonymous flag picks the anonymous or identify label, and a tap opens
     * the survey fragment for this item.
     */
    private fun initSurvey(holder: ViewHolderSurvey, itemSurvey: SurveyListObj) {
        holder.name.text = itemSurvey.name
        holder.time.text = itemSurvey.time
        if (itemSurvey.anonymous) {
            holder.anonymous.text = context!!.getString(R.string.anonymous)
        }
        else {
            holder.anonymous.text = context!!.getString(R.string.identify)
        }

        holder.itemView.setOnClickListener{

            (context as SurveyActivity).startSurveyFragment(itemSurvey)

        }

        // A single survey in the list is opened right away, once, so Back returns to the list
        if (items.size == 1 && !opened) {
            opened = true
            (context as SurveyActivity).startSurveyFragment(itemSurvey)
        }

        holder.icon.setImageDrawable(context.getDrawable(R.drawable.iconsurvey))
    }

    /**
     * Completed survey: same labels, but a tap only shows a toast and the confirm icon replaces
     * the survey icon.
     */
    private fun initSurveySuccess(holder: ViewHolderSurvey, itemSurvey: SurveyListObj) {
        holder.name.text = itemSurvey.name
        holder.time.text = itemSurvey.time
        if (itemSurvey.anonymous) {
            holder.anonymous.text = context!!.getString(R.string.anonymous)
        }
        else {
            holder.anonymous.text = context!!.getString(R.string.identify)
        }

        holder.itemView.setOnClickListener{

            (context as SurveyActivity).createToast(context.getString(R.string.toast_survey_completed))

        }
        holder.icon.setImageDrawable(context.getDrawable(R.drawable.iconconfirm))
    }




    /**
     * Bound for every type other than "default", "success" and "empty".
     */
    private fun initError(holder: ViewHolderEmpty) {
        holder.text.text = context!!.getString(R.string.check_internet_connection)
    }

    private fun initEmpty(holder: ViewHolderEmpty) {
        holder.text.text = context!!.getString(R.string.survey_empty)
    }

    class ViewHolderEmpty (view: View) : RecyclerView.ViewHolder(view){
        val text: TextView = view.findViewById(rs2022.R.id.empty_text)
    }

    override fun getItemCount(): Int {
       return items.size
    }
    class ViewHolderSurvey(view: View) : RecyclerView.ViewHolder(view){
        val rootBox: ConstraintLayout = view.findViewById(rs2022.R.id.root_box)
        val time: TextView = view.findViewById(rs2022.R.id.survey_time)
        val name: TextView = view.findViewById(rs2022.R.id.survey_name)
        val anonymous: TextView = view.findViewById(rs2022.R.id.anonymous)
        val icon: ImageView = view.findViewById(rs2022.R.id.survey_icon)
    }
}
