/*
 * Shows the tag filter screen. All Tag records load asynchronously from the default Realm into a
 * FilterAdapter, which is handed the current filterTag list and filterWithoutTag flag from
 * gConApp.settings. The set button asks that adapter to save, and the reset button clears the
 * filter settings and closes the screen through the Programme activity. The inflated view is
 * cached in mRootView, so the query and the button setup run only once per fragment instance.
 */
package tri.gcon.vk2lfuk2022.Fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.LinearLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmList
import io.realm.RealmResults

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.Adapters.FilterAdapter
import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Tag
import tri.gcon.vk2lfuk2022.R

class Filter : Fragment() {

    var mRootView: View? = null

    var tagFilters: RealmList<Tag> = RealmList<Tag>()
    lateinit var recycler: RecyclerView
    lateinit var filterAdapter: FilterAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (mRootView == null) {

            mRootView = inflater.inflate(R.layout.fragment_filter, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(context)
            recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))
            val realm = Realm.getDefaultInstance()
            // Tags load in the background; filterAdapter stays uninitialised until the listener
            // runs, and a save tap before that does nothing.
            val tags = realm.where(Tag::class.java).findAllAsync();
            val listener = RealmChangeListener<RealmResults<Tag>> {
                // Removed at the first delivery so the adapter is built once, not again on each
                // later tag change.
                tags.removeAllChangeListeners()
                val animation = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)
                recycler.layoutAnimation = animation
                // Settings are read when the tags arrive, not when the view is created.
                val filterTag = gConApp.settings.filterTag
                val filterWithoutTag: Boolean =  gConApp.settings.filterWithoutTag
                filterAdapter = FilterAdapter(tags, activity, filterTag, filterWithoutTag);
                recycler.adapter = filterAdapter
                recycler.scheduleLayoutAnimation()
            }
            tags.addChangeListener(listener)

            mRootView!!.findViewById<LinearLayout>(R.id.set_button).setOnClickListener{
                if (this::filterAdapter.isInitialized) filterAdapter.save();
            }
            mRootView!!.findViewById<LinearLayout>(R.id.reset_button).setOnClickListener{
                // Reset clears the stored tag list and turns off the active filter, the update
                // flag and the without-tag option before stopping the fragment.
                gConApp.settings.filterTag.clear();
                gConApp.settings.activeFilter = false
                gConApp.needUpdate = false
                gConApp.settings.filterWithoutTag = false
                (context as Programme).stopFragment();
            }
        }
        return mRootView
    }

    private fun convertDPtoPX(dip: Float): Int {
        // Same dp-to-px conversion as the participants screen: scaled by density and truncated to
        // whole pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context!!.resources.displayMetrics).toInt()
    }

}// Required empty public constructor
