/*
 * Shows the presentations of one session under its day heading. onCreate loads the Session and its
 * Day by the id passed in the arguments, and onCreateView inflates once and writes the day text.
 * onStart builds the list from an async query of the session's presentations, sorted by order. It
 * rebuilds only when the global filter date is later than the last build. The change listener is
 * never removed, so later changes to matching presentations also rebuild the adapter.
 */
package tri.gcon.vk2lfuk2022.Fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.Adapters.SessionsInfoAdapter
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Day
import tri.gcon.vk2lfuk2022.Objects.Presentation
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.R

class SessionInfo : Fragment() {
    lateinit var recycler: RecyclerView
    private var mRootView: View? = null
    var session = Session()
    var day = Day()
    private lateinit var presentations_list: RealmResults<Presentation>
    /**
     * Time of the last adapter build. It stays null until the first async load delivers, so each
     * onStart before then issues a new query.
     */
    private var last_update: Date? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing argument gives 0, and the findFirst()!! below throws if no session has that
        // id.
        val session_id = arguments!!.getInt("session_id", 0)

        val realm = Realm.getDefaultInstance()

        session = realm.where(Session::class.java).equalTo("id", session_id).findFirst()!!
        // The Day comes from the session's day_id and throws the same way if it is absent.
        day = realm.where(Day::class.java).equalTo("id", session.day_id).findFirst()!!

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_session_info, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(context)

            val date: TextView = mRootView!!.findViewById(R.id.session_day)
            date.text = day.toString()


        }
        return mRootView
    }


    private fun createSessionInfoRecycler() {
        val realm = Realm.getDefaultInstance()

        presentations_list = realm.where(Presentation::class.java).equalTo("session_id", session.id).sort("order", Sort.ASCENDING).findAllAsync()

        // Runs on the first load and again on each later change, each time replacing the adapter
        // and restamping last_update.
        presentations_list.addChangeListener {
            // If the animation cannot be loaded, the list is still shown without it.
            try {
                val controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)
                recycler.layoutAnimation = controller
            } catch (e: Exception) {
            }

            recycler.adapter = SessionsInfoAdapter(presentations_list, session, activity)
            recycler.scheduleLayoutAnimation()
            last_update = Date()
        }
    }

    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("SessionInfo")
    }

    override fun onStart() {
        super.onStart()
        // Rebuild the list if the filter changed after the last build
        if (last_update == null) {
            createSessionInfoRecycler()
        } else {
            if (gConApp.settings.filterDate != null) {
                if (gConApp.settings.filterDate!!.compareTo(last_update!!) > 0) {
                    createSessionInfoRecycler()
                }
            }
        }
    }

    private fun convertDPtoPX(dip: Float): Int {
        // Scales by the screen density and truncates; 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context!!.resources.displayMetrics).toInt()
    }
}
