package tri.gcon.vk2lfuk2022

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Html
import tri.gcon.vk2lfuk2022.Activities.Settings
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User

/** Information pages (Html) from Home's tiles and the Settings screen from a page's bottom bar. */
@RunWith(RobolectricTestRunner::class)
class InfoSettingsTest : AppTestBase() {

    private fun web(a: Activity) = a.findViewById<WebView>(R.id.webview)
    /**
     * Pages are read from files named like informace_1.html, where the number is the language.
     */
    private fun webFile(name: String) = File(app.getExternalFilesDir("web"), name)

    /** Home after the start-up sync, the first-start activation prompt closed. */
    private fun home(): Home {
        val home = launch(Home::class.java)
        // Any dialog is dismissed; when none is showing, the safe call does nothing.
        latestDialog()?.dismiss()
        return home
    }

    /** Taps Home's tile [tile] (2, 4–8) and waits for the page's query to fill the Html screen. */
    private fun openPage(home: Home, tile: Int): Html {
        home.buttons[tile].performClick()
        val html = follow(home, Html::class.java)
        idleUntil { shadowOf(web(html)).webViewClient != null }
        return html
    }

    /** From the page's bottom bar to Settings, idling with the clock running so its delayed server read is answered. */
    private fun openSettings(html: Html, loaded: (Settings) -> Boolean): Settings {
        html.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_settings
        val settings = follow(html, Settings::class.java)
        // Each round moves the looper clock 50 ms so the delayed read can fire. The loaded
        // predicate decides when the screen is ready.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); loaded(settings) }
        return settings
    }

    /**
     * Confirm counts as enabled only when it has a click listener and its label is drawn in
     * blueStyle.
     */
    private fun confirmOn(s: Settings) = s.findViewById<LinearLayout>(R.id.confirm_button).hasOnClickListeners() &&
        s.findViewById<TextView>(R.id.confirm_name).currentTextColor == s.getColor(R.color.blueStyle)

    /** Taps confirm and idles up to the restart's trapped exit. */
    private fun confirm(s: Settings) {
        s.findViewById<View>(R.id.confirm_button).performClick()
        // The SecurityException thrown by ExitTrap can come out of idling the looper. It is caught
        // here, and the recorded status is checked instead.
        try {
            idleUntil { ExitTrap.status != null }
        } catch (e: SecurityException) {
        }
        assertEquals(0, ExitTrap.status)
        val next = shadowOf(s).nextStartedActivity
        assertEquals(Home::class.java.name, next.component!!.className)
        // The restart starts Home in a new task.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    private fun storedSettings(): JSONObject {
        val user = Realm.getDefaultInstance().where(User::class.java).findFirst()!!
        // Settings are read back from the server with the stored user's id and password.
        return server.call("participant/settings", JSONObject().put("user_id", user.id).put("user_password", user.password))!!
    }

    @Test
    fun tileShowsSyncedPageAndGconLinkOpensAnother() {
        val html = openPage(home(), 8)
        assertEquals("Information", html.findViewById<TextView>(R.id.top_title).text.toString())
        assertEquals("file:///" + webFile("informace_1.html").absolutePath, shadowOf(web(html)).lastLoadedUrl)
        assertTrue(webFile("informace_1.html").readText().contains("Registration opens at 8:00."))

        assertTrue(shadowOf(web(html)).webViewClient.shouldOverrideUrlLoading(web(html), "gcon://workshopy/"))
        val linked = follow(html, Html::class.java)
        idleUntil { shadowOf(web(linked)).lastLoadedUrl != null }
        assertEquals("Workshops", linked.findViewById<TextView>(R.id.top_title).text.toString())
        assertEquals("file:///" + webFile("workshopy_1.html").absolutePath, shadowOf(web(linked)).lastLoadedUrl)

        // In language 2 the page and its title are both the second language's
        gConApp.settings.language = 2
        assertTrue(shadowOf(web(linked)).webViewClient.shouldOverrideUrlLoading(web(linked), "gcon://workshopy/"))
        val second = follow(linked, Html::class.java)
        idleUntil { shadowOf(web(second)).lastLoadedUrl != null }
        assertEquals("Workshopy", second.findViewById<TextView>(R.id.top_title).text.toString())
        assertEquals("file:///" + webFile("workshopy_2.html").absolutePath, shadowOf(web(second)).lastLoadedUrl)
    }

    @Test
    fun pageNotSyncedShowsConnectionPage() {
        val home = home()
        // The page file is deleted after the sync, so the page is missing when the tile opens it.
        assertTrue(webFile("partneri_1.html").delete())
        val html = openPage(home, 7)
        assertEquals(null, shadowOf(web(html)).lastLoadedUrl)
        // Instead of a URL, the page loads generated HTML that carries the connection message.
        assertTrue(shadowOf(web(html)).lastLoadDataWithBaseURL.data.contains(html.getString(R.string.check_internet_connection)))
    }

    @Test
    fun settingsShowsPageAndChangesLanguage() {
        val html = openPage(home(), 2)
        // The reminder the server keeps (15) is read back and shown in its box.
        val settings = openSettings(html) { it.findViewById<RadioButton>(R.id.min15).isChecked }
        assertEquals("file:///" + webFile("settings_1.html").absolutePath, shadowOf(web(settings)).lastLoadedUrl)
        assertTrue(webFile("settings_1.html").readText().contains("App for the conference"))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.personal_box).visibility)
        // Home built the networking tile, but the user is not activated.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.networking_box).visibility)

        // Language 1 is already selected, so confirm stays off; choosing language 2 is a change
        // and turns it on.
        settings.findViewById<RadioButton>(R.id.language1).performClick()
        assertFalse(confirmOn(settings))
        settings.findViewById<RadioButton>(R.id.language2).performClick()
        assertTrue(confirmOn(settings))

        confirm(settings)
        // Language 2 is saved locally as the "cs" preference and on the server as 2.
        assertEquals("cs", PreferenceManager.getDefaultSharedPreferences(app).getString("language", null))
        assertEquals(2, storedSettings().getInt("language"))
        // The reminder was not touched, so the server keeps 15.
        assertEquals(15, storedSettings().getInt("personal_notification"))
    }

    @Test
    fun languageStaysChangeableWithoutNetworkingAndPersonal() {
        val html = openPage(home(), 2)
        // The flags are cleared after the page opens and before Settings builds its boxes.
        gConApp.settings.networking_button = false
        gConApp.settings.personal = false
        val settings = openSettings(html) { it.findViewById<RadioButton>(R.id.language1).isChecked }
        // isShown is true only when the view and all its ancestors are visible.
        assertTrue(settings.findViewById<View>(R.id.language1).isShown)
    }

    @Test
    fun activatedUserSwitchesNetworkingOff() {
        // The first start asks for an email and then a PIN; the login finishes this Home and
        // starts a new one.
        val first = launch(Home::class.java)
        val prompt = latestDialog()!!
        prompt.findViewById<EditText>(R.id.input).setText("jana.novakova@example.com")
        prompt.findViewById<View>(R.id.next_button).performClick()
        // The wait ends once a different dialog, the PIN step, becomes the latest one.
        idleUntil { latestDialog() !== prompt }
        val pin = latestDialog()!!
        pin.findViewById<EditText>(R.id.input).setText("1234")
        pin.findViewById<View>(R.id.next_button).performClick()
        idleUntil { first.isFinishing }
        val home = follow(first, Home::class.java)

        // For the activated user the server reports networking on, and Settings shows it checked.
        val settings = openSettings(openPage(home, 2)) { it.findViewById<RadioButton>(R.id.networking_on).isChecked }
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.networking_box).visibility)
        assertFalse(confirmOn(settings))
        settings.findViewById<RadioButton>(R.id.networking_off).performClick()
        assertTrue(confirmOn(settings))

        confirm(settings)
        // Networking is off on the server after confirm.
        assertFalse(storedSettings().getBoolean("networking"))
    }
}
