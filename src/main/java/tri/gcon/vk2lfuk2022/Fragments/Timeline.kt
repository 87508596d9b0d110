/*
 * Draws a horizontal timeline of the programme for one day from a local Realm database, with a
 * time header, a column of hall names and a row of session blocks for each hall. onCreate loads
 * the days and works out a pixels-per-minute scale that all widths and offsets are multiplied by.
 * The build runs as a chain of asynchronous queries: buildTimeline loads the saved day's sessions,
 * buildTimelineStep2 draws half-hour time marks and loads the halls, and buildTimelineStep3 lays
 * out each hall's sessions. The steps share sessionsList, hallList, firstDate and calculatedTime
 * through fields, so each step relies on the previous one having set them.
 */
package tri.gcon.vk2lfuk2022.Fragments

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import java.text.SimpleDateFormat
import java.util.Date
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Day
import tri.gcon.vk2lfuk2022.Objects.Hall
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.TimelineLine
import tri.gcon.vk2lfuk2022.UI.TimelineSession

/**
 * Fragment that keeps one inflated view and rebuilds its content whenever a day is picked from the
 * selection dialog.
 */
class Timeline : Fragment() {

    /**
     * The cached root view, inflated only once, so a recreated view hierarchy gets back the
     * timeline that was already built.
     */
    private var mRootView: View? = null

    /**
     * Cleared on the first onResume, so the automatic build happens once and later builds come
     * only from picking a day.
     */
    private var firstStart = true

    lateinit var db : Realm
    lateinit var days : RealmResults<Day>

    /**
     * Horizontal pixels per minute of programme time, taken from calculateMinute.
     */
    var calculatedTime : Int = 0

    /**
     * Epoch milliseconds of the day's start rounded down to the half hour, parsed with an HH:mm
     * pattern; step 3 measures each hall's first gap from it.
     */
    var firstDate : Long = 0
    lateinit var hallList : RealmResults<Hall>
    lateinit var sessionsList : RealmResults<Session>

    private fun syncScrolls(currentView: HorizontalScrollView, otherView: HorizontalScrollView) {
        // Mirrors horizontal scrolling of currentView onto otherView
        val mScrollViewGestureListener = object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                otherView.scrollTo(currentView.scrollX, otherView.scrollY)
                return false
            }
        }
        val mGestureDetector = GestureDetector(this.context, mScrollViewGestureListener)
        currentView.setOnTouchListener { v, event ->
            mGestureDetector.onTouchEvent(event)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = Realm.getDefaultInstance()
        days = db.where(Day::class.java).sort("date", Sort.ASCENDING).findAll()

        // Needs the activity to be attached, because calculateMinute reads its display metrics.
        calculatedTime = calculateMinute()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        if(mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_timeline, container, false)

            // The time header and the session area each copy their scrollX to the other, so both
            // always stay at the same horizontal offset.
            mRootView!!.findViewById<HorizontalScrollView>(R.id.sectionHorizontal).viewTreeObserver.addOnScrollChangedListener {
                mRootView!!.findViewById<HorizontalScrollView>(R.id.timeHorizontal).scrollX = mRootView!!.findViewById<HorizontalScrollView>(R.id.sectionHorizontal).scrollX
            }

            mRootView!!.findViewById<HorizontalScrollView>(R.id.timeHorizontal).viewTreeObserver.addOnScrollChangedListener {
                mRootView!!.findViewById<HorizontalScrollView>(R.id.sectionHorizontal).scrollX = mRootView!!.findViewById<HorizontalScrollView>(R.id.timeHorizontal).scrollX
            }

            mRootView!!.findViewById<ImageView>(R.id.select_day).setOnClickListener {
                createDialog()
            }
        }

        return mRootView
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        if(firstStart){
            firstStart = false
            try {
                mRootView!!.findViewById<TextView>(R.id.loading).visibility = View.VISIBLE
                // The first build is posted 100 ms later on a Handler, after the loading label has
                // been made visible.
                Handler().postDelayed({
                    buildTimeline(mRootView!!)
                }, 100)
            }catch (e : Exception){}
        }

        (context as Programme).resetNavigation("Timeline")
    }

    private fun createDialog(){
        val thisDialog = Dialog(activity!!)
        val thisInflater = LayoutInflater.from(activity)
        val thisView: View = thisInflater.inflate(R.layout.dialog_select_day, null)

        thisDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        thisDialog.window?.setBackgroundDrawableResource(android.R.color.transparent);

        thisDialog.setContentView(thisView)

        thisDialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener {
            thisDialog.dismiss()
        }

        thisDialog.setOnCancelListener {
            thisDialog.dismiss()
        }

        // Adds one row per day in date order; tapping a row saves that day, rebuilds the timeline
        // and closes the dialog.
        for(i in days.indices){
            val mView = LayoutInflater.from(context).inflate(R.layout.day_select_textview, null)
            mView.findViewById<TextView>(R.id.day_text).text = days[i].toString()
            // The last row hides its separator, so no divider appears below the final day.
            if(i == days.size-1){
                mView.findViewById<View>(R.id.separator1).visibility = View.GONE
            }
            mView.findViewById<TextView>(R.id.day_text).setOnClickListener {
                // The chosen day goes into the shared settings, because buildTimeline reads the
                // day from there rather than taking a parameter.
                gConApp.settings.savedDay  = days[i]
                buildTimeline()
                thisDialog.dismiss()
            }
            thisDialog.findViewById<LinearLayout>(R.id.day_box).addView(mView)
        }

        thisDialog.show()
    }

    /**
     * The default argument lets the dialog call this without passing a view; onResume passes the
     * cached root.
     */
    private fun buildTimeline(v : View = requireView()){
        // With no days in the database, nothing is cleared or queried.
        if(days.size>0){
            mRootView!!.findViewById<TextView>(R.id.loading).visibility = View.VISIBLE
            // All three containers are emptied first, so switching days replaces the rows instead
            // of adding to them.
            v.findViewById<LinearLayout>(R.id.timeScroll).removeAllViews()
            v.findViewById<LinearLayout>(R.id.sessionScroll).removeAllViews()
            v.findViewById<LinearLayout>(R.id.hallScroll).removeAllViews()

            val day = gConApp.settings.savedDay
            mRootView!!.findViewById<TextView>(R.id.daySelect).text = day.toString()

            // The query runs asynchronously; its change listener starts step 2 once results
            // arrive, then removes itself so later data changes do not rebuild again.
            sessionsList = db.where(Session::class.java).equalTo("day_id",day!!.id).sort("time_from").findAllAsync()
            sessionsList.addChangeListener { s -> buildTimelineStep2();sessionsList.removeAllChangeListeners() }
        }
    }

    private fun buildTimelineStep2(){
        if(sessionsList.isNotEmpty()){
            // The start comes from the first session ordered by time_from, and the end from the
            // last session ordered by time_to.
            var fTime = sessionsList.first()!!.time_from
            var lTime = sessionsList.sort("time_to").last()!!.time_to
            Log.e("FirstTime", fTime)
            Log.e("LastTime", lTime)

            var dayStart = fTime.split(*charArrayOf(':'))
            var dayEnd = lTime.split(*charArrayOf(':'))

            // Rounds the start down to a half hour; minutes 0 and 30 match no branch and stay
            // unchanged, for example 09:15 becomes 09:00 and 09:40 becomes 09:30.
            when (dayStart[1].toInt()) {
                in 1..29 -> {
                    fTime = dayStart[0] + ":00"
                }
                in 31..59 -> {
                    fTime = dayStart[0] + ":30"
                }
            }

            // Rounds the end up to a half hour, for example 11:10 becomes 11:30 and 11:40 becomes
            // 12:00; in the else branch the minutes are rebuilt from their integer value.
            when (dayEnd[1].toInt()) {
                in 1..29 -> {
                    lTime = dayEnd[0] + ":30"
                }
                in 31..59 -> {
                    lTime = (dayEnd[0].toInt()+1).toString() + ":00"
                }
                else -> {
                    lTime = dayEnd[0] + ":"+ dayEnd[1].toInt()
                }
            }

            var sdf = SimpleDateFormat("HH:mm")
            firstDate = sdf.parse(fTime).time
            var lastDate = sdf.parse(lTime).time

            var minuteCount = 0

            Log.e("FirstDate", firstDate.toString())
            Log.e("LastDate", lastDate.toString())

            // The range includes both ends and steps 30 minutes. For 09:00 to 12:00 it adds seven
            // marks, 09:00 through 12:00, and minuteCount reaches 210.
            for(i in firstDate..lastDate step 1800000){
                // Each mark is one half-hour slot wide, that is 30 minutes times the
                // pixels-per-minute scale.
                val newView = TimelineLine(requireContext(),sdf.format(Date(i)),calculatedTime*30)
                minuteCount += 30
                mRootView!!.findViewById<LinearLayout>(R.id.timeScroll).addView(newView)
            }

            // Loads the halls listed on the saved day, again asynchronously. The listener removes
            // itself and then runs step 3 with the minute total minus 20, for example 210 becomes
            // 190.
            hallList = db.where(Hall::class.java).`in`("id",gConApp.settings.savedDay!!.halls_id.toTypedArray()).findAllAsync()
            hallList.addChangeListener { s -> hallList.removeAllChangeListeners();buildTimelineStep3(minuteCount-20) }
        }else{
            mRootView!!.findViewById<TextView>(R.id.loading).visibility = View.GONE
        }

    }

    private fun buildTimelineStep3(minuteCount : Int){
        var maxCount = minuteCount
        var topMarginNum = 0
        topMarginNum = dpToPx(5)
        Log.e("Minutes",maxCount.toString())
        for (i in hallList.indices){
            // Every hall row has the same width of maxCount minutes times the scale, for example
            // 190 × 12 = 2280 px.
            val lps = LinearLayout.LayoutParams(maxCount*calculatedTime, LinearLayout.LayoutParams.WRAP_CONTENT)

            val hps = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            var hall = hallList[i]

            val sessions = sessionsList.where().equalTo("hall_id",hall!!.id).sort("time_from").findAll()

            // Only halls with at least one session on this day get a name label and a row, which
            // keeps labels and rows paired in order.
            if(!sessions.isEmpty()){
                Log.e("",hall.name)
                Log.e("HallCount",sessions.size.toString())
                // Margins depend on the index in hallList: index 0 gets small top offsets, other
                // halls get larger ones, and the last index also gets a bottom margin.
                if(i == 0){
                    hps.topMargin = topMarginNum
                    lps.topMargin = topMarginNum + dpToPx(32)
                    lps.leftMargin = dpToPx(9)
                }else{
                    hps.topMargin = dpToPx(97)
                    lps.topMargin = dpToPx(45)
                    if(i == hallList.size - 1) {
                        lps.bottomMargin = dpToPx(10)
                    }
                    lps.leftMargin = dpToPx(9)
                }

                var mView = View.inflate(context,R.layout.timeline_hall,null)
                mView.layoutParams = hps
                mView.findViewById<TextView>(R.id.hall_name).text = hall.name

                mRootView!!.findViewById<LinearLayout>(R.id.hallScroll).addView(mView)

                var sessionContainer = LinearLayout(requireContext())
                sessionContainer.orientation = LinearLayout.HORIZONTAL
                sessionContainer.layoutParams = lps
                // The gap before each session is measured from the previous session's end, or from
                // the timeline start for the first one.
                var lastSessionTime = firstDate
                val sdf = SimpleDateFormat("HH:mm")

                for (sessionNum in sessions.indices){
                    Log.e("SessionNAme",sessions[sessionNum]!!.name)
                    val session = sessions[sessionNum]
                    var myView = TimelineSession(requireContext(),session!!,calculatedTime)
                    val params: LinearLayout.LayoutParams = myView.getMyParams()
                    val startSession: Long = sdf.parse(session.time_from).getTime()
                    // Whole minutes of gap times the scale. With firstDate 09:00, a session at
                    // 09:45 and a scale of 12, the margin is 45 × 12 = 540 px; the next gap starts
                    // at that session's time_to.
                    val pre: Int = ((startSession - lastSessionTime) / 60000 * calculatedTime).toInt()
                    Log.e("TimeSize",pre.toString())
                    params.leftMargin = pre
                    myView.setPadding(myView.paddingLeft,myView.paddingTop,dpToPx(2),myView.paddingBottom)
                    myView.layoutParams = params
                    lastSessionTime = sdf.parse(session.time_to).getTime()

                    myView.setOnClickListener {
                        (context as Programme).startSessionInfo(session)
                    }

                    // When a filter is on, a session is drawn inactive unless one of its tags is
                    // in filterTag; one match is enough to make it active.
                    if(gConApp.settings.activeFilter){
                        myView.setInactive()
                        for(u in gConApp.settings.filterTag){
                            if(session.tags.contains(u)){
                                myView.setActive()
                                break
                            }
                        }
                    }

                    sessionContainer.addView(myView)
                }
                mRootView!!.findViewById<LinearLayout>(R.id.sessionScroll).addView(sessionContainer)
            }
        }
        // The loading label is hidden only after every hall row has been added.
        mRootView!!.findViewById<TextView>(R.id.loading).visibility = View.GONE
    }

    /**
     * Divides the screen width by 90, so about 90 minutes fill one screen width, for example 1080
     * px gives 12 px per minute; integer division drops the remainder.
     */
    private fun calculateMinute() : Int{
        var metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        return width / 90
    }

    /**
     * Rounds dp times screen density to the nearest pixel, for example 32 dp at density 2.75 gives
     * 88 px.
     */
    fun dpToPx(dp: Int): Int {
        val density = resources.displayMetrics.density
        return Math.round(dp.toFloat() * density)
    }
}
