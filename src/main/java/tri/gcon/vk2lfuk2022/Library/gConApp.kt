/*
 * Sets up process-wide state when the application starts. It builds Settings from config.json and
 * clears app data and exits if the configured database differs from the one stored earlier. It
 * then picks the language index, initializes Firebase and Realm, publishes itself as mInstance and
 * requests a push token. Other code reaches the shared Settings, token and Volley queue statically
 * through the companion object. String values live in default shared preferences, where a missing
 * key reads as "0".
 */
package tri.gcon.vk2lfuk2022.Library

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import androidx.preference.PreferenceManager

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import io.realm.Realm

import java.util.Locale

class gConApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // checkNewDatabase and selectLanguage both read settings, so it must be assigned first.
        settings = Settings(this)

        checkNewDatabase()
        selectLanguage()

        FirebaseApp.initializeApp(/*context=*/this)

        Realm.init(getApplicationContext())

        mInstance = this

        getUserToken()
    }

    /**
     * The stored default "0", or any stored name of three characters or fewer, counts as never
     * stored, and the current name is saved instead. A longer stored name that differs from config
     * calls clearData, which does not return normally.
     */
    private fun checkNewDatabase() {
        val dbName = getPreferences("database", this)
        Log.e("Databse", dbName)

        if (dbName.length > 3) {
            Log.e("Databse", settings.DB_NAME)
            if (dbName != settings.DB_NAME) {
                Log.e("Database", "reset")
                clearData()
            }
        } else {
            setPreferences("database", settings.DB_NAME, this)
        }
    }

    /**
     * Uses the saved language preference, falling back to the device locale's language code. For
     * example, language2 "de" with a saved "DE" gives 2, and anything else gives 1. With
     * multilanguage off, the index is left untouched.
     */
    private fun selectLanguage() {
        val currLanguage: Locale
        currLanguage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            resources.configuration.locales[0]
        } else {
            //noinspection deprecation
            resources.configuration.locale
        }
        val language: String? =
            PreferenceManager.getDefaultSharedPreferences(this).getString("language", currLanguage.language)


        if (settings.multilanguage) {
            if (language?.lowercase() == settings.language2)
                settings.language = 2
            else
                settings.language = 1
        }

        // English is passed whatever index was chosen above.
        UpdateActivity.setDLocale(Locale("en"))
    }

    /**
     * The token arrives asynchronously in the listener and is stored through setToken. An
     * exception while starting the request is swallowed, leaving the token unset.
     */
    private fun getUserToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener { newToken ->
                    if (newToken != null) {
                        setToken(newToken)
                    }
                }
        } catch (e: Exception) {
        }
    }

    /**
     * Prefers the in-memory token, then the stored one. Before any token has been saved this
     * returns "0".
     */
    fun getToken(): String {
        return token ?: getPreferences("token", this)
    }

    fun getSettings1(): Settings {
        return settings
    }

    /**
     * Storing the token in preferences lets getToken answer after a restart, before Firebase
     * responds again.
     */
    fun setToken(tk: String) {
        token = tk
        setPreferences("token", token!!, this)
    }


    private fun setPreferences(key: String, value: String, context: Context) {
        val preferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = preferences.edit()
        editor.putString(key, value)
        // commit writes synchronously and blocks until the write is done.
        editor.commit()
    }

    private fun getPreferences(key: String, context: Context): String {
        val preferences: SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)
        return preferences.getString(key, "0")!!
    }

    //init volley request queue
    val requestQueue: RequestQueue
        get() {
            // A single Volley queue is shared by the whole process. It is created from this
            // Application on first access and reused afterwards.
            if (Companion.requestQueue == null) {
                Companion.requestQueue = Volley.newRequestQueue(this)
            }
            return Companion.requestQueue!!
        }

    private fun clearData() {
        // clearing app data
        try {
            val packageName = applicationContext.packageName
            // Asks the package manager to wipe this package's data. A failure to start the command
            // is only printed, and the process exits anyway.
            Runtime.getRuntime().exec("pm clear $packageName")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        triggerRestart()
    }

    fun triggerRestart() {
        // Ends the process with status 0. Nothing in this class starts it again.
        System.exit(0)
    }

    companion object {
        /**
         * lateinit members throw if read before onCreate assigns them. currentActivity is never
         * assigned in this class.
         */
        lateinit var mInstance: gConApp

        private var requestQueue: RequestQueue? = null

        var token: String? = null

        lateinit var settings: Settings

        lateinit var currentActivity: UpdateActivity

        var needUpdate = true

        /**
         * JvmName gives Java callers the names settings() and needUpdate(...). This avoids a clash
         * with the getSettings and setNeedUpdate accessors the properties already generate.
         */
        @JvmName("settings") fun getSettings() = settings

        @JvmName("needUpdate") fun setNeedUpdate(update: Boolean) { needUpdate = update }
    }
}
