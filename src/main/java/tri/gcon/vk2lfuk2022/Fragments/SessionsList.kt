/*
 * Shows the sessions of one conference day in a RecyclerView, with a dialog for switching between
 * days. Days are loaded from Realm when the fragment is created. The root view is built once, and
 * the saved day from gConApp.settings is loaded, falling back to the first day. preChangeDay runs
 * an asynchronous query and swaps in a new SessionsListAdapter when results arrive. It also stamps
 * last_update, which onStart compares with the filter's change time to decide whether to reload.
 */
package tri.gcon.vk2lfuk2022.Fragments

import android.app.Dialog
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.Adapters.SessionsListAdapter
import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Day
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.R

class SessionsList : Fragment() {
    // Built once and reused on later onCreateView calls
    private var mRootView: View? = null
    /**
     * Set each time preChangeDay runs; compared with settings.filterDate in onStart.
     */
    private var last_update: Date? = null

    lateinit var recycler: RecyclerView
    private lateinit var sessions_list: RealmResults<Session>
    lateinit var days: List<Day>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val realm = Realm.getDefaultInstance()
        // Sorted by date ascending, so days[0] is the earliest day and the default when no day is
        // saved; findAll loads synchronously.
        days = realm.where(Day::class.java).sort("date", Sort.ASCENDING).findAll()
        Log.e("Created", "Yes")
    }

    /**
     * Builds a title-less dialog with one entry per day. Picking an entry loads that day's
     * sessions, updates the header label, stores the day in settings and closes the dialog.
     */
    private fun createDialog(){
        val activity = activity
        val newDialog = Dialog(activity!!)
        val inflater: LayoutInflater = LayoutInflater.from(activity)
        val view: View = inflater.inflate(R.layout.dialog_select_day, null)
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        newDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        newDialog.setContentView(view)

        newDialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener {
            newDialog.dismiss()
        }
        newDialog.setOnCancelListener{
            newDialog.dismiss()
        }


        for (i in days.indices){
            val dialog_view = LayoutInflater.from(context).inflate(R.layout.day_select_textview, null)
            dialog_view.findViewById<TextView>(R.id.day_text).text = days[i].toString()
            // Only the last entry hides its separator, so separators appear only between entries.
            if(i == days.size - 1){
                dialog_view.findViewById<View>(R.id.separator1).visibility = View.GONE
            }

                dialog_view.findViewById<TextView>(R.id.day_text).setOnClickListener {
                    val id = days[i].id!!
                    preChangeDay(id)
                    // This updates the fragment's own header label, not a view inside the dialog.
                    this@SessionsList.view!!.findViewById<TextView>(R.id.daySelect).text = days[i].toString()
                    gConApp.settings.savedDay = days[i]
                    newDialog.dismiss()
                }
            newDialog.findViewById<LinearLayout>(R.id.day_box).addView(dialog_view)
        }




        newDialog.show()
    }

    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("SessionList")
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {


        // Only the first call inflates and sets up the view; later calls return the same view, so
        // the item decoration is added once and the initial day is chosen only here.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_sessions_list, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(context)
            recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))

            mRootView!!.findViewById<ImageView>(R.id.select_day).setOnClickListener{
                createDialog()
            }

        // With no days nothing is loaded; otherwise a saved day takes priority over the first day.
        if(days.size > 0){

            val savedDay = gConApp.settings.savedDay
            if(savedDay != null){
                val id = savedDay.id!!
                      preChangeDay(id)
                      mRootView!!.findViewById<TextView>(R.id.daySelect).text = savedDay.toString()
            }else{
                val id = days[0].id!!
                preChangeDay(id)
                mRootView!!.findViewById<TextView>(R.id.daySelect).text = days[0].toString()
            }
        }

        // With a single day there is nothing to choose, so the day selector is hidden.
        if(days.size == 1){
            mRootView!!.findViewById<ImageView>(R.id.select_day).visibility = View.GONE
        }
        }

        return mRootView
    }

    override fun onStart() {
        super.onStart()
        Log.e("Start", "yes")

        // If either timestamp is null, the reload check is skipped.
        if(gConApp.settings.filterDate != null && last_update != null){
            // Reloads only when the filter changed after the list was last loaded; preChangeDay
            // sets last_update, so this runs at most once per filter change.
            if (gConApp.settings.filterDate!! > last_update!!) {
                // With no saved day the first day is shown, as in onCreateView.
                val id = (gConApp.settings.savedDay ?: days[0]).id!!
                preChangeDay(id)
            }
        }
    }


    /**
     * Starts an asynchronous query for sessions of the given day whose type is "s", ordered by
     * time_from.
     */
    fun preChangeDay(dayId:Int){
        // This is stamped when the query is requested, not when results arrive.
        last_update = Date()
        val realm = Realm.getDefaultInstance()
        val ss = arrayOf("time_from", "session.hall.order")
        sessions_list = realm.where(Session::class.java).equalTo("day_id", dayId).equalTo("type", "s").sort("time_from", Sort.ASCENDING).findAllAsync()


        // The listener removes itself on its first call, so later Realm changes do not rebuild the
        // list. It then sets a fall-down layout animation and a new adapter over the loaded
        // results.
        sessions_list.addChangeListener { _ ->
            sessions_list.removeAllChangeListeners()

            val animation: LayoutAnimationController = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)
            recycler.layoutAnimation = animation
            recycler.adapter = SessionsListAdapter(sessions_list, activity)
            recycler.scheduleLayoutAnimation()

        }
    }



    /**
     * The conversion truncates to a whole pixel count; at density 2.0, 10dp gives 20px.
     */
    private fun convertDPtoPX(dip:Float):Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, requireContext().resources.displayMetrics).toInt()
    }


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

    }
}
