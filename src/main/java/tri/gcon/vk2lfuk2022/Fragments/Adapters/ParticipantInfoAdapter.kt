/*
 * Builds the scrolling detail list for one participant: a header row, then rows for the sessions
 * they chair, their presentations, the posters they wrote and the poster sessions they moderate.
 * Each item's type picks both the layout made in onCreateViewHolder and the bind method called
 * from onBindViewHolder. The bind methods read the rows just before and after the current one, so
 * that a run of rows of one type gets a single heading. Each method also colours a primary-tag
 * marker, rebuilds the tag chips, and dims the row from the global filter in gConApp.settings.
 * Taps go to the hosting Programme activity, and most of the code assumes the context is non-null.
 */
package tri.gcon.vk2lfuk2022.Fragments.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import java.text.SimpleDateFormat
import java.util.Date

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.ParticipantInfoObject
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.ParticipantItemView
import tri.gcon.vk2lfuk2022.UI.ParticipantRow
import tri.gcon.vk2lfuk2022.UI.TagView

/**
 * The list is read by index and never changed here. Row 0 must hold the participant, because both
 * the header view and its binding read items[0]. Every other row reads the row at position-1, so
 * no non-header row may sit at index 0.
 */
class ParticipantInfoAdapter (private val items: List<ParticipantInfoObject>,  val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The type returned here comes back as viewType in onCreateViewHolder and as
     * holder.itemViewType in onBindViewHolder, so the holder classes and the casts in those two
     * methods must stay in step.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }


    /**
     * Each ParticipantInfoObject type gets its own layout and holder class. The header is built in
     * code rather than inflated, and the participant is passed to it when it is created, so
     * binding the header later sends no data to it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var view: View
        val holder : RecyclerView.ViewHolder
        // A header view is built only for an INFO type. It always shows items[0].participant,
        // whatever position RecyclerView asks for.
        if (viewType == ParticipantInfoObject.INFO) {
            // The participant header is always the first item
            view = ParticipantItemView(context!!, items[0].participant)
            holder = ViewHolderParticipantInfo(view)
        } else if (viewType == ParticipantInfoObject.PRESENTATION) {
            // attachToRoot is false because RecyclerView adds the returned item view to itself.
            // The parent is passed so the layout's own layout params are kept.
            view = LayoutInflater.from(context).inflate(R.layout.participant_info_presentation, parent, false)
            holder = ViewHolderPresentations(view)
        } else if (viewType == ParticipantInfoObject.POSTER) {
            view = LayoutInflater.from(context).inflate(R.layout.participant_info_poster, parent, false)
            holder = ViewHolderPosters(view)
       } else if (viewType == ParticipantInfoObject.SESSION) {
            view = LayoutInflater.from(context).inflate(R.layout.participant_info_session, parent, false)
            holder = ViewHolderSession(view)
        } else if (viewType == ParticipantInfoObject.TOPIC) {
            view = LayoutInflater.from(context).inflate(R.layout.participant_info_topic, parent, false)
            holder = ViewHolderTopic(view)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.participant_info_topic, parent, false)
            holder = ViewHolderParticipantInfo(view)

        }
        return holder
    }

    /**
     * Each cast matches the holder that onCreateViewHolder built for the same type. A type not
     * listed in this switch gets no binding at all.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {

        when (holder.itemViewType) {
            ParticipantInfoObject.INFO -> {
                initLayoutInfo(holder as ViewHolderParticipantInfo)
            }
            ParticipantInfoObject.PRESENTATION -> {
                initLayoutPresentation(holder as ViewHolderPresentations, listPosition)
            }
            ParticipantInfoObject.POSTER -> {
                initLayoutPoster(holder as ViewHolderPosters, listPosition)
            }
            ParticipantInfoObject.SESSION -> {
                initLayoutSession(holder as ViewHolderSession, listPosition)
            }
            ParticipantInfoObject.TOPIC -> {
                initLayoutTopic(holder as ViewHolderTopic, listPosition)
            }
        }
    }

    /**
     * Fills the header fields from the first item's participant. A field is shown only when it has
     * text, except the photo view, which is always made visible.
     */
    private fun initLayoutInfo(holder: ViewHolderParticipantInfo) {
        val participant = items[0].participant
        var name: String

        // setImg takes no argument: the header view already holds the participant it was built
        // with. It is called only when there is a photo file name.
        if (!participant.photo_file.isNullOrEmpty()) {
            holder.wholeView.setImg ()
        }

        // The display name is built in three steps. Take titles_before "Dr.", firstname F, surname
        // S and title_after "PhD". The first step gives "F S", the prefix makes it "Dr. F S", and
        // the suffix gives "Dr. F S, PhD". An empty title adds neither its text nor its separator.
        name  = participant.firstname + " " + participant.surname
        if (participant.titles_before.isNotEmpty()) {
            name = participant.titles_before + " " + name
        }

        if (participant.title_after.isNotEmpty()) {
            name = name + ", " + participant.title_after
        }

        holder.participantName.text = name

        // Only a non-empty company makes this view visible; this method never hides it.
        if (participant.company.isNotEmpty()) {
            holder.participantCompany.text = participant.company
            holder.participantCompany.visibility = View.VISIBLE
        }
        // Country and function are each shown or hidden both ways, so a reused header never keeps
        // the state left from an earlier binding.
        if (participant.country.isEmpty()) {
            holder.participantCountry.visibility = View.GONE
        } else {
            holder.participantCountry.visibility = View.VISIBLE
        }
        if (participant.function.isEmpty()) {
            holder.participantFunction.visibility = View.GONE
        } else {
            holder.participantFunction.visibility = View.VISIBLE
        }

        holder.participantCountry.text = participant.country
        holder.participantFunction.text = participant.function
        holder.participantPhoto.visibility = View.VISIBLE
    }

    /**
     * Fills a row for a session this participant chairs. It reads items[position-1], so it must
     * never run at position 0; that slot belongs to the header. The session must have a day and a
     * hall, or the `!!` checks throw.
     */
    private fun initLayoutSession(holder: ViewHolderSession, position: Int) {
        val item = items[position]
        val session = item.session
        holder.tvSessionName.text = session.name
        // Three spaces separate the formatted day from the "from - to" range.
        holder.tvSessionTime.text = "${session.day!!.formatString()}   ${session.time_from} - ${session.time_to}"
        holder.tvSessionHall.text = "${session.hall()!!.name}"

        // The row is reset to show its connecting line first, because a reused view may have had
        // the line hidden. Only the last-row case below hides it again.
        holder.LastLine.visibility = View.VISIBLE
        // A row whose previous row is also a session continues a group: it loses its bullet point
        // and its heading is not set. For the types [INFO, SESSION, SESSION], row 1 starts a group
        // and row 2 continues it.
        if (items[position-1].type == ParticipantInfoObject.SESSION)
        {
            holder.point.visibility = View.GONE
        }else
        {
            holder.point.visibility = View.VISIBLE
            // The first row of a group looks one row ahead. If the next row is also a session, the
            // heading is plural. If another type follows, it is singular. If nothing follows, the
            // heading is singular and the trailing line is hidden.
            if (position < items.size-1)
            {
              if (items[position + 1].type == ParticipantInfoObject.SESSION)
                {
                    holder.sessionTitle.text = context!!.getString(R.string.chair_in_these_sessions)
                }else{
                    holder.sessionTitle.text = context!!.getString(R.string.chair_in_this_session)
                }
            }else{
                holder.LastLine.visibility = View.GONE
                holder.sessionTitle.text = context!!.getString(R.string.chair_in_this_session)
            }
        }

        // mutate() gives this view its own drawable, so setting its colour does not change other
        // views built from the same shape resource. The background must be a GradientDrawable, or
        // the cast throws.
        val roundShape = holder.primaryTagColor.background.mutate() as GradientDrawable

        if (session.primaryTag == null)
        {
           roundShape.setColor(context!!.getColor(R.color.item_border))
        } else
        {
           // Color.parseColor throws IllegalArgumentException when the colour string is not a
           // format it accepts. A missing primary tag falls back to the item_border colour.
           roundShape.setColor(Color.parseColor(session.primaryTag!!.color))
        }

       // The badge counting the session's presentations is shown only when the count is above
       // zero.
       if (session.getPresentationsCount() > 0)
        {
            holder.tvPresentationCount.text = session.getPresentationsCount().toString()
            holder.presentationCountBox.visibility = View.VISIBLE
        } else
        {
            holder.presentationCountBox.visibility = View.GONE
        }

        if (session.tags.size > 0)
        {
            holder.sessionTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            // The old chips are removed before new ones are added, because a reused row still
            // holds the chips from the item it showed before. Without this step, chips would pile
            // up as the list scrolls.
            holder.sessionTagsLayoutBox.removeAllViews()
            session.tags.forEach {
                holder.sessionTagsLayoutBox.addView(TagView(context!!, it.slug, it.color))
            }
        }else {
            holder.sessionTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.sessionTagsLayoutBox.removeAllViews()
        }
        // When the filter is on, the overlay is turned on first, and each check after that can
        // only turn it off. A row therefore stays dimmed unless at least one rule matches it.
        if (gConApp.settings.activeFilter) {
            holder.overlayBox.visibility = View.VISIBLE
            // As for the other rows, filterWithoutTag undims a session with no tags; a tagged one
            // stays dimmed unless the tag loop finds one of its tags.
            if (gConApp.settings.filterWithoutTag ) {
                if (session.tags.size == 0) {
                    holder.overlayBox.visibility = View.GONE
                }
            }
            // One tag that appears in both lists is enough, so the loop stops at the first match.
            // contains compares tags with their equals method.
            for (tag in gConApp.settings.filterTag) {
                if (session.tags.contains(tag)) {
                    holder.overlayBox.visibility = View.GONE
                    break
                }
            }
        }
        // The cast needs the adapter's context to be a Programme activity, and it is checked only
        // when the row is tapped, not when the adapter is built.
        holder.itemView.setOnClickListener {
            (context as Programme).startSessionInfo(session)
        }
    }


    /**
     * Fills a row for a presentation the participant gives or wrote. It uses the same neighbour
     * rules for grouping, headings, the trailing line, the marker colour, the chips and the filter
     * as the session row, with PRESENTATION as the type being compared.
     */
    private fun initLayoutPresentation(holder: ViewHolderPresentations, position: Int) {
        val presentation = items[position].presentation

        holder.presentationName.text = presentation.name
        // The hall comes from the presentation's parent session, so both the session and its hall
        // must be present.
        holder.presentationHall.text = presentation.session!!.hall()!!.name

        holder.LastLine.visibility = View.VISIBLE

        // The first presentation in a run shows the bullet and a heading about authors or
        // speakers. It uses the plural heading when another presentation comes next.
        if (items[position-1].type == ParticipantInfoObject.PRESENTATION)
        {
            holder.point.visibility = View.GONE
        }else {
            holder.point.visibility = View.VISIBLE
            if (position < items.size - 1) {
                if (items[position + 1].type == ParticipantInfoObject.PRESENTATION) {
                    holder.presentationTitle.text =
                        context!!.getString(R.string.author_or_speaker_in_these_presentations)
                } else {
                    holder.presentationTitle.text =
                        context!!.getString(R.string.author_or_speaker_in_this_presentation)
                }
            } else {

                holder.presentationTitle.text =
                    context!!.getString(R.string.author_or_speaker_in_this_presentation)
                holder.LastLine.visibility = View.GONE
            }
        }


        val roundShape = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (presentation.primaryTag == null)
        {
            roundShape.setColor(context!!.getColor(R.color.item_border))
        } else
        {
            roundShape.setColor(Color.parseColor(presentation.primaryTag!!.color))
        }
        // The tag box, its separator and the chip list are set as one unit: all shown with fresh
        // chips, or all hidden and emptied.
        if (presentation.tags.size > 0)
        {
            holder.presentationTagBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.presentationTagsLayoutBox.removeAllViews()
            presentation.tags.forEach {
                holder.presentationTagsLayoutBox.addView(TagView(context!!, it.slug, it.color))
            }
        }else {
            holder.presentationTagBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.presentationTagsLayoutBox.removeAllViews()
        }
        // The filter is the same dimming rule used for sessions, applied here to the
        // presentation's own tags.
        if (gConApp.settings.activeFilter) {
            holder.overlayBox.visibility = View.VISIBLE
            if (gConApp.settings.filterWithoutTag) {
                if (presentation.tags.size == 0) {
                    holder.overlayBox.visibility = View.GONE
                }
            }
            for (tag in gConApp.settings.filterTag) {
                if (presentation.tags.contains(tag)) {
                    holder.overlayBox.visibility = View.GONE
                    break
                }
            }
        }

        // The end time is the start time plus the presentation's length in minutes. A start of
        // "09:30" with a time of 45 shows "09:30 - 10:15" after the day. The day is read with a
        // safe call, unlike the `!!` on the session row.
        holder.presentationTime.text = "${presentation.session!!.day?.formatString()}   ${presentation.start_time} - ${calculateTime(presentation.start_time, presentation.time.toInt())}"

        // The participant box is emptied every time before it is refilled or hidden, so it never
        // keeps rows from another presentation.
        if (presentation.speakers.isEmpty() && presentation.authors.isEmpty())
        {
            holder.separator3.visibility = View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE
        } else
        {
            holder.separator3.visibility = View.VISIBLE
            holder.participantBox.removeAllViews()
            // Speakers are added before authors. Both kinds of row open the same participant
            // screen; only the flag passed to ParticipantRow differs.
            for (participant in presentation.speakers)
            {
                val row = ParticipantRow(context!!, participant, true)
                row.setOnClickListener {
                    (context as Programme).startParticipantInfo(participant.id!!, true)
                }

                holder.participantBox.addView(row)
            }
            for (participant in presentation.authors)
            {
                val row = ParticipantRow(context!!, participant, false)
                row.setOnClickListener {
                    (context as Programme).startParticipantInfo(participant.id!!, true)
                }
                holder.participantBox.addView(row)
            }
            holder.participantBox.visibility = View.VISIBLE
        }
        // A tap anywhere on the row outside the participant rows opens the presentation. The
        // presentation's id must be non-null.
        holder.itemView.setOnClickListener {
            (context as Programme).startPresentationInfo(presentation.id!!)
        }
    }

    /**
     * Fills a row for a poster session the participant moderates. It uses the same grouping by
     * type and neighbour, and the same colour, chip and filter handling, as the other rows.
     */
    private fun initLayoutTopic(holder: ViewHolderTopic, position: Int) {
        val topic = items[position].topic
        holder.topicName.text = topic.name

        // A topic with no day shows no time, so a recycled view keeps none from another topic.
        if (topic.day != null)
        {
            holder.topicTime.text = "${topic.day!!.formatString()}  ${topic.time_from} - ${topic.time_to}"
        } else {
            holder.topicTime.text = ""
        }

        holder.LastLine.visibility = View.VISIBLE
        // Grouping compares types only. A topic that follows a poster starts a new group with its
        // own bullet and heading.
        if (items[position-1].type == ParticipantInfoObject.TOPIC)
        {
            holder.point.visibility = View.GONE
        }else {
            holder.point.visibility = View.VISIBLE
            if (position < items.size - 1) {
                if (items[position + 1].type == ParticipantInfoObject.TOPIC) {
                    holder.topicTitle.text =
                        context!!.getString(R.string.moderator_in_these_poster_sessions)
                } else {
                    holder.topicTitle.text = context!!.getString(R.string.moderator_in_this_poster_session)
                }
            } else {

                holder.topicTitle.text = context!!.getString(R.string.moderator_in_this_poster_session)
                holder.LastLine.visibility = View.GONE
            }
        }

        // This is the same mutate-then-colour step used on the other rows, so each topic gets its
        // own marker colour.
        val roundShape = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (topic.primaryTag == null)
        {
            roundShape.setColor(context!!.getColor(R.color.item_border))
        } else
        {
            roundShape.setColor(Color.parseColor(topic.primaryTag!!.color))
        }

        // A badge with the topic's poster count appears only when there is at least one poster.
        if (topic.getPostersCount() > 0)
        {
            holder.postersCount.text = topic.getPostersCount().toString()
            holder.posterCountBox.visibility = View.VISIBLE
        } else
        {
            holder.posterCountBox.visibility = View.GONE
        }

        if (topic.tags.size > 0)
        {
            holder.topicTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.topicTagsLayoutBox.removeAllViews()
            topic.tags.forEach {
                    holder.topicTagsLayoutBox.addView(TagView(context!!, it.slug, it.color))
            }
        }else {
            holder.topicTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.topicTagsLayoutBox.removeAllViews()
        }
        // The dimming follows the same rule as the other rows: a tag match, or having no tags
        // while filterWithoutTag is set, removes the overlay.
        if (gConApp.settings.activeFilter) {
            holder.overlayBox.visibility = View.VISIBLE
            if (gConApp.settings.filterWithoutTag) {
                if (topic.tags.size == 0) {
                    holder.overlayBox.visibility = View.GONE
                }
            }
            for (tag in gConApp.settings.filterTag) {
                if (topic.tags.contains(tag)) {
                    holder.overlayBox.visibility = View.GONE
                    break
                }
            }
        }

        // The topic's id must be non-null when the row is tapped.
        holder.itemView.setOnClickListener {
            (context as Programme).startTopicInfo(topic.id!!)
        }

    }
    /**
     * Fills a row for a poster this participant wrote. The time shown is the time of the poster's
     * topic, and every poster row needs a non-null topic.
     */
    private fun initLayoutPoster(holder: ViewHolderPosters, position: Int) {
        val poster = items[position].poster
        holder.posterName.text = poster.name
        holder.LastLine.visibility = View.VISIBLE
        if (items[position-1].type == ParticipantInfoObject.POSTER)
        {
            holder.point.visibility = View.GONE
        }else {
            holder.point.visibility = View.VISIBLE
            if (position < items.size - 1) {
                if (items[position + 1].type == ParticipantInfoObject.POSTER) {
                    holder.posterTitle.text = context!!.getString(R.string.author_of_these_posters)
                } else {
                    holder.posterTitle.text = context!!.getString(R.string.author_of_this_poster)
                }
            } else {

                holder.posterTitle.text = context!!.getString(R.string.author_of_this_poster)
                holder.LastLine.visibility = View.GONE
            }
        }

        val roundShape = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (poster.primaryTag == null)
        {
            roundShape.setColor(context!!.getColor(R.color.item_border))
        } else
        {
            roundShape.setColor(Color.parseColor(poster.primaryTag!!.color))
        }

        if (poster.tags.size > 0)
        {
            holder.posterTagBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.posterTagsLayoutBox.removeAllViews()
            poster.tags.forEach {
                    holder.posterTagsLayoutBox.addView(TagView(context!!, it.slug, it.color))
            }
        }else {
            holder.posterTagBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.posterTagsLayoutBox.removeAllViews()
        }

        // A topic with no start time hides both the time box and the separator above it. Otherwise
        // it shows "time_from - time_to" with no day.
        if (poster.topic!!.time_from.isNullOrEmpty()) {
            holder.timeBox.visibility = View.GONE
            holder.separator1.visibility = View.GONE
        } else {
            holder.timeBox.visibility = View.VISIBLE
            holder.separator1.visibility = View.VISIBLE
            holder.topicTime.text =
                "${poster.topic!!.time_from} - ${poster.topic!!.time_to}"
        }

        // Only authors are listed for posters. Each row is built with the same flag as
        // presentation authors and opens the same participant screen.
        if (poster.authors.isEmpty())
        {
            holder.separator3.visibility = View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE
        } else
        {
            holder.participantBox.removeAllViews()
            holder.separator3.visibility = View.VISIBLE

            for (participant in poster.authors)
            {
                val row = ParticipantRow(context!!, participant, false)
                row.setOnClickListener {
                    (context as Programme).startParticipantInfo(participant.id!!, true)
                }
                holder.participantBox.addView(row)
            }
            holder.participantBox.visibility = View.VISIBLE
        }
        // The filter here runs after the participant rows are built, but it changes only the
        // overlay, so this order does not affect the result.
        if (gConApp.settings.activeFilter) {
            holder.overlayBox.visibility = View.VISIBLE
            if (gConApp.settings.filterWithoutTag) {
                if (poster.tags.size == 0) {
                    holder.overlayBox.visibility = View.GONE
                }
            }
            for (tag in gConApp.settings.filterTag) {
                if (poster.tags.contains(tag)) {
                    holder.overlayBox.visibility = View.GONE
                    break
                }
            }
        }
        // The poster's id must be non-null when the row is tapped.
        holder.itemView.setOnClickListener {
            (context as Programme).startPosterInfo(poster.id!!)
        }
    }

    // Adds a duration in minutes to an HH:mm time
    private fun calculateTime(time: String, duration: Int) : String
    {
        // The pattern uses the default locale and time zone. parse throws ParseException when the
        // text does not start with a valid hour and minute.
        val formatter = SimpleDateFormat("HH:mm")
        val timedate = formatter.parse(time)
        // The parsed time falls on the format's base day, and format keeps only the hour and
        // minute, so the result wraps past midnight: "23:30" plus 45 gives "00:15". The
        // multiplication is done in Int before the value is added to a Long, so a duration above
        // 35791 minutes overflows.
        return formatter.format(Date(timedate.time + duration * 60 * 1000))
    }

    /**
     * Holds the header fields. The ids are looked up inside the view itself, and the view must be
     * a ParticipantItemView, or the cast on wholeView throws.
     */
    class ViewHolderParticipantInfo(view: View): RecyclerView.ViewHolder(view)
    {
        val participantPhoto : RoundedImageView = view.findViewById(R.id.participant_photo)
        val participantName : TextView = view.findViewById(R.id.participant_name)
        val participantCompany : TextView = view.findViewById(R.id.participant_company)
        val participantCountry : TextView = view.findViewById(R.id.participant_country)
        val participantFunction : TextView = view.findViewById(R.id.participant_function)
        /**
         * Keeps the view in its own type so the bind method can call setImg on it directly.
         */
        internal val wholeView : ParticipantItemView = view as ParticipantItemView
    }

    /**
     * Keeps the child views of one presentation row, found once when the holder is made, so that
     * binding a reused row does no lookups.
     */
    class ViewHolderPresentations(view: View): RecyclerView.ViewHolder(view)
    {
        val presentationTitle : TextView = view.findViewById(R.id.presentation_box_title)
        val presentationName : TextView = view.findViewById(R.id.presentation_name)
        val presentationHall : TextView = view.findViewById(R.id.presentation_hall)
        val presentationTime : TextView = view.findViewById(R.id.presentation_time)
        val presentationTagBox : LinearLayout = view.findViewById(R.id.presentation_tags_box)
        val presentationTagsLayoutBox : LinearLayout = view.findViewById(R.id.presentation_tags_layout_box)
        val participantBox : LinearLayout = view.findViewById(R.id.presentation_participant_box)
        val primaryTagColor : View =  view.findViewById(R.id.presentation_primary_tag)
        val separator2 : View = view.findViewById(R.id.presentation_separator2)
        val separator3: View = view.findViewById(R.id.presentation_separator3)
        val rootBox : ConstraintLayout = view.findViewById(R.id.presentation_item)
        val overlayBox : RelativeLayout = view.findViewById(R.id.presentation_box_overlay)
        /**
         * LastLine and point are the pieces the grouping logic turns on and off. The other fields
         * are filled from the item each time the row is bound.
         */
        val LastLine : View = view.findViewById(R.id.presentation_lastline)
        val point : ImageView = view.findViewById(R.id.presentation_point)
    }

    /**
     * Holds the child views of a poster row. topicTime shows the poster's topic time, and
     * separator1 is shown or hidden together with timeBox.
     */
    class ViewHolderPosters(view: View): RecyclerView.ViewHolder(view)
    {
        val posterName : TextView = view.findViewById(R.id.poster_name)
        val posterTitle : TextView = view.findViewById(R.id.poster_box_title)
        val posterTagBox : LinearLayout = view.findViewById(R.id.poster_tags_box)
        val timeBox : LinearLayout = view.findViewById(R.id.poster_time_box)
        val topicTime : TextView = view.findViewById(R.id.topic_time)
        val posterTagsLayoutBox : LinearLayout = view.findViewById(R.id.poster_tags_layout_box)
        val participantBox : LinearLayout = view.findViewById(R.id.participant_box)
        val primaryTagColor : View =  view.findViewById(R.id.poster_primary_tag)
        val separator1: View = view.findViewById(R.id.poster_separator1)
        val separator2 : View = view.findViewById(R.id.poster_separator2)
        val separator3: View = view.findViewById(R.id.poster_separator3)
        val rootBox : ConstraintLayout = view.findViewById(R.id.poster_item)
        val overlayBox : RelativeLayout = view.findViewById(R.id.poster_box_overlay)
        val LastLine : View = view.findViewById(R.id.poster_lastline)
        val point : ImageView = view.findViewById(R.id.poster_point)
    }

    /**
     * Holds the child views of a session row, including the presentation-count badge that only
     * session rows have.
     */
    class ViewHolderSession(view: View): RecyclerView.ViewHolder(view)
    {
        val sessionTitle : TextView = view.findViewById(R.id.session_box_title)
        val tvSessionName : TextView = view.findViewById(R.id.session_name)
        val tvSessionTime : TextView = view.findViewById(R.id.session_time)
        val tvSessionHall : TextView = view.findViewById(R.id.session_hall)
        val sessionTagsBox : LinearLayout = view.findViewById(R.id.session_tags_box)
        val sessionTagsLayoutBox : LinearLayout = view.findViewById(R.id.session_tags_layout_box)
        val tvPresentationCount : TextView = view.findViewById(R.id.presentation_count)
        val presentationCountBox : LinearLayout = view.findViewById(R.id.presentation_count_box)
        val primaryTagColor : View =  view.findViewById(R.id.session_primary_tag)
        val separator2 : View = view.findViewById(R.id.session_separator2)
        val rootBox : ConstraintLayout = view.findViewById(R.id.session_item)
        val overlayBox : RelativeLayout = view.findViewById(R.id.session_box_overlay)
        val LastLine : View = view.findViewById(R.id.session_lastline)
        val point : ImageView = view.findViewById(R.id.session_point)
    }

    /**
     * Holds the child views of a topic row. postersCount and posterCountBox form the poster badge,
     * which shows only when there is at least one poster.
     */
    class ViewHolderTopic(view: View): RecyclerView.ViewHolder(view)
    {
        val topicTitle : TextView = view.findViewById(R.id.topic_box_title)
        val topicName : TextView = view.findViewById(R.id.topic_name)
        val topicTime : TextView = view.findViewById(R.id.topic_time)
        val topicTagsBox : LinearLayout = view.findViewById(R.id.topic_tags_box)
        val topicTagsLayoutBox : LinearLayout = view.findViewById(R.id.topic_tags_layout_box)
        val postersCount : TextView = view.findViewById(R.id.poster_count)
        val posterCountBox : LinearLayout = view.findViewById(R.id.poster_count_box)
        val primaryTagColor : View = view.findViewById(R.id.topic_primary_tag)
        val separator2 : View = view.findViewById(R.id.topic_separator2)
        val rootBox : ConstraintLayout = view.findViewById(R.id.item)
        val overlayBox : RelativeLayout = view.findViewById(R.id.topic_box_overlay)
        val LastLine : View = view.findViewById(R.id.topic_lastline)
        val point : ImageView = view.findViewById(R.id.topic_point)
    }


}
