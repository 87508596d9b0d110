/*
 * Shows the signed-in user's surveys in a vertical list and keeps refreshing that list while the
 * screen is resumed. On resume it reads the first stored User from Realm. After 300 ms it posts
 * that user's id and password to the server's "survey" endpoint, with a wait dialog shown. Each
 * reply or failure schedules a silent repeat 2 seconds later, until onPause clears the refreshing
 * flag. Each handled reply rewrites the shared surveysList, which the adapter reads, with survey
 * rows or a single "empty" or "error" row, and then notifies the adapter.
 */
package tri.gcon.vk2lfuk2022.Activities.Survey

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import org.json.JSONObject

import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.R

class SurveyListFragment : Fragment() {
    /**
     * Cached so onCreateView inflates and wires the recycler only once; later calls return the
     * same view, still bound to surveysList.
     */
    private var mRootView: View? = null
    private var user: User? = null
    /**
     * Set true in onResume and false in onPause; every delayed callback checks it before starting
     * a request, so the polling chain stops once the fragment is paused.
     */
    private var refreshing = false
    /**
     * Backing list handed to SurveyListAdapter; it is cleared and refilled in place, never
     * replaced, so the adapter keeps reading the same instance.
     */
    val surveysList: MutableList<SurveyListObj> = ArrayList()
    private lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        refreshing = true
        val realm = Realm.getDefaultInstance()
        // May be null when no User is stored; the download methods then show the error row instead
        // of sending a request.
        user = realm.where(User::class.java).findFirst()
        // If onPause runs within these 300 ms, the flag is false when the callback fires and no
        // request is made.
        Handler().postDelayed({ if (refreshing) downloadSurveys() }, 300)
    }

    override fun onPause() {
        super.onPause()
        refreshing = false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_survey_list, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)
            val recyclerAdapter = SurveyListAdapter(surveysList, context)
            recycler.adapter = recyclerAdapter

            //add space between cardViews
            val spacingInPixels = convertDPtoPX(10f)
            recycler.addItemDecoration(EqualSpacingItemDecoration(spacingInPixels))
            recycler.layoutManager = LinearLayoutManager(context)
        }
        return mRootView
    }

    /**
     * First fetch after resume: the only one that shows and hides the wait dialog and logs. It
     * also hands polling over to downloadSurveysAgain.
     */
    private fun downloadSurveys() {
        if (user != null) {
            val url: String = gConApp.getSettings().SERVER_URL() + "survey"

            val params = JSONObject()
            params.put("user_id", user!!.id)
            params.put("user_password", user!!.password)

            val request = JsonObjectRequest(Request.Method.POST, url, params, { response ->
                // An answer that comes after the screen is gone has nothing to show
                if (activity == null) return@JsonObjectRequest
                // Scheduled as soon as the reply arrives, so the 2000 ms interval counts from each
                // answer, not from each request.
                Handler().postDelayed({ if (refreshing) downloadSurveysAgain() }, 2000)
                (activity as SurveyActivity).hidePleaseWaitDialog()
                Log.e("Survey-Response",response.toString())
                // Copied through a string round trip so removing the password from the logged copy
                // leaves params untouched.
                val loggedParams = JSONObject(params.toString())
                loggedParams.remove("user_password")
                Log.e("Survey_params",loggedParams.toString())
                // A top-level access of false is treated like a network failure: toast plus a
                // single error row.
                if (response.getBoolean("access")) {
                    surveysList.clear()
                    val surveys = response.getJSONArray("surveys")
                    if (surveys.length() > 0) {
                        for (i in 0 until surveys.length()) {
                            val survey = surveys.getJSONObject(i)
                            val obj = SurveyListObj()
                            obj.anonymous = survey.getBoolean("anonymous")
                            obj.id = survey.getString("id")
                            obj.isGame = survey.getBoolean("is_game")
                            obj.name = survey.getString("name")
                            obj.time = survey.getString("time_to")
                            // Per-survey access true gives type "default", false gives "success".
                            if (survey.getBoolean("access")) obj.type = "default" else obj.type = "success"
                            obj.questionsCount = survey.getInt("questions_count")
                            surveysList.add(obj)
                        }
                        // Full rebind, since the whole list was rebuilt rather than edited item by
                        // item.
                        recycler.adapter!!.notifyDataSetChanged()
                    } else {
                        // Placeholder row for an empty survey array; only its type is set, and its
                        // lateinit name, time and id stay unassigned.
                        val obj = SurveyListObj()
                        obj.type = "empty"
                        surveysList.clear()
                        surveysList.add(obj)
                        recycler.adapter!!.notifyDataSetChanged()
                    }
                } else {
                    (activity as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                    surveysList.clear()
                    val obj = SurveyListObj()
                    obj.type = "error"
                    obj.name = getString(R.string.check_internet_connection)
                    surveysList.add(obj)
                    recycler.adapter!!.notifyDataSetChanged()
                }
            }) { volleyError ->
                if (activity == null) return@JsonObjectRequest
                // The failure path reschedules too, so polling survives a dropped request and
                // retries every 2 seconds.
                Handler().postDelayed({ if (refreshing) downloadSurveysAgain() }, 2000)
                (activity as UpdateActivity).hidePleaseWaitDialog()
                (activity as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                surveysList.clear()
                val obj = SurveyListObj()
                obj.type = "error"
                obj.name = getString(R.string.check_internet_connection)
                surveysList.add(obj)
                recycler.adapter!!.notifyDataSetChanged()
            }
            // Volley delivers the callbacks above on the main thread, where touching the adapter
            // and the views is allowed.
            gConApp.mInstance.requestQueue.add(request)
            (activity as UpdateActivity).showPleaseWaitDialog()
        } else {
            (activity as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            surveysList.clear()
            val obj = SurveyListObj()
            obj.type = "error"
            obj.name = getString(R.string.check_internet_connection)
            surveysList.add(obj)
            recycler.adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Same request and parsing as downloadSurveys, without the wait dialog or logging. It
     * reschedules itself every 2 seconds after each reply, and the chain ends when refreshing is
     * false at a scheduled moment or when the user is null.
     */
    private fun downloadSurveysAgain() {
        if (user != null) {
            val url: String = gConApp.getSettings().SERVER_URL() + "survey"

            val params = JSONObject()
            params.put("user_id", user!!.id)
            params.put("user_password", user!!.password)

            val request = JsonObjectRequest(Request.Method.POST, url, params, { response ->
                if (activity == null) return@JsonObjectRequest
                Handler().postDelayed({ if (refreshing) downloadSurveysAgain() }, 2000)
                if (response.getBoolean("access")) {
                    surveysList.clear()
                    val surveys = response.getJSONArray("surveys")
                    if (surveys.length() > 0) {
                        for (i in 0 until surveys.length()) {
                            val survey = surveys.getJSONObject(i)
                            val obj = SurveyListObj()
                            obj.anonymous = survey.getBoolean("anonymous")
                            obj.id = survey.getString("id")
                            obj.isGame = survey.getBoolean("is_game")
                            obj.name = survey.getString("name")
                            obj.time = survey.getString("time_to")
                            if (survey.getBoolean("access")) obj.type = "default" else obj.type = "success"
                            obj.questionsCount = survey.getInt("questions_count")
                            surveysList.add(obj)
                        }
                        recycler.adapter!!.notifyDataSetChanged()
                    } else {
                        val obj = SurveyListObj()
                        obj.type = "empty"
                        surveysList.clear()
                        surveysList.add(obj)
                        recycler.adapter!!.notifyDataSetChanged()
                    }
                } else {
                    (activity as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                    surveysList.clear()
                    val obj = SurveyListObj()
                    obj.type = "error"
                    obj.name = getString(R.string.check_internet_connection)
                    surveysList.add(obj)
                    recycler.adapter!!.notifyDataSetChanged()
                }
            }) { volleyError ->
                if (activity == null) return@JsonObjectRequest
                Handler().postDelayed({ if (refreshing) downloadSurveysAgain() }, 2000)
                (activity as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                surveysList.clear()
                val obj = SurveyListObj()
                obj.type = "error"
                obj.name = getString(R.string.check_internet_connection)
                surveysList.add(obj)
                recycler.adapter!!.notifyDataSetChanged()
            }
            gConApp.mInstance.requestQueue.add(request)
        } else {
            (activity as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            surveysList.clear()
            val obj = SurveyListObj()
            obj.type = "error"
            obj.name = getString(R.string.check_internet_connection)
            surveysList.add(obj)
            recycler.adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Scales by the display density and truncates; for example, 10 dp at density 2.625 gives
     * 26.25, returned as 26 px.
     */
    fun convertDPtoPX(dip: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            resources.displayMetrics
        ).toInt()
    }
}
