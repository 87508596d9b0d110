/*
 * Renders a personal programme list in a RecyclerView, drawing each Personal entry from one of its
 * presentation, session, poster or topic. onBindViewHolder picks that object by a fixed priority
 * and hands it to one init method. The init method fills the shared ViewHolder fields: time range,
 * type label and icon, primary-tag colour, tags, speakers or authors, a countdown when today is
 * set, and filter shading. Several decisions look only at the entry directly above. A presentation
 * or poster sharing its parent with that row drops its time header, and a time overlap with that
 * row shows a warning icon. Row clicks are routed to the hosting Programme activity, so the
 * context must be a Programme.
 */
package tri.gcon.vk2lfuk2022.Fragments.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Personal
import tri.gcon.vk2lfuk2022.Objects.Poster
import tri.gcon.vk2lfuk2022.Objects.Presentation
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.Objects.Topic
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.ParticipantRow
import tri.gcon.vk2lfuk2022.UI.TagView

/**
 * Positions index straight into items as given. The today flag turns on the minutes-until-start
 * countdown in every init method, and a null list counts as empty.
 */
class PersonalAdapter (private val items: List<Personal>?, val context: Context, val today: Boolean) :
    RecyclerView.Adapter<PersonalAdapter.ViewHolder>() {


    /**
     * A null list gives zero, so RecyclerView never asks to bind a row, and the items!! reads in
     * the bind and check methods are only reached for a non-null list.
     */
    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    /**
     * Every row inflates the same personal_item layout and no view types are defined, so all four
     * kinds share one holder and must reset whatever they change.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonalAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.personal_item, parent, false)
        return ViewHolder(view)
    }

    /**
     * The object to render is chosen in the order presentation, session, poster, topic, so an
     * entry holding both a presentation and its session is drawn as the presentation.
     */
    override fun onBindViewHolder(holder: PersonalAdapter.ViewHolder, position: Int) {
        val item = items!![position]


        // An entry with none of the four objects shows the empty-personal text and hides the item
        // card. Since the views are recycled, a real entry first undoes what another row set: the
        // hidden card and point, and a session's alert colours.
        if (item.presentation == null && item.session == null && item.topic==null && item.poster == null){
            holder.sessionTime.text = context.getString(R.string.empty_personal)
            holder.personalItem.visibility = View.GONE
            holder.lastline.visibility = View.GONE
        } else {
            holder.personalItem.visibility = View.VISIBLE
            holder.personalPoint.visibility = View.VISIBLE
            holder.personalBox.background = null
            holder.sessionTime.background = null
            holder.sessionTime.setTextColor(context.getColor(R.color.white))

            // Only the final row shows the bottom padding and hides the connecting line. For
            // example, with five items, position 4 gets paddingBox and positions 0 to 3 get
            // lastline.
            if (position==itemCount-1){
                holder.paddingBox.visibility = View.VISIBLE
                holder.lastline.visibility = View.GONE
            } else {
                holder.paddingBox.visibility = View.GONE
                holder.lastline.visibility = View.VISIBLE
            }


            if (item.presentation != null) {
                initPresentation(holder, position,item.presentation!!)
            } else if (item.session != null) {
                initSession(holder,position,  item.session!!)
            } else if (item.poster != null)
            {
                initPoster(holder,position,item.poster!!)
            } else if (item.topic != null){
                initTopic(holder,position,item.topic!!)
            }
        }
    }

    /**
     * Draws a session row. The overlap check against the row above switches the point icon, the
     * alert shapes and the text colour together, which is why those are cleared first for the
     * no-collision case.
     */
    private fun initSession(holder: PersonalAdapter.ViewHolder, position: Int, item: Session) {
        holder.personalBox.background = null
        holder.sessionTime.background = null
        holder.sessionTime.setTextColor(context.getColor(R.color.white))
        if (checkCollisions(position, item.time_from, item.time_to)){
            holder.personalPoint.setImageDrawable(context.getDrawable(R.drawable.icontimewarning))
            holder.personalBox.background = context.getDrawable(R.drawable.personal_bubble_alert_shape)
            holder.sessionTime.background = context.getDrawable(R.drawable.personal_time_alert_shape)
            holder.sessionTime.setTextColor(context.getColor(R.color.personal_alert))
        } else {
            holder.personalPoint.setImageDrawable(context.getDrawable(R.drawable.iconadtimeline))
        }

        // mutate() gives this view its own drawable state, so setting the colour does not spread
        // to other views inflated from the same background resource. parseColor throws if the tag
        // colour is not a colour string it accepts.
        val primaryShape = holder.primaryTagColor.background.mutate() as GradientDrawable

        if (item.primaryTag == null){
            primaryShape.setColor(context.getColor(R.color.item_border))
        } else {
            primaryShape.setColor(Color.parseColor(item.primaryTag!!.color))
        }



        // hall() must return non-null or the !! throws. The run of spaces separates the time range
        // from the hall name inside one text view.
        holder.sessionTime.text = item.time_from+" - "+item.time_to+"          "+item.hall()!!.name



        holder.personalType.text = context.getString(R.string.session)
        holder.personalTypeIcon.setImageDrawable(context.getDrawable(R.drawable.iconsession))

        holder.personalName.text = item.name

        // The tag row is emptied before refilling because a recycled holder still carries the
        // previous row's TagViews.
        if (item.tags.size>0){
            holder.tagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.tagsLayoutBox.removeAllViews()
            for (tag in item.tags){
                holder.tagsLayoutBox.addView(TagView(context,tag.slug,tag.color))
            }
        } else {
            holder.tagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.tagsLayoutBox.removeAllViews()
        }

        // The countdown is hidden first and shown only when calculateRestTime returns a value,
        // meaning the start lies 0 to 60 minutes ahead. Under 10 minutes it uses the alert colour
        // and warning icon, so 7 min is shown as an alert and 10 min in green.
        if (today){
            holder.timeBox.visibility = View.GONE

            val restTime = calculateRestTime(item.time_from!!)

            if (restTime == null){
                holder.timeBox.visibility = View.GONE
            } else {
                holder.restTime.text = "$restTime min "
                if (restTime < 10) {
                    holder.restAlert.visibility = View.VISIBLE
                    holder.restTime.setTextColor(context.getColor(R.color.alert))
                } else {
                    holder.restAlert.visibility = View.GONE
                    holder.restTime.setTextColor(context.getColor(R.color.personal_green))
                }
                holder.timeBox.visibility = View.VISIBLE
            }
        }

        // With the tag filter on, the card starts as inactive. It becomes active as soon as any
        // one filter tag is among the item's tags, matched through contains and therefore equals.
        if (gConApp.settings.activeFilter){
            holder.personalItem.background = context.getDrawable(R.drawable.item_shape_inactive)
            for (tag in gConApp.settings.filterTag){
                if (item.tags.contains(tag)){
                    holder.personalItem.background = context.getDrawable(R.drawable.item_shape)
                    break
                }
            }
        }
        // The cast assumes the adapter was built with a Programme context; with any other Context,
        // tapping the row throws.
        holder.personalItem.setOnClickListener {
            (context as Programme).startSessionInfo(item)

        }
    }

    /**
     * Draws a topic row the way a session row is drawn, but with no hall in the time text and no
     * alert shapes, which onBindViewHolder has already cleared. time_from and time_to must be
     * non-null.
     */
    private fun initTopic(holder: PersonalAdapter.ViewHolder, position: Int, item: Topic) {
        if (checkCollisions(position, item.time_from!!, item.time_to!!)){
            holder.personalPoint.setImageDrawable(context.getDrawable(R.drawable.icontimewarning))

        } else {
            holder.personalPoint.setImageDrawable(context.getDrawable(R.drawable.iconadtimeline))
        }

        val primaryShape = holder.primaryTagColor.background.mutate() as GradientDrawable

        if (item.primaryTag == null){
            primaryShape.setColor(context.getColor(R.color.item_border))
        } else {
            primaryShape.setColor(Color.parseColor(item.primaryTag!!.color))
        }
        holder.sessionTime.text = item.time_from+" - "+item.time_to




        holder.personalType.text = context.getString(R.string.topic)
        // Topics reuse the session icon and differ only in their label.
        holder.personalTypeIcon.setImageDrawable(context.getDrawable(R.drawable.iconsession))

        holder.personalName.text = item.name

        if (item.tags.size>0){
            holder.tagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.tagsLayoutBox.removeAllViews()
            for (tag in item.tags){
                holder.tagsLayoutBox.addView(TagView(context,tag.slug,tag.color))
            }
        } else {
            holder.tagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.tagsLayoutBox.removeAllViews()
        }

        if (today){
            holder.timeBox.visibility = View.GONE

            val restTime = calculateRestTime(item.time_from!!)

            if (restTime == null){
                holder.timeBox.visibility = View.GONE
            } else {
                holder.restTime.text = "$restTime min "
                if (restTime < 10) {
                    holder.restAlert.visibility = View.VISIBLE
                    holder.restTime.setTextColor(context.getColor(R.color.alert))
                } else {
                    holder.restAlert.visibility = View.GONE
                    holder.restTime.setTextColor(context.getColor(R.color.personal_green))
                }
                holder.timeBox.visibility = View.VISIBLE
            }
        }

        if (gConApp.settings.activeFilter){
            holder.personalItem.background = context.getDrawable(R.drawable.item_shape_inactive)
            for (tag in gConApp.settings.filterTag){
                if (item.tags.contains(tag)){
                    holder.personalItem.background = context.getDrawable(R.drawable.item_shape)
                    break
                }
            }
        }
        // Opens the topic by its id, which must be non-null.
        holder.personalItem.setOnClickListener {
            (context as Programme).startTopicInfo(item.id!!)

        }
    }

    /**
     * Draws a presentation row; item.session must be non-null. When the row above belongs to the
     * same session, the time text is blanked and the point hidden, so consecutive presentations of
     * one session appear under one time header. Only the first of them runs the overlap check and
     * shows the hall.
     */
    private fun initPresentation(holder: PersonalAdapter.ViewHolder, position: Int, item: Presentation) {

        if (checkPreviousSession(position, item.session!!)){
            holder.sessionTime.text = ""
            holder.personalPoint.visibility = View.GONE

        } else {
            if (checkCollisions(position, item.session!!.time_from, item.session!!.time_to)){
                holder.personalPoint.setImageDrawable(context.getDrawable(R.drawable.icontimewarning))

            } else {
                holder.personalPoint.setImageDrawable(context.getDrawable(R.drawable.iconadtimeline))
            }
            holder.sessionTime.text = item.session!!.time_from+" - "+item.session!!.time_to+"         "+item.session!!.hall()!!.name
            // The point is shown explicitly because an earlier binding of this holder may have
            // hidden it.
            holder.personalPoint.visibility = View.VISIBLE
        }


        val primaryShape = holder.primaryTagColor.background.mutate() as GradientDrawable

        if (item.primaryTag == null){
            primaryShape.setColor(context.getColor(R.color.item_border))
        } else {
            primaryShape.setColor(Color.parseColor(item.primaryTag!!.color))
        }




        holder.personalType.text = context.getString(R.string.presentation)
        holder.personalTypeIcon.setImageDrawable(context.getDrawable(R.drawable.iconpresentation))

        holder.personalName.text = item.name



        // The countdown still reads the session start when the time header is blanked, so every
        // presentation of a session starting within the hour shows it.
        if (today){
            holder.timeBox.visibility = View.GONE

            val restTime = calculateRestTime(item.session!!.time_from!!)

            if (restTime == null){
                holder.timeBox.visibility = View.GONE
            } else {
                holder.restTime.text = "$restTime min "
                if (restTime < 10) {
                    holder.restAlert.visibility = View.VISIBLE
                    holder.restTime.setTextColor(context.getColor(R.color.alert))
                } else {
                    holder.restAlert.visibility = View.GONE
                    holder.restTime.setTextColor(context.getColor(R.color.personal_green))
                }
                holder.timeBox.visibility = View.VISIBLE
            }
        }

        if (item.tags.size>0){
            holder.tagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.tagsLayoutBox.removeAllViews()
            for (tag in item.tags){
                holder.tagsLayoutBox.addView(TagView(context,tag.slug,tag.color))
            }
        } else {
            holder.tagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.tagsLayoutBox.removeAllViews()
        }

        // Speakers are cleared before the empty check so a recycled holder never keeps rows from
        // another item. Each speaker row opens that participant's details, so participant ids must
        // be non-null.
        holder.participantBox.removeAllViews()
        if (item.speakers.isEmpty()){
            holder.separator3.visibility = View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE
        }else {
            holder.separator3.visibility = View.VISIBLE
            for (participant in item.speakers){
                val participantRow = ParticipantRow(context,participant,true)
                participantRow.setOnClickListener {
                    (context as Programme).startParticipantInfo(participant.id!!,true)
                }

                holder.participantBox.addView(participantRow)
            }
            holder.participantBox.visibility = View.VISIBLE
        }

        if (gConApp.settings.activeFilter){
            holder.personalItem.background = context.getDrawable(R.drawable.item_shape_inactive)
            for (tag in gConApp.settings.filterTag){
                if (item.tags.contains(tag)){
                    holder.personalItem.background = context.getDrawable(R.drawable.item_shape)
                    break
                }
            }
        }
        holder.personalItem.setOnClickListener {
            (context as Programme).startPresentationInfo(item.id!!)

        }
    }

    /**
     * Draws a poster row, grouped under its topic the way presentations are grouped under a
     * session, and labelled with the presentation type text and icon. item.topic and its times
     * must be non-null.
     */
    private fun initPoster(holder: PersonalAdapter.ViewHolder, position: Int, item: Poster) {

        if (checkPreviousTopic(position, item.topic!!)){
            holder.sessionTime.text = ""
            holder.personalPoint.visibility = View.GONE

        } else {
            if (checkCollisions(position, item.topic!!.time_from!!, item.topic!!.time_to!!)){
                holder.personalPoint.setImageDrawable(context.getDrawable(R.drawable.icontimewarning))

            } else {
                holder.personalPoint.setImageDrawable(context.getDrawable(R.drawable.iconadtimeline))
            }
            holder.sessionTime.text = item.topic!!.time_from+" - "+item.topic!!.time_to
            holder.personalPoint.visibility = View.VISIBLE
        }


        val primaryShape = holder.primaryTagColor.background.mutate() as GradientDrawable

        if (item.primaryTag == null){
            primaryShape.setColor(context.getColor(R.color.item_border))
        } else {
            primaryShape.setColor(Color.parseColor(item.primaryTag!!.color))
        }




        holder.personalType.text = context.getString(R.string.presentation)
        holder.personalTypeIcon.setImageDrawable(context.getDrawable(R.drawable.iconpresentation))

        holder.personalName.text = item.name



        if (today){
            holder.timeBox.visibility = View.GONE

            val restTime = calculateRestTime(item.topic!!.time_from!!)

            if (restTime == null){
                holder.timeBox.visibility = View.GONE
            } else {
                holder.restTime.text = "$restTime min "
                if (restTime < 10) {
                    holder.restAlert.visibility = View.VISIBLE
                    holder.restTime.setTextColor(context.getColor(R.color.alert))
                } else {
                    holder.restAlert.visibility = View.GONE
                    holder.restTime.setTextColor(context.getColor(R.color.personal_green))
                }
                holder.timeBox.visibility = View.VISIBLE
            }
        }

        if (item.tags.size>0){
            holder.tagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.tagsLayoutBox.removeAllViews()
            for (tag in item.tags){
                holder.tagsLayoutBox.addView(TagView(context,tag.slug,tag.color))
            }
        } else {
            holder.tagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.tagsLayoutBox.removeAllViews()
        }

        // Authors fill the participant box the same way speakers do for presentations.
        holder.participantBox.removeAllViews()
        if (item.authors.isEmpty()){
            holder.separator3.visibility = View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE
        }else {
            holder.separator3.visibility = View.VISIBLE
            for (participant in item.authors){
                val participantRow = ParticipantRow(context,participant,true)
                participantRow.setOnClickListener {
                    (context as Programme).startParticipantInfo(participant.id!!,true)
                }

                holder.participantBox.addView(participantRow)
            }
            holder.participantBox.visibility = View.VISIBLE
        }

        if (gConApp.settings.activeFilter){
            holder.personalItem.background = context.getDrawable(R.drawable.item_shape_inactive)
            for (tag in gConApp.settings.filterTag){
                if (item.tags.contains(tag)){
                    holder.personalItem.background = context.getDrawable(R.drawable.item_shape)
                    break
                }
            }
        }
        holder.personalItem.setOnClickListener {
            (context as Programme).startPosterInfo(item.id!!)

        }
    }



    /**
     * Looks up each child view once when the holder is created. The inflated layout must contain
     * every id for these non-null fields to be set.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor: View = view.findViewById(rs2022.R.id.personal_primary_tag)
        val personalPoint: ImageView = view.findViewById(rs2022.R.id.personal_point)
        val personalItem: ConstraintLayout = view.findViewById(rs2022.R.id.personal_item)
        val personalName: TextView = view.findViewById(rs2022.R.id.personal_name)
        val sessionTime: TextView = view.findViewById(rs2022.R.id.session_time)
        val personalType: TextView = view.findViewById(rs2022.R.id.personal_type)
        val personalTypeIcon: ImageView = view.findViewById(rs2022.R.id.type_icon)
        val tagsBox: LinearLayout = view.findViewById(rs2022.R.id.tags_box)
        val tagsLayoutBox: LinearLayout = view.findViewById(rs2022.R.id.tags_layout_box)
        val separator2: View = view.findViewById(rs2022.R.id.separator2)
        val separator3: View = view.findViewById(rs2022.R.id.separator3)
        val participantBox : LinearLayout = view.findViewById(rs2022.R.id.personal_participant_box)
        val rootBox : LinearLayout = view.findViewById(rs2022.R.id.root_box)
        val timeBox : LinearLayout = view.findViewById(rs2022.R.id.time)
        val lastline : View = view.findViewById(rs2022.R.id.lastline)
        val restTime : TextView = view.findViewById(rs2022.R.id.rest_time)
        val restAlert : ImageView = view.findViewById(rs2022.R.id.alert)
        val paddingBox : LinearLayout = view.findViewById(rs2022.R.id.paddingbox)
        val personalBox : LinearLayout = view.findViewById(rs2022.R.id.personal_box)
    }

    /**
     * Tells whether the row above is tied to the same session, either as that session itself or as
     * another presentation in it. Position 0 has no row above and gives false, and so does a row
     * above holding only a topic or poster. Sessions are compared with ==, so through Session's
     * equals.
     */
    private fun checkPreviousSession(position: Int, session:Session):Boolean{

        if (position == 0) {
            return false
        }
        val previousItem = items!![position - 1]
        if (previousItem.presentation != null){
            return previousItem.presentation!!.session == session
        } else if (previousItem.session != null){
            return previousItem.session!! == session
        }

        return false
    }

    /**
     * Applies the same test to posters: true when the row above is this topic itself or another
     * poster of it.
     */
    private fun checkPreviousTopic(position: Int, topic:Topic):Boolean{

        if (position == 0) {
            return false
        }
        val previousItem = items!![position - 1]
        if (previousItem.poster != null){
            return previousItem.poster!!.topic == topic
        } else if (previousItem.topic != null){
            return previousItem.topic!! == topic
        }

        return false
    }

    /**
     * Tests this item's range only against the row directly above, not against earlier rows. The
     * row above is read in the order presentation, session, topic, poster, and its times must be
     * non-null HH:mm strings or parse throws. A row above with none of the four gives false.
     */
    private fun checkCollisions (position: Int, time_from:String?, time_to:String?):Boolean {
        if (position == 0) {
            return false
        }
        // Times are 24-hour and only carry hour and minute, so all parse onto the same base day.
        val sdf = SimpleDateFormat("HH:mm")

        // The item's own times are parsed before the row above is examined, so a null or malformed
        // time throws even when that row holds nothing.
        var d1 = sdf.parse(time_from)
        var d2 = sdf.parse(time_to)

        val previousItem = items!![position - 1]
        if (previousItem.presentation != null){
            val d3 = sdf.parse(previousItem.presentation!!.session!!.time_from)
            val d4 = sdf.parse(previousItem.presentation!!.session!!.time_to)

            // For example, this item at 10:00-11:00 and a previous session at 10:30-11:30 collide,
            // since 10:30 < 11:00 and 11:30 > 10:00. A previous 09:00-10:00 does not collide,
            // since its end is not after 10:00.
            return compareTimes(d1,d2,d3,d4)

        } else if (previousItem.session != null){
            val d3 = sdf.parse(previousItem.session!!.time_from)
            val d4 = sdf.parse(previousItem.session!!.time_to)

            return compareTimes(d1,d2,d3,d4)
        } else if (previousItem.topic != null){
            val d3 = sdf.parse(previousItem.topic!!.time_from)
            val d4 = sdf.parse(previousItem.topic!!.time_to)

            return compareTimes(d1,d2,d3,d4)
        } else if (previousItem.poster != null){
            val d3 = sdf.parse(previousItem.poster!!.topic!!.time_from)
            val d4 = sdf.parse(previousItem.poster!!.topic!!.time_to)

            return compareTimes(d1,d2,d3,d4)
        }

        return false
    }

    /**
     * Returns the minutes from now until timefrom, or null when the start has passed or is more
     * than 60 minutes away. Now is formatted to HH:mm and parsed back, so both values sit on the
     * same base day and seconds are dropped. At 10:05:40, a start of 10:30 gives 25, 11:05 gives
     * 60 and 11:06 gives null.
     */
    private fun calculateRestTime (timefrom:String):Int?{
        val sdf = SimpleDateFormat("HH:mm")

        var d1 = sdf.parse(timefrom)
        val time = sdf.format(Date())
        val currentTime = sdf.parse(time)





        Log.e("Time",(d1.time / 60000).toString())
        Log.e("CurrentTime",(currentTime.time / 60000).toString())
        // Both values are whole minutes on the same base day, so dividing each by 60000 first
        // still gives an exact minute difference.
        val difference = (d1.time / 60000) - (currentTime.time / 60000)
        Log.e("difference",difference.toString())

        return if (difference > 60) {
            null
        } else {
            if (difference<0){
                null
            } else {
                difference.toInt()
            }
        }

    }

    // True when the previous item (d3..d4) overlaps this item's range (d1..d2)
    private fun compareTimes (d1: Date, d2: Date, d3:Date,d4:Date): Boolean {
        // An identical start counts as a collision even if the ranges are otherwise the same.
        return if (d1 == d3){
            true
        } else {
            // The checks are strict. A previous item starting exactly at this item's end (d3 ==
            // d2), or ending exactly at its start (d4 == d1), does not collide.
            d3 < d2 && d4 > d1
        }
    }
}
