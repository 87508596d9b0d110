/*
 * Shows everything one participant is linked to in the programme: their own details, the
 * presentations they speak at or author, the posters they author, and the sessions and topics they
 * chair. onCreate reads the participant and runs sorted Realm queries. onStart turns those results
 * into one list of typed rows for ParticipantInfoAdapter. It rebuilds that list only on first
 * start, or when the settings filter date is later than the last build.
 */
package tri.gcon.vk2lfuk2022.Fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.util.ArrayList
import java.util.Date

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.Adapters.ParticipantInfoAdapter
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.Objects.ParticipantInfoObject
import tri.gcon.vk2lfuk2022.Objects.Poster
import tri.gcon.vk2lfuk2022.Objects.Presentation
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.Objects.Topic
import tri.gcon.vk2lfuk2022.R

class ParticipantInfo : Fragment() {
    private lateinit var participant: Participant
    private lateinit var presentations_list: RealmResults<Presentation>
    private lateinit var posters_list: RealmResults<Poster>
    private lateinit var sessions_list: RealmResults<Session>
    private lateinit var topic_list: RealmResults<Topic>
    private var mRootView: View? = null
    lateinit var recycler: RecyclerView
    /**
     * Time of the last list build. It stays null until the first build, and onStart compares it
     * with the settings filter date.
     */
    private var last_update: Date? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val participant_id = requireArguments().getInt("participant_id", 0)
        val realm = Realm.getDefaultInstance()
        Log.e("Participant_id", participant_id.toString() + "")
        // The !! throws if no participant has this id, including the default 0 that is used when
        // the argument is missing.
        participant = realm.where(Participant::class.java).equalTo("id", participant_id).findFirst()!!

        val pr_sort = arrayOf("session.day.date", "start_time")
        val pr_sort_ord = arrayOf(Sort.ASCENDING, Sort.ASCENDING)
        // A presentation is included when the participant is either a speaker or an author,
        // ordered by session day date and then start time.
        presentations_list =
            realm.where(Presentation::class.java).equalTo("speakers.id", participant.id).or()
                .equalTo("authors.id", participant.id).sort(pr_sort, pr_sort_ord).findAll()

        val ps_sort = arrayOf("topic.order", "order")
        val ps_sort_ord = arrayOf(Sort.ASCENDING, Sort.ASCENDING)
        posters_list = realm.where(Poster::class.java).equalTo("authors.id", participant.id)
            .sort(ps_sort, ps_sort_ord).findAll()

        val se_sort = arrayOf("day.date", "time_from")
        val se_sort_ord = arrayOf(Sort.ASCENDING, Sort.ASCENDING)
        sessions_list = realm.where(Session::class.java).equalTo("chairs.id", participant.id)
            .sort(se_sort, se_sort_ord).findAll()
        // Topics are sorted with the session sort fields "day.date" and "time_from", so the Topic
        // model must have fields at those paths.
        topic_list = realm.where(Topic::class.java).equalTo("chairs.id", participant.id)
            .sort(se_sort, se_sort_ord).findAll()
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is kept and returned again when the view is recreated, so the recycler
        // and its adapter survive; layout manager setup happens only once.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_participant_info, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(context)
        }
        return mRootView
    }

    private fun createParticipantInfoRecycler() {
        last_update = Date()
        // The order of the adds fixes the row order: the info row first, then presentations,
        // posters, sessions and topics. Any empty query simply adds no rows.
        val infoObjects: MutableList<ParticipantInfoObject> = ArrayList()
        infoObjects.add(ParticipantInfoObject(ParticipantInfoObject.INFO, participant))
        for (p in presentations_list) infoObjects.add(
            ParticipantInfoObject(
                ParticipantInfoObject.PRESENTATION,
                p
            )
        )
        for (p in posters_list) infoObjects.add(
            ParticipantInfoObject(
                ParticipantInfoObject.POSTER,
                p
            )
        )
        for (s in sessions_list) infoObjects.add(
            ParticipantInfoObject(
                ParticipantInfoObject.SESSION,
                s
            )
        )
        for (s in topic_list) infoObjects.add(
            ParticipantInfoObject(
                ParticipantInfoObject.TOPIC,
                s
            )
        )
        // The fall-down layout animation is set again and replayed on every rebuild.
        val controller =
            AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        recycler.layoutAnimation = controller
        recycler.adapter = ParticipantInfoAdapter(infoObjects, activity)
        recycler.scheduleLayoutAnimation()
    }

    /**
     * For example, if the list was last built at 10:00 and the filter date is 10:05, compareTo
     * returns a positive value and the list is rebuilt. A null filter date never causes a rebuild
     * after the first one.
     */
    override fun onStart() {
        super.onStart()
        // Rebuild the list on first start, or when the filter changed after the last build
        if (last_update == null) createParticipantInfoRecycler() else if (gConApp.settings.filterDate != null) if (gConApp.settings.filterDate!!.compareTo(
                last_update
            ) > 0
        ) createParticipantInfoRecycler()
    }

    /**
     * The cast requires the fragment to be hosted in Programme, otherwise a ClassCastException is
     * thrown.
     */
    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("ParticipantInfo")
    }
}
