/*
 * Shows the signed-in user's personal programme entries for one conference day in a list, with a
 * dialog for switching days. onResume decides whether to fetch the user's entries from the server
 * with downloadPersonal, which rewrites the stored Personal rows and then calls preChangeDay with
 * the saved day. preChangeDay stamps the filtering time, reads the stored Personal rows, keeps
 * those whose linked item falls on the day and hands them to a new PersonalAdapter. The two
 * timestamp fields are compared with dates in gConApp.settings, so returning to the fragment
 * refetches or refilters only when those settings are newer.
 */
package tri.gcon.vk2lfuk2022.Fragments

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort
import java.util.Date
import org.json.JSONObject
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.Adapters.PersonalAdapter
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Day
import tri.gcon.vk2lfuk2022.Objects.Personal
import tri.gcon.vk2lfuk2022.Objects.Poster
import tri.gcon.vk2lfuk2022.Objects.Presentation
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.Objects.Topic
import tri.gcon.vk2lfuk2022.R

class PersonalProgramme : Fragment() {

    /**
     * Cached root view; onCreateView builds the layout, day list and recycler only while it is
     * null, and returns the same view afterwards.
     */
    private var mRootView: View? = null
    /**
     * Filtered entries for the current day, assigned only inside the preChangeDay change listener.
     */
    private lateinit var personal_list: RealmResults<Personal>
    lateinit var recycler: RecyclerView
    /**
     * All stored days, set in onCreateView and used by createDialog for one row per day.
     */
    lateinit var days: List<Day>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_personal_programme, container, false)
            val realm = Realm.getDefaultInstance()
            // Sorting by date puts the earliest day first in the day selection dialog.
            days = (realm.where(Day::class.java)).sort("date", Sort.ASCENDING).findAll()

            recycler = mRootView!!.findViewById(rs2022.R.id.recycler)
            recycler.setLayoutManager(LinearLayoutManager(this.context))
            // The adapter starts with a null list until preChangeDay supplies the entries for a
            // day.
            recycler.setAdapter(PersonalAdapter(null, activity!!, false))

            mRootView!!.findViewById<ImageView>(rs2022.R.id.select_day).setOnClickListener { createDialog() }

            // With a single day there is nothing to switch to, so the day picker button is hidden.
            if (days.size == 1) {
                mRootView!!.findViewById<ImageView>(rs2022.R.id.select_day).visibility = View.GONE
            }
        }

        return mRootView
    }

    /**
     * Loading dialog shared between createLoadingDialog and the download callbacks, which dismiss
     * it; it must be created before any dismiss call.
     */
    private lateinit var dialog: Dialog

    /**
     * Shows a non-cancelable, undimmed progress dialog with a transparent background that stays up
     * until downloadPersonal dismisses it.
     */
    private fun createLoadingDialog() {
        dialog = Dialog(context!!)
        dialog.setCancelable(false)
        val li = LayoutInflater.from(context)
        val dialogView = li.inflate(R.layout.progress_bar_update, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.setContentView(dialogView)
        dialog.show()
    }

    /**
     * Posts the saved user's id and password to the personal endpoint and, when the response
     * grants access, replaces the stored Personal rows with the server's list. Every path except a
     * thrown exception ends by dismissing the loading dialog and filtering the saved day.
     */
    private fun downloadPersonal() {
        createLoadingDialog()
        try {
            var url = gConApp.settings.SERVER_URL()
            // The endpoint path is appended to the configured server URL.
            url += "personal"

            val json = JSONObject()
            val user = gConApp.settings.getSavedUser()
            if (user != null) {
                json.put("user_id", user.id)
                json.put("user_password", user.password)
                val jsonObjectRequest: JsonObjectRequest = JsonObjectRequest(
                    Request.Method.POST, url, json,
                    Response.Listener { response ->
                        Log.e("Response", response.toString())
                        // When access is false nothing is stored and personalLastDownload stays
                        // unset, so the next onResume downloads again.
                        val access = response.getBoolean("access")
                        if (access) {
                            // Stamped before the rows are written; onResume compares it with
                            // changePersonal.
                            personalLastDownload = Date()
                            val dataArray = response.getJSONArray("personal")
                            // Entries past the end of the server's list are removed, all of
                            // them when the list is empty.
                            run {
                                val realm = Realm.getDefaultInstance()
                                realm.beginTransaction()
                                realm.where(Personal::class.java).greaterThanOrEqualTo("id", dataArray.length()).findAll().deleteAllFromRealm()

                                for (i in 0 until dataArray.length()) {
                                    val personal = Personal()
                                    // The array position becomes the id, so insertOrUpdate
                                    // overwrites the stored entry at the same position; three
                                    // server entries rewrite ids 0, 1 and 2.
                                    personal.id = i
                                    val dataObj = dataArray.getJSONObject(i)
                                    // Only the first non-null link in the order poster,
                                    // presentation, session, topic is set, so an entry links to at
                                    // most one item, looked up among rows already stored locally.
                                    if (!dataObj.isNull("id_poster")) {
                                        personal.poster = realm.where(Poster::class.java).equalTo("id", dataObj.getInt("id_poster")).findFirst()
                                    }
                                    else if (!dataObj.isNull("id_presentation")) {
                                        personal.presentation = realm.where(Presentation::class.java).equalTo("id", dataObj.getInt("id_presentation")).findFirst()
                                    }
                                    else if (!dataObj.isNull("id_session")) {
                                        personal.session = realm.where(Session::class.java).equalTo("id", dataObj.getInt("id_session")).findFirst()
                                    }
                                    else if (!dataObj.isNull("id_topic")) {
                                        personal.topic = realm.where(Topic::class.java).equalTo("id", dataObj.getInt("id_topic")).findFirst()
                                    }
                                    realm.insertOrUpdate(personal)
                                }
                                realm.commitTransaction()
                                realm.close()
                            }
                            dialog.dismiss()
                        }
                        dialog.dismiss()
                        // savedDay is asserted non-null, so a saved day is required by the time a
                        // response arrives.
                        preChangeDay(gConApp.settings.savedDay!!)
                    },
                    Response.ErrorListener { error ->
                        dialog.dismiss()
                        // A failed request still shows the locally stored entries for the saved
                        // day.
                        preChangeDay(gConApp.settings.savedDay!!)
                    })
                gConApp.mInstance.requestQueue.add(jsonObjectRequest)
            } else {
                // Without a saved user no request is sent and the stored entries are shown as they
                // are.
                dialog.dismiss()
                preChangeDay(gConApp.settings.savedDay!!)
            }

        } catch (e: Exception) {
            // An exception while building or queuing the request only closes the loading dialog;
            // the list is not refreshed.
            dialog.dismiss()
        }
    }

    /**
     * Builds the day selection dialog with one tappable row per entry in days, each labelled by
     * the day's toString.
     */
    private fun createDialog() {
        val mDialog = Dialog(activity!!)
        val li = LayoutInflater.from(this.activity)
        val dialogView = li.inflate(R.layout.dialog_select_day, null)
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        mDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mDialog.setContentView(dialogView)

        mDialog.findViewById<TextView>(rs2022.R.id.close_dialog).setOnClickListener { mDialog.dismiss() }
        mDialog.setOnCancelListener { mDialog.dismiss() }

        var view: View
        val c = this.context

        for (i in days.indices) {
            view = LayoutInflater.from(c).inflate(R.layout.day_select_textview, null)
            (view.findViewById<TextView>(rs2022.R.id.day_text)).text = days.get(i).toString()
            // The separator below the last row is hidden; with three days only row index 2 loses
            // it.
            if (i == days.size - 1) view.findViewById<View>(rs2022.R.id.separator1).visibility = View.GONE
            (view.findViewById<TextView>(rs2022.R.id.day_text)).setOnClickListener {
                // Filtering runs first, then the choice is saved so onResume and later downloads
                // reuse this day.
                preChangeDay(days.get(i))
                gConApp.settings.savedDay = days.get(i)
                mDialog.dismiss()
            }
            mDialog.findViewById<LinearLayout>(rs2022.R.id.day_box).addView(view)
        }
        mDialog.show()
    }

    /**
     * Stamps last_update, labels the header with the day, then asynchronously reads every stored
     * Personal row and rebuilds the adapter from those matching the day.
     */
    private fun preChangeDay(day: Day) {
        last_update = Date()
        mRootView!!.findViewById<TextView>(rs2022.R.id.daySelect).text = day.toString()

        val realm = Realm.getDefaultInstance()
        val ds = realm
            .where(Personal::class.java)
            .findAllAsync()

        var list = arrayListOf<Int>()

        // The listener removes itself on its first call, so the filtering runs once, when the
        // async query has loaded.
        ds.addChangeListener(RealmChangeListener<RealmResults<Personal>> { results: RealmResults<Personal> ->
            ds.removeAllChangeListeners()
            // Collect ids of the personal entries that fall on the selected day
            for (it in ds) {
                if (it.presentation != null) {
                    // A presentation is matched through its session's day and a poster through its
                    // topic's day, while sessions and topics carry their own day.
                    if (it.presentation!!.session!!.day == day) list.add(it.id!!)
                }
                else if (it.session != null) {
                    if (it.session!!.day == day) list.add(it.id!!)
                }
                else if (it.poster != null) {
                    if (it.poster!!.topic!!.day == day) list.add(it.id!!)
                }
                else if (it.topic != null) {
                    if (it.topic!!.day == day) list.add(it.id!!)
                }
            }

            // The matching ids are fetched again with an in query to form the list for the
            // adapter.
            personal_list = realm.where(Personal::class.java)
                .`in`("id", list.toTypedArray()).findAll()

            val controller = AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)
            recycler.setLayoutAnimation(controller)
            val entries = personal_list.toMutableList()
            // An empty day still gives the adapter one entry, a blank Personal with no links.
            if (personal_list.isEmpty()) entries.add(Personal())
            // The third argument tells the adapter whether the selected day is today.
            recycler.adapter = PersonalAdapter(entries, activity!!, DateUtils.isToday(day.date!!.time))
        })
    }

    /**
     * Time of the last filtering; null until the first onResume.
     */
    private var last_update: Date? = null
    /**
     * Time of the last download that was granted access; null means no granted download yet.
     */
    private var personalLastDownload: Date? = null

    override fun onResume() {
        super.onResume()
        // The first resume always downloads; later ones download only when changePersonal is newer
        // than the last granted download.
        if (personalLastDownload == null) {
            downloadPersonal()
        }
        else if (gConApp.settings.changePersonal != null) {
            if (gConApp.settings.changePersonal!! > personalLastDownload!!) downloadPersonal()
        }

        // On the first resume last_update is only stamped, because the download callbacks already
        // filter the saved day.
        if (last_update == null) {
            last_update = Date()
        }
        else if (gConApp.settings.filterDate != null) {
            // The saved day is filtered again only when filterDate is newer than the last
            // filtering, which is stamped in preChangeDay.
            if (gConApp.settings.filterDate!! > last_update) preChangeDay(gConApp.settings.savedDay!!)
        }
        (context as Programme).resetNavigation("Personal")
    }

}
