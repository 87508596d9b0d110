/*
 * Lists every Topic in ascending order field in a linear list, with an EqualSpacingItemDecoration
 * of 10 dp converted to pixels. The view is inflated once and reused, and updateList runs
 * immediately. It starts an asynchronous Realm query on the hosting Programme activity's db. On
 * the first change notification it installs a TopicListAdapter and plays the fall-down layout
 * animation. onStart repeats the query when the app-wide filter date is newer than the last load,
 * and onResume passes this fragment's name to the activity's resetNavigation.
 */
package tri.gcon.vk2lfuk2022.Fragments

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import java.util.Date

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.Adapters.TopicListAdapter
import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Topic
import tri.gcon.vk2lfuk2022.R

class PosterTopicList : Fragment() {
    private lateinit var mRootView: View
    lateinit var recycler: RecyclerView

    lateinit var topicList: RealmResults<Topic>

    /**
     * Time of the last load; null until the first updateList, which keeps onStart from reloading
     * early.
     */
    private var last_update: Date? = null

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Builds the view only on the first call, so a recreated view keeps its adapter and
        // decoration and no duplicate decoration is added.
        if (!::mRootView.isInitialized) {
            mRootView = inflater.inflate(R.layout.fragment_poster_topic_list, container, false)
            recycler = mRootView.findViewById(rs2022.R.id.recycler)

            recycler.layoutManager = (LinearLayoutManager(context))

            recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10.0f)))

            updateList()
        }
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        Log.e("Start","yes")
        // Reloads only when the filter date is later than the last load, for example a change at
        // 10:05 after a load at 10:00.
        if (gConApp.settings.filterDate != null && last_update != null && gConApp.settings.filterDate!! > last_update) {
            updateList()
        }
    }

    private fun updateList(){
        last_update = Date()
        topicList  = (activity as Programme).db.where(Topic::class.java).sort("order").findAllAsync()

        topicList.addChangeListener { _ ->
            Log.e("Poster", "Yes")
            // Removes the listener at the first notification, so the adapter and animation are set
            // once per query.
            topicList.removeAllChangeListeners()
            val controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)
            recycler.layoutAnimation = controller
            recycler.adapter = TopicListAdapter(topicList, activity)
            recycler.scheduleLayoutAnimation()
        }
    }

    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("PosterTopicList")
    }

    /**
     * Scales by the display density and truncates, so 10 dp gives 20 px at density 2.0 and 15 px
     * at 1.5. The fragment must be attached, because context is null-asserted.
     */
    private fun convertDPtoPX(dip: Float) : Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context!!.resources.displayMetrics).toInt()
    }

}
