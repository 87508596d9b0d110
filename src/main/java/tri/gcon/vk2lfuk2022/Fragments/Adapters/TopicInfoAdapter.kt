/*
 * Fills a RecyclerView with one header row that describes a single topic, followed by one row for
 * each poster in the Realm results. getItemCount adds one row for the header. getItemViewType
 * gives the header layout to position 0 only, and initLayoutTwo subtracts one from the position to
 * index the posters. Both binders recolor the primary-tag strip, rebuild tag chips and show or
 * hide a dimming overlay from the global filter settings in gConApp. Clicks cast the context to
 * Programme to open participant or poster details, so the adapter must be hosted by that activity.
 */
package tri.gcon.vk2lfuk2022.Fragments.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Personal
import tri.gcon.vk2lfuk2022.Objects.Poster
import tri.gcon.vk2lfuk2022.Objects.Topic
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.ActionButton
import tri.gcon.vk2lfuk2022.UI.ParticipantRow
import tri.gcon.vk2lfuk2022.UI.PersonalButton
import tri.gcon.vk2lfuk2022.UI.PersonalType
import tri.gcon.vk2lfuk2022.UI.TagView
import tri.gcon.vk2lfuk2022.UI.buttonType

/**
 * Context is declared nullable, but every use dereferences it with !! or casts it, so a null
 * context fails on the first inflate or bind.
 */
class TopicInfoAdapter (private val items: RealmResults<Poster>, private val topic: Topic, val context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder?>() {
    /**
     * TYPE_ONE marks the topic header row and TYPE_TWO marks a poster row.
     */
    private val TYPE_ONE = 1
    private val TYPE_TWO = 2

    override fun getItemCount(): Int {
        // One extra row for the header. For example, 3 posters give 4 rows, and an empty result
        // still shows the header alone.
        return items.size + 1
    }

    /**
     * Only position 0 is the header, and every later position is a poster.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_ONE
        } else TYPE_TWO
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_ONE) {
            val v = LayoutInflater.from(context).inflate(R.layout.topic_info_item, parent, false)
            ViewHolderTopicInfo(v)
        } else {
            val v = LayoutInflater.from(context).inflate(R.layout.topic_info_poster, parent, false)
            ViewHolderPoster(v)
        }
    }

    /**
     * listPosition is passed unchanged, and initLayoutTwo itself converts it to a poster index.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        when (holder.itemViewType) {
            TYPE_ONE -> {
                initLayoutOne(holder as ViewHolderTopicInfo)
            }
            TYPE_TWO -> {
                initLayoutTwo(holder as ViewHolderPoster, listPosition)
            }
        }
    }


    private fun initLayoutOne(holder: ViewHolderTopicInfo) {

        // Set primary tag color of topic
        val bgShape: GradientDrawable =
            holder.primaryTagColor.background.mutate() as GradientDrawable
        // The tag strip's drawable is mutated first so that recoloring it does not change other
        // views sharing the same drawable state. A topic without a primary tag uses the neutral
        // item_border color.
        if (topic.primaryTag == null) {
            bgShape.setColor(context!!.getColor(R.color.item_border))
        } else {
            // Color.parseColor throws IllegalArgumentException if the tag color string is not a
            // parseable color.
            bgShape.setColor(Color.parseColor(topic.primaryTag!!.color))
        }

        holder.tvTopicName.text = topic.name
        // The time row is shown only for topics assigned to a day, and it is built from time_from
        // and time_to.
        if (topic.day != null) {
            holder.timeLayout.visibility = View.VISIBLE
            holder.tvTopicTime.text = topic.time_from + " - " +topic.time_to
        }else {
            holder.timeLayout.visibility = View.GONE
        }
        if(topic.tags.size > 0){
            holder.topicTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE

            // Old chips are cleared before adding new ones, so a recycled holder does not collect
            // tags from earlier binds.
            holder.topicTagsLayoutBox.removeAllViews()
            for (tag in topic.tags){
                holder.topicTagsLayoutBox.addView(TagView(context!!, tag.slug, tag.color))
            }
        }else {
            holder.topicTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE

            holder.topicTagsLayoutBox.removeAllViews()
        }
        // The abstract is wrapped in a small HTML page that loads the Poppins font from app
        // assets. When the abstract is empty, nothing is loaded into the WebView.
        if(topic.abstractum.isNotEmpty()){
            val settings: WebSettings = holder.abstractum.findViewById<WebView>(R.id.description).getSettings()
            settings.setJavaScriptEnabled(true)

            val text: String = "<html><head><style type=\"text/css\">@font-face {font-family: Poppins;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Poppins;font-size: medium;}</style></head><body>" + topic.abstractum + "</body></html>"

            // The base URL and history URL are empty strings, and the page text is passed as UTF-8
            // HTML.
            holder.abstractum.findViewById<WebView>(R.id.description).loadDataWithBaseURL("", text, "text/html", "UTF-8", "")
        }

        // Add info button and chairs/participants information
        if(holder.buttonsBox.childCount<1) {
            // Toggles infoBox. The first time the box is opened, it also fills the chairs list.
            val infoFun = {
                if (holder.infoBox.visibility == View.VISIBLE) {
                    holder.infoBox.visibility = View.GONE
                } else {

                    // Add chairs info to the topic info box
                    if(holder.chairs.childCount<1){
                        for (chair in topic.chairs){
                            val bio = ParticipantRow(context!!, chair,false)
                            // Tapping a chair opens that participant's info screen. The chair id
                            // must be non-null.
                            bio.setOnClickListener(){
                                (context as Programme).startParticipantInfo(chair.id!!,true)
                            }
                            holder.chairs.addView(bio)
                        }
                    }

                    holder.infoBox.visibility = View.VISIBLE
                }
            }

            // The info button appears when there is an abstract or any chair id. Otherwise the
            // button row and its separator are hidden.
            if (topic.abstractum.isNotEmpty() || topic.chairs_id.isNotEmpty()) {
                holder.buttonsBox.visibility = View.VISIBLE
                holder.separator3.visibility = View.VISIBLE
                val button =
                    ActionButton(context!!, context!!.getString(R.string.button_info), buttonType.INFO,true, infoFun)
                holder.buttonsBox.addView(button)
            } else {
                holder.buttonsBox.visibility = View.GONE
                holder.separator3.visibility = View.GONE
            }

            // Personal
            if (topic.day != null && gConApp.settings.personal) {

                holder.buttonsBox.visibility = View.VISIBLE
                holder.separator3.visibility = View.VISIBLE

                // The Realm instance is opened and closed around one query. isAdded is a plain
                // Boolean, so it stays valid after close.
                val realm = Realm.getDefaultInstance()
                // The topic counts as added when any Personal entry's nested topic.id equals this
                // topic's id.
                val isAdded = realm.where(Personal::class.java).equalTo("topic.id", topic.id).findFirst() != null
                realm.close()
                // Button
                val button = PersonalButton(
                    context!!,
                    PersonalType.TOPIC,
                    topic.id!!,
                    isAdded )

                holder.buttonsBox.addView(button)
            }
        }

        // --------------------------------------------------------
        // Filter
        holder.overlayBox.visibility = View.GONE

        // The overlay starts hidden and, under an active filter, is shown unless the topic
        // matches. For example, with filter tags {A}, a topic tagged {B} stays dimmed, while a
        // topic tagged {A, B} is not. An untagged topic is undimmed only when filterWithoutTag is
        // set.
        if (gConApp.settings.activeFilter){
            holder.overlayBox.visibility = View.VISIBLE
            for(tag in gConApp.settings.filterTag){
                if(topic.tags.contains(tag)){
                    holder.overlayBox.visibility = View.GONE
                    break
                }
            }

            if(gConApp.settings.filterWithoutTag && topic.tags.isEmpty()){
                holder.overlayBox.visibility = View.GONE
            }
        }
    }


    /**
     * Binds the poster at list position `position`, with the header occupying position 0.
     */
    private fun initLayoutTwo(holder: ViewHolderPoster, position: Int) {
        // Shifts the position past the header. For example, list position 1 maps to items[0].
        val poster = items[position-1]

        // Set poster name
        holder.posterName.text = poster!!.name

        // The last poster satisfies items.size == position. For example, with 3 posters, position
        // 3 hides its trailing line, and INVISIBLE keeps the space it takes up.
        if(items.size == position){
            holder.lastLine.visibility = View.INVISIBLE
        }else{
            holder.lastLine.visibility = View.VISIBLE
        }

        // Set primary tag color of poster
        val bgShape: GradientDrawable =
            holder.primaryTagColor.background.mutate() as GradientDrawable
        // Same recolor rule as the header: a mutated drawable, with the border color as fallback.
        if (poster.primaryTag == null) {
            bgShape.setColor(context!!.getColor(R.color.item_border))
        } else {
            bgShape.setColor(Color.parseColor(poster.primaryTag!!.color))
        }

        // Add tags to the poster
        if(poster.tags.size > 0){
            holder.posterTagBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE

            // Chips are cleared first so that recycled rows show only this poster's tags.
            holder.posterTagsLayoutBox.removeAllViews()
            for (tag in poster.tags){
                holder.posterTagsLayoutBox.addView(TagView(context!!, tag.slug, tag.color))
            }
        }else {
            holder.posterTagBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE

            holder.posterTagsLayoutBox.removeAllViews()
        }

        // The time comes from the poster's parent topic, so topic must be non-null. A null or
        // empty time_from hides the time row and its separator.
        if(poster.topic!!.time_from.isNullOrEmpty())
        {
            holder.timeBox.visibility = View.GONE
            holder.separator1.visibility = View.GONE
        }else{
            holder.timeBox.visibility = View.VISIBLE
            holder.separator1.visibility = View.VISIBLE

            holder.topicTime.text = poster.topic!!.time_from + " - " +poster.topic!!.time_to
        }

        // Add authors to the poster
        if (poster.authors.isEmpty()) {
            holder.separator3.visibility = View.GONE
            // Author rows are rebuilt on every bind, unlike the header's chairs, so recycled
            // poster rows never keep stale authors.
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE
        } else {
            holder.participantBox.removeAllViews()

            holder.separator3.visibility = View.VISIBLE
            for (author in poster.authors) {
                val bio = ParticipantRow(context!!, author,false)
                // Each author row opens that participant's info screen through the hosting
                // Programme activity.
                bio.setOnClickListener(){
                    (context as Programme).startParticipantInfo(author.id!!, true)
                }
                holder.participantBox.addView(bio)
            }
            holder.participantBox.visibility = View.VISIBLE
        }
        // Open poster detail on click
        holder.itemView.setOnClickListener{
            (context as Programme).startPosterInfo(poster.id!!)
        }

        // --------------------------------------------------------
        // Filter
        holder.overlayBox.visibility = View.GONE

        // Same filter rule as the header, applied to the poster's own tags.
        if (gConApp.settings.activeFilter){
            holder.overlayBox.visibility = View.VISIBLE
            for(tag in gConApp.settings.filterTag){
                if(poster.tags.contains(tag)){
                    holder.overlayBox.visibility = View.GONE
                    break
                }
            }

            if(gConApp.settings.filterWithoutTag && poster.tags.isEmpty()){
                holder.overlayBox.visibility = View.GONE
            }
        }
    }

    /**
     * Holds the header row's views, looked up once when the holder is created. abstractum is the
     * description WebView.
     */
    class ViewHolderTopicInfo(view: View) :
        RecyclerView.ViewHolder(view) {

        val primaryTagColor: View = view.findViewById(R.id.primary_tag)
        val tvTopicName: TextView = view.findViewById(R.id.topic_name)
        val tvTopicTime: TextView = view.findViewById(R.id.topic_time)
        val timeLayout: LinearLayout = view.findViewById(R.id.time_layout)

        val topicTagsBox: LinearLayout = view.findViewById(R.id.tags_box)
        val topicTagsLayoutBox: LinearLayout = view.findViewById(R.id.tags_layout_box)
        val separator2: View = view.findViewById(R.id.separator2)

        val buttonsBox: LinearLayout = view.findViewById(R.id.buttons_box)

        val infoBox: LinearLayout = view.findViewById(R.id.info_box)
        val separator3: View = view.findViewById(R.id.separator3)
        val abstractum: WebView = view.findViewById(R.id.description)
        val chairs: LinearLayout = view.findViewById(R.id.chairs)
        val overlayBox: RelativeLayout = view.findViewById(R.id.topic_box_overlay)
    }

    /**
     * Holds the views of one poster row. Ids such as topic_time are looked up within this row's
     * own layout.
     */
    class ViewHolderPoster(view: View) :
        RecyclerView.ViewHolder(view) {

        val primaryTagColor: View = view.findViewById(R.id.poster_primary_tag)
        val posterName: TextView = view.findViewById(R.id.poster_name)
        val posterTagBox: LinearLayout = view.findViewById(R.id.poster_tags_box)
        val point: ImageView = view.findViewById(R.id.poster_point)
        val posterTagsLayoutBox: LinearLayout = view.findViewById(R.id.poster_tags_layout_box)
        val separator1: View = view.findViewById(R.id.poster_separator1)
        val separator2: View = view.findViewById(R.id.poster_separator2)
        val separator3: View = view.findViewById(R.id.poster_separator3)
        val participantBox: LinearLayout = view.findViewById(R.id.participant_box)
        val posterTitle: TextView =view.findViewById(R.id.poster_box_title)
        val topicTime: TextView = view.findViewById(R.id.topic_time)
        val timeBox: LinearLayout = view.findViewById(R.id.poster_time_box)
        val lastLine: View = view.findViewById(R.id.poster_lastline)
        val overlayBox: RelativeLayout = view.findViewById(R.id.poster_box_overlay)
    }
}
