/*
 * Drives the discussion, live-question and survey screens through Robolectric. Each screen is
 * started from the screen or intent the app uses for it. The tests then check both what the views
 * show and which requests the test server recorded. Helpers walk the view tree to find views by
 * text, click the nearest clickable ancestor and count entries of server.requests, which take the
 * form "METHOD path". Most steps are followed by idleUntil, so that background answers reach the
 * main looper before the next assertion. Seeding calls reuse the credentials of the first User in
 * Realm, so they need a launch that has already stored one.
 */
package tri.gcon.vk2lfuk2022

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import io.realm.Realm
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tri.gcon.vk2lfuk2022.Activities.Discussion.DiscussionActivity
import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.LiveQuestions.LiveQuestionsActivity
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Activities.Survey.SurveyActivity
import tri.gcon.vk2lfuk2022.Fragments.Discussion.DiscussionThreadFragment
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.UI.SurveyCheckBox
import java.time.Duration

/** Discussions, live questions and surveys (jobs 22-26), each from where the app starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp")
class InteractionTest : AppTestBase() {

    /**
     * The decor view covers the whole activity window, so text searches see everything the
     * activity draws but not its dialogs, which have their own windows.
     */
    private fun Activity.root(): View = window.decorView

    /** Clicks the first clickable view holding [text] (or an ancestor of it). */
    private fun click(root: View, text: String) {
        // Depth-first, so the first match in child order wins; texts are trimmed before comparing,
        // and the failure message lists every text on screen.
        var v: View? = find(root) { it is TextView && it.text.toString().trim() == text }
            ?: throw AssertionError("no \"$text\" in ${texts(root)}")
        // Labels are often plain TextViews inside a clickable row, so the loop climbs parents; if
        // no ancestor is clickable, v ends as null and the !! throws.
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
    }

    /**
     * Pre-order search: a parent is tested before its children, and the first match stops the
     * walk; a condition that always returns false visits every view, which checked() relies on.
     */
    private fun find(v: View, cond: (View) -> Boolean): View? {
        if (cond(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), cond)?.let { return it }
        return null
    }

    /**
     * Substring match, so a short text such as "1/3" also matches any longer text that contains
     * it.
     */
    private fun showing(a: Activity, text: String) = texts(a.root()).any { it.contains(text) }

    /** Only the screen's list, not the input that still holds what was typed. */
    private fun listed(a: Activity, text: String) = texts(a.findViewById(R.id.recycler)).any { it.contains(text) }

    /**
     * Exact equality, so counting "presentation/questions" does not include
     * "presentation/questions/new".
     */
    private fun posted(path: String) = server.requests.count { it == "POST $path" }

    /**
     * findFirst()!! throws when no user has been stored yet.
     */
    private fun user() = Realm.getDefaultInstance().where(User::class.java).findFirst()!!

    /**
     * A new JSONObject on each call, so callers can put extra fields without affecting one
     * another.
     */
    private fun creds() = JSONObject().put("user_id", user().id).put("user_password", user().password)

    /** Programme, presentation 3, its Discussion button; [seed] is posted by the same user first. */
    private fun openDiscussions(seed: String? = null): DiscussionActivity {
        val programme = launch(Programme::class.java, Intent(app, Programme::class.java).putExtra("start", "program"))
        // Closes any dialog the launch left open, so later clicks and latestDialog() lookups are
        // not about it.
        latestDialog()?.dismiss()
        // Posted before the presentation opens, so the discussion list loaded for it already
        // contains the seed.
        seed?.let { server.call("presentation/discussions/new", creds().put("presentation_id", "3").put("text", it)) }
        // Opens presentation 3 directly, rather than through the programme list.
        programme.startPresentationInfo(3)
        idleUntil { showing(programme, "Discussion") }
        click(programme.root(), "Discussion")
        return follow(programme, DiscussionActivity::class.java)
    }

    /**
     * Returns null until the fragment box holds a thread fragment, which is why callers compare
     * with == true.
     */
    private fun thread(a: DiscussionActivity) = a.supportFragmentManager.findFragmentById(R.id.fragmentBox) as? DiscussionThreadFragment

    /** Home runs the start-up sync, then the live questions of a presentation start by their intent. */
    private fun openLive(id: Int, name: String): LiveQuestionsActivity {
        val home = launch(Home::class.java)
        latestDialog()?.dismiss()
        // The same two extras the app passes: the presentation id as an Int and its name.
        home.startActivity(Intent(home, LiveQuestionsActivity::class.java).putExtra("presentation_id", id).putExtra("presentation_name", name))
        return follow(home, LiveQuestionsActivity::class.java)
    }

    /**
     * Returns null unless the latest dialog is still showing, so a dismissed message is never read
     * twice.
     */
    private fun toast() = latestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.message)?.text?.toString()

    /** Home, then SurveyActivity by the intent Home.openSpecificSurvey builds for survey [id]. */
    private fun openSpecific(id: Int): SurveyActivity {
        val home = launch(Home::class.java)
        latestDialog()?.dismiss()
        // Asks the server for the survey, then copies its fields into the extras; "time" comes
        // from "time_to", and the id is passed as a String.
        val survey = server.call("survey", creds().put("survey_id", id))!!.getJSONObject("survey")
        home.startActivity(Intent(home, SurveyActivity::class.java).putExtra("specific", true)
            .putExtra("anonymous", survey.getBoolean("anonymous")).putExtra("id", survey.getString("id"))
            .putExtra("isGame", survey.getBoolean("is_game")).putExtra("name", survey.getString("name"))
            .putExtra("time", survey.getString("time_to")).putExtra("questions_count", survey.getInt("questions_count")))
        return follow(home, SurveyActivity::class.java)
    }

    private fun next(a: Activity) = a.findViewById<View>(R.id.button_next).performClick()

    /**
     * The label of each checked box is taken as the second child of the box's parent, so the
     * result follows tree order, which is the on-screen order of the answers.
     */
    private fun checked(a: Activity) = mutableListOf<String>().also { out ->
        find(a.root()) { v -> if (v is SurveyCheckBox && v.isChecked) out.add(((v.parent as ViewGroup).getChildAt(1) as TextView).text.toString()); false }
    }

    private fun send(a: Activity, text: String) {
        a.findViewById<EditText>(R.id.message_text).setText(text)
        a.findViewById<View>(R.id.send).performClick()
    }

    @Test
    fun discussionOpensFromPresentationAndNewOneAppears() {
        val discussion = openDiscussions()
        // Waits both for the list request and for a title from the server, so the send below goes
        // to a loaded screen.
        idleUntil { posted("presentation/discussions") > 0 && showing(discussion, "Medication review in hospitals") }
        send(discussion, "Which wards took part in the study?")
        // listed() is used because the input may still hold the typed text, which would make
        // showing() pass too early.
        idleUntil { listed(discussion, "Which wards took part in the study?") }
        // New discussions from this user are listed under the anonymous author name.
        assertTrue(showing(discussion, "Anonymous participant"))
    }

    @Test
    fun replyAppearsInThread() {
        val discussion = openDiscussions("Were pharmacists on every ward?")
        idleUntil { showing(discussion, "Were pharmacists on every ward?") }
        click(discussion.root(), "Were pharmacists on every ward?")
        // Waits until the thread has loaded, so the send below posts a reply rather than a new
        // discussion.
        idleUntil { thread(discussion)?.repliesList?.isNotEmpty() == true }
        send(discussion, "Yes, on all twelve wards.")
        idleUntil { listed(discussion, "Yes, on all twelve wards.") }
        assertTrue(listed(discussion, "Were pharmacists on every ward?"))
    }

    @Test
    fun liveQuestionsListPollLockAndSend() {
        // Counted before opening, so only this test's question is measured against requests
        // already on the server.
        val asked = posted("presentation/questions/new")
        val live = openLive(1, "The future of pharmacology")
        idleUntil { showing(live, "No questions yet") }
        assertTrue(live.findViewById<View>(R.id.send).isEnabled)
        send(live, "Is AI used in drug design?")
        idleUntil { listed(live, "Is AI used in drug design?") }
        assertEquals(asked + 1, posted("presentation/questions/new"))
        val polls = posted("presentation/questions")
        // Moves the main looper clock 30 s ahead; the wait below only shows that at least one more
        // list request followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        idleUntil { posted("presentation/questions") > polls }

        val closed = openLive(2, "Faculty research in numbers")
        // Presentation 2 is closed for questions: the hint changes, the send button is disabled
        // and the input cannot take focus.
        idleUntil { closed.findViewById<EditText>(R.id.message_text).hint == "Questions are closed" }
        assertFalse(closed.findViewById<View>(R.id.send).isEnabled)
        assertFalse(closed.findViewById<View>(R.id.message_text).isFocusable)
    }

    @Test
    fun surveyFromHomeTile() {
        val home = launch(Home::class.java)
        latestDialog()?.dismiss()
        // The survey tile is the third child of the fourth row.
        val tile = home.findViewById<ViewGroup>(R.id.row4).getChildAt(2)
        tile.performClick()
        // Without a login, the tile shows a dialog with a next button and starts no activity.
        assertTrue(latestDialog()!!.isShowing && latestDialog()!!.findViewById<View>(R.id.next_button) != null)
        assertEquals(null, shadowOf(home).nextStartedActivity)
        latestDialog()!!.dismiss()
        logIn("jana.novakova@example.com", "1234")
        tile.performClick()
        val survey = follow(home, SurveyActivity::class.java)
        // Advances delayed posts by 300 ms before waiting for the survey list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        idleUntil { showing(survey, "Conference feedback") && showing(survey, "Pharmacy quiz") }
        click(survey.root(), "Conference feedback")
        idleUntil { showing(survey, "How do you rate the conference?") && showing(survey, "1/3") }
        // The answer is given only after the request for question 11's image, so that request does
        // not arrive after the page has changed.
        idleUntil { server.requests.contains("GET survey/question/11/image") }
        click(survey.root(), "Good")
        next(survey)
        idleUntil { showing(survey, "Which sessions did you attend?") && showing(survey, "2/3") }
        survey.findViewById<View>(R.id.button_back).performClick()
        idleUntil { showing(survey, "How do you rate the conference?") && showing(survey, "1/3") }
        // Going back keeps the answer chosen earlier.
        assertEquals(listOf("Good"), checked(survey))
        next(survey)
        idleUntil { showing(survey, "Which sessions did you attend?") }
        click(survey.root(), "Opening session")
        click(survey.root(), "Drug delivery")
        next(survey)
        idleUntil { showing(survey, "What should we improve?") && showing(survey, "3/3") }
        survey.findViewById<EditText>(R.id.input).setText("Longer coffee breaks")
        next(survey)
        // peek leaves the started intent in place, so follow() below can still take it.
        idleUntil { shadowOf(survey).peekNextStartedActivity()?.component?.className == Home::class.java.name }

        val homeAgain = follow(survey, Home::class.java)
        homeAgain.findViewById<ViewGroup>(R.id.row4).getChildAt(2).performClick()
        val list = follow(homeAgain, SurveyActivity::class.java)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        idleUntil { showing(list, "Conference feedback") }
        click(list.root(), "Conference feedback")
        // Opening the same survey a second time only shows a message.
        idleUntil { toast() == "You have already completed this survey" }
    }

    @Test
    fun leavingTheSurveyListBeforeItsAnswer() {
        val home = launch(Home::class.java)
        latestDialog()?.dismiss()
        logIn("jana.novakova@example.com", "1234")
        // The request must be recorded and the activity destroyed while the server's lock is held,
        // so that its answer can land only after the screen is gone.
        synchronized(server) {
            home.findViewById<ViewGroup>(R.id.row4).getChildAt(2).performClick()
            // Built from the intent Home started, so the test, not follow(), controls the
            // lifecycle.
            val list = Robolectric.buildActivity(SurveyActivity::class.java, shadowOf(home).nextStartedActivity).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            idleUntil { server.requests.contains("POST survey") }
            list.pause().stop().destroy()
        }
        // Real time lets the server thread finish; idling afterwards runs any late callbacks, and
        // the test has no assertions, so it passes when nothing throws.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    }

    @Test
    fun specificSurveyOpensDirectly() {
        val quiz = openSpecific(2)
        idleUntil { showing(quiz, "Which drug is an antibiotic?") && showing(quiz, "1/2") }
        click(quiz.root(), "Amoxicillin")
        next(quiz)
        idleUntil { showing(quiz, "Your favourite drug?") && showing(quiz, "2/2") }
        // Opened as a specific survey, the back button stays hidden even on question 2.
        assertEquals(View.GONE, quiz.findViewById<View>(R.id.button_back).visibility)
    }

    @Test
    fun shortTextsAreNotSent() {
        val sent = posted("presentation/discussions/new")
        val discussion = openDiscussions("Were pharmacists on every ward?")
        idleUntil { showing(discussion, "Were pharmacists on every ward?") }
        // Five-letter texts, both in the list and in a thread, and a four-letter question below,
        // are each refused.
        send(discussion, "Hello")
        click(discussion.root(), "Were pharmacists on every ward?")
        idleUntil { thread(discussion)?.repliesList?.isNotEmpty() == true }
        send(discussion, "Thank")
        val live = openLive(1, "The future of pharmacology")
        // Counted after opening, so only the send is measured.
        val asked = posted("presentation/questions/new")
        send(live, "Why?")
        assertEquals("Type your question", toast())
        assertEquals(asked, posted("presentation/questions/new"))
        assertEquals(sent, posted("presentation/discussions/new"))
    }

    @Test
    fun surveyEnforcesMaximumAndRequired() {
        val survey = openSpecific(1)
        idleUntil { showing(survey, "How do you rate the conference?") }
        next(survey)
        assertEquals("Please answer all required questions", toast())
        // Dismissed so that toast() below reads the next message, not this one.
        latestDialog()!!.dismiss()
        click(survey.root(), "Excellent")
        next(survey)
        idleUntil { showing(survey, "Which sessions did you attend?") }
        listOf("Opening session", "Clinical pharmacy", "Drug delivery").forEach { click(survey.root(), it) }
        // The third pick is refused, and only the first two stay checked.
        assertEquals("You have reached the maximum number of answers.", toast())
        assertEquals(listOf("Opening session", "Clinical pharmacy"), checked(survey))
        latestDialog()!!.dismiss()
        next(survey)
        idleUntil { showing(survey, "What should we improve?") }
        next(survey)
        // The empty required text keeps the survey on its last page.
        assertEquals("Please answer all required questions", toast())
        assertTrue(showing(survey, "3/3"))
    }
}
