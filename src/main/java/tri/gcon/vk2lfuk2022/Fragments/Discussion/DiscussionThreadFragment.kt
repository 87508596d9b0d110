/*
 * Shows one discussion thread: the opening post passed in through the fragment arguments, followed
 * by replies fetched from the server, with a box for posting a new reply. onCreate builds the
 * opening post from the arguments. onCreateView inflates the layout once and connects the
 * RecyclerView adapter and the send button. onResume loads the stored User from Realm and then
 * downloads the replies. Both network requests are sent only when a user exists. A successful post
 * clears the input and downloads the thread again. repliesList is shared with the adapter and is
 * rebuilt in place before the adapter is notified.
 */
package tri.gcon.vk2lfuk2022.Fragments.Discussion

import android.os.Bundle
import android.util.Log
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
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import org.json.JSONObject

import rs2022.R

import tri.gcon.vk2lfuk2022.Activities.Discussion.DiscussionInfoAdapter
import tri.gcon.vk2lfuk2022.Activities.Discussion.RepliesObj
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User

class DiscussionThreadFragment : Fragment() {



    /**
     * Keeps the root view, so later onCreateView calls return the same view and adapter instead of
     * building them again.
     */
    private var mRootView: View? = null
    lateinit var main: RepliesObj

    private lateinit var recycler: RecyclerView


    private var user: User? = null

    private var presentation_id = ""
    private var presentation_name = ""
    private var discussion_id = ""


    /**
     * The adapter holds this same list instance, so it must be changed in place and never replaced
     * for the adapter to see new replies.
     */
    val repliesList = mutableListOf<RepliesObj>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // Requires that arguments were set. Missing ids default to an empty string, while the
        // three discussion_ text fields below are asserted non-null and throw if they are absent.
        presentation_id = arguments!!.getString("presentation_id", "")
        presentation_name = arguments!!.getString("presentation_name", "")
        discussion_id = arguments!!.getString("discussion_id", "")

        main = RepliesObj()
        main.text = arguments!!.getString("discussion_text")!!
        main.participantName = arguments!!.getString("discussion_participant")!!
        main.time = arguments!!.getString("discussion_time")!!
        // Downloaded entries get the type "replies", so this value marks the opening post apart
        // from them.
        main.type = "main"


    }

    private fun createReply() {

        // Only text longer than five characters is sent. "hello" (5 characters) is ignored without
        // any feedback, while "hello!" is posted.
        if (mRootView!!.findViewById<EditText>(R.id.message_text).text.length > 5) {
            val url = gConApp.settings.SERVER_URL() + "presentation/discussions/new"
            val bdy = JSONObject()
            if (user != null) {

                bdy.put("user_id", user!!.id)
                bdy.put("user_password", user!!.password)
                bdy.put("presentation_id", presentation_id)
                bdy.put("discussion_id", discussion_id)
                bdy.put("text", mRootView!!.findViewById<EditText>(R.id.message_text).text)


                val jor = JsonObjectRequest(Request.Method.POST, url, bdy,
                        Response.Listener { response ->

                            mRootView!!.findViewById<EditText>(R.id.message_text).text.clear()

                            // The whole thread is reloaded from the server rather than the new
                            // reply being added locally. The error listener does nothing, so on
                            // failure the typed text stays in the box.
                            downloadDiscussionInfo()

                        },
                        Response.ErrorListener { })

                // Volley runs the request asynchronously on the app-wide queue and calls the
                // listeners on the main thread, so they can touch views directly.
                gConApp.mInstance.requestQueue.add(jor)
            }
        }
    }


    override fun onResume() {
        super.onResume()

        val realm = Realm.getDefaultInstance()
        // The user is read again on each resume, taking the first User stored in Realm. This must
        // happen before the download, because the download is skipped when the user is null.
        user = realm.where(User::class.java).findFirst()


        downloadDiscussionInfo()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // onCreate has already run by this point, so presentation_name is filled in when it is
        // shown here.
        if (mRootView == null) {
            mRootView = inflater.inflate(tri.gcon.vk2lfuk2022.R.layout.fragment_discussion_thread, container, false)

            val title = mRootView!!.findViewById<TextView>(R.id.title)

            title.text = getString(tri.gcon.vk2lfuk2022.R.string.title_discussion)

            mRootView!!.findViewById<TextView>(R.id.presentation_name).text = presentation_name


            recycler =  mRootView!!.findViewById(R.id.recycler)
            val adapter = DiscussionInfoAdapter(repliesList, context!!)
            recycler.adapter = adapter

            recycler.layoutManager = LinearLayoutManager(context)


            mRootView!!.findViewById<ImageView>(R.id.send).setOnClickListener {
                createReply()
            }


        }
        return mRootView
    }

    private fun downloadDiscussionInfo() {


        val url = gConApp.settings.SERVER_URL() + "presentation/discussions"
        val bdy = JSONObject()
        if (user != null) {

            bdy.put("user_id", user!!.id)
            bdy.put("user_password", user!!.password)
            bdy.put("presentation_id", presentation_id)
            bdy.put("discussion_id", discussion_id)


            Log.e("presentation_id", discussion_id)
            val jor = JsonObjectRequest(Request.Method.POST, url, bdy,
                    Response.Listener { response ->
                        Log.e("Replies-Response", response.toString())
                        // The list is rebuilt only when the server grants access. Otherwise the
                        // replies already shown stay unchanged.
                        if (response.getBoolean("access")) {

                            // Clearing first and then adding the opening post again keeps repeated
                            // downloads, such as on each resume or after a post, from duplicating
                            // entries.
                            repliesList.clear()

                            // the opening post always comes first
                            repliesList.add(main)





                            val disc = response.getJSONArray("discussions")

                            if (disc.length()>0){
                                // Replies are added in the order the server sends them. getString
                                // throws JSONException if an entry lacks time, text or
                                // participant, which aborts the rebuild partway through.
                                for (x in 0 until disc.length()) {
                                    val d = disc.getJSONObject(x)
                                    val dis = RepliesObj()

                                    dis.time = d.getString("time")
                                    dis.text = d.getString("text")
                                    dis.participantName = d.getString("participant")
                                    dis.type = "replies"
                                    repliesList.add(dis)
                                }


                            }


                            // A full refresh is used because the whole list was replaced, not just
                            // individual items changed.
                            recycler.adapter!!.notifyDataSetChanged()

                        }
                    },
                    Response.ErrorListener { })

            gConApp.mInstance.requestQueue.add(jor)
        }


    }


}
