/*
 * Reads the bundled config.json asset once, at construction, into public fields. These fields name
 * the database and server and switch app sections and their features on or off. The other mutable
 * fields (display size, filters, language index, cached user and day) keep their defaults here for
 * the rest of the app to set. SERVER_URL and POSTER_URL build addresses from DB_NAME, which the
 * init block fills before any caller can reach them. getSavedUser queries Realm, so Realm.init
 * must run before its first call.
 */
package tri.gcon.vk2lfuk2022.Library

import android.content.Context
import android.util.Log

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmQuery

import java.io.InputStream
import java.util.Date
import java.util.Locale

import kotlin.text.Charsets

import org.json.JSONObject

import tri.gcon.vk2lfuk2022.Objects.Day
import tri.gcon.vk2lfuk2022.Objects.Tag
import tri.gcon.vk2lfuk2022.Objects.User

class Settings(private val context: Context) {

    var display_width: Int = 0
    var display_height: Int = 0

    var DB_NAME: String = ""
    var SERVER: String = ""
    var language1 = "en"
    var language2 = "en"
    /**
     * Index of the active content language: 2 when the chosen language equals language2, otherwise
     * 1. gConApp.selectLanguage sets it, and it stays 1 when multilanguage is false.
     */
    var language: Int = 1
    var buttons = 0
    var multilanguage = true
    var personal: Boolean = true
    var timeline: Boolean = true
    var filter: Boolean = true
    /**
     * Filter state is not read from config: the tag list starts empty and both filter switches
     * start off.
     */
    var filterTag: RealmList<Tag> = RealmList()
    var activeFilter: Boolean = false
    var filterWithoutTag: Boolean = false

    var news_activation = false
    var programme_activation = false
    var timeline_activation = false
    var timeline_programme = false
    var presentation_rating = false
    var session_rating = false
    var presentation_discussions = true
    var presentation_download = false
    var presentation_note = false
    var networking = false
    var networking_button = false
    var personal_activation = false
    var poster_activation = false
    var poster_rating = false
    var poster_download = false
    var poster_note = false
    var poster_discussion = false
    var poster_personal = false
    var survey_activation = false
    var voting_activation = false
    var question_activation = false
    var support_activation = false
    var event_live_activation = false
    var activation = false

    var changePersonal: Date? = null

    var user: User? = null
    var savedDay: Day? = null

    var filterDate: Date? = null

    /**
     * loadJson must finish before anything reads DB_NAME or SERVER. The log line only records the
     * display name of the device's default locale.
     */
    init {
        loadJson()
        Log.e("language", Locale.getDefault().displayName)
    }

    /**
     * Joins the parts with slashes, e.g. SERVER "srv" and DB_NAME "db" give "srv/db/". A SERVER
     * value ending in a slash would therefore produce a double slash.
     */
    fun SERVER_URL(): String {
        return "$SERVER/$DB_NAME/"
    }

    /**
     * The host is fixed and only the database segment varies. The trailing poster/ lets callers
     * append a file name directly.
     */
    fun POSTER_URL(): String {
        return "https://admin.eventapp.example/mobile/$DB_NAME/poster/"
    }

    /**
     * Every key read here is required. A missing key or a wrong value type makes JSONObject throw
     * JSONException, which leaves the constructor and so aborts app start. A missing asset throws
     * IOException the same way.
     */
    private fun loadJson() {
        val manager = context.assets
        val file: InputStream = manager.open("config.json")
        val size: Int = file.available()
        val buffer = ByteArray(size)
        file.read(buffer)
        file.close()
        val data = String(buffer, Charsets.UTF_8)

        val obj = JSONObject(data)
        DB_NAME = obj.getString("database")
        SERVER = obj.getString("server")
        buttons = obj.getInt("buttons_count")
        multilanguage = obj.getBoolean("multilanguage")
        language2 = obj.getString("language2")
        activation = obj.getBoolean("activation")

        // programme
        val programme = obj.getJSONObject("programme")
        // This runs before the local val timeline is declared below, so it still assigns the
        // field. Moving it below that declaration would not compile. The same holds for personal
        // at the end of this block.
        timeline = programme.getBoolean("timeline")
        presentation_rating = programme.getBoolean("pres_rating")
        session_rating = programme.getBoolean("sess_rating")
        presentation_discussions = programme.getBoolean("discussion")
        presentation_download = programme.getBoolean("download")
        presentation_note = programme.getBoolean("note")
        personal = programme.getBoolean("personal")
        networking = programme.getBoolean("networking")
        programme_activation = programme.getBoolean("activation")

        // timeline
        val timeline = obj.getJSONObject("timeline")
        timeline_activation = timeline.getBoolean("activation")
        timeline_programme = timeline.getBoolean("programme")
        // Posters
        val poster = obj.getJSONObject("posters")
        poster_rating = poster.getBoolean("rating")
        poster_download = poster.getBoolean("download")
        poster_note = poster.getBoolean("note")
        poster_discussion = poster.getBoolean("discussion")
        poster_personal = poster.getBoolean("personal")
        poster_activation = poster.getBoolean("activation")
        // news
        val news = obj.getJSONObject("news")
        news_activation = news.getBoolean("activation")
        // personal
        val personal = obj.getJSONObject("personal")
        personal_activation = personal.getBoolean("activation")

        // questions
        val questions = obj.getJSONObject("questions")
        question_activation = questions.getBoolean("activation")

        // survey
        val survey = obj.getJSONObject("survey")
        survey_activation = survey.getBoolean("activation")

        // voting
        val voting = obj.getJSONObject("voting")
        voting_activation = voting.getBoolean("activation")

        // support
        val support = obj.getJSONObject("support")
        support_activation = support.getBoolean("activation")

        // event live
        val eventLive = obj.getJSONObject("event_live")
        event_live_activation = eventLive.getBoolean("activation")
    }

    /**
     * Caches the first User row from the default Realm. Later calls return the cache without
     * querying, so a user stored afterwards is not picked up while one is cached. If no user
     * exists, the result is null and the query runs again on the next call.
     */
    fun getSavedUser(): User? {
        if (user == null) {
            val realm = Realm.getDefaultInstance()
            val users: RealmQuery<User> = realm.where(User::class.java)

            user = users.findFirst()
        }
        return user
    }
}
