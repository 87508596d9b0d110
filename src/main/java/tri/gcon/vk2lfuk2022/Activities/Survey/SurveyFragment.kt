/*
 * Shows one survey question at a time from the server and sends the user's answers back. The
 * fragment arguments give the survey, the user credentials, game mode and the question count. On
 * each resume the current question is fetched. Every server reply, whether to that fetch, a next
 * request or a back request, goes through jsonParser, which refills the shared question object and
 * option list and rebuilds the adapter. The downloading flag keeps the next and back buttons from
 * firing while their request is outstanding, and after the last question is answered the user is
 * sent to Home.
 */
package tri.gcon.vk2lfuk2022.Activities.Survey

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject
import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.R

class SurveyFragment : Fragment() {

    /**
     * Cached so that onCreateView inflates and wires the layout only once; later calls return the
     * same view with its recycler and click listeners already set.
     */
    private var rootView: View? = null
    private lateinit var adapter: SurveyQuestionAdapter
    private lateinit var recycler: RecyclerView
    private var questionsCount: Int = 0
    private var survey_id = ""
    private var user_id = ""
    private var user_password = ""
    private var is_game = false
    /**
     * These two instances are passed to every SurveyQuestionAdapter that is built, and jsonParser
     * mutates them in place for each new question instead of replacing them.
     */
    val optionsList: MutableList<OptionObj> = ArrayList()
    val question: QuestionObj = QuestionObj()
    var maximumAnswers = 0
    /**
     * Reset to zero in jsonParser before options are counted; for example, three options with two
     * marked checked leave it at 2.
     */
    var currentAnswersCount = 0
    /**
     * True from the moment sendQuestions or goToBack queues its request until either of its
     * callbacks runs; while it is set, taps on next and back are ignored.
     */
    var downloading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment has no arguments; missing keys fall back to an
        // empty string, false, or 0 for count.
        survey_id = requireArguments().getString("survey_id", "")
        is_game = requireArguments().getBoolean("is_game", false)
        user_id = requireArguments().getString("user_id", "")
        user_password = requireArguments().getString("user_password", "")
        questionsCount = requireArguments().getInt("count")
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only on first display, so the current question is fetched from
        // the server again each time.
        downloadSurveys()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_survey, container, false)

            recycler = rootView!!.findViewById<RecyclerView>(R.id.recycler)
            adapter = SurveyQuestionAdapter(question, optionsList, requireContext(), this)
            recycler.adapter = adapter
            // Puts 10dp of spacing between rows, converted to pixels for this screen.
            recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))
            val mLayoutManager = LinearLayoutManager(context)
            recycler.layoutManager = mLayoutManager

            rootView!!.findViewById<View>(R.id.button_next).setOnClickListener {
                if (!downloading){
                    this.goToNext()
                }
            }

            rootView!!.findViewById<View>(R.id.button_back).setOnClickListener {
                if (!downloading){
                    this.goToBack()
                }
            }
        }
        return rootView
    }

    private fun downloadSurveys() {
        // All three requests post to this same URL and differ only in their body: this one sends
        // just the credentials, sendQuestions adds question_id and answers, and goToBack adds only
        // question_id.
        val url = gConApp.settings.SERVER_URL() + "survey" + "/" + survey_id

        val body = JSONObject()
        body.put("user_id", user_id)
        body.put("user_password", user_password)

        // the password is left out of the log
        Log.e("survey", JSONObject(body, arrayOf("user_id")).toString())

        // Both callbacks cast the context to UpdateActivity, so the host activity must be one, or
        // the cast throws.
        val request = JsonObjectRequest(
                Request.Method.POST, url, body,
                { response ->
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    Log.e("Survey-Response", response.toString())
                    jsonParser(response)
                },
                {
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                })

        gConApp.mInstance.requestQueue.add(request)
        (context as UpdateActivity).showPleaseWaitDialog()
    }

    /**
     * Scales by the screen density and truncates, e.g. 10dp at a density of 2.0 gives 20px, and at
     * 1.5 gives 15px.
     */
    fun convertDPtoPX(dip: Float): Int {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dip, resources.displayMetrics
        ).toInt()
    }

    private fun setupOrder(order: Int){
        // Shows progress as order over total, e.g. the third of ten questions reads 3/10.
        rootView!!.findViewById<TextView>(R.id.question_count).text = question.order.toString() + "/" + questionsCount
        // The back button is hidden on the first question and always in game mode, so a game only
        // ever moves forward.
        if (order == 1){
            view!!.findViewById<ImageView>(R.id.button_back).visibility = View.GONE
        } else {
            if (!is_game){ // not the first question and not a game
                view!!.findViewById<ImageView>(R.id.button_back).visibility = View.VISIBLE
            } else { // not the first question but a game
                view!!.findViewById<ImageView>(R.id.button_back).visibility = View.GONE
            }
        }
    }

    private fun goToNext(){
        val answers = adapter.getAnswers()
        // answers length > 0 && !required
        // answers length == 0 && !required
        // answers length > 0 && required
        // answers length == 0 && required
        if (question.required){
            // Only a required question with no answers is blocked; an optional question with an
            // empty array is still sent, with an empty answers list.
            if (answers.length() > 0){
                sendQuestions(answers)
            } else {
                (context as UpdateActivity).createToast(getString(R.string.answers_required))
            }
        } else {
            sendQuestions(answers)
        }
    }

    private fun jsonParser(json: JSONObject){

        // When access is false nothing is parsed; a toast is shown and the user is sent home after
        // the delay.
        if (json.getBoolean("access")){
            // Cleared and reset first because the same list and counter are reused for every
            // question.
            optionsList.clear()
            currentAnswersCount = 0
            val questionJson = json.getJSONObject("question")
            question.id = questionJson.getString("id")
            question.type = questionJson.getString("options")
            question.required = questionJson.getBoolean("required")
            question.image = questionJson.getBoolean("image")
            // has_next is read from the outer reply, not from the question object; last picks the
            // done icon here, and in sendQuestions it decides whether the reply is parsed or the
            // survey ends.
            question.last = !json.getBoolean("has_next")
            question.type = questionJson.getString("type")
            question.description = questionJson.getString("info")
            question.name = questionJson.getString("question")

            if (question.last){
                rootView!!.findViewById<ImageView>(R.id.button_next).setImageDrawable(requireContext().getDrawable(R.drawable.iconsurveydone))
            } else {
                rootView!!.findViewById<ImageView>(R.id.button_next).setImageDrawable(requireContext().getDrawable(R.drawable.iconsurveynext))
            }

            question.maximum = questionJson.getInt("maximum")
            question.order = questionJson.getInt("order")
            // Copied into the fragment field alongside the question object.
            maximumAnswers = question.maximum

            setupOrder(question.order)

            // An options question gets one row per server option, a text question gets a single
            // input row, and any other type leaves the list empty.
            if (question.type == "options"){
                val options = questionJson.getJSONArray("options")
                if (options.length() > 0){
                    for (i in 0 until options.length()){
                        val option = OptionObj()
                        option.name = options.getJSONObject(i).getString("text")
                        option.id = options.getJSONObject(i).getString("id")
                        option.checked = options.getJSONObject(i).getBoolean("checked")
                        option.type = "option"
                        // Counts options that arrive already checked, e.g. two with checked true
                        // leave the count at 2.
                        if (option.checked){ currentAnswersCount++ }
                        optionsList.add(option)
                    }
                }
            } else
                if (question.type == "text"){
                    val option = OptionObj()
                    option.type = "input"

                    // A null or missing answer gives an empty input row.
                    if (questionJson.isNull("answer")){
                        option.name = ""
                    } else {
                        option.name = questionJson.getString("answer")
                    }

                    optionsList.add(option)
                }

            // A fresh adapter is attached so the recycler redraws from the refilled list and the
            // updated question.
            adapter = SurveyQuestionAdapter(question, optionsList, requireContext(),this)
            recycler.adapter = adapter
            // parsed json
        } else {
            // Nemáte přístup!
            (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            val handler = Handler()
            handler.postDelayed({
                (context as UpdateActivity).goToHome()
            }, 2000)            // 2000 is time in ms
        }
    }

    private fun sendQuestions(answers: JSONArray) {
        // Set before the request is queued so the buttons stay locked until one of the callbacks
        // clears it.
        downloading = true
        val url = gConApp.settings.SERVER_URL() + "survey" + "/" + survey_id

        val body = JSONObject()
        body.put("user_id", user_id)
        body.put("user_password", user_password)
        body.put("question_id", question.id)
        body.put("answers", answers)

        // the password is left out of the log
        Log.e("survey", JSONObject(body, arrayOf("user_id", "question_id", "answers")).toString())

        val request = JsonObjectRequest(Request.Method.POST, url, body,
                { response ->
                    downloading = false
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    Log.e("Survey-Response", response.toString())

                    // For the last question the reply is not parsed; the survey is ended instead.
                    if (question.last){
                        gConApp.setNeedUpdate(false)
                        // Requires the host to be a SurveyActivity. CLEAR_TOP removes activities
                        // above an existing Home in the task, and finish then closes the survey
                        // activity.
                        val intent = Intent(context as SurveyActivity, Home::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        (context as SurveyActivity).finish()
                    } else {
                        jsonParser(response)
                    }

                },
                {
                    // Cleared on failure too, so the user can retry with next after the toast.
                    downloading = false
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                })

        gConApp.mInstance.requestQueue.add(request)
        (context as UpdateActivity).showPleaseWaitDialog()
    }

    /**
     * Sends the current question_id without answers, and the reply is parsed like any other
     * question.
     */
    private fun goToBack() {
        downloading = true
        val url = gConApp.settings.SERVER_URL() + "survey" + "/" + survey_id

        val body = JSONObject()
        body.put("user_id", user_id)
        body.put("user_password", user_password)
        body.put("question_id", question.id)

        // the password is left out of the log
        Log.e("survey", JSONObject(body, arrayOf("user_id", "question_id")).toString())

        val request = JsonObjectRequest(Request.Method.POST, url, body,
                { response ->
                    downloading = false
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    Log.e("Survey-Response", response.toString())
                    jsonParser(response)
                },
                {
                    downloading = false
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                })

        gConApp.mInstance.requestQueue.add(request)
        (context as UpdateActivity).showPleaseWaitDialog()
    }
}
