/*
 * Tests the app's launch path under Robolectric: Home's start-up sync, email-then-PIN activation,
 * deactivation from Settings, Home's tiles and badges, and the crash and database-name paths.
 * Activation runs in two steps through one dialog, and activate() waits for the stored User to
 * stop being anonymous, so later steps can rely on a logged-in user. State is read from the
 * default Realm and gConApp.settings, and outgoing calls are checked through server.requests.
 */
package tri.gcon.vk2lfuk2022

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import io.realm.Realm
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Html
import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Activities.News.NewsActivity
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Activities.Settings
import tri.gcon.vk2lfuk2022.Activities.Survey.SurveyActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.UI.MenuButton

/** Start-up sync, activation and deactivation, Home's tiles and counters, crash reports. */
@RunWith(RobolectricTestRunner::class)
class StartupTest : AppTestBase() {

    /**
     * The first stored User, or null when start-up stored none.
     */
    private fun user() = Realm.getDefaultInstance().where(User::class.java).findFirst()

    /**
     * Launches Home with the launcher intent, as opening the app would.
     */
    private fun startHome(): Home = launch(Home::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    /**
     * Tiles have view id number + 1.
     */
    private fun tile(home: Home, number: Int) = home.findViewById<MenuButton>(number + 1)

    /** Types into the open activation dialog and presses its next button. */
    private fun submit(dialog: Dialog, text: String) {
        dialog.findViewById<EditText>(rs2022.R.id.input).setText(text)
        dialog.findViewById<View>(rs2022.R.id.next_button).performClick()
    }

    /** The app's own toasts are dialogs with a message. */
    private fun toastShown(text: String) = latestDialog()?.findViewById<TextView>(rs2022.R.id.message)?.text?.toString() == text

    private fun pinStep(): Dialog {
        // The dialog switches to the PIN step in place; that step is ready when its next button
        // reads login.
        idleUntil { latestDialog()?.findViewById<TextView>(rs2022.R.id.next_text)?.text == app.getString(R.string.login) }
        return latestDialog()!!
    }

    private fun activate(home: Home, email: String, pin: String) {
        submit(latestDialog()!!, email)
        submit(pinStep(), pin)
        // Activation is done once anonymouse turns false; a missing user does not count.
        idleUntil { user()?.anonymouse == false }
    }

    @Test
    fun launcherSyncsShowsTilesAndPromptsActivationOnce() {
        val home = startHome()
        assertTrue(user()!!.anonymouse!!)
        assertTrue(Realm.getDefaultInstance().where(Session::class.java).count() > 0)
        // Start-up sets the saved day without the user choosing one.
        assertEquals("2022-05-19", java.text.SimpleDateFormat("yyyy-MM-dd").format(gConApp.settings.savedDay!!.date!!))
        val tiles = listOf(R.id.row1, R.id.row2, R.id.row3, R.id.row4).sumOf { home.findViewById<ViewGroup>(it).childCount }
        // The four rows hold twelve tiles between them.
        assertEquals(12, tiles)
        // containsAll allows other requests besides these three.
        assertTrue(server.requests.containsAll(listOf("POST registration", "POST data", "POST previews")))
        val prompt = latestDialog()!!
        assertTrue(prompt.isShowing)
        assertTrue(texts(prompt.window!!.decorView).contains(app.getString(R.string.input_email)))

        prompt.dismiss()
        // A second launch must not prompt again.
        launch(Home::class.java)
        assertFalse(latestDialog()!!.isShowing)

        // A background image saved in the app's files becomes Home's background
        File(app.filesDir, "obrazek1.jpeg").outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // changeBg is called directly to pick up the file just written.
        home.changeBg()
        assertTrue(home.findViewById<View>(rs2022.R.id.body).background is BitmapDrawable)
    }

    @Test
    fun updateFailsQuietlyWhenServerIsDown() {
        // A port that refuses connections makes the sync fail, so neither a user nor any sessions
        // get stored.
        gConApp.settings.SERVER = "http://127.0.0.1:1"
        startHome()
        assertNull(user())
        assertEquals(0L, Realm.getDefaultInstance().where(Session::class.java).count())
    }

    @Test
    fun activationWithEmailAndPinReplacesAnonymousUser() {
        val home = startHome()
        activate(home, "jana.novakova@example.com", "1234")
        assertEquals(1, user()!!.id)
        assertTrue(user()!!.isActive!!)
        // Successful activation restarts Home.
        assertEquals(Home::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun activationRefusesShortEmailUnknownEmailAndWrongPin() {
        startHome()
        val dialog = latestDialog()!!
        val logins = server.requests.count { it == "POST login" }
        // A too-short email is refused on the device, and no login request is sent.
        submit(dialog, "a@b")
        assertTrue(toastShown(app.getString(R.string.input_email)))
        assertEquals(logins, server.requests.count { it == "POST login" })

        submit(dialog, "nobody@example.com")
        idleUntil { toastShown(app.getString(R.string.email_not_registered)) }

        submit(dialog, "jana.novakova@example.com")
        // A wrong PIN shows its message and leaves the user anonymous.
        submit(pinStep(), "9999")
        idleUntil { toastShown(app.getString(R.string.wrong_pin)) }
        assertTrue(user()!!.anonymouse!!)
    }

    @Test
    fun deactivationFromSettingsRegistersAnonymousAgain() {
        activate(startHome(), "jana.novakova@example.com", "1234")
        val settings = launch(Settings::class.java)
        settings.findViewById<View>(R.id.activation_button).performClick()
        // Confirms deactivation in the yes/no dialog.
        latestDialog()!!.findViewById<View>(rs2022.R.id.yes_button).performClick()
        idleUntil { user()?.anonymouse == true }
        assertTrue(server.requests.contains("POST unregistration"))
        assertEquals(Home::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun tilesOpenTheirScreensBehindTheActivationGate() {
        val home = startHome()
        latestDialog()!!.dismiss()
        // Maps each tile number to its expected activity and extra; the extra is read as start, or
        // as name when start is absent.
        val expected = mapOf(
            1 to (Programme::class.java to "program"), 2 to (Html::class.java to "workshopy"),
            3 to (Programme::class.java to "activeParticipants"), 4 to (Html::class.java to "motolska-mile"),
            5 to (Html::class.java to "noc-fakulty"), 6 to (Html::class.java to "misto-konani"),
            7 to (Html::class.java to "partneri"), 8 to (Html::class.java to "informace"),
            10 to (NewsActivity::class.java to null), 11 to (Programme::class.java to "posters"))
        for ((number, target) in expected) {
            tile(home, number).performClick()
            val started = shadowOf(home).nextStartedActivity
            assertEquals(target.first.name, started.component!!.className)
            if (target.second != null) assertEquals(target.second, started.getStringExtra("start") ?: started.getStringExtra("name"))
        }
        // Tiles 9 and 12 are gated: before activation they open a new dialog and start nothing.
        for (gated in listOf(9, 12)) {
            val before = latestDialog()
            tile(home, gated).performClick()
            assertNull(shadowOf(home).nextStartedActivity)
            assertTrue(latestDialog() !== before && latestDialog()!!.isShowing)
            latestDialog()!!.dismiss()
        }

        activate(home, "jana.novakova@example.com", "1234")
        // Clears activities queued during activation, such as Home's restart, so only tile clicks
        // are read next.
        shadowOf(home).clearNextStartedActivities()
        tile(home, 9).performClick()
        assertEquals(Networking::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        tile(home, 12).performClick()
        assertEquals(SurveyActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun countersBadgeNewsAndNetworkingTilesAndOpeningNewsClearsIt() {
        activate(startHome(), "jana.novakova@example.com", "1234")
        // Adds a networking message on the test server before Home is launched.
        server.networkingMessage(5, 1, "Hello Jana")
        val home = launch(Home::class.java)
        val news = tile(home, 10)
        val networking = tile(home, 9)
        idleUntil { news.alertBox.visibility == View.VISIBLE && networking.alertBox.visibility == View.VISIBLE }
        // The news badge shows 3 and the networking badge 1.
        assertEquals("3", news.alert.text.toString())
        assertEquals("1", networking.alert.text.toString())
        news.performClick()
        // Opening news clears its badge at once.
        assertEquals(View.GONE, news.alertBox.visibility)
    }

    @Test
    fun uncaughtExceptionReachesHomeWhichSendsTheCrash() {
        val home = startHome()
        // The handler's exit path ends in a SecurityException, caught so that the test can go on
        // and check ExitTrap.status.
        try {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        } catch (trapped: SecurityException) {
        }
        assertEquals(0, ExitTrap.status)
        // The handler starts Home again with an extra holding the error text.
        val restart = shadowOf(home).nextStartedActivity
        assertTrue(restart.getStringExtra("uncaughtException")!!.contains("boom"))
        // Launching Home with that intent sends the crash report, which the server must receive.
        launch(Home::class.java, restart)
        idleUntil { server.crashes.any { it.getString("error").contains("boom") } }
    }

    @Test
    fun changedDatabaseNameWipesAndExits() {
        // A stored database name that differs from the app's own makes onCreate wipe the data and
        // exit with status 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("database", "otherdatabase").commit()
        try {
            (app as gConApp).onCreate()
        } catch (trapped: SecurityException) {
        }
        assertEquals(0, ExitTrap.status)
    }
}
