/*
 * Shows the discussion threads for one presentation and lets the user start a new one. The
 * presentation id and name come from the fragment arguments in onCreate. The view, adapter and
 * send listener are built once and then reused. On each resume, the first stored User is read from
 * Realm and downloadQuestions POSTs that user's credentials to fetch the threads. The fetched
 * threads refill discussionsList in place, and the adapter shares that list. A send with more than
 * five characters POSTs the new discussion, and on success it clears the input and reloads the
 * list.
 */
package tri.gcon.vk2lfuk2022.Fragments.Discussion

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import org.json.JSONObject

import tri.gcon.vk2lfuk2022.Activities.Discussion.DiscussionAdapter
import tri.gcon.vk2lfuk2022.Activities.Discussion.DiscussionObj
import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.R

@SuppressLint("NotifyDataSetChanged")
class DiscussionsFragment : Fragment() {

    /**
     * Caches the inflated root so a second onCreateView call returns the same view without adding
     * another item decoration or listener.
     */
    private var mRootView: View? = null
    private var presentation_id = ""
    private var presentation_name = ""

    private var user: User? = null
    private lateinit var recycler: RecyclerView
    /**
     * This exact list instance is given to DiscussionAdapter, so downloadQuestions must mutate it
     * rather than reassign it for the adapter to see the changes.
     */
    val discussionsList = mutableListOf<DiscussionObj>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing key yields an empty string, but arguments itself must be set or this throws.
        presentation_id = arguments!!.getString("presentation_id", "")
        presentation_name = arguments!!.getString("presentation_name", "")
    }

    override fun onResume() {
        super.onResume()
        val realm = Realm.getDefaultInstance()
        // Re-read on every resume; when no User is stored, user stays null and both network
        // methods send nothing.
        user = realm.where(User::class.java).findFirst()
        // Fetching here rather than in onCreateView refreshes the list each time the fragment
        // returns to the foreground.
        downloadQuestions()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if (mRootView == null) {
            mRootView = inflater.inflate(tri.gcon.vk2lfuk2022.R.layout.fragment_discussions, container, false)

            mRootView!!.findViewById<TextView>(rs2022.R.id.title).text = getString(tri.gcon.vk2lfuk2022.R.string.title_discussion)
            mRootView!!.findViewById<TextView>(rs2022.R.id.presentation_name).text = presentation_name

            recycler = mRootView!!.findViewById(rs2022.R.id.recycler)

            val adapter = DiscussionAdapter(discussionsList, context!!)
            recycler.adapter = adapter
            // A spacing of 10dp is converted to pixels; for example, a display density of 2.0
            // gives 20px between items.
            recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10F)))
            recycler.layoutManager = LinearLayoutManager(context)

            mRootView!!.findViewById<ImageView>(rs2022.R.id.send).setOnClickListener {
                createNewDiscussion()
            }
        }
        return mRootView
    }

    private fun createNewDiscussion() {
        // Only text longer than five characters is sent: "hello" (5) is ignored with no feedback,
        // while "hello!" (6) is posted.
        if (mRootView!!.findViewById<EditText>(rs2022.R.id.message_text).text.length > 5) {
            val url = gConApp.settings.SERVER_URL() + "presentation/discussions/new"
            val params = JSONObject()

            user?.let {
                params.put("user_id", it.id)
                params.put("user_password", it.password)

                params.put("presentation_id", presentation_id)
                params.put("text", mRootView!!.findViewById<EditText>(rs2022.R.id.message_text).text)

                val keyObjectRequest = JsonObjectRequest(Request.Method.POST, url, params,
                    { response ->
                        Log.e("New-Discussion-Response", response.toString())
                        // The input is cleared only after the server answers, so the typed text
                        // stays in place until then; the reload then shows the new thread.
                        mRootView!!.findViewById<EditText>(rs2022.R.id.message_text).text.clear()
                        downloadQuestions()
                    },
                    {})
                gConApp.mInstance.requestQueue.add(keyObjectRequest)
            }
        }
    }


    fun convertDPtoPX(dip: Float): Int {
        // applyDimension returns a float and toInt truncates it, so 10dp at density 1.5 gives
        // exactly 15, while 10.3dp at density 1.0 gives 10.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            resources.displayMetrics
        ).toInt()
    }



    private fun downloadQuestions() {

        val url = gConApp.settings.SERVER_URL() + "presentation/discussions"
        val params = JSONObject()

        user?.let {
            params.put("user_id", it.id)
            params.put("user_password", it.password)
            params.put("presentation_id", presentation_id)
            Log.e("presentation_id", presentation_id)

            val keyObjectRequest = JsonObjectRequest(Request.Method.POST, url, params,
                { response ->
                    Log.e("Discussion-Response", response.toString())

                    // When access is false, the list and adapter are left unchanged.
                    val access = response.getBoolean("access")
                    if (access) {
                        // Clearing before the refill keeps repeated resumes from duplicating rows;
                        // an empty array leaves an empty list.
                        discussionsList.clear()
                        val discussions = response.getJSONArray("discussions")
                        if (discussions.length() > 0){
                            for (i in 0 until discussions.length()) {
                                val message = discussions.getJSONObject(i)
                                val discussion = DiscussionObj()
                                discussion.time = message.getString("time")
                                discussion.text = message.getString("text")
                                discussion.participantName = message.getString("participant")
                                // The reply count is kept as the server's string, not parsed.
                                discussion.count = message.getString("replies")
                                discussion.type = "discussion"
                                discussion.id = message.getString("id")
                                discussionsList.add(discussion)
                            }
                        }
                        // The whole list may have changed, so a full refresh is used instead of
                        // per-item notifications.
                        recycler.adapter!!.notifyDataSetChanged()
                    }
                },
                {})
            gConApp.mInstance.requestQueue.add(keyObjectRequest)
        }
    }
}
