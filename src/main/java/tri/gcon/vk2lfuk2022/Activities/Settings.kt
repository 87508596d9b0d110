/*
 * Shows a settings screen where a saved participant picks a language, turns networking on or off
 * and chooses a personal reminder interval, then posts those choices to the server. On each resume
 * it hides or shows option boxes according to gConApp.settings flags, then about 200 ms later asks
 * the server for the current values and fills the radio buttons from them. Each tap on a language,
 * networking or reminder button runs checkChangeSetting, which compares the screen with the loaded
 * values and arms the confirm button only when something differs. Confirming posts everything,
 * stores the chosen language string in default shared preferences and restarts the app.
 */
package tri.gcon.vk2lfuk2022.Activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.File
import java.util.Locale

import org.json.JSONObject

import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.R

class Settings : UpdateActivity() {

    /**
     * Reminder interval in minutes that is currently selected. It is seeded from the server reply,
     * changed by onReminderChange and sent as personal_notification.
     */
    var change_reminder = 0
    /**
     * Networking value last reported by the server. It stays false until a reply arrives, and
     * checkChangeSetting compares the networking radio buttons against it.
     */
    var networking = false
    /**
     * Raw personal_notification value from the server. A difference from change_reminder counts as
     * a pending change.
     */
    var personal_reminder = 0

    private val mOnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // Home clears the whole fragment back stack, resets needUpdate, brings Home
                // forward with FLAG_ACTIVITY_CLEAR_TOP and finishes this screen. Other items do
                // nothing here but still return true.
                R.id.navigation_home -> {
                    supportFragmentManager.popBackStack(
                        null,
                        FragmentManager.POP_BACK_STACK_INCLUSIVE
                    )
                    gConApp.needUpdate = false
                    val intent = Intent(this, Home::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
            }
            // Returning true marks the tapped item as selected in the bottom bar.
            true
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(
            mOnNavigationItemSelectedListener
        )

        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webview).settings.allowFileAccessFromFileURLs = false
        findViewById<WebView>(R.id.webview).settings.allowUniversalAccessFromFileURLs = false
        findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webview).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webview).settings.mediaPlaybackRequiresUserGesture = true
        findViewById<WebView>(R.id.webview).settings.setGeolocationEnabled(true)
    }

    override fun onResume() {
        super.onResume()

        // The order matters. The activation button is set up first, then the page is loaded and
        // the server fetch is scheduled. The language radio reflects the stored value before the
        // confirm button is greyed out. The server reply arrives later and may re-show the
        // networking and personal boxes hidden below.
        checkUserActivation()

        refreshSettings()

        checkLanguage()

        // The confirm button starts greyed out and only turns active when checkChangeSetting finds
        // a difference.
        changeConfirmButton(false)

        if (!gConApp.settings.multilanguage) {
            findViewById<LinearLayout>(R.id.language_box).visibility = View.GONE
        }

        Log.e("BUTTON", gConApp.settings.networking_button.toString())

        if (!gConApp.settings.networking_button) {
            findViewById<LinearLayout>(R.id.networking_box).visibility = View.GONE
        }

        // This requires a saved user whose anonymouse flag is non-null. Anonymous users never get
        // the networking box, here or in the server reply.
        if (gConApp.settings.getSavedUser()!!.anonymouse!!) {
            findViewById<LinearLayout>(R.id.networking_box).visibility = View.GONE
        }

        // personal_box starts hidden in either case; getInformationFromServer makes it visible
        // when the personal flag is set.
        if (!gConApp.settings.personal) {
            findViewById<LinearLayout>(R.id.personal_box).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.personal_box).visibility = View.GONE
        }

        if (!gConApp.settings.activation) {
            findViewById<LinearLayout>(R.id.activation_box).visibility = View.GONE
        }

        // The whole control area is hidden up front when none of the three features is enabled.
        // After the server reply it is checked again against the boxes' actual visibility.
        if (!gConApp.settings.networking_button && !gConApp.settings.personal && !gConApp.settings.multilanguage) {
            findViewById<LinearLayout>(R.id.control_box).visibility = View.GONE
        }
    }

    private fun checkLanguage() {
        // A stored language of 1 selects language1, and any other value selects language2.
        if (gConApp.settings.language == 1) {
            findViewById<RadioButton>(R.id.language1).toggle()
        } else {
            findViewById<RadioButton>(R.id.language2).toggle()
        }

        findViewById<RadioButton>(R.id.language1).setOnClickListener(checkChangeSettingListener())
        findViewById<RadioButton>(R.id.language2).setOnClickListener(checkChangeSettingListener())
    }

    private fun checkChangeSettingListener(): View.OnClickListener {
        return View.OnClickListener { checkChangeSetting() }
    }

    /**
     * Three tests make the confirm button active: the language radio differs from the stored
     * language, the reminder differs from the server value, or the networking radio differs from
     * the server flag. For example, with networking true from the server, tapping networking_off
     * enables it. When nothing differs, the click listener is removed so tapping confirm does
     * nothing.
     */
    private fun checkChangeSetting() {
        var enabled =
            (gConApp.settings.language == 1 && findViewById<RadioButton>(R.id.language2).isChecked)
                    || (gConApp.settings.language == 2 && findViewById<RadioButton>(R.id.language1).isChecked)

        if (personal_reminder != change_reminder) {
            enabled = true
        }

        if (networking) {
            if (findViewById<RadioButton>(R.id.networking_off).isChecked) {
                enabled = true
            }
        } else {
            if (findViewById<RadioButton>(R.id.networking_on).isChecked) {
                enabled = true
            }
        }

        if (enabled) {

            changeConfirmButton(true)

            findViewById<LinearLayout>(R.id.confirm_button).setOnClickListener { sendSettingsToServer() }
        } else {

            changeConfirmButton(false)

            findViewById<ImageView>(R.id.confirm_icon).setImageDrawable(
                getDrawable(
                    R.drawable.iconconfirmdisabled
                )
            )

            findViewById<LinearLayout>(R.id.confirm_button).setOnClickListener(null)
        }
    }

    /**
     * Builds the request from the first stored User and does nothing if there is none. lang is 1
     * when language1 is checked, otherwise 2. The networking flag is read straight from the
     * networking_on button.
     */
    private fun sendSettingsToServer() {
        val lang = if (findViewById<RadioButton>(R.id.language1).isChecked) 1 else 2

        val query = db.where(User::class.java)
        val user = query.findFirst()
        val url = gConApp.settings.SERVER_URL() + "participant/settings"

        if (user != null) {
            val jsonParams = JSONObject()
            jsonParams.put("user_id", user.id)
            jsonParams.put("user_password", user.password)
            jsonParams.put("language", lang)
            jsonParams.put("networking", findViewById<RadioButton>(R.id.networking_on).isChecked)
            jsonParams.put("personal_notification", change_reminder)

            val request = JsonObjectRequest(Request.Method.POST, url, jsonParams,
                { response ->
                    Log.e("Settings-response", response.toString())

                    Log.e("default", Locale.getDefault().language)

                    // The stored preference is the language string held in gConApp.settings, not
                    // the number 1 or 2 sent to the server.
                    val language =
                        if (findViewById<RadioButton>(R.id.language1).isChecked)
                            gConApp.settings.language1
                        else
                            gConApp.settings.language2

                    val preferences =
                        PreferenceManager.getDefaultSharedPreferences(this)
                    val editor = preferences.edit()
                    editor.putString("language", language)
                    // commit writes synchronously, so the new language is saved before restartApp
                    // runs.
                    editor.commit()

                    // Hiding the wait dialog before restartApp keeps it from outliving the
                    // activity.
                    hidePleaseWaitDialog()

                    restartApp()
                },
                {
                    // On any request failure nothing is saved and the user stays on this screen
                    // with a connection toast.
                    hidePleaseWaitDialog()
                    createToast(getString(R.string.check_internet_connection))
                })

            // The request goes on the shared Volley queue. Its callbacks are delivered on the main
            // thread afterwards, so the wait dialog shown below is already up when either callback
            // hides it.
            gConApp.mInstance.requestQueue.add(request)

            showPleaseWaitDialog()
        }
    }

    /**
     * anonymouse == false offers deactivation, while true or null offers activation. With no
     * stored user, the button only shows a connection toast.
     */
    private fun checkUserActivation() {
        val query = db.where(User::class.java)
        val user = query.findFirst()

        if (user != null) {
            if (user.anonymouse == false) {
                findViewById<TextView>(R.id.activation_button_name).text =
                    getString(R.string.deactivate)

                findViewById<LinearLayout>(R.id.activation_button).setOnClickListener {
                    startDeactivation()
                }
            } else {
                findViewById<TextView>(R.id.activation_button_name).text =
                    getString(R.string.activate)

                findViewById<LinearLayout>(R.id.activation_button).setOnClickListener {
                    startActivation()
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.activation_button).setOnClickListener {
                createToast(getString(R.string.check_internet_connection))
            }
        }
    }

    private fun refreshSettings() {
        // The path is the app's external "web" folder plus settings_<language>.html, so language 2
        // looks for settings_2.html. If getExternalFilesDir returns null, the path starts with
        // "null" and the existence check fails, so nothing is loaded.
        if (File(this.applicationContext.getExternalFilesDir("web")?.absolutePath + "/settings_" + gConApp.settings.language + ".html").exists()) {
            findViewById<WebView>(R.id.webview).loadUrl(
                "file:///" + this.applicationContext.getExternalFilesDir("web")?.absolutePath + "/settings_" + gConApp.settings.language + ".html"
            )
        }

        if (gConApp.settings.multilanguage ||
            gConApp.settings.personal ||
            gConApp.settings.networking_button
        ) {
            // The fetch runs 200 ms later on the current looper and only when at least one
            // server-backed option is enabled.
            Handler().postDelayed({ getInformationFromServer() }, 200)
        }
    }

    /**
     * Uses the same endpoint as sendSettingsToServer, but sends only the credentials. It reads
     * personal_notification as an int and networking as a boolean from the reply.
     */
    private fun getInformationFromServer() {
        val query = db.where(User::class.java)
        val user = query.findFirst()
        val url = gConApp.settings.SERVER_URL() + "participant/settings"

        if (user != null) {
            val jsonParams = JSONObject()
            jsonParams.put("user_id", user.id)
            jsonParams.put("user_password", user.password)

            val request = JsonObjectRequest(Request.Method.POST, url, jsonParams,
                { response ->
                    Log.e("Settings-response", response.toString())
                    personal_reminder = response.getInt("personal_notification")
                    networking = response.getBoolean("networking")

                    if (gConApp.settings.networking_button && !gConApp.settings.getSavedUser()!!.anonymouse!!) {
                        findViewById<LinearLayout>(R.id.networking_box).visibility = View.VISIBLE

                        // The listeners are attached only when the box is shown, so hidden
                        // networking buttons never trigger checkChangeSetting.
                        findViewById<RadioButton>(R.id.networking_on).setOnClickListener(
                            checkChangeSettingListener()
                        )
                        findViewById<RadioButton>(R.id.networking_off).setOnClickListener(
                            checkChangeSettingListener()
                        )

                        // Setting isChecked programmatically does not fire the click listeners, so
                        // seeding the buttons leaves the confirm button disabled.
                        if (networking) {
                            findViewById<RadioButton>(R.id.networking_on).isChecked = true
                        } else {
                            findViewById<RadioButton>(R.id.networking_off).isChecked = true
                        }
                    }

                    if (gConApp.settings.personal) {

                        findViewById<LinearLayout>(R.id.personal_box).visibility = View.VISIBLE

                        // Server values 0, 5, 10, 15 and 30 select the matching button, and any
                        // other value selects 60. For example, a reply of 45 sets change_reminder
                        // to 60, so 45 != 60 and the next checkChangeSetting sees a pending
                        // change.
                        when (personal_reminder) {
                            0 -> {
                                findViewById<RadioButton>(R.id.never).isChecked = true
                                change_reminder = 0
                            }
                            5 -> {
                                findViewById<RadioButton>(R.id.min5).isChecked = true
                                change_reminder = 5
                            }
                            10 -> {
                                findViewById<RadioButton>(R.id.min10).isChecked = true
                                change_reminder = 10
                            }
                            15 -> {
                                findViewById<RadioButton>(R.id.min15).isChecked = true
                                change_reminder = 15
                            }
                            30 -> {
                                findViewById<RadioButton>(R.id.min30).isChecked = true
                                change_reminder = 30
                            }
                            else -> {
                                findViewById<RadioButton>(R.id.min60).isChecked = true
                                change_reminder = 60
                            }
                        }
                    }

                    // The control area disappears when all three boxes end up hidden after the
                    // reply, for example when only networking was enabled and the user is
                    // anonymous.
                    if (findViewById<LinearLayout>(R.id.networking_box).visibility == View.GONE &&
                        findViewById<LinearLayout>(R.id.personal_box).visibility == View.GONE &&
                        findViewById<LinearLayout>(R.id.language_box).visibility == View.GONE
                    ) {
                        findViewById<LinearLayout>(R.id.control_box).visibility = View.GONE
                    }

                    // Hides the dialog shown in getInformationFromServer once the reply has been
                    // applied.
                    hidePleaseWaitDialog()
                },
                { _ ->
                    Log.e("chyba", "YES")
                    hidePleaseWaitDialog()
                    createToast(getString(R.string.check_internet_connection))
                })
            gConApp.mInstance.requestQueue.add(request)

            showPleaseWaitDialog()
        }
    }

    /**
     * Only restyles the confirm label and icon; checkChangeSetting decides whether a click
     * listener is attached.
     */
    private fun changeConfirmButton(enable: Boolean) {
        if (enable) {
            findViewById<TextView>(R.id.confirm_name).setTextColor(
                getColor(
                    R.color.blueStyle
                )
            )

            findViewById<ImageView>(R.id.confirm_icon).setImageDrawable(
                getDrawable(
                    R.drawable.iconconfirm
                )
            )
        } else {
            findViewById<TextView>(R.id.confirm_name).setTextColor(
                getColor(
                    R.color.disable_button
                )
            )

            findViewById<ImageView>(R.id.confirm_icon).setImageDrawable(
                getDrawable(
                    R.drawable.iconconfirmdisabled
                )
            )
        }
    }

    /**
     * Keeps exactly one reminder button checked by comparing each button with the tapped view by
     * identity. It then maps that view to minutes, where any view that is not one of the first
     * five counts as 60. Finally it re-evaluates whether confirm should be active.
     */
    fun onReminderChange(v: View) {
        val buttons: ArrayList<RadioButton?> = ArrayList()
        buttons.add(findViewById(R.id.never))
        buttons.add(findViewById(R.id.min5))
        buttons.add(findViewById(R.id.min10))
        buttons.add(findViewById(R.id.min15))
        buttons.add(findViewById(R.id.min30))
        buttons.add(findViewById(R.id.min60))
        for (button in buttons) {
            // The !! throws if any of the six reminder ids is missing from the current layout.
            button!!.isChecked = button === v
        }

        change_reminder = if (v === findViewById<RadioButton>(R.id.never)) {
            0
        } else if (v === findViewById<RadioButton>(R.id.min5)) {
            5
        } else if (v === findViewById<RadioButton>(R.id.min10)) {
            10
        } else if (v === findViewById<RadioButton>(R.id.min15)) {
            15
        } else if (v === findViewById<RadioButton>(R.id.min30)) {
            30
        } else {
            60
        }

        checkChangeSetting()
    }

    override fun onBackPressed() {
        // Resets needUpdate just like the Home item before the normal back handling.
        gConApp.needUpdate = false
        super.onBackPressed()
    }
}
