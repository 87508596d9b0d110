/*
 * Handles Firebase Cloud Messaging callbacks. A received notification whose click action is
 * "support" or "networking" goes to a dialog method that works on gConApp.currentActivity. If that
 * activity is already the matching chat screen, its message download runs on the UI thread;
 * otherwise a dialog offers to open that screen. A new token is saved in default shared
 * preferences under "firebaseToken" and passed to gConApp.mInstance, and getFirebaseToken reads
 * the same key back.
 */
package tri.gcon.vk2lfuk2022.Library

import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Activities.SupportChat.OrganizerChat
import tri.gcon.vk2lfuk2022.R

class MyFirebaseMessagingService : FirebaseMessagingService() {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)

        Log.d(TAG, "Message data payload: " + remoteMessage.data)

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            // Only the click actions "support" and "networking" lead anywhere; other values, and
            // data-only messages, end after the two log lines. The body is passed with !!, so a
            // matching notification without a body throws a NullPointerException.
            if(it.clickAction == "support"){
                remoteMessage.notification?.let { notification ->
                    openSupportDialog(notification.body!!)
                }
            }
            else if(it.clickAction == "networking"){
                remoteMessage.notification?.let { notification ->
                    openNetworkingDialog(notification.body!!)
                }
            }
        }
    }

    /**
     * Either refreshes the networking screen or shows a dialog whose title is the notification
     * body. The catch covers reading and testing the activity. When this is called off the UI
     * thread, the runOnUiThread blocks run later, outside the catch.
     */
    private fun openNetworkingDialog(text: String){
        try{
            gConApp.currentActivity.let {
                // shortClassName is relative to the app package, so this matches only that exact
                // class; the cast below relies on this match.
                if (it.componentName.shortClassName == ".Activities.Networking") {
                    // Already on the networking screen, just refresh its messages
                    it.runOnUiThread {
                        (it as Networking).downloadMessages()

                    }
                } else {
                    it.runOnUiThread {
                        val networkNotificationDialog = Dialog(it)
                        // Back presses and outside taps do nothing, so only the close or open
                        // button dismisses the dialog.
                        networkNotificationDialog.setCancelable(false)

                        val inflater = LayoutInflater.from(it)

                        val networkNotificationLayoutView: View =
                            inflater.inflate(R.layout.dialog_notification, null)

                        // Android requires window features to be requested before setContentView
                        // below.
                        networkNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                        networkNotificationLayoutView.findViewById<TextView>(R.id.title).text =
                            text

                        networkNotificationLayoutView.findViewById<LinearLayout>(R.id.close_button)
                            .setOnClickListener {
                                networkNotificationDialog.dismiss()
                            }

                        // OK button
                        networkNotificationLayoutView.findViewById<LinearLayout>(R.id.open_button)
                            .setOnClickListener {
                                // The Intent uses the service as its context, but startActivity is
                                // called on an activity, so no new-task flag is needed. The
                                // activity is read again at click time instead of reusing the one
                                // the dialog was built on.
                                val i =
                                    Intent(
                                        this@MyFirebaseMessagingService,
                                        Networking::class.java
                                    )
                                gConApp.currentActivity.startActivity(i)
                                networkNotificationDialog.dismiss()
                            }

                        networkNotificationDialog.setContentView(networkNotificationLayoutView)
                        networkNotificationDialog.show()
                    }
                }
            }

        }
        catch (e: Exception){
            Log.e("Chyba", e.toString())
        }
    }

    /**
     * Same flow as openNetworkingDialog but for the organizer chat, with no try/catch, so a
     * failure in the lookup or class-name test reaches onMessageReceived.
     */
    private fun openSupportDialog(text: String){
        gConApp.currentActivity.let {
            if(it.componentName.shortClassName == ".Activities.SupportChat.OrganizerChat"){
                // Already in the support chat, just fetch the new messages
                it.runOnUiThread{
                    (it as OrganizerChat).downloadNewMessages()
                }
            }else{
                it.runOnUiThread {
                    val supportNotificationDialog = Dialog(it)
                    supportNotificationDialog.setCancelable(false)

                    val inflater = LayoutInflater.from(it)

                    val supportNotificationLayoutView: View = inflater.inflate(R.layout.dialog_notification, null)

                    supportNotificationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

                    supportNotificationLayoutView.findViewById<TextView>(R.id.title).text = text

                    supportNotificationLayoutView.findViewById<LinearLayout>(R.id.close_button).setOnClickListener(View.OnClickListener { supportNotificationDialog.dismiss() })

                    // OK button
                    supportNotificationLayoutView.findViewById<LinearLayout>(R.id.open_button).setOnClickListener(View.OnClickListener {
                        val i = Intent(this@MyFirebaseMessagingService, OrganizerChat::class.java)
                        gConApp.currentActivity.startActivity(i)
                        supportNotificationDialog.dismiss()
                    })

                    supportNotificationDialog.setContentView(supportNotificationLayoutView)
                    supportNotificationDialog.show()
                }

            }
        }

    }

    /**
     * Called when the FCM registration token is updated or initially generated.
     */
    override fun onNewToken(token: String) {
        // Firebase calls this when a token is first generated or rotated.
        Log.d(TAG, "Refreshed token")

        sendRegistrationToServer(token)
    }

    /**
     * Stores the FCM registration token in the shared preferences and on the application instance.
     *
     * @param token The new token.
     */
    private fun sendRegistrationToServer(token: String?) {
        // A null token is still written, and putString with null removes the key, so a later read
        // returns null. Only a non-null token reaches setToken.
        setPreferences("firebaseToken", token, gConApp.mInstance.applicationContext)
        if (token != null) {
            gConApp.mInstance.setToken(token)
        }

        Log.d(TAG, "sendRegistrationTokenToServer")

    }

    /**
     * Returns the token last saved by sendRegistrationToServer, or null if none is stored.
     */
    fun getFirebaseToken(): String? {
        return getPreferences("firebaseToken", gConApp.mInstance.applicationContext)
    }
    companion object {
        private const val TAG = "MyFirebaseMsgService"
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: String) {
        // CLEAR_TOP finishes activities above an existing Home instance instead of stacking a new
        // one.
        val intent = Intent(this, Home::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 reuses one PendingIntent slot for this Intent; FLAG_ONE_SHOT lets it fire
        // once.
        val pendingIntent = PendingIntent.getActivity(
            this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT
        )
        // The builder's channel ID must match the channel created below for the notification to
        // appear on Android O and later.
        val channelId = "gCon1"
        val defaultSoundUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.filter)
                .setContentTitle("My title")
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Re-creating a channel with an existing ID adds no duplicate, so this can run on
            // every call.
            val channel = NotificationChannel(
                channelId,
                "Channel human readable title",  NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
        // The fixed ID 0 makes each notification replace the previous one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build())
    }


    private fun setPreferences(param: String, data: String?, context: Context) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = pref.edit()
        editor.putString(param, data)
        // commit writes synchronously; its boolean result is ignored.
        editor.commit()
    }


    private fun getPreferences(param: String, context: Context): String? {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        return pref.getString(param, null)
    }
}
