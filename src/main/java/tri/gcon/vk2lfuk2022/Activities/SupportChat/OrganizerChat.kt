/*
 * Shows a support chat with the organizers. On the first resume it loads the whole message history
 * behind a progress dialog, then polls every 6 seconds for messages newer than the last one shown,
 * and it posts typed messages to the server. Every request goes through the app-wide Volley queue
 * and carries the saved user's id and password in a JSON body. messagesList is the shared store:
 * each fetch appends parsed SupportMessage objects, and a new SupportAdapter is built over that
 * same list. The downloading flag, set in onResume and cleared in onStop, gates polling, while
 * start limits the full load to the first resume.
 */
package tri.gcon.vk2lfuk2022.Activities.SupportChat

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.animation.LayoutAnimationController
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomnavigation.BottomNavigationView

import org.json.JSONArray
import org.json.JSONObject

import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Settings
import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.SupportMessage
import tri.gcon.vk2lfuk2022.R

class OrganizerChat : UpdateActivity() {
    /**
     * Created by createDialog, which the first onResume calls synchronously through downloadChat,
     * so it exists before any poll or send callback can dismiss it.
     */
    lateinit var dialog: Dialog

    var mKeyboardStatus = false
    /**
     * True only between onResume and onStop. While false, startTimer schedules nothing,
     * downloadNewMessages sends nothing, and poll responses that arrive late are ignored.
     */
    var downloading = true
    /**
     * Stays true until the first onResume starts the full load; every later resume only restarts
     * polling.
     */
    var start = true

    /**
     * Both fetch paths append to this list in arrival order, and every adapter instance wraps it,
     * so its last element is the one getLastItemId reports.
     */
    var messagesList = mutableListOf<SupportMessage>()
    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so poll
     * ticks run on the main thread.
     */
    private val timer = Handler()

    /**
     * These getters call findViewById on every access rather than caching the view.
     */
    private val navigation: BottomNavigationView get() = findViewById(R.id.navigation)
    private val recycler: RecyclerView get() = findViewById(R.id.recycler)
    private val send: View get() = findViewById(R.id.send)
    private val message_text: EditText get() = findViewById(R.id.message_text)

    /**
     * Home clears the fragment back stack and finishes this screen, while Settings opens on top of
     * it, so returning from Settings goes through onResume and restarts polling. Returning true
     * marks the item as selected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                gConApp.needUpdate = false
                val intent = Intent(this, Home::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            }
            R.id.navigation_settings -> {
                val intent = Intent(this, Settings::class.java)
                startActivity(intent)
            }
        }
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organizer_chat)

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)


        val mLayoutManager = LinearLayoutManager(this)
        recycler.layoutManager = mLayoutManager
        // Starts with an empty list; downloadChat attaches a replacement adapter once the history
        // arrives.
        recycler.adapter = SupportAdapter(messagesList, this)

        recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))

        send.setOnClickListener{
            sendMessage()
        }
    }

    private fun sendMessage(){
        // Empty input sends nothing. On a failed request the text is kept and a toast is shown, so
        // the user can tap send again.
        if(message_text.text.isNotEmpty()){
            val url = gConApp.settings.SERVER_URL() + "support/message"

            val json_data = JSONObject()

            val savedUser = gConApp.settings.getSavedUser()!!
            json_data.put("user_id", savedUser.id)
            json_data.put("user_password", savedUser.password)

            json_data.put("message", message_text.text.toString())


            val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, json_data, Response.Listener { response->
                ((getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager).hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
                message_text.text.clear()
                // Fetches right away so the sent message appears without waiting up to 6 seconds
                // for the next poll.
                downloadNewMessages()
            }, Response.ErrorListener { error -> createToast(getString(R.string.check_internet_connection)) })

            gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        }
    }

    override fun onResume() {
        super.onResume()
        // Must be set before startTimer runs, because startTimer returns without scheduling while
        // the flag is false.
        downloading = true
        if(start){
            downloadChat()
            start = false
        } else startTimer()
    }

    override fun onStop() {
        super.onStop()
        // The handler callback is not removed here. The pending tick still fires, but both
        // downloadNewMessages and startTimer then do nothing, so the chain ends.
        downloading = false
    }

    /**
     * Shows a non-cancelable, untitled, transparent progress view with no dimming, which stays
     * until the full load succeeds or fails.
     */
    private fun createDialog() {
        dialog = Dialog(this)
        dialog.setCancelable(false)
        val inflater = LayoutInflater.from(this)
        val v: View = inflater.inflate(R.layout.progress_bar_update, null)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.setContentView(v)
        dialog.show()
    }

    fun downloadNewMessages(){
        if(downloading) {
            // The id of the newest message shown. With an empty list this is null, and org.json's
            // put with a null value leaves last_id out of the request.
            val last_id: String? = (this.recycler.adapter as SupportAdapter).getLastItemId()

            val url = gConApp.settings.SERVER_URL() + "support/messages"

            val json_data = JSONObject()

            val savedUser = gConApp.settings.getSavedUser()!!
            json_data.put("user_id", savedUser.id)
            json_data.put("user_password", savedUser.password)
            json_data.put("last_id", last_id)

            val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, json_data, Response.Listener { response ->
                try {
                    Log.e("Response", response.toString())
                    if (response.getBoolean("access")) {
                        // Checked again because the screen may have stopped while the request was
                        // in flight.
                        if(downloading) {
                            val messages: JSONArray = response.getJSONArray("messages")
                            for (j in 0 until messages.length()) {

                                val item: JSONObject = messages.getJSONObject(j)

                                val message = SupportMessage()

                                message.id = item.getString("id")
                                message.text = item.getString("text")
                                message.time = item.getString("time")

                                // A message with no id_sender gets type 1. Otherwise it gets type
                                // 0 and keeps the sender id and the optional sender timestamp.
                                if (item.isNull("id_sender")) {
                                    message.type = 1
                                } else {
                                    message.type = 0
                                    message.sender_id = item.getString("id_sender")
                                    if (!item.isNull("sender_timestamp")) {
                                        message.timeStamp = item.getString("sender_timestamp")
                                    }
                                }

                                // A poll and the fetch after sending can both bring the same message
                                if (messagesList.none { it.id == message.id }) messagesList.add(message)
                            }

                            // The adapter is rebuilt only when the response held items. The view
                            // then scrolls so the newest message is visible.
                            if(messages.length() > 0) {
                                this.recycler.adapter = SupportAdapter(messagesList, this)

                                (this.recycler.adapter as SupportAdapter).notifyDataSetChanged()

                                if (messagesList.size > 0)
                                    recycler.scrollToPosition(messagesList.size - 1)
                            }
                        }

                        // This runs for every response with access set, even when downloading has
                        // since become false.
                        dialog.dismiss()
                    }

                } catch (ex: Exception) {
                    throw ex
                }
            }, Response.ErrorListener { error ->
                if(downloading) {
                    dialog.dismiss()
                }
            })

            gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        }
    }

    /**
     * Full fetch without last_id. Messages are appended without the duplicate check, which relies
     * on this running only once, while start is true and the list is still empty.
     */
    private fun downloadChat() {
        createDialog()
        val url = gConApp.settings.SERVER_URL() + "support/messages"

        val json_data = JSONObject()

        val savedUser = gConApp.settings.getSavedUser()!!
        json_data.put("user_id", savedUser.id)
        json_data.put("user_password", savedUser.password)

        val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, json_data, Response.Listener { response ->
            try {
                Log.e("Response", response.toString())
                if (response.getBoolean("access")) {
                    val messages: JSONArray = response.getJSONArray("messages")
                    for (j in 0 until messages.length()) {

                        val item: JSONObject = messages.getJSONObject(j)
                        Log.e("message", item.getString("id") + " - " + item.getString("text"))

                        val message = SupportMessage()

                        message.id = item.getString("id")
                        message.text = item.getString("text")
                        message.time = item.getString("time")

                        if(item.isNull("id_sender")){
                            message.type = 1
                        }
                        else {
                            message.type = 0
                            message.sender_id = item.getString("id_sender")
                            if(!item.isNull("sender_timestamp")){
                                message.timeStamp = item.getString("sender_timestamp")
                            }
                        }

                        messagesList.add(message)

                    }

                    // The layout animation is set before the adapter is attached so the first
                    // batch of rows animates in.
                    val animation: LayoutAnimationController = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down)
                    recycler.layoutAnimation = animation

                    this.recycler.adapter = SupportAdapter(messagesList, this)

                    if (messagesList.size > 0)
                        recycler.scrollToPosition(messagesList.size - 1)
                }

                dialog.dismiss()
                // Polling begins after success, after an access-denied reply, and on error, so an
                // empty chat still picks up later messages.
                startTimer()
            } catch (ex: Exception) {
                throw ex
            }
        }, Response.ErrorListener { error ->
            dialog.dismiss()
            startTimer()
        })

        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
    }


    // Polls for new messages every 6 seconds while the screen is active; a new start replaces a
    // pending poll, so one chain runs after a return
    private fun startTimer(){
        if(downloading) {
            timer.removeCallbacksAndMessages(null)
            // The next tick is scheduled without waiting for the previous request to finish.
            timer.postDelayed({
                downloadNewMessages()
                startTimer()
            }, 6000)
        }
    }


    override fun onBackPressed() {
        // Clears needUpdate the same way the Home navigation does, then lets the default back
        // handling proceed.
        gConApp.needUpdate = false
        super.onBackPressed()
    }
}
