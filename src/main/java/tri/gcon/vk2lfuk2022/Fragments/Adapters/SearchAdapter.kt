/*
 * Displays a mixed list of search results in a RecyclerView, turning each SearchObject into one of
 * several row layouts chosen by its type field. getItemViewType hands that type to
 * onCreateViewHolder, which inflates a layout and wraps it in a matching holder, and
 * onBindViewHolder then dispatches on the same type to an initLayout method that fills the row.
 * Result rows read their neighbours in the list: a run of same-typed items gets a heading and
 * marker only on its first row, worded in plural when the run has more than one item, and the
 * divider is hidden on the final row. Clicking a result calls into the hosting Programme activity
 * to open the matching detail screen.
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

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Objects.SearchObject
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.ParticipantRow

/**
 * The context inflates layouts and supplies strings, and on click it is also cast to Programme, so
 * the adapter has to be given that activity as its context or a click throws ClassCastException.
 */
class SearchAdapter(
    private val items: List<SearchObject>, val context: Context
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * The returned type is the value RecyclerView later passes to onCreateViewHolder and exposes
     * as holder.itemViewType, so the branch chains in the create and bind methods have to list the
     * same constants.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // SEARCHING and STARTSEARCH share one holder class and layout with NOTHING; only the text
        // set on bind differs. Unknown types fall back to the empty layout.
        if (viewType == SearchObject.NOTHING) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
            return ViewHolderNothing(view)
        } else if (viewType == SearchObject.SEARCHING) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
            return ViewHolderSearching(view)
        } else if (viewType == SearchObject.STARTSEARCH) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
            return ViewHolderSearching(view)
        } else if (viewType == SearchObject.PARTICIPANT) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.search_participant_item, parent, false)
            return ViewHolderParticipant(view)
        } else if (viewType == SearchObject.SESSION) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.search_session_item, parent, false)
            return ViewHolderSession(view)
        } else if (viewType == SearchObject.PRESENTATION) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.search_presentation_item, parent, false)
            return ViewHolderPresentations(view)
        } else if (viewType == SearchObject.TOPIC) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.search_topic_item, parent, false)
            return ViewHolderTopic(view)
        } else if (viewType == SearchObject.POSTER) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.search_poster_item, parent, false)
            return ViewHolderPoster(view)
        } else {
            val view =
                LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
            return ViewHolderNothing(view)
        }

    }

    /**
     * Binding dispatches on holder.itemViewType rather than reading items again, and each cast
     * matches the holder class created for that type; NOTHING and any unlisted type get no
     * binding, leaving the inflated empty layout as it is.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        val viewType = holder.itemViewType;
        if (viewType == SearchObject.NOTHING) {
            initLayoutNothing(holder as ViewHolderNothing)
        } else if (viewType == SearchObject.SEARCHING) {
            initLayoutSearching(holder as ViewHolderSearching)
        } else if (viewType == SearchObject.STARTSEARCH) {
            initLayoutStartSearch(holder as ViewHolderSearching)
        } else if (viewType == SearchObject.PARTICIPANT) {
            initLayoutParticipant(holder as ViewHolderParticipant, listPosition)
        } else if (viewType == SearchObject.SESSION) {
            initLayoutSession(holder as ViewHolderSession, listPosition)
        } else if (viewType == SearchObject.PRESENTATION) {
            initLayoutPresentation(holder as ViewHolderPresentations, listPosition)
        } else if (viewType == SearchObject.TOPIC) {
            initLayoutTopic(holder as ViewHolderTopic, listPosition)
        } else if (viewType == SearchObject.POSTER) {
            initLayoutPoster(holder as ViewHolderPoster, listPosition)
        }

    }

    /**
     * SEARCHING and STARTSEARCH differ only in the string put into the shared text view.
     */
    private fun initLayoutSearching(holder: ViewHolderSearching) {
        holder.title.text = context.getString(R.string.searching)
    }

    private fun initLayoutStartSearch(holder: ViewHolderSearching) {
        holder.title.text = context.getString(R.string.write_what_to_search)
    }

    private fun initLayoutParticipant(holder: ViewHolderParticipant, position: Int) {
        // Holders are recycled, so the row added by an earlier bind is removed first; without
        // this, participant rows would stack up inside the box.
        holder.participantBox.removeAllViews()
        val participant = items[position].participant
        holder.title.text = ""
        // Unlike the other result types, the participant heading and marker depend on absolute
        // position: only the item at position 0 gets them, and the plural heading is chosen when
        // the next item is also a participant. For items [PARTICIPANT, PARTICIPANT, SESSION],
        // position 0 shows found_participants and position 1 shows no marker and an empty heading.
        if (position == 0) {
            holder.point.visibility = View.VISIBLE
            if (position + 1 != itemCount) {
                if (items[position + 1].type == SearchObject.PARTICIPANT) {
                    holder.title.text = context.getString(R.string.found_participants)
                } else {
                    holder.title.text = context.getString(R.string.found_participant)
                }
            } else {
                holder.title.text = context.getString(R.string.found_participant)
            }
        } else {
            holder.point.visibility = View.GONE
        }
        // The bottom divider is hidden only on the last item of the whole list, so every other row
        // is separated from the one after it.
        if (position + 1 == itemCount) {
            holder.lastLine.visibility = View.GONE
        } else {
            holder.lastLine.visibility = View.VISIBLE
        }
        // A new row is built on each bind from the current participant; the two flag arguments are
        // passed as they stand.
        val row =
            ParticipantRow(context, participant, false, true)

        // The id is asserted non-null with !!, so a participant without an id throws when clicked
        // rather than when bound.
        holder.itemView.setOnClickListener { v ->
            (context as Programme).startParticipantInfo(participant.id!!, true)
        }
        holder.participantBox.addView(row)

    }

    private fun initLayoutSession(holder: ViewHolderSession, position: Int) {
        val session = items[position].session
        holder.tvSessionName.text = session.name
        // day and hall() are asserted with !!, so a session missing either throws during binding.
        holder.tvSessionTime.text =
            session.day!!.formatString() + "   " + session.time_from + " - " + session.time_to
        holder.tvSessionHall.text = session.hall()!!.name
        // The heading and marker are shown when this item starts a run of sessions, meaning it is
        // first in the list or the previous item has another type. In [TOPIC, SESSION, SESSION],
        // position 1 shows them and position 2 hides them.
        if (position != 0) {
            if (items[position - 1].type == SearchObject.SESSION) {
                holder.point.visibility = View.GONE
                holder.sessionTitle.visibility = View.GONE
            } else {
                holder.point.visibility = View.VISIBLE
                holder.sessionTitle.visibility = View.VISIBLE
            }
        } else {
            holder.point.visibility = View.VISIBLE
            holder.sessionTitle.visibility = View.VISIBLE
        }
        // The wording looks one item ahead: plural when the next item is also a session, singular
        // otherwise. The text is set even on rows whose heading is hidden, and only the run's
        // first row shows it.
        if (position < items.size - 1) {
            if (items[position + 1].type == SearchObject.SESSION) {
                holder.sessionTitle.text = context.getString(R.string.found_sessions)
            } else {
                holder.sessionTitle.text = context.getString(R.string.found_session)
            }
        } else {
            holder.sessionTitle.text = context.getString(R.string.found_session)
        }

        if (position + 1 == itemCount) {
            holder.lastLine.visibility = View.GONE
        } else {
            holder.lastLine.visibility = View.VISIBLE
        }

        // mutate gives this view its own copy of the background drawable; drawables inflated from
        // the same resource share state, so without it setColor would recolour other rows using
        // that background.
        val tagViewBackground = holder.primaryTagColor.background.mutate() as GradientDrawable
        // Change the solid color of the view
        if (session.primaryTag == null) {
            // Items without a primary tag fall back to the item_border colour; a tag colour string
            // that Color.parseColor cannot read throws IllegalArgumentException.
            tagViewBackground.setColor(context.getColor(R.color.item_border))
        } else {
            tagViewBackground.setColor(
                Color.parseColor(
                    session.primaryTag!!.color
                )
            )
        }
        holder.itemView.setOnClickListener { v ->
            (context as Programme).startSessionInfo(
                session
            )
        }
    }

    /**
     * Uses the same run-based heading, wording and colour handling as sessions, with the hall
     * taken from the presentation's session.
     */
    private fun initLayoutPresentation(holder: ViewHolderPresentations, position: Int) {
        val presentation = items[position].presentation
        holder.presentationName.text = presentation.name
        holder.presentationHall.text = presentation.session!!.hall()!!.name
        // The divider is reset to visible on every bind and hidden only in the last-item branch
        // below, because a recycled holder may still have it hidden from an earlier position.
        holder.lastLine.visibility = View.VISIBLE
        if (position != 0) {
            if (items[position - 1].type == SearchObject.PRESENTATION) {
                holder.point.visibility = View.GONE
                holder.presentationTitle.visibility = View.GONE
            } else {
                holder.point.visibility = View.VISIBLE
                holder.presentationTitle.visibility = View.VISIBLE
            }
        } else {
            holder.point.visibility = View.VISIBLE
            holder.presentationTitle.visibility = View.VISIBLE
        }
        if (position < items.size - 1) {
            if (items[position + 1].type == SearchObject.PRESENTATION) {
                holder.presentationTitle.text = context.getString(R.string.found_presentations)
            } else {
                holder.presentationTitle.text = context.getString(R.string.found_presentation)
            }
        } else {
            holder.presentationTitle.text = context.getString(R.string.found_presentation)
            holder.lastLine.visibility = View.GONE
        }

        val tagViewBackground = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (presentation.primaryTag == null) {
            // Change the solid color of the view
            tagViewBackground.setColor(context.getColor(R.color.item_border))
        } else {
            // Change the solid color of the view
            tagViewBackground.setColor(Color.parseColor(presentation.primaryTag!!.color))
        }
        // The end time is start_time plus the presentation's time value in minutes, computed by
        // calculateTime; with start_time 10:30 and time 45 the row shows the day, then 10:30 -
        // 11:15.
        holder.presentationTime.text =
            presentation.session!!.day?.formatString() + "   " + presentation!!.start_time + " - " +
                    calculateTime(
                        presentation.start_time,
                        presentation.time.toInt()
                    )
        // The presentation id is asserted non-null only when the row is clicked.
        holder.itemView.setOnClickListener { v ->
            (context as Programme).startPresentationInfo(
                presentation.id!!
            )
        }
    }

    /**
     * Follows the presentation pattern, with the topic's own day and times; the topic name is also
     * written to the error log on each bind.
     */
    private fun initLayoutTopic(holder: ViewHolderTopic, position: Int) {
        val topic = items[position].topic
        Log.e("topic",topic.name)
        holder.topicName.text = topic.name
        // Topics may have no day; the time box is hidden then and shown again when a recycled
        // holder is bound to a dated topic.
        if (topic.day != null) {
            holder.topicTime.text =
                topic.day!!.formatString() + "  " + topic.time_from + " - " + topic.time_to
            holder.timebox.visibility = View.VISIBLE
        } else {
            holder.timebox.visibility = View.GONE
        }
        holder.lastLine.visibility = View.VISIBLE
        if (position != 0) {
            if (items[position - 1].type == SearchObject.TOPIC) {
                holder.point.visibility = View.GONE
                holder.topicTitle.visibility = View.GONE
            } else {
                holder.point.visibility = View.VISIBLE
                holder.topicTitle.visibility = View.VISIBLE
            }
        } else {
            holder.point.visibility = View.VISIBLE
            holder.topicTitle.visibility = View.VISIBLE
        }
        if (position < items.size - 1) {
            if (items[position + 1].type == SearchObject.TOPIC) {
                holder.topicTitle.text = context.getString(R.string.found_topics)
            } else {
                holder.topicTitle.text = context.getString(R.string.found_topic)
            }
        } else {
            holder.topicTitle.text = context.getString(R.string.found_topic)
            holder.lastLine.visibility = View.GONE
        }
        val tagViewBackground = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (topic.primaryTag == null) {
            // Change the solid color of the view
            tagViewBackground.setColor(context.getColor(R.color.item_border))
        } else {
            // Change the solid color of the view
            tagViewBackground.setColor(Color.parseColor(topic.primaryTag!!.color))
        }
        holder.itemView.setOnClickListener { v ->
            (context as Programme).startTopicInfo(
                topic.id!!
            )
        }
    }

    /**
     * Posters fill only the name, heading, divider and tag colour; the time views looked up by
     * their holder are left as inflated.
     */
    private fun initLayoutPoster(holder: ViewHolderPoster, position: Int) {
        val poster = items[position].poster
        holder.posterName.text = poster.name
        holder.lastLine.visibility = View.VISIBLE
        if (position != 0) {
            if (items[position - 1].type == SearchObject.POSTER) {
                holder.point.visibility = View.GONE
                holder.posterTitle.visibility = View.GONE
            } else {
                holder.point.visibility = View.VISIBLE
                holder.posterTitle.visibility = View.VISIBLE
            }
        } else {
            holder.point.visibility = View.VISIBLE
            holder.posterTitle.visibility = View.VISIBLE
        }
        if (position < items.size - 1) {
            if (items[position + 1].type == SearchObject.POSTER) {
                holder.posterTitle.text = context.getString(R.string.found_posters)
            } else {
                holder.posterTitle.text = context.getString(R.string.found_poster)
            }
        } else {
            holder.posterTitle.text = context.getString(R.string.found_poster)
            holder.lastLine.visibility = View.GONE
        }
        val tagViewBackground = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (poster.primaryTag == null) {
            // Change the solid color of the view
            tagViewBackground.setColor(context.getColor(R.color.item_border))
        } else {
            // Change the solid color of the view
            tagViewBackground.setColor(Color.parseColor(poster.primaryTag!!.color))
        }
        holder.itemView.setOnClickListener { v ->
            (context as Programme).startPosterInfo(
                poster.id!!
            )
        }
    }

    // Returns the clock time that lies the given number of minutes after the given time
    private fun calculateTime(time: String, duration: Int): String {
        // The pattern has only hours and minutes, so parse places the time on the epoch day in the
        // default time zone and formatting keeps only hours and minutes again; the result
        // therefore wraps past midnight, so 23:30 plus 60 minutes gives 00:30. duration is
        // converted to milliseconds at 60000 per minute, and a time string parse cannot read
        // throws ParseException.
        val format = SimpleDateFormat("HH:mm")
        val d: Date = format.parse(time)
        val t: Long = d.getTime()
        return format.format(Date(t + duration * 60000))
    }

    /**
     * NOTHING rows take no data from their item, so the text view keeps what the layout was
     * inflated with.
     */
    private fun initLayoutNothing(holder: ViewHolderNothing) {
    }

    /**
     * Every holder assigns findViewById results to non-null properties, so a layout lacking one of
     * the looked-up ids makes holder creation throw; this holder and the searching one read the
     * same text id from search_nothing.
     */
    class ViewHolderNothing(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(rs2022.R.id.text)
    }

    class ViewHolderSearching(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(rs2022.R.id.text)
    }

    /**
     * participantBox receives the ParticipantRow built on bind, while point and title form the
     * group heading shown only at position 0.
     */
    class ViewHolderParticipant(view: View) : RecyclerView.ViewHolder(view) {
        var participantBox: LinearLayout = view.findViewById(rs2022.R.id.participant_row_box)
        val lastLine: View = view.findViewById(rs2022.R.id.participant_lastline)
        val title: TextView = view.findViewById(rs2022.R.id.participant_title)
        val point: ImageView = view.findViewById(rs2022.R.id.participant_point)
    }

    /**
     * primaryTagColor must have a GradientDrawable background, since the bind code casts it; the
     * same holds for the presentation, topic and poster holders.
     */
    class ViewHolderSession(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor: View = view.findViewById(rs2022.R.id.session_primary_tag)
        val point: ImageView = view.findViewById(rs2022.R.id.session_point)
        val sessionTitle: TextView = view.findViewById(rs2022.R.id.session_title)
        val tvSessionName: TextView = view.findViewById(rs2022.R.id.session_name)
        val tvSessionTime: TextView = view.findViewById(rs2022.R.id.session_time)
        val tvSessionHall: TextView = view.findViewById(rs2022.R.id.session_hall)
        val lastLine: View = view.findViewById(rs2022.R.id.session_lastline)
    }

    class ViewHolderPresentations(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor: View = view.findViewById(rs2022.R.id.presentation_primary_tag)
        val presentationName: TextView = view.findViewById(rs2022.R.id.presentation_name)
        val point: ImageView = view.findViewById(rs2022.R.id.presentation_point)
        val presentationHall: TextView = view.findViewById(rs2022.R.id.presentation_hall)
        val presentationTitle: TextView = view.findViewById(rs2022.R.id.presentation_box_title)
        val presentationTime: TextView = view.findViewById(rs2022.R.id.presentation_time)
        val lastLine: View = view.findViewById(rs2022.R.id.presentation_lastline)
    }

    class ViewHolderTopic(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor: View = view.findViewById(rs2022.R.id.topic_primary_tag)
        val point: ImageView = view.findViewById(rs2022.R.id.topic_point)
        val topicTitle: TextView = view.findViewById(rs2022.R.id.topic_box_title)
        val topicName: TextView = view.findViewById(rs2022.R.id.topic_name)
        val topicTime: TextView = view.findViewById(rs2022.R.id.topic_time)
        val lastLine: View = view.findViewById(rs2022.R.id.topic_lastline)
        val timebox: LinearLayout = view.findViewById(rs2022.R.id.timebox)
    }

    /**
     * Besides the views written in initLayoutPoster, this holder also looks up a separator and
     * time views, so the poster layout has to contain all of those ids.
     */
    class ViewHolderPoster(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor: View = view.findViewById(rs2022.R.id.poster_primary_tag)
        val posterName: TextView = view.findViewById(rs2022.R.id.poster_name)
        val point: ImageView = view.findViewById(rs2022.R.id.poster_point)
        val separator1: View = view.findViewById(rs2022.R.id.poster_separator1)
        val posterTitle: TextView = view.findViewById(rs2022.R.id.poster_box_title)
        val topicTime: TextView = view.findViewById(rs2022.R.id.topic_time)
        val timeBox: LinearLayout = view.findViewById(rs2022.R.id.poster_time_box)
        val lastLine: View = view.findViewById(rs2022.R.id.poster_lastline)
    }

}
