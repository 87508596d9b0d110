/*
 * Shows a live Realm query of topics as rows in a RecyclerView. onCreateViewHolder inflates a
 * topic_item row and ViewHolder looks up its child views once, then onBindViewHolder fills those
 * views for each position and shows or hides the time, poster count and tag sections. Dimming
 * reads the shared filter state in gConApp.settings. A tap passes the topic id to the host
 * activity, so the context given to the adapter must be a Programme.
 */
package tri.gcon.vk2lfuk2022.Fragments.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Topic
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.TagView

class TopicListAdapter(private val items: RealmResults<Topic>, val context: Context?) : RecyclerView.Adapter<TopicListAdapter.ViewHolder>() {


    /**
     * The count is read from the results on every call rather than stored, so it follows the
     * query's current size.
     */
    override fun getItemCount() = items.size


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.topic_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Position runs from 0 until getItemCount; the non-null assertion throws if the element at
        // that position is null.
        val item = items[position]!!
        
        holder.tvTopicName.text = item.name
        
        
        //time and day
        if (item.day != null) {
            holder.timeLayout.visibility = View.VISIBLE
            holder.separator1.visibility = View.VISIBLE

            // Produces the formatted day, two spaces, then the start and end times joined by " -
            // ".
            holder.tvTopicTime.text = "${item.day!!.formatString()}  ${item.time_from} - ${item.time_to}"

        } else {
            // Rows are recycled, so both views must be hidden here explicitly, or a row reused
            // from a topic with a day would keep showing the old time.
            holder.separator1.visibility = View.GONE
            holder.timeLayout.visibility = View.GONE

        }


        //presentation count
        if (item.getPostersCount() > 0) {
            holder.tvPosterCount.text = item.getPostersCount().toString()
            holder.presentationCountBox.visibility = View.VISIBLE
        } else {
            holder.presentationCountBox.visibility = View.GONE

        }

        //primary tag
        val sd = holder.primaryTagColor.background.mutate() as GradientDrawable
        // The background was mutated first so that recolouring it affects only this row and not
        // other rows sharing the same drawable state. Color.parseColor throws
        // IllegalArgumentException if the tag colour string is not a valid colour.
        if (item.primaryTag == null) {

            sd.setColor(context!!.getColor(R.color.item_border))
        } else {

            sd.setColor(Color.parseColor(item.primaryTag!!.color))
        }


        //other tags
        if (item.tags.size > 0) {
            holder.topicTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            // Clearing first matters because a recycled holder still holds the previous topic's
            // TagViews, which would otherwise pile up.
            holder.topicTagsLayoutBox.removeAllViews()
            for (tag in item.tags) {
                holder.topicTagsLayoutBox.addView(TagView(context!!, tag.slug, tag.color))
            }
        } else {
            holder.topicTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.topicTagsLayoutBox.removeAllViews()
        }

        // dim topics that match none of the active filter tags
        if (gConApp.settings.activeFilter) {

            // The overlay starts visible and the first matching filter tag hides it. For example,
            // with filter tags {A, B} and topic tags {B}, the loop hides the overlay on B and
            // stops. With filterWithoutTag set, untagged topics are also left undimmed.
            holder.overlayBox.visibility=View.VISIBLE
            for (tag in gConApp.settings.filterTag) {
                if (item.tags.contains(tag)) {
                    holder.overlayBox.visibility=View.GONE
                    break
                }
            }
            if (gConApp.settings.filterWithoutTag){
                if (item.tags.isEmpty()){
                    holder.overlayBox.visibility=View.GONE
                }
            }

        } else {
            holder.overlayBox.visibility=View.GONE
        }


        // The cast throws if the context is not a Programme, and the id assertion throws if the
        // topic has no id.
        holder.itemView.setOnClickListener {
            (context as Programme).startTopicInfo(item.id!!)
        }
    }


    /**
     * Looks up every child view once when the holder is created, so binding a reused row does not
     * repeat the findViewById calls.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val primaryTagColor: View = view.findViewById(rs2022.R.id.primary_tag)
        val tvTopicName: TextView = view.findViewById(rs2022.R.id.topic_name)
        val tvTopicTime: TextView = view.findViewById(rs2022.R.id.topic_time)
        val timeLayout: LinearLayout = view.findViewById(rs2022.R.id.time_layout)

        val topicTagsBox: LinearLayout = view.findViewById(rs2022.R.id.tags_box)
        val topicTagsLayoutBox: LinearLayout = view.findViewById(rs2022.R.id.tags_layout_box)
        
        val separator2: View = view.findViewById(rs2022.R.id.separator2)
        val separator1: View = view.findViewById(rs2022.R.id.separator1)
        val tvPosterCount: TextView = view.findViewById(rs2022.R.id.presentation_count)
        val presentationCountBox: LinearLayout = view.findViewById(rs2022.R.id.presentation_count_box)


        val rootBox: ConstraintLayout = view.findViewById(rs2022.R.id.root_box)
        val overlayBox:RelativeLayout=view.findViewById(rs2022.R.id.topic_box_overlay)

    }
}
