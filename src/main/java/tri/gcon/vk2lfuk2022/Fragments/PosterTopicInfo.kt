/*
 * Shows the posters that belong to one topic, whose id comes from the fragment arguments under
 * "topic_id". The view is built once and reused on later onCreateView calls. Loading starts 50 ms
 * after creation through updateList, which reads the topic and runs an asynchronous Realm query on
 * the hosting Programme activity's db. The query's first change notification installs a
 * TopicInfoAdapter and plays the fall-down layout animation. onStart reloads whenever the app-wide
 * filter date is newer than the last load.
 */
package tri.gcon.vk2lfuk2022.Fragments

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.Adapters.TopicInfoAdapter
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Poster
import tri.gcon.vk2lfuk2022.Objects.Topic
import tri.gcon.vk2lfuk2022.R

class PosterTopicInfo : Fragment() {
    private lateinit var mRootView: View
    var firstStart = true

    lateinit var recycler: RecyclerView
    var topic: Topic =  Topic()

    private lateinit var posters_list: RealmResults<Poster>

    /**
     * Time of the last load. It stays null until updateList first runs, so onStart never reloads
     * before the first load.
     */
    private var last_update: Date? = null

    private var topicId: Int = 0

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Keeps the existing view when the view is asked for again, so inflation, the day label
        // and the delayed load happen only once per instance.
        if (!::mRootView.isInitialized) {
            topicId = arguments!!.getInt("topic_id",0)
            mRootView = inflater.inflate(R.layout.fragment_poster_topic_info, container, false)
            recycler = mRootView.findViewById(rs2022.R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(context)

            // At this point topic is whatever was assigned before the view was created; updateList
            // replaces it only later.
            if (topic.day != null) {
                mRootView.findViewById<TextView>(rs2022.R.id.topic_day).text = topic.day.toString()
            }

            val controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)
            recycler.layoutAnimation = controller
            // Defers the query by 50 ms, until after this view has been returned.
            Handler().postDelayed({ updateList() }, 50)
        }
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("PosterTopicInfo")
    }

    override fun onStart() {
        super.onStart()
        Log.e("PosterTopicInfo", "yes")
        // Reloads only when the filter changed after the last load, for example a filter date of
        // 10:05 against a load at 10:00.
        if (gConApp.settings.filterDate != null && last_update != null && gConApp.settings.filterDate!! > last_update) {
            updateList()
        }
    }

    private fun updateList() {
        last_update = Date()
        val db = (activity as Programme).db
        // Throws if no Topic has this id.
        topic = db.where(Topic::class.java).equalTo("id",topicId).findFirst()!!

        Log.e("PosterTopicInfo", "yes")
        posters_list = db.where(Poster::class.java).equalTo("topic_id", topic.id).sort("order", Sort.ASCENDING).findAllAsync()

        posters_list.addChangeListener { _ ->
            Log.e("PosterTopicInfo", "yes")
            // Detaches on the first notification, so the adapter is built once per query.
            posters_list.removeAllChangeListeners()
            recycler.adapter = TopicInfoAdapter(posters_list, topic, activity)
            recycler.scheduleLayoutAnimation()
        }
    }
}
