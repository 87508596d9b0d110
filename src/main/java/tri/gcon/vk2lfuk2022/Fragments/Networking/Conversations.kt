/*
 * Lists the saved user's networking conversations and refreshes them on every resume with a POST
 * of that user's credentials. The fragment relies on its host activity being Networking, which
 * supplies the dp conversion, the please-wait dialog and the participants screen opened by the
 * plus button. Each response builds a new list of ConversationsObj rows and installs a fresh
 * ConversationsAdapter. When the server denies access or returns no conversations, a single
 * MESSAGE row explains why.
 */
package tri.gcon.vk2lfuk2022.Fragments.Networking

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONObject

import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.R

class Conversations : Fragment() {

    lateinit var recycler: RecyclerView
    /**
     * Keeps the inflated view so the setup inside onCreateView runs only once per fragment
     * instance.
     */
    var mRootView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        if (mRootView == null) {
            mRootView = inflater.inflate(tri.gcon.vk2lfuk2022.R.layout.fragment_conversations, container, false)
            recycler = mRootView!!.findViewById(rs2022.R.id.recycler)

            // The cast to Networking throws if the fragment is hosted by any other activity.
            recycler.addItemDecoration(EqualSpacingItemDecoration((context as Networking).convertDPtoPX(10F)))
            recycler.layoutManager = LinearLayoutManager(context)

            mRootView!!.findViewById<ImageView>(rs2022.R.id.button_plus).setOnClickListener{
                (context as Networking).startParticipantsWithNetworking()

            }

        }
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        getDataFromServer()
    }

    private fun getDataFromServer() {
        val url = gConApp.settings.SERVER_URL() + "networking/conversations"

        val params = JSONObject()
        // The !! requires a saved user; without one, the request is never built.
        params.put("user_id", gConApp.settings.getSavedUser()!!.id)
        params.put("user_password", gConApp.settings.getSavedUser()!!.password)

        val mRequest = JsonObjectRequest(
            Request.Method.POST, url, params,
            { response ->
                val data = ArrayList<ConversationsObj>()
                Log.e("Response", response.toString())

                val access = response.getBoolean("access")

                if(access) {
                    val conversations = response.getJSONArray("conversations")
                    for (i in 0 until conversations.length()) {
                        val conversationJSON = conversations.getJSONObject(i)
                        val conversation = ConversationsObj(ConversationsObj.CONVERSATION)
                        conversation.name = conversationJSON.getString("name")
                        conversation.id = conversationJSON.getString("id")
                        conversation.message = conversationJSON.getString("last_message")
                        // The unread count becomes a flag, so 3 gives true and 0 gives false.
                        conversation.new_message = conversationJSON.getInt("unread")>0
                        data.add(conversation)
                    }
                    // The placeholder row keeps the list from being blank when access is granted
                    // but the array is empty.
                    if(data.isEmpty()){
                        val noData = ConversationsObj(ConversationsObj.MESSAGE)
                        noData.message = getString(R.string.you_dont_have_conversation)
                        data.add(noData)
                    }
                } else {
                    // On denied access, the server's own message is shown as the only row.
                    val message = response.getString("message")
                    val noData = ConversationsObj(ConversationsObj.MESSAGE)
                    noData.message = message
                    data.add(noData)
                }

                (context as Networking).hidePleaseWaitDialog()
                // A new adapter is attached on every response, receiving the activity for its
                // callbacks.
                recycler.adapter = ConversationsAdapter(data, requireContext(), activity as Networking)
                (recycler.adapter as ConversationsAdapter).notifyDataSetChanged()
            }) {
            (context as Networking).hidePleaseWaitDialog()
        }

        // Volley delivers callbacks later on the main thread, so the dialog shown next is already
        // up before either callback hides it.
        gConApp.mInstance.requestQueue.add(mRequest)
        (context as Networking).showPleaseWaitDialog()
    }
}
