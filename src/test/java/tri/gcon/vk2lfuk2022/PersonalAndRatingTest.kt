/*
 * Checks the personal-programme and rating features of Programme. These cover adding and removing
 * items with the personal button, and the day list with its clash and countdown markers. They also
 * cover the rating dialogs for presentations and posters, and the download and note buttons that
 * settings turn on. Each test reaches Programme after a Home launch and finds rows by text through
 * row(), which scrolls the RecyclerView until the row is laid out. Rows are opened with open(),
 * which waits until the expected fragment is attached. Server state is set and read through
 * server.call with the saved user's credentials. Realm shows what the app stored and is edited in
 * transactions to move items in time.
 */
package tri.gcon.vk2lfuk2022

import android.app.Dialog
import android.content.Intent
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.util.Date
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.PersonalProgramme
import tri.gcon.vk2lfuk2022.Fragments.PosterInfo
import tri.gcon.vk2lfuk2022.Fragments.PosterTopicInfo
import tri.gcon.vk2lfuk2022.Fragments.PresentationInfo
import tri.gcon.vk2lfuk2022.Fragments.SessionInfo
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Day
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.Objects.Personal
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.Objects.Topic
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.UI.RatingBar

/** Jobs 12–16: the personal button, the personal programme, presentation and poster ratings, the stub buttons. */
@RunWith(RobolectricTestRunner::class)
class PersonalAndRatingTest : AppTestBase() {

    /**
     * This label is both the personal button's text and the bottom-navigation title in personal
     * mode.
     */
    private val my get() = app.getString(R.string.navigation_my_schedule)

    @Test
    fun personalButtonOnSessionAndPresentationAddsAndRemoves() {
        val p = programme("program")
        open(p, "Opening session") { it is SessionInfo }
        // On SessionInfo, the button sits in the list row that carries the session's title, not in
        // the fragment's own view.
        val button = button(row(p, "Opening session"), my)
        button.performClick()
        // The Realm Personal linked to session 1 appears once the add has been stored.
        idleUntil { personal("session", 1) != null }
        assertEquals("[{\"id_session\":1}]", serverPersonal())
        // Any change to the personal programme sets changePersonal.
        assertNotNull(gConApp.settings.changePersonal)
        assertEquals(R.drawable.iconconfirm, drawn(button, R.id.icon))
        // A second click removes the item again: the server list is empty and the add icon
        // returns.
        button.performClick()
        idleUntil { personal("session", 1) == null }
        assertEquals("[]", serverPersonal())
        assertEquals(R.drawable.iconaddpersonal, drawn(button, R.id.icon))
        open(p, "The future of pharmacology") { it is PresentationInfo }
        button(shown(p).requireView(), my).performClick()
        idleUntil { personal("presentation", 1) != null }
        assertEquals("[{\"id_presentation\":1}]", serverPersonal())
    }

    @Test
    fun personalButtonOnPosterSessionAndPoster() {
        val p = programme("posters")
        open(p, "Pharmaceutical technology") { it is PosterTopicInfo }
        button(row(p, "Pharmaceutical technology"), my).performClick()
        idleUntil { personal("topic", 1) != null }
        open(p, "3D printed capsules") { it is PosterInfo }
        button(shown(p).requireView(), my).performClick()
        idleUntil { personal("poster", 2) != null }
        // The server returns the items in the order they were added.
        assertEquals("[{\"id_topic\":1},{\"id_poster\":2}]", serverPersonal())
    }

    @Test
    fun personalProgrammeListsTheDayOpensItemsAndShowsAnAddedOne() {
        launch(Home::class.java)
        // logIn comes before choose(), because creds() takes the user saved in settings.
        logIn("jana.novakova@example.com", "1234")
        choose("id_session" to 1, "id_presentation" to 3, "id_session" to 4)
        val p = programme("personal")
        // The time range and the room are separated by a run of spaces, and the test expects that
        // exact spacing.
        assertTrue(texts(row(p, "Opening session")).contains("09:00 - 10:30          Great Hall"))
        assertTrue(texts(row(p, "Medication review in hospitals")).contains("11:00 - 12:30         Lecture Room 2"))
        // The item chosen as session 4 is listed on Friday, not on the day shown first.
        assertFalse(texts(shown(p).requireView()).contains("Drug delivery"))
        // In personal mode, the timeline tab carries the personal-programme title.
        assertEquals(my, p.findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_timeline).title)
        open(p, "Medication review in hospitals") { it is PresentationInfo }
        p.onBackPressed()
        open(p, "Opening session") { it is SessionInfo }
        open(p, "Faculty research in numbers") { it is PresentationInfo }
        button(shown(p).requireView(), my).performClick()
        idleUntil { personal("presentation", 2) != null }
        p.onBackPressed()
        p.onBackPressed()
        // Two backs, from the presentation to the session and then to the list.
        idleUntil { shown(p) is PersonalProgramme }
        assertTrue(texts(row(p, "Faculty research in numbers")).contains("09:00 - 10:30         Great Hall"))
        // Removing the first item: after the next download each remaining item shows once
        open(p, "Opening session") { it is SessionInfo }
        button(row(p, "Opening session"), my).performClick()
        idleUntil { personal("session", 1) == null }
        // Counted before going back, so the wait below sees the download that returning triggers.
        val downloads = server.requests.count { it == "POST personal" }
        p.onBackPressed()
        idleUntil { shown(p) is PersonalProgramme && server.requests.count { it == "POST personal" } > downloads }
        idleUntil { "Opening session" !in texts(shown(p).requireView()) }
        // After the list is rebuilt, each remaining item is shown once, not duplicated.
        assertEquals(1, texts(shown(p).requireView()).count { it == "Faculty research in numbers" })
        assertEquals(1, texts(shown(p).requireView()).count { it == "Medication review in hospitals" })
    }

    @Test
    fun personalProgrammeDropsWhatTheServerNoLongerHas() {
        launch(Home::class.java)
        choose("id_session" to 1)
        // Opening the list once makes the app download and store the session; waiting for its row
        // proves the download arrived.
        programme("personal").let { row(it, "Opening session"); it.finish() }
        // Switched off on the server only, so the app's stored copy is now stale.
        server.call("personal/set", creds().put("id_session", 1).put("active", false))
        val p = programme("personal")
        // The next download drops the stale item and leaves the empty-list row.
        row(p, app.getString(R.string.empty_personal))
        assertFalse("Opening session" in texts(shown(p).requireView()))
    }

    @Test
    fun leavingThePersonalProgrammeBeforeItsDownloadAnswers() {
        launch(Home::class.java)
        // The download must be recorded and the screen switched away while the server's lock is
        // held, so that its answer arrives after PersonalProgramme is gone.
        val p = synchronized(server) {
            // As Home opens it: its startActivity skips the next update
            gConApp.needUpdate = false
            val p = programme("personal")
            idleUntil { "POST personal" in server.requests }
            p.findViewById<View>(R.id.navigation_search).performClick()
            idleUntil { shown(p) !is PersonalProgramme }
            p
        }
        // After the lock is released, the answer arrives and the dialog shown meanwhile closes.
        idleUntil { !latestDialog()!!.isShowing }
        p.onBackPressed()
        // Coming back shows the empty-list row.
        row(p, app.getString(R.string.empty_personal))
    }

    @Test
    fun clashWithThePreviousItemIsMarked() {
        launch(Home::class.java)
        choose("id_session" to 1, "id_session" to 2, "id_session" to 4, "id_session" to 5, "id_topic" to 1)
        val p = programme("personal")
        // Thursday: 09:00–10:30 then 11:00–12:30, no clash
        assertEquals(R.drawable.iconadtimeline, drawn(row(p, "Clinical pharmacy"), R.id.personal_point))
        // The poster session moves to Friday at 12:00, after Young pharmacists
        val realm = Realm.getDefaultInstance()
        // Moved in a transaction, so the topic becomes the last item on Friday.
        realm.beginTransaction()
        realm.where(Topic::class.java).equalTo("id", 1).findFirst()!!.apply {
            day = realm.where(Day::class.java).equalTo("id", 2).findFirst()
            time_from = "12:00"
        }
        realm.commitTransaction()
        // Choosing the day builds a new adapter, which also picks up the Realm edits.
        pickDay(p, "Friday")
        // Friday: 09:30–11:00 overlaps the 09:00–10:30 before it; 12:00–14:00 follows 09:30–11:00 without a clash
        assertEquals(R.drawable.iconadtimeline, drawn(row(p, "Drug delivery"), R.id.personal_point))
        // The warning goes on the later of two overlapping items; the earlier one keeps the normal
        // point.
        assertEquals(R.drawable.icontimewarning, drawn(row(p, "Young pharmacists"), R.id.personal_point))
        assertEquals(R.drawable.iconadtimeline, drawn(row(p, "Pharmaceutical technology"), R.id.personal_point))
    }

    @Test
    fun countdownShowsOnlyForTodaysItemsStartingWithinTheHour() {
        // Run in a zone in which it is now about midday, so that the starts below stay on today at any hour
        val zone = TimeZone.getDefault()
        // Minutes since UTC midnight, taken modulo 1440, give an offset that makes local time
        // 12:00. For example, at 18:00 UTC that is 1080 minutes and an offset of −360, i.e. UTC−6.
        // Offsets stay between −719 and +720 minutes, inside what ZoneOffset accepts.
        val offset = 720 - (System.currentTimeMillis() / 60_000 % 1440).toInt()
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(offset * 60)))
        try {
            countdown()
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    private fun countdown() {
        launch(Home::class.java)
        choose("id_session" to 1, "id_session" to 3, "id_session" to 2, "id_topic" to 1)
        val p = programme("personal")
        // Waits for the list, so the edits below apply to data the app has already downloaded.
        row(p, "Opening session")
        val now = System.currentTimeMillis()
        // Formats now plus the given minutes as HH:mm in the shifted zone, i.e. as today's local
        // time.
        val at = { minutes: Int -> SimpleDateFormat("HH:mm").format(Date(now + minutes * 60_000L)) }
        val realm = Realm.getDefaultInstance()
        val session = { id: Int -> realm.where(Session::class.java).equalTo("id", id).findFirst()!! }
        realm.beginTransaction()
        // Day 1 becomes today, and the starts below are 20, 5 and 70 minutes ahead and 30 minutes
        // back.
        realm.where(Day::class.java).equalTo("id", 1).findFirst()!!.date = Date(now)
        session(1).time_from = at(20)
        session(3).time_from = at(5)
        session(2).time_from = at(70)
        realm.where(Topic::class.java).equalTo("id", 1).findFirst()!!.time_from = at(-30)
        realm.commitTransaction()
        // Aligns SystemClock with the wall time the starts were computed from.
        SystemClock.setCurrentTimeMillis(now)
        pickDay(p, "Thursday")
        val soon = row(p, "Opening session")
        // Either 19 or 20 is accepted, because seconds pass between computing the start and
        // drawing the row.
        assertTrue(texts(soon).any { it.matches(Regex("(19|20) min ")) })
        assertEquals(View.GONE, soon.findViewById<View>(R.id.alert).visibility)
        val verySoon = row(p, "Coffee break")
        assertTrue(texts(verySoon).any { it.matches(Regex("[45] min ")) })
        // The alert shows only for the item about 5 minutes away.
        assertEquals(View.VISIBLE, verySoon.findViewById<View>(R.id.alert).visibility)
        // The item 70 minutes away and the one that started 30 minutes ago show no countdown.
        assertEquals(View.GONE, row(p, "Clinical pharmacy").findViewById<View>(R.id.time).visibility)
        assertEquals(View.GONE, row(p, "Pharmaceutical technology").findViewById<View>(R.id.time).visibility)
    }

    @Test
    fun ratePresentationShowsTheSavedRatingAndSendsTheNewOne() {
        val p = programme("program")
        // The rating is saved on the server first, so the dialog must open on 3.
        server.call("presentation/rating", creds().put("presentation_id", 1).put("rating", "3"))
        sendStars(ratingDialog(presentation(p)), saved = 3, stars = 5)
        // The rating is sent as the string "3" but read back as an int.
        assertEquals(5, server.call("presentation/rating", creds().put("presentation_id", 1))!!.getInt("rating"))
    }

    @Test
    fun ratePosterShowsTheSavedRatingAndSendsTheNewOne() {
        val p = programme("posters")
        server.call("poster/rating", creds().put("poster_id", 1).put("rating", "2"))
        open(p, "Pharmaceutical technology") { it is PosterTopicInfo }
        open(p, "Tablet coating with natural polymers") { it is PosterInfo }
        sendStars(ratingDialog(shown(p).requireView()), saved = 2, stars = 4)
        assertEquals(4, server.call("poster/rating", creds().put("poster_id", 1))!!.getInt("rating"))
    }

    @Test
    fun sendingWithoutAStarToastsAndSendsNothing() {
        val p = programme("program")
        val dialog = ratingDialog(presentation(p))
        // No star is selected when nothing has been saved.
        assertEquals(0, dialog.findViewById<RatingBar>(R.id.rating).currentRating)
        val asked = server.requests.count { it == "POST presentation/rating" }
        dialog.findViewById<View>(R.id.send_button).performClick()
        idleUntil { toast() == app.getString(R.string.toast_rating_empty) }
        assertTrue(dialog.isShowing)
        // Real time gives any stray request the chance to reach the server before counting.
        Thread.sleep(500)
        assertEquals(asked, server.requests.count { it == "POST presentation/rating" })
    }

    @Test
    fun downloadAndNoteButtonsShowWhereConfigTurnsThemOnAndOnlyLog() {
        val p = programme("program")
        // With the default settings, neither button is shown.
        assertFalse(texts(presentation(p)).any { it.trim() == "Download" || it.trim() == "Write a note" })
        gConApp.settings.presentation_download = true
        gConApp.settings.presentation_note = true
        gConApp.settings.poster_download = true
        val before = shown(p)
        p.startPresentationInfo(1)
        // Waits for a new fragment instance, not just for the same type, since a PresentationInfo
        // was already shown.
        idleUntil { shown(p) !== before && shown(p).view?.isAttachedToWindow == true }
        button(shown(p).requireView(), "Download").performClick()
        button(shown(p).requireView(), "Write a note").performClick()
        p.startPosterInfo(1)
        idleUntil { shown(p) is PosterInfo }
        button(shown(p).requireView(), "Download").performClick()
        // The buttons only log under the "Click" tag; the note button logs "Write Note", not its
        // label.
        assertEquals(listOf("Download", "Write Note", "Download"), ShadowLog.getLogsForTag("Click").map { it.msg })
    }

    // Helpers

    /** Home first, as on a phone (its start-up sync), then Programme with the extra Home's tiles send. */
    private fun programme(start: String): Programme {
        // Home is launched only when no day has been saved yet, which is the first time in a test.
        if (gConApp.settings.savedDay == null) launch(Home::class.java)
        return launch(Programme::class.java, Intent(app, Programme::class.java).putExtra("start", start))
    }

    private fun shown(p: Programme): Fragment = p.supportFragmentManager.findFragmentById(R.id.fragmentBox)!!
    /**
     * Pre-order list of the view and all its descendants.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    /**
     * The resource id the image's drawable was loaded from, so the assertions compare icons by
     * resource.
     */
    private fun drawn(v: View, id: Int) = shadowOf(v.findViewById<ImageView>(id).drawable).createdFromResId
    /**
     * Unlike the other tests' toast(), this does not check whether the dialog is still showing.
     */
    private fun toast() = latestDialog()?.findViewById<TextView>(R.id.message)?.text?.toString()
    /**
     * Queries the link field given by name, e.g. "session.id" for session items.
     */
    private fun personal(link: String, id: Int) = Realm.getDefaultInstance().where(Personal::class.java).equalTo("$link.id", id).findFirst()
    private fun creds() = gConApp.settings.getSavedUser()!!.let { JSONObject().put("user_id", it.id).put("user_password", it.password) }
    private fun serverPersonal() = server.call("personal", creds())!!.getJSONArray("personal").toString()
    /**
     * Each pair becomes one server call switching that item on; repeated keys are allowed, since
     * these are pairs and not a map.
     */
    private fun choose(vararg items: Pair<String, Int>) = items.forEach { server.call("personal/set", creds().put(it.first, it.second).put("active", true)) }

    /** An ActionButton's clickable view by its label. */
    private fun button(root: View, name: String): View =
        all(root).first { it.id == R.id.button_name && (it as TextView).text.trim() == name }.parent as View

    /** The row of the shown list that carries [text], scrolling the list down to it. */
    private fun row(p: Programme, text: String): View {
        // Each idle round checks the rows laid out at that moment. If none holds the text, the
        // list scrolls to the next position, wrapping by modulo: with 5 items it tries 0, 1, 2, 3,
        // 4, 0 and so on.
        var found: View? = null
        var next = 0
        idleUntil {
            val list = shown(p).view?.findViewById<RecyclerView>(R.id.recycler)
            found = list?.let { (0 until it.childCount).map(it::getChildAt).firstOrNull { r -> text in texts(r) } }
            val count = list?.adapter?.itemCount ?: 0
            if (found == null && count > 0) list!!.scrollToPosition(next++ % count)
            found != null
        }
        return found!!
    }

    private fun open(p: Programme, text: String, arrived: (Fragment) -> Boolean) {
        val r = row(p, text)
        (r.findViewById<View>(R.id.personal_item) ?: r).performClick()
        // Waits both for the expected fragment and for its view to be attached, so clicks on it
        // reach a laid-out screen.
        idleUntil { arrived(shown(p)) && shown(p).view?.isAttachedToWindow == true }
    }

    private fun presentation(p: Programme): View {
        open(p, "Opening session") { it is SessionInfo }
        open(p, "The future of pharmacology") { it is PresentationInfo }
        return shown(p).requireView()
    }

    private fun pickDay(p: Programme, name: String) {
        val list = shown(p).requireView().findViewById<RecyclerView>(R.id.recycler)
        // The adapter before the choice is kept, so the wait below ends once a new one is set for
        // the chosen day.
        val before = list.adapter
        shown(p).requireView().findViewById<View>(R.id.select_day).performClick()
        // Compared with startsWith, because the day's text carries more than its name.
        all(latestDialog()!!.window!!.decorView).first { it.id == R.id.day_text && (it as TextView).text.startsWith(name) }.performClick()
        idleUntil { list.adapter !== before }
    }

    private fun ratingDialog(screen: View): Dialog {
        button(screen, app.getString(R.string.button_rating)).performClick()
        val dialog = latestDialog()!!
        // The body becomes visible after the saved rating has loaded, so currentRating is then
        // meaningful.
        idleUntil { dialog.findViewById<View>(R.id.dialog_body).visibility == View.VISIBLE }
        return dialog
    }

    private fun sendStars(dialog: Dialog, saved: Int, stars: Int) {
        val bar = dialog.findViewById<RatingBar>(R.id.rating)
        // The saved rating is checked before any star is clicked.
        assertEquals(saved, bar.currentRating)
        // Stars are children of the bar in order, so star n is child n − 1.
        bar.getChildAt(stars - 1).performClick()
        dialog.findViewById<View>(R.id.send_button).performClick()
        idleUntil { toast() == app.getString(R.string.toast_rating_sent) }
        assertFalse(dialog.isShowing)
    }
}
