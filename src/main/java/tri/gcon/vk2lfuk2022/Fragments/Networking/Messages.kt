/*
 * Shows a chat thread with one networking participant. On each resume it posts the saved
 * credentials and receiver id to the server's messages endpoint and rebuilds one shared list: a
 * participant header first, then incoming and outgoing messages, all shown by a RecyclerView
 * adapter. The typing box starts hidden and is revealed only after that full load, then hidden
 * again if either side lacks networking. Sending posts the text, clears the input and then
 * requests only messages newer than the last shown id, appending them to the same list. Each
 * request shows a wait dialog that its response or error handler hides.
 */
package tri.gcon.vk2lfuk2022.Fragments.Networking

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject
import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.NetworkingMessage
import tri.gcon.vk2lfuk2022.R

class Messages : Fragment() {

    /**
     * Cached root view, so onCreateView inflates and wires the recycler only once and returns the
     * same view on later calls.
     */
    var mRootView : View? = null
    lateinit var recycler : RecyclerView
    /**
     * The same list instance is handed to each adapter and mutated in place by both loaders, so
     * adapters see changes after a notify.
     */
    var messagesList = mutableListOf<NetworkingMessage>()
    /**
     * Compared with each message's id_sender to tell incoming messages from outgoing ones.
     */
    var receiverId = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must carry receiver_id; without it the double-bang throws during creation.
        receiverId = arguments!!.getString("receiver_id")!!
    }

    override fun onResume() {
        super.onResume()
        // Reloads the whole thread every time the fragment comes back to the foreground.
        getDataFromServer()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRootView == null){
            mRootView = inflater.inflate(R.layout.fragment_messages, container, false)


            recycler = mRootView!!.findViewById(R.id.recycler)
            recycler.addItemDecoration(EqualSpacingItemDecoration((context as Networking).convertDPtoPX(10f)))
            recycler.layoutManager = LinearLayoutManager(context)
            recycler.adapter = MessagesAdapter(messagesList, context!!)

            // Kept hidden until a successful full load calls setupButtons.
            mRootView!!.findViewById<LinearLayout>(R.id.type_box).visibility = View.GONE
        }

        return mRootView
    }

    /**
     * The box is made visible and the send listener installed unconditionally, then each false
     * flag shows its own toast and hides the box again, so both toasts can appear.
     */
    private fun setupButtons(myNetworking : Boolean, clientNetworking: Boolean) {

        mRootView!!.findViewById<LinearLayout>(R.id.type_box).visibility = View.VISIBLE

        mRootView!!.findViewById<ImageView>(R.id.send).setOnClickListener {
            val messageText = mRootView!!.findViewById<EditText>(R.id.message_text).text.toString()
            // Only a fully empty field is refused; text of just spaces is still sent.
            if (messageText.isNotEmpty()){
                sendMessage(messageText)
            } else {
                gConApp.currentActivity.createToast(getString(R.string.type_your_message))
            }
        }

        if (myNetworking == false){
            (activity as Networking).createToast(getString(R.string.you_havent_networking))
            mRootView!!.findViewById<LinearLayout>(R.id.type_box).visibility = View.GONE
        }

        if (clientNetworking == false){
            (activity as Networking).createToast(getString(R.string.participant_havent_networking))
            mRootView!!.findViewById<LinearLayout>(R.id.type_box).visibility = View.GONE
        }

    }

    /**
     * Nothing is added to the list here; the sent message appears only after the follow-up update
     * fetches it from the server.
     */
    private fun sendMessage(message : String) {

        val url = gConApp.settings.SERVER_URL()+"networking/message"

        val body = JSONObject()
        body.put("user_id", gConApp.settings.user!!.id)
        body.put("user_password", gConApp.settings.user!!.password)
        body.put("receiver_id", receiverId)
        body.put("text", message)

        val request = JsonObjectRequest(
            Request.Method.POST,
            url,
            body,
            {
                onSendMessageResponse(it)
            },
            {
                onSendMessageError(it)
            }
        )
        gConApp.mInstance.requestQueue.add(request)
        (context as Networking).showPleaseWaitDialog()
    }

    /**
     * The response body is only logged, not checked, so any successful HTTP reply clears the input
     * and triggers an incremental update.
     */
    private fun onSendMessageResponse(response: JSONObject) {
        (context as Networking).hidePleaseWaitDialog()
        Log.e("Response", response.toString())

        mRootView!!.findViewById<EditText>(R.id.message_text).setText("")

        updateMessages()
    }

    /**
     * On failure the typed text stays in the field so it can be sent again.
     */
    private fun onSendMessageError(error: VolleyError) {
        (context as Networking).hidePleaseWaitDialog()
        (context as Networking).createToast(getString(R.string.check_internet_connection))
    }

    fun updateMessages(){

        val url = gConApp.settings.SERVER_URL()+"networking/messages"

        val body = JSONObject()
        body.put("user_id", gConApp.settings.user!!.id)
        body.put("user_password", gConApp.settings.user!!.password)
        body.put("receiver_id", receiverId)
        // Ask only for messages after the last one shown; with just the participant header, start from 0
        if (messagesList.size != 1)
            // Example: header plus messages with ids 5 and 8 gives size 3, so id 8 is sent.
            body.put("id", messagesList.last().id)
        else
            body.put("id", 0)

        val request = JsonObjectRequest(
            Request.Method.POST,
            url,
            body,
            {
                onUpdateMessagesResponse(it)
            },
            {
                onUpdateMessagesError(it)
            }
        )
        gConApp.mInstance.requestQueue.add(request)
        (context as Networking).showPleaseWaitDialog()
    }

    /**
     * Appends to the existing list without clearing it, keeping whatever the earlier full load put
     * there.
     */
    private fun onUpdateMessagesResponse(response: JSONObject) {

        Log.e("Response", response.toString())
        if (response.getBoolean("access")){

            val messagesArray = response.getJSONArray("messages")

            for (index in 0..messagesArray.length() - 1){


                val messageItem = messagesArray.getJSONObject(index)

                val idSender = messageItem.getString("id_sender")

                val message = NetworkingMessage()

                // Only a sender matching receiverId counts as incoming; any other sender id, such
                // as the current user's, is shown as outgoing.
                if (idSender == receiverId){
                    message.type = NetworkingMessage.INCOME
                } else {
                    message.type = NetworkingMessage.OUTCOME
                }

                message.text = messageItem.getString("text")
                message.time = messageItem.getString("time")
                message.id = messageItem.getInt("id")

                messagesList.add(message)
            }

        } else {
            // On access refused an error entry is appended into the thread itself instead of a
            // toast.
            val messageItem = NetworkingMessage()
            messageItem.type = NetworkingMessage.MESSAGE
            messageItem.text = getString(R.string.check_internet_connection)
            messagesList.add(messageItem)
        }

        (context as Networking).hidePleaseWaitDialog()
        (recycler.adapter as MessagesAdapter).notifyDataSetChanged()

        // Keeps the newest entry in view after new items arrive.
        if (messagesList.size > 0)
            recycler.scrollToPosition(messagesList.size-1)

    }

    private fun onUpdateMessagesError(error: VolleyError) {
        (context as Networking).hidePleaseWaitDialog()
    }

    /**
     * Full load: no id is sent, and credentials come from getSavedUser rather than the in-memory
     * user the other requests read.
     */
    private fun getDataFromServer(){

        val url = gConApp.settings.SERVER_URL()+"networking/messages"

        val body = JSONObject()
        body.put("user_id", gConApp.settings.getSavedUser()!!.id)
        body.put("user_password", gConApp.settings.getSavedUser()!!.password)
        body.put("receiver_id", receiverId)

        val request = JsonObjectRequest(
            Request.Method.POST,
            url,
            body,
            {
                onGetDataFromServerResponse(it)
            },
            {
                onGetDataFromServerError(it)
            }
        )
        gConApp.mInstance.requestQueue.add(request)
        (context as Networking).showPleaseWaitDialog()
    }

    private fun onGetDataFromServerResponse(response: JSONObject) {

        Log.e("Response", response.toString())
        if (response.getBoolean("access")){

            // Cleared only when access is granted; on refusal the old items stay and the error
            // entry is added after them.
            messagesList.clear()

            val networking = response.getBoolean("networking")

            val participantItem = response.getJSONObject("participant")

            val participant = NetworkingMessage()
            participant.type = NetworkingMessage.PARTICIPANT
            participant.firstname = participantItem.getString("firstname")
            participant.participation = participantItem.getString("participation")
            participant.surname = participantItem.getString("surname")
            participant.company = participantItem.getString("company")
            participant.country = participantItem.getString("country")
            participant.id = participantItem.getInt("id")

            // Added before any message, so index 0 is the header and the size check in
            // updateMessages can treat size 1 as no messages yet.
            messagesList.add(participant)

            // The first flag is the current user's networking setting, the second the
            // participant's; either false leaves sending disabled.
            setupButtons(networking, participantItem.getBoolean("networking"))


            val messagesArray = response.getJSONArray("messages")

            for (index in 0..messagesArray.length() - 1){


                val messageItem = messagesArray.getJSONObject(index)

                val idSender = messageItem.getString("id_sender")

                val message = NetworkingMessage()

                if (idSender == receiverId){
                    message.type = NetworkingMessage.INCOME
                } else {
                    message.type = NetworkingMessage.OUTCOME
                }

                message.text = messageItem.getString("text")
                message.time = messageItem.getString("time")
                message.id = messageItem.getInt("id")

                messagesList.add(message)
            }



        } else {
            val message = NetworkingMessage()
            message.type = NetworkingMessage.MESSAGE
            message.text = getString(R.string.check_internet_connection)
            messagesList.add(message)
        }

        (context as Networking).hidePleaseWaitDialog()
        // A fresh adapter is attached on each full load, over the same shared list.
        recycler.adapter = MessagesAdapter(messagesList, context!!)
        (recycler.adapter as MessagesAdapter).notifyDataSetChanged()

        if (messagesList.size > 0)
            recycler.scrollToPosition(messagesList.size-1)

    }

    /**
     * The list and the typing box keep whatever state they had before this request.
     */
    private fun onGetDataFromServerError(error: VolleyError) {
        (context as Networking).hidePleaseWaitDialog()
        (context as Networking).createToast(getString(R.string.check_internet_connection))
    }

}
