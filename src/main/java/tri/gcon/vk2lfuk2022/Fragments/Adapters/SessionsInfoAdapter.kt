/*
 * Shows a session's details followed by its presentations in one RecyclerView list, with the
 * session header at adapter position 0 and each presentation one position further down. The
 * adapter reads session and presentation data from Realm objects and the global filter and
 * personal settings in gConApp.settings. It builds tag chips, speaker rows and buttons by hand
 * inside each bound row. Clicks on participants and presentations cast the context to Programme
 * and hand navigation to it, so the adapter must be created with a Programme activity as its
 * context.
 */
package tri.gcon.vk2lfuk2022.Fragments.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Personal
import tri.gcon.vk2lfuk2022.Objects.Presentation
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.ActionButton
import tri.gcon.vk2lfuk2022.UI.ParticipantRow
import tri.gcon.vk2lfuk2022.UI.PersonalButton
import tri.gcon.vk2lfuk2022.UI.PersonalType
import tri.gcon.vk2lfuk2022.UI.TagView
import tri.gcon.vk2lfuk2022.UI.buttonType

/**
 * The Realm results hold only presentations, and the session drives the header row; context is
 * nullable, but every binding path dereferences it with !!.
 */
class SessionsInfoAdapter(
    private val items: RealmResults<Presentation>,
    val session: Session,
    val context: Context?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The two view type ids: TYPE_ONE is used only for the header at position 0, and TYPE_TWO for
     * every presentation row.
     */
    private val TYPE_ONE = 1
    private val TYPE_TWO = 2

    // One extra row for the session header at position 0
    override fun getItemCount() = items.size + 1

    /**
     * Caches the header row's subviews once per inflated view, so binding does no repeated
     * lookups.
     */
    class ViewHolderSessionInfo(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor = view.findViewById<View>(rs2022.R.id.primary_tag)
        val tvSessionName = view.findViewById<TextView>(rs2022.R.id.session_name)
        val tvSessionTime = view.findViewById<TextView>(rs2022.R.id.session_time)
        val tvSessionHall = view.findViewById<TextView>(rs2022.R.id.session_hall)
        val sessionTagsBox = view.findViewById<LinearLayout>(rs2022.R.id.tags_box)
        val sessionTagsLayoutBox = view.findViewById<LinearLayout>(rs2022.R.id.tags_layout_box)
        val separator2 = view.findViewById<View>(rs2022.R.id.separator2)
        val buttonsBox = view.findViewById<LinearLayout>(rs2022.R.id.buttons_box)
        val infoBox = view.findViewById<LinearLayout>(rs2022.R.id.info_box)
        val chairBox = view.findViewById<LinearLayout>(rs2022.R.id.chairs)
        val abstractView = view.findViewById<WebView>(rs2022.R.id.description)
        val separator3 = view.findViewById<View>(rs2022.R.id.separator3)
        val rootBox = view.findViewById<RelativeLayout>(rs2022.R.id.root_box)
        val overlayBox = view.findViewById<RelativeLayout>(rs2022.R.id.session_box_overlay)
    }

    /**
     * Caches the presentation row's subviews, including the overlay used to dim rows that fail the
     * tag filter.
     */
    class ViewHolderPresentations(view: View) : RecyclerView.ViewHolder(view){
        val primaryTagColor = view.findViewById<View>(rs2022.R.id.primary_tag)
        val presentationName = view.findViewById<TextView>(rs2022.R.id.presentation_name)
        val presentationTime = view.findViewById<TextView>(rs2022.R.id.presentation_time)
        val presentationStartTime = view.findViewById<TextView>(rs2022.R.id.start_time)
        val lastLine = view.findViewById<View>(rs2022.R.id.presentation_lastline)
        val presentationTagBox = view.findViewById<LinearLayout>(rs2022.R.id.tags_box)
        val presentationTagsLayoutBox = view.findViewById<LinearLayout>(rs2022.R.id.tags_layout_box)
        val separator2 = view.findViewById<View>(rs2022.R.id.separator2)
        val separator3 = view.findViewById<View>(rs2022.R.id.separator3)
        val participantBox = view.findViewById<LinearLayout>(rs2022.R.id.participant_box)
        val rootBox = view.findViewById<ConstraintLayout>(rs2022.R.id.item)
        val overlayBox = view.findViewById<RelativeLayout>(rs2022.R.id.presentation_box_overlay)
    }

    /**
     * With 3 presentations the adapter has 4 positions: 0 is the header, and 1 to 3 are
     * presentation rows.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) TYPE_ONE else TYPE_TWO
    }

    /**
     * Passing false for attachToRoot leaves attaching the inflated row to the RecyclerView, while
     * parent still supplies the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_ONE) {
            val view: View =
                LayoutInflater.from(context).inflate(R.layout.session_info_item, parent, false)
            ViewHolderSessionInfo(view)
        } else {
            val view: View =
                LayoutInflater.from(context)
                    .inflate(R.layout.session_info_presentation_item, parent, false)
            ViewHolderPresentations(view)
        }
    }

    /**
     * The raw adapter position goes to initLayoutTwo, which subtracts one to index the
     * presentations.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        when (holder.itemViewType) {
            TYPE_ONE -> initLayoutOne(holder as ViewHolderSessionInfo)
            TYPE_TWO -> initLayoutTwo(holder as ViewHolderPresentations, listPosition)
        }
    }

    /**
     * Binds the single header row; the button block runs only while buttonsBox is empty, so a
     * rebind does not add a second set of buttons.
     */
    private fun initLayoutOne(holder: ViewHolderSessionInfo) {

        // mutate() gives this view its own drawable state, so recoloring it does not recolor other
        // views that share the same background resource.
        val shape =
            holder.primaryTagColor.background.mutate() as GradientDrawable
        if (session.primaryTag == null) {
            shape.setColor(context!!.getColor(R.color.item_border))
        } else shape.setColor(Color.parseColor(session.primaryTag!!.color))

        holder.tvSessionName.text = session.name
        // Joins the two time strings with a spaced dash, for example "09:00" and "10:30" become
        // "09:00 - 10:30".
        holder.tvSessionTime.text = session.time_from + " - " + session.time_to
        // A session with no hall yields null, which leaves the TextView empty.
        holder.tvSessionHall.text = session.hall()?.name

        if (session.tags.size > 0) {
            holder.sessionTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            // Clearing the chips before adding them stops tags from stacking up when the same
            // holder is bound again.
            holder.sessionTagsLayoutBox.removeAllViews()
            for (tag in session.tags) {
                holder.sessionTagsLayoutBox.addView(TagView(context!!, tag.slug, tag.color))
            }
        } else {
            holder.sessionTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.sessionTagsLayoutBox.removeAllViews()
        }

        // With an active filter the overlay stays visible unless the session has one of the filter tags
        run filter@{
            // The overlay is shown first and hidden as soon as any filter tag is found among the
            // session's tags; the labeled return ends the search at the first match.
            if (gConApp.settings.activeFilter) {
                holder.overlayBox.visibility = View.VISIBLE
                for (tag in gConApp.settings.filterTag) {
                    if (session.tags.contains(tag)) {
                        holder.overlayBox.visibility = View.GONE
                        return@filter
                    }
                }
            }
        }

        // The abstract is wrapped in a small HTML page whose style loads a font from the app's
        // assets, then loaded with an empty base URL and UTF-8 encoding.
        if (session.abstractum.isNotEmpty()) {
            holder.abstractView.findViewById<WebView>(rs2022.R.id.description).settings.javaScriptEnabled =
                true
            val html =
                "<html><head><style type=\"text/css\">@font-face {font-family: Poppins;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Poppins;font-size: medium;}</style></head><body>" +
                        session.abstractum +
                        "</body></html>"
            holder.abstractView.findViewById<WebView>(rs2022.R.id.description)
                .loadDataWithBaseURL("", html, "text/html", "UTF-8", "")
        }

        // Because of this check, the info and personal buttons are built only the first time the
        // header is bound.
        if (holder.buttonsBox.childCount < 1) {


            // Toggles the info panel. Chair rows are built lazily on the first expand only, so
            // expanding again does not duplicate them, and each chair row opens that participant's
            // details.
            val infoButtonCallback: () -> Unit = {
                if (holder.infoBox.visibility == View.VISIBLE) {
                    holder.infoBox.visibility = View.GONE
                } else {
                    if (holder.chairBox.childCount < 1) {
                        for (chair in session.chairs) {
                            val element = ParticipantRow(context!!, chair, false)
                            element.setOnClickListener {
                                (context as Programme).startParticipantInfo(chair.id!!, true)
                            }
                            holder.chairBox.addView(element)
                        }
                    }
                    holder.infoBox.visibility = View.VISIBLE
                }
            }

            // The info button appears only when there is an abstract or at least one chair id;
            // otherwise the separator above the buttons is hidden.
            if (session.abstractum.isEmpty() && session.chairs_id.isEmpty()) {
                holder.separator3.visibility = View.GONE
            } else {
                holder.buttonsBox.visibility = View.VISIBLE
                holder.separator3.visibility = View.VISIBLE
                holder.buttonsBox.addView(
                    ActionButton(
                        context!!, context!!.getString(R.string.button_info),
                        buttonType.INFO, true, infoButtonCallback
                    )
                )
            }

            // When personal mode is on, a bookmark button is added. Its initial marked state comes
            // from whether any Personal record references this session's id.
            if (gConApp.settings.personal) {
                holder.buttonsBox.visibility = View.VISIBLE
                holder.separator3.visibility = View.VISIBLE
                // The default Realm instance is opened only for this lookup and closed right away;
                // the boolean result is all that outlives it.
                val realm = Realm.getDefaultInstance()
                val isMarked = realm.where(Personal::class.java)
                    .equalTo("session.id", session.id).findFirst() != null
                realm.close()
                holder.buttonsBox.addView(
                    PersonalButton(
                        context!!,
                        PersonalType.SESSION,
                        session.id!!,
                        isMarked
                    )
                )
            }
        }
    }

    /**
     * Binds one presentation row. Every view part is reset on each call because rows are recycled
     * across different presentations.
     */
    private fun initLayoutTwo(holder: ViewHolderPresentations, position: Int) {

        // Position 0 is the session header, so presentations are shifted by one
        val presentation = items[position - 1]!!
        holder.presentationName.text = presentation.name
        holder.presentationStartTime.text = presentation.start_time
        // Shows the duration followed by the localized minutes word, for example "20" becomes "20
        // minutes" if that is what the string resource holds.
        holder.presentationTime.text =
            presentation.time + " " + context!!.getString(R.string.minutes)

        val shape =
            holder.primaryTagColor.background.mutate() as GradientDrawable
        if (presentation.primaryTag == null) {
            shape.setColor(context!!.getColor(R.color.item_border))
        } else shape.setColor(Color.parseColor(presentation.primaryTag!!.color))

        // The last presentation sits at adapter position items.size, so with 3 presentations the
        // row at position 3 hides its trailing connector line.
        if (items.size == position) {
            holder.lastLine.visibility = View.INVISIBLE
        } else {
            holder.lastLine.visibility = View.VISIBLE
        }
        if (presentation.tags.size > 0) {
            holder.presentationTagBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.presentationTagsLayoutBox.removeAllViews()
            for (tag in presentation.tags) {
                holder.presentationTagsLayoutBox.addView(TagView(context!!, tag.slug, tag.color))
            }
        } else {
            holder.presentationTagBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.presentationTagsLayoutBox.removeAllViews()
        }

        // Unlike the header, the overlay is also hidden explicitly when no filter is active, so a
        // recycled row does not keep a dimmed state from an earlier binding.
        run filter@{
            if (gConApp.settings.activeFilter) {
                holder.overlayBox.visibility = View.VISIBLE
                for (tag in gConApp.settings.filterTag) {
                    if (presentation.tags.contains(tag)) {
                        holder.overlayBox.visibility = View.GONE
                        return@filter
                    }
                }
            } else {
                holder.overlayBox.visibility = View.GONE
            }
        }

        // Speaker rows are rebuilt on every bind; clearing first keeps a recycled row from showing
        // the previous presentation's speakers.
        holder.participantBox.removeAllViews()
        if (presentation.speakers.isEmpty()) {
            holder.separator3.visibility = View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE
        } else {
            holder.separator3.visibility = View.VISIBLE
            // Each speaker row opens that participant's details, taking the click before it
            // reaches the whole-row listener below.
            for (participant in presentation.speakers) {
                val element = ParticipantRow(context!!, participant, true)
                element.setOnClickListener() {
                    (context as Programme).startParticipantInfo(participant.id!!, true)
                }
                holder.participantBox.addView(element)
            }
            holder.participantBox.visibility = View.VISIBLE
        }

        // Tapping anywhere else on the row opens the presentation's detail screen through
        // Programme.
        holder.itemView.setOnClickListener {
            (context as Programme).startPresentationInfo(presentation.id!!)
        }

    }
}
