/*
 * Lists all Participant records from the default Realm in a spaced vertical list. The query runs
 * asynchronously, and its first result attaches the adapter and plays the fall-down layout
 * animation. The inflated view is cached in mRootView, so a repeated onCreateView on the same
 * fragment returns it without querying again. Each resume resets the Programme activity's
 * navigation for this screen.
 */
package tri.gcon.vk2lfuk2022.Fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.Adapters.ActiveParticipantsAdapter
import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.R

class ActiveParticipants : Fragment() {

    var mRootView: View? = null

    lateinit var recycler: RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (mRootView == null) {

            mRootView = inflater.inflate(R.layout.fragment_active_participants, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(context)
            recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))
            val realm = Realm.getDefaultInstance()
            val participants = realm.where(Participant::class.java).findAllAsync();
            val listener = RealmChangeListener<RealmResults<Participant>> {
                // Detached on the first delivery so that later database changes don't rebuild the
                // adapter and replay the animation.
                participants.removeAllChangeListeners()
                val animation = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)
                recycler.layoutAnimation = animation
                recycler.adapter = ActiveParticipantsAdapter(participants, activity)
                recycler.scheduleLayoutAnimation()
            }
            participants.addChangeListener(listener)
        }

        return mRootView
    }

    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("ActiveParticipant")
    }

    private fun convertDPtoPX(dip: Float): Int {
        // Scales by screen density and truncates: 10 dp at density 2.625 gives 26.25, stored as 26
        // px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context!!.resources.displayMetrics).toInt()
    }
}// Required empty public constructor
