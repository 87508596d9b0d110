/*
 * Drives the app's programme screens under Robolectric the way a user would. Each test starts
 * Home, lets its start-up sync run and taps a tile to reach the Programme activity, then acts on
 * the fragment in fragmentBox by its visible text. The helpers at the bottom carry the flow:
 * screen() advances the main looper in 50 ms steps until the wanted fragment is shown and ready,
 * views() flattens the visible view tree, and label, row and tap build on it. State kept in
 * gConApp.settings, such as the saved day and the filter flag, lasts across screens within a test,
 * and some assertions read it directly.
 */
package tri.gcon.vk2lfuk2022

import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Activities.WebViewActivity
import tri.gcon.vk2lfuk2022.Fragments.Filter
import tri.gcon.vk2lfuk2022.Fragments.ParticipantInfo
import tri.gcon.vk2lfuk2022.Fragments.PosterInfo
import tri.gcon.vk2lfuk2022.Fragments.PosterTopicInfo
import tri.gcon.vk2lfuk2022.Fragments.PresentationInfo
import tri.gcon.vk2lfuk2022.Fragments.SessionInfo
import tri.gcon.vk2lfuk2022.Fragments.SessionsList
import tri.gcon.vk2lfuk2022.Fragments.Timeline
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.UI.TagView
import tri.gcon.vk2lfuk2022.UI.TimelineSession

/** The programme screens, each job started as Home's tiles start it and driven through the views. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h3000dp")
class ProgrammeTest : AppTestBase() {

    /**
     * The list opens on the stored day; picking Friday in the day dialog reloads the list and also
     * stores Friday as the saved day.
     */
    @Test
    fun sessionListShowsTheSavedDayAndTheDayDialogSwitchesIt() {
        val p = programme(PROGRAMME)
        // The ready check waits for a row that only loaded data shows, so the assertions never run
        // against an empty list.
        var list = screen<SessionsList>(p) { has(it, "Clinical pharmacy") }
        assertEquals("Thursday 19.05.2022", list.findViewById<TextView>(R.id.daySelect).text.toString())
        assertEquals(listOf("Opening session", "Clinical pharmacy"), names(list, R.id.session_name))
        val opening = row(list, "Opening session")
        // texts lists a row's strings in view-tree order, so this pins both the values and their
        // order on the row.
        assertEquals(listOf("Opening session", "09:00 - 10:30", "Great Hall", "2", "Pharmacology"), texts(opening))
        // colour() reads the fill of each primary_tag background, so the two sessions must carry
        // different tag colours.
        assertEquals(listOf(0xFF1E88E5.toInt(), 0xFF43A047.toInt()), listOf(opening, row(list, "Clinical pharmacy")).map { colour(it.findViewById(R.id.primary_tag)) })

        // The day dialog lists days in its day_box; tapping a day's label clicks the nearest
        // clickable ancestor, which is that day's entry.
        list.findViewById<View>(R.id.select_day).performClick()
        tap(latestDialog()!!.findViewById(R.id.day_box), "Friday 20.05.2022")
        // The screen is fetched again and waited on for a Friday-only session, so the day switch
        // has finished reloading before anything is read.
        list = screen<SessionsList>(p) { has(it, "Drug delivery") }
        assertEquals("Friday 20.05.2022", list.findViewById<TextView>(R.id.daySelect).text.toString())
        assertEquals(listOf("Drug delivery", "Young pharmacists"), names(list, R.id.session_name))
        // This row carries two TagViews; filterIsInstance picks them out of the row's whole tree
        // in order.
        assertEquals(listOf(0xFF1E88E5.toInt(), 0xFFE53935.toInt()), views(row(list, "Drug delivery")).filterIsInstance<TagView>().map(::colour))
        // The choice is stored in gConApp.settings, not only shown.
        assertEquals(2, gConApp.settings.savedDay!!.id)
    }

    /**
     * Session details keep the info box collapsed until the info button is tapped; each
     * presentation row links both to its speaker and to its own detail screen.
     */
    @Test
    fun sessionDetailsShowHeaderInfoAndPresentationsThatOpenTheirScreens() {
        val p = programme(PROGRAMME)
        tap(screen<SessionsList>(p) { has(it, "Opening session") }, "Opening session")
        val info = screen<SessionInfo>(p) { has(it, "The future of pharmacology") }
        assertTrue(texts(info).containsAll(listOf("Thursday 19.05.2022", "Opening session", "09:00 - 10:30", "Great Hall", "Pharmacology")))
        // These ids come from rs2022.R rather than the app's R.
        assertEquals(View.GONE, info.findViewById<View>(rs2022.R.id.info_box).visibility)
        // The info button is found by its label; tap walks up from the label to the view holding
        // the click listener.
        tap(info, app.getString(R.string.button_info))
        assertEquals(View.VISIBLE, info.findViewById<View>(rs2022.R.id.info_box).visibility)
        assertTrue(has(info.findViewById(rs2022.R.id.chairs), "Jana Nováková"))
        val second = row(info, "Faculty research in numbers")
        assertEquals(listOf("09:30", "Faculty research in numbers", "30 minutes", "Pharmacology", "Eva Procházková"), texts(second))

        tap(second, "Eva Procházková")
        screen<ParticipantInfo>(p) { has(it, "PharmDr. Eva Procházková") }
        // Back pops the participant fragment, and screen() then waits for the session details to
        // show again.
        p.onBackPressed()
        tap(screen<SessionInfo>(p) { has(it, "Faculty research in numbers") }, "Faculty research in numbers")
        screen<PresentationInfo>(p) { has(it, "Faculty research in numbers") }
    }

    @Test
    fun presentationDetailsShowItsSessionTimeHallPeopleButtonsAndAbstract() {
        // take(9) limits the check to the header block at the top of the screen.
        val p = programme(PROGRAMME)
        tap(screen<SessionsList>(p) { has(it, "Opening session") }, "Opening session")
        tap(screen<SessionInfo>(p) { has(it, "The future of pharmacology") }, "The future of pharmacology")
        val v = screen<PresentationInfo>(p) { has(it, "The future of pharmacology") }
        assertEquals(listOf("Thursday 19.05.2022", "The future of pharmacology", "Opening session", "09:00 - 09:30", "Great Hall", "Pharmacology",
            "Jana Nováková", "Jana Nováková", "Eva Procházková"), texts(v).take(9))
        // Labels are trimmed before comparing, and containsAll allows other buttons alongside
        // these two.
        assertTrue(texts(v.findViewById(R.id.buttons_box)).map { it.trim() }.containsAll(listOf(app.getString(R.string.button_rating), app.getString(R.string.button_discussion))))
        assertEquals(View.VISIBLE, v.findViewById<WebView>(R.id.info_box).visibility)
        // Tapping the session name leads back up to that session's details.
        tap(v, "Opening session")
        screen<SessionInfo>(p) { has(it, "The future of pharmacology") }
    }

    /**
     * The timeline has one row per hall and one block per session, with offset and width
     * proportional to minutes from the first time label.
     */
    @Test
    fun timelineDrawsTheDaysSessionsInTheirHallsAtTheirTimes() {
        val p = programme(PROGRAMME)
        screen<SessionsList>(p) { has(it, "Opening session") }
        p.findViewById<View>(R.id.navigation_timeline).performClick()
        var t = screen<Timeline>(p) { loaded(it) }
        // One minute is taken as widthPixels / 90 pixels, and the expected numbers below assume
        // that scale. At a width of 900 px, minute is 10, so a block with leftMargin 1200 and
        // width 900 reads as (120 to 90): a 90-minute session starting two hours after 09:00.
        val minute = p.resources.displayMetrics.widthPixels / 90
        // Time labels run in half-hour steps from 09:00 to 12:30.
        assertEquals(listOf("09:00", "09:30", "10:00", "10:30", "11:00", "11:30", "12:00", "12:30"), texts(t.findViewById(R.id.timeScroll)))
        assertEquals(listOf("Great Hall", "Lecture Room 2"), texts(t.findViewById(R.id.hallScroll)))
        // The outer list follows hall order and the inner list follows block order. Opening
        // session and Coffee break both start at minute 0 in Great Hall.
        assertEquals(listOf(listOf("Opening session" to (0 to 90), "Coffee break" to (0 to 30)), listOf("Clinical pharmacy" to (120 to 90))), blocks(t, minute))
        // Timeline blocks are TimelineSession views, each found by its session name. Their tag
        // colours must match the ones the list showed for the same sessions.
        assertEquals(listOf(0xFF1E88E5.toInt(), 0xFF43A047.toInt()), listOf("Opening session", "Clinical pharmacy")
            .map { name -> colour(views(t).first { it is TimelineSession && has(it, name) }.findViewById(rs2022.R.id.primary_tag)) })

        // The timeline switches days through the same day dialog as the list.
        t.findViewById<View>(R.id.select_day).performClick()
        tap(latestDialog()!!.findViewById(R.id.day_box), "Friday 20.05.2022")
        // loaded waits for the loading view to hide and for hall rows to be added again.
        t = screen<Timeline>(p) { loaded(it) }
        assertEquals("Friday 20.05.2022", t.findViewById<TextView>(R.id.daySelect).text.toString())
        assertEquals(listOf("Great Hall", "Lecture Room 2"), texts(t.findViewById(R.id.hallScroll)))
        // Young pharmacists starts at minute 30, that is 09:30, in the second hall.
        assertEquals(listOf(listOf("Drug delivery" to (0 to 90)), listOf("Young pharmacists" to (30 to 90))), blocks(t, minute))

        // Blocks are clickable and open the session details, recognised here by one of its
        // presentations.
        tap(t.findViewById(R.id.sessionScroll), "Young pharmacists")
        screen<SessionInfo>(p) { has(it, "My first clinical trial") }
    }

    /**
     * A filter on one tag dims, through overlay views, the rows it leaves out, on both list and
     * detail screens, until reset clears the views and the stored flag.
     */
    @Test
    fun tagFilterDimsWhatItLeavesOutUntilReset() {
        val p = programme(PROGRAMME)
        screen<SessionsList>(p) { has(it, "Opening session") }
        p.findViewById<View>(R.id.navigation_filer).performClick()
        // A save tap before the tags have loaded does nothing
        while ((p.supportFragmentManager.findFragmentById(R.id.fragmentBox) as? Filter)?.view == null) shadowOf(Looper.getMainLooper()).runOneTask()
        // The click reaches the fragment as soon as its view exists, before its tags have shown;
        // the next line shows the filter is still open.
        p.supportFragmentManager.findFragmentById(R.id.fragmentBox)!!.requireView().findViewById<View>(R.id.set_button).performClick()
        val filter = screen<Filter>(p) { has(it, app.getString(R.string.without_tags)) }
        // The filter button on the filter itself keeps the list as the screen to return to
        p.findViewById<View>(R.id.navigation_filer).performClick()
        // The tag list ends with the without_tags entry after the named tags, in the order fixed
        // here.
        assertEquals(listOf("Pharmacology and toxicology", "Clinical pharmacy", "Pharmaceutical technology", app.getString(R.string.without_tags)),
            names(filter, R.id.tag_name))
        // Tapping the tag name reaches the row's click listener, which checks its box, as the
        // check after reopening confirms.
        tap(filter, "Clinical pharmacy")
        filter.findViewById<View>(R.id.set_button).performClick()
        // Setting the filter shows the app's message dialog, whose text sits in its message view.
        assertEquals(app.getString(R.string.filter_is_on), latestDialog()!!.findViewById<TextView>(rs2022.R.id.message).text.toString())
        // Waits until the untagged row's overlay is visible; a row counts as dimmed when any
        // OVERLAYS view inside it is visible.
        var list = screen<SessionsList>(p) { has(it, "Opening session") && dimmed(row(it, "Opening session")) }
        // filter_title sits on the activity, so it is looked up from p rather than the fragment.
        assertEquals(View.VISIBLE, p.findViewById<View>(R.id.filter_title).visibility)
        assertFalse(dimmed(row(list, "Clinical pharmacy")))
        tap(list, "Opening session")
        val info = screen<SessionInfo>(p) { has(it, "The future of pharmacology") }
        // Dimming carries into the session details, both for the session's own row and for its
        // presentation rows.
        assertTrue(dimmed(row(info, "Opening session")) && dimmed(row(info, "The future of pharmacology")))

        p.findViewById<View>(R.id.navigation_filer).performClick()
        // Only the shown text is waited on, so the fragment type is left open.
        val again = screen<Fragment>(p) { has(it, app.getString(R.string.without_tags)) }
        assertTrue(row(again, "Clinical pharmacy").findViewById<CheckBox>(R.id.checkbox).isChecked)
        // Reset returns to the screen that was open before, where the presentation must lose its
        // overlay.
        again.findViewById<View>(R.id.reset_button).performClick()
        screen<SessionInfo>(p) { !dimmed(row(it, "The future of pharmacology")) }
        assertEquals(View.GONE, p.findViewById<View>(R.id.filter_title).visibility)
        // Reset also clears the stored flag, not only the views.
        assertFalse(gConApp.settings.activeFilter)
    }

    /**
     * Search ignores case and accents across participants, sessions, presentations, poster topics
     * and posters, and a tapped result opens its screen.
     */
    @Test
    fun searchFindsEveryKindByAccentFreeNameInAnyCaseAndOpensResults() {
        val p = programme(PROGRAMME)
        screen<SessionsList>(p) { has(it, "Opening session") }
        p.findViewById<View>(R.id.navigation_search).performClick()
        var s = screen<Fragment>(p) { it.findViewById<EditText>(R.id.search_text) != null }
        // The expected list below joins the result groups in kind order, each group in its shown
        // order.
        s.findViewById<EditText>(R.id.search_text).setText("IN")
        s = screen<Fragment>(p) { has(it, "Kučera Martin") }
        // Clinical pharmacy appears twice, once as a session and once as a poster topic.
        assertEquals(listOf("Kučera Martin", "Opening session", "Clinical pharmacy", "Faculty research in numbers", "Medication review in hospitals",
            "My first clinical trial", "Clinical pharmacy", "Tablet coating with natural polymers", "3D printed capsules", "Drug interactions in the elderly"),
            names(s, R.id.participant_name) + names(s, rs2022.R.id.session_name) + names(s, rs2022.R.id.presentation_name) +
                names(s, rs2022.R.id.topic_name) + names(s, rs2022.R.id.poster_name))
        // Drug delivery does not contain the letters, so it must be left out.
        assertFalse(has(s, "Drug delivery"))

        // Uppercase accented input still finds the accented name.
        s.findViewById<EditText>(R.id.search_text).setText("DVOŘÁKOVÁ")
        s = screen<Fragment>(p) { has(it, "Dvořáková Anna") }
        s.findViewById<EditText>(R.id.search_text).setText("zzz")
        // With no match, the nothing_found text shows instead of an empty list.
        s = screen<Fragment>(p) { has(it, app.getString(R.string.nothing_found)) }
        // A search for text already erased does not fill the list
        s.findViewById<EditText>(R.id.search_text).setText("nanopart")
        s.findViewById<EditText>(R.id.search_text).setText("")
        // One second of main-looper time lets any pending search finish before the count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0, s.findViewById<RecyclerView>(R.id.recycler).adapter!!.itemCount)
        // Typing the same text again must search again; the result opens under its Drug delivery
        // session.
        s.findViewById<EditText>(R.id.search_text).setText("nanopart")
        tap(screen<Fragment>(p) { has(it, "Nanoparticles for oral delivery") }, "Nanoparticles for oral delivery")
        screen<PresentationInfo>(p) { has(it, "Drug delivery") }
    }

    /**
     * A poster topic row shows its date and time, tag and other values; a topic lists its posters
     * and chairs, and a poster shows its details and links to its author.
     */
    @Test
    fun posterSessionsListTheirPostersAndAPosterShowsItsDetails() {
        val p = programme(POSTERS)
        // POSTERS opens Programme on the poster topic list; its fragment type is not named, so any
        // Fragment showing the text is waited for.
        val topics = screen<Fragment>(p) { has(it, "Clinical pharmacy") }
        // The date and time string has two spaces between its parts, exactly as the row prints it.
        assertEquals(listOf("Pharmaceutical technology", "19.05.2022  13:00 - 14:00", "2", "Technology"), texts(row(topics, "Pharmaceutical technology")))
        assertTrue(texts(row(topics, "Clinical pharmacy")).containsAll(listOf("1", "Clinical")))
        tap(topics, "Pharmaceutical technology")
        val topic = screen<PosterTopicInfo>(p) { has(it, "3D printed capsules") }
        assertTrue(texts(row(topic, "Tablet coating with natural polymers")).containsAll(listOf("13:00 - 14:00", "Technology", "Anna Dvořáková", "Eva Procházková")))
        // The info button opens the chairs box, as it does on a session.
        tap(topic, app.getString(R.string.button_info))
        assertTrue(has(topic.findViewById(R.id.chairs), "Eva Procházková"))
        tap(topic, "Tablet coating with natural polymers")
        val poster = screen<PosterInfo>(p) { has(it, "Tablet coating with natural polymers") }
        assertEquals(listOf("Thursday 19.05.2022", "Tablet coating with natural polymers", "Pharmaceutical technology", "Technology",
            "Anna Dvořáková", "Eva Procházková"), texts(poster).take(6))
        // A poster's info box is visible at once, unlike a session's.
        assertEquals(View.VISIBLE, poster.findViewById<View>(rs2022.R.id.info_box).visibility)
        tap(poster, "Anna Dvořáková")
        screen<ParticipantInfo>(p) { has(it, "Mgr. Anna Dvořáková") }
    }

    /**
     * Viewing a poster is gated. Without activation, the activation dialog opens and nothing
     * starts; after logging in, the WebView loads the poster page with the user's id and password
     * in the query.
     */
    @Test
    fun posterViewAsksToActivateThenOpensThePosterPageWithTheCredentials() {
        val p = programme(POSTERS)
        tap(screen<Fragment>(p) { has(it, "Clinical pharmacy") }, "Clinical pharmacy")
        tap(screen<PosterTopicInfo>(p) { has(it, "Drug interactions in the elderly") }, "Drug interactions in the elderly")
        val poster = screen<PosterInfo>(p) { has(it, "Drug interactions in the elderly") }
        tap(poster, app.getString(R.string.button_view))
        assertTrue(latestDialog()!!.isShowing && latestDialog()!!.findViewById<EditText>(rs2022.R.id.input) != null)
        // No activity may start while the dialog asks for activation.
        assertNull(shadowOf(p).nextStartedActivity)
        latestDialog()!!.dismiss()

        // logIn returns the user, whose password is part of the expected URL.
        val user = logIn("petr.svoboda@example.com", "2345")
        tap(poster, app.getString(R.string.button_view))
        // follow yields the WebViewActivity the tap started.
        val web = follow(p, WebViewActivity::class.java)
        assertEquals("https://admin.eventapp.example/mobile/vk2lfuk2022/poster/3?user_id=2&user_password=" + user.password,
            shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun withoutTagsFilterDimsATaggedSessionOnAProfile() {
        // Choosing only the without_tags entry must dim a tagged session shown on a profile.
        val p = programme(PARTICIPANTS)
        screen<Fragment>(p) { has(it, "Procházková Eva") }
        p.findViewById<View>(R.id.navigation_filer).performClick()
        val filter = screen<Filter>(p) { has(it, app.getString(R.string.without_tags)) }
        tap(filter, app.getString(R.string.without_tags))
        filter.findViewById<View>(R.id.set_button).performClick()
        // Closes the filter-on message before going on.
        latestDialog()!!.dismiss()
        tap(screen<Fragment>(p) { has(it, "Procházková Eva") }, "Procházková Eva")
        val profile = screen<ParticipantInfo>(p) { has(it, "Drug delivery") }
        assertTrue(dimmed(row(profile, "Drug delivery")))
    }

    @Test
    fun participantListOpensAProfileWithTheirItemsAndAGatedMessageButton() {
        val p = programme(PARTICIPANTS)
        val list = screen<Fragment>(p) { has(it, "Procházková Eva") }
        // Six participants are listed.
        assertEquals(6, names(list, R.id.participant_name).size)
        tap(list, "Procházková Eva")
        val profile = screen<ParticipantInfo>(p) { has(it, "Drug delivery") }
        // A profile lists the person's details and every presentation, poster and session tied to
        // them.
        assertTrue(texts(profile).containsAll(listOf("PharmDr. Eva Procházková", "Charles University", "Czech Republic", "Researcher",
            "The future of pharmacology", "Faculty research in numbers", "Nanoparticles for oral delivery", "Tablet coating with natural polymers",
            "Drug delivery", "Pharmaceutical technology")))
        tap(profile, app.getString(R.string.messsage))
        // Without activation the message button opens the activation dialog instead of starting
        // Networking.
        assertTrue(latestDialog()!!.isShowing && latestDialog()!!.findViewById<EditText>(rs2022.R.id.input) != null)
        latestDialog()!!.dismiss()

        logIn("jana.novakova@example.com", "1234")
        tap(profile, app.getString(R.string.messsage))
        // Once logged in, the button starts Networking with start set to message and the profile's
        // participant_id.
        val next = shadowOf(p).nextStartedActivity
        assertEquals(Networking::class.java.name, next.component!!.className)
        assertEquals("message", next.getStringExtra("start"))
        assertEquals(5, next.getIntExtra("participant_id", 0))
    }

    // The app's own steps and the views they fill.

    /** Home after the start-up sync, then the tile tapped (Home gives tile i the id i + 1). */
    private fun programme(tile: Int): Programme {
        // needUpdate makes Home run its start-up sync when it is launched.
        gConApp.needUpdate = true
        val home = launch(Home::class.java)
        // Closes the activation prompt Home shows to a user who is not activated, if one is open.
        latestDialog()?.dismiss()
        // Tiles carry id number + 1, so PROGRAMME (1) clicks the view with id 2.
        home.findViewById<View>(tile + 1).performClick()
        return follow(home, Programme::class.java)
    }

    /** The view of the fragment in fragmentBox once it is [F] and [ready] holds; time runs meanwhile for delays and animations. */
    private inline fun <reified F : Fragment> screen(p: Programme, crossinline ready: (View) -> Boolean): View {
        var v: View? = null
        idleUntil {
            // Each pass advances the looper by 50 ms, so postDelayed work and animations move on
            // between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The safe cast yields null while another fragment is shown, and takeIf keeps the view
            // only once ready holds.
            v = (p.supportFragmentManager.findFragmentById(R.id.fragmentBox) as? F)?.view?.takeIf { ready(it) }
            v != null
        }
        return v!!
    }

    /**
     * Depth-first list of a view and its descendants. Children of a ViewGroup that is not VISIBLE
     * are skipped, but the group itself is still listed.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup && v.visibility == View.VISIBLE) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /**
     * Returns the first shown TextView whose trimmed text equals text exactly; throws when none
     * matches, which fails the test.
     */
    private fun label(root: View, text: String): TextView =
        views(root).filterIsInstance<TextView>().first { it.isShown && it.text.toString().trim() == text }

    /**
     * Uses the same match as label but returns false instead of throwing, for use in wait
     * conditions.
     */
    private fun has(root: View, text: String) = views(root).any { it is TextView && it.isShown && it.text.toString().trim() == text }

    /**
     * Returns the texts of shown views with that id in tree order; the cast throws if the id is on
     * a view that is not a TextView.
     */
    private fun names(root: View, id: Int) = views(root).filter { it.id == id && it.isShown }.map { (it as TextView).text.toString() }

    /** The list row (the child of a list) that shows [text]. */
    private fun row(root: View, text: String): View {
        var v: View = label(root, text)
        // Climbs until the parent is a RecyclerView; a label outside any list climbs past the root
        // and fails.
        while (v.parent !is androidx.recyclerview.widget.RecyclerView) v = v.parent as View
        return v
    }

    /** Clicks [text] where the user would: the nearest view around it that listens for clicks. */
    private fun tap(root: View, text: String) {
        var v: View = label(root, text)
        // Uses the same climb; a text with no clickable ancestor fails the same way.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * Works only on GradientDrawable backgrounds with a colour set; defaultColor is the ARGB int
     * the tests compare.
     */
    private fun colour(v: View) = (v.background as GradientDrawable).color!!.defaultColor

    /**
     * Overlays are searched anywhere under the row, each with its own visibility checked.
     */
    private fun dimmed(row: View) = views(row).any { it.id in OVERLAYS && it.visibility == View.VISIBLE }

    /**
     * Ready once the loading view is gone and at least one hall row is in sessionScroll.
     */
    private fun loaded(t: View) = t.findViewById<View>(R.id.loading).visibility == View.GONE &&
        t.findViewById<LinearLayout>(R.id.sessionScroll).childCount > 0

    /** Per hall row: each block's name with its left margin and width in minutes. */
    private fun blocks(t: View, minute: Int): List<List<Pair<String, Pair<Int, Int>>>> {
        val rows = t.findViewById<LinearLayout>(R.id.sessionScroll)
        // Each child of sessionScroll is a hall row, and each of its children is a session block
        // placed by its margin params.
        return (0 until rows.childCount).map { rows.getChildAt(it) as ViewGroup }.map { row ->
            (0 until row.childCount).map { row.getChildAt(it) }.map { b ->
                val lp = b.layoutParams as ViewGroup.MarginLayoutParams
                // Integer division rounds down, so exact minutes need pixel values that are whole
                // multiples of minute.
                b.findViewById<TextView>(rs2022.R.id.session_name).text.toString() to (lp.leftMargin / minute to lp.width / minute)
            }
        }
    }

    companion object {
        /**
         * Tile numbers, matching the tile map in StartupTest: 1 and 3 open Programme, and 11 opens
         * it on posters.
         */
        private const val PROGRAMME = 1
        private const val PARTICIPANTS = 3
        private const val POSTERS = 11
        /**
         * Every overlay id a list row can use; dimmed looks for any of them.
         */
        private val OVERLAYS = setOf(R.id.box_overlay, R.id.session_box_overlay, R.id.presentation_box_overlay, R.id.topic_box_overlay, R.id.poster_box_overlay)
    }
}
