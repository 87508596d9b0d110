/*
 * Shows each Session from a Realm query result as a RecyclerView row with name, time range, hall,
 * presentation count, a colored primary-tag stripe and tag chips. onCreateViewHolder inflates
 * session_item, ViewHolder looks up its child views once, and onBindViewHolder fills them for a
 * position. Because holders are recycled, each optional part is set both ways (shown or gone,
 * chips cleared first), so nothing from an earlier session stays. When the global filter is
 * active, a row is covered by an overlay unless the session has at least one of the filter tags.
 */
package tri.gcon.vk2lfuk2022.Fragments.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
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
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.Objects.Tag
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.TagView

class SessionsListAdapter(private val items: RealmResults<Session>, val context: Context?) : RecyclerView.Adapter<SessionsListAdapter.ViewHolder>() {

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val session = items[position]!!

        // bind data
        holder.tvSessionName.text = session.name
        // Joins the two raw strings, e.g. "09:00" and "10:30" become "09:00 - 10:30".
        holder.tvSessionTime.text = session.time_from + " - " + session.time_to
        holder.tvSessionHall.text = session.hall()?.name

        Log.e("Abstract", session.abstractum)

        // The badge appears only for a positive count; with zero presentations the whole box is
        // GONE, so it takes no layout space.
        if (session.getPresentationsCount() > 0) {
            holder.tvPresentationCount.text = session.getPresentationsCount().toString()
            holder.presentationCountBox.visibility = View.VISIBLE
        } else {
            holder.presentationCountBox.visibility = View.GONE
        }


        // bind primary tag
        val gradientDrawable = holder.primaryTagColor.background.mutate() as GradientDrawable
        // mutate() above gives this row its own drawable state, so setting the color does not
        // repaint other rows sharing that background. Without a primary tag the neutral border
        // color is used.
        if (session.primaryTag == null) {
            gradientDrawable.setColor(context!!.getColor(R.color.item_border))
        }
        else {
            // The tag's color string must be in a form Color.parseColor accepts, such as
            // "#RRGGBB".
            gradientDrawable.setColor(Color.parseColor(session.primaryTag!!.color))
        }

        // bind tags
        if (session.tags.size > 0) {
            holder.sessionTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            // Chips from the recycled row are removed before one TagView per tag is added;
            // otherwise chips would pile up.
            holder.sessionTagsLayoutBox.removeAllViews()
            for (tag in session.tags) {
                holder.sessionTagsLayoutBox.addView(TagView(context!!, tag.slug, tag.color))
            }
        } else {
            holder.sessionTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.sessionTagsLayoutBox.removeAllViews()
        }

        // on click open detail of Session
        holder.itemView.setOnClickListener {
            (context as Programme).startSessionInfo(session)
        }

        // if app has active some filter - block item for others
        if (gConApp.settings.activeFilter) {
            // The overlay starts visible and is removed at the first filter tag found in the
            // session's tags. For example, filter {A, B} and session tags {B} leave the row
            // uncovered.
            holder.boxOverlay.visibility = View.VISIBLE
            for (item in gConApp.settings.filterTag) {
                if (session.tags.contains(item)) {
                    holder.boxOverlay.visibility = View.GONE
                    break
                }
            }
        } else {
            holder.boxOverlay.visibility = View.GONE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SessionsListAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.session_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * Child views are found once per holder, so each bind skips the findViewById lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        // views
        val primaryTagColor: View = view.findViewById(rs2022.R.id.primary_tag)
        val tvSessionName: TextView = view.findViewById(rs2022.R.id.session_name)
        val tvSessionTime: TextView = view.findViewById(rs2022.R.id.session_time)
        val tvSessionHall: TextView = view.findViewById(rs2022.R.id.session_hall)
        val sessionTagsBox: LinearLayout = view.findViewById(rs2022.R.id.tags_box)
        val sessionTagsLayoutBox: LinearLayout = view.findViewById(rs2022.R.id.tags_layout_box)
        val separator2: View = view.findViewById(rs2022.R.id.separator2)
        val tvPresentationCount: TextView = view.findViewById(rs2022.R.id.presentation_count)
        val presentationCountBox: LinearLayout = view.findViewById(rs2022.R.id.presentation_count_box)
        val rootBox: ConstraintLayout = view.findViewById(rs2022.R.id.root_box)
        val boxOverlay: RelativeLayout = view.findViewById(rs2022.R.id.box_overlay)
    }
}
