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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tri.gcon.vk2lfuk2022.Activities.Discussion.DiscussionActivity
import tri.gcon.vk2lfuk2022.Activities.LiveQuestions.LiveQuestionsActivity
import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.Discussion.DiscussionThreadFragment
import tri.gcon.vk2lfuk2022.Objects.User
import java.time.Duration

/** Discussions, live questions and surveys (jobs 22-26), each from where the app starts it. */
@RunWith(RobolectricTestRunner::class)
class InteractionTest : AppTestBase() {

    private fun Activity.root(): View = window.decorView

    /** Clicks the first clickable view holding [text] (or an ancestor of it). */
    private fun click(root: View, text: String) {
        var v: View? = find(root) { it is TextView && it.text.toString().trim() == text }
            ?: throw AssertionError("no \"$text\" in ${texts(root)}")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
    }

    private fun find(v: View, cond: (View) -> Boolean): View? {
        if (cond(v)) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), cond)?.let { return it }
        return null
    }

    private fun showing(a: Activity, text: String) = texts(a.root()).any { it.contains(text) }

    private fun posted(path: String) = server.requests.count { it == "POST $path" }

    private fun user() = Realm.getDefaultInstance().where(User::class.java).findFirst()!!

    private fun creds() = JSONObject().put("user_id", user().id).put("user_password", user().password)

    /** Programme, presentation 3, its Discussion button; [seed] is posted by the same user first. */
    private fun openDiscussions(seed: String? = null): DiscussionActivity {
        val programme = launch(Programme::class.java, Intent(app, Programme::class.java).putExtra("start", "program"))
        latestDialog()?.dismiss()
        seed?.let { server.call("presentation/discussions/new", creds().put("presentation_id", "3").put("text", it)) }
        programme.startPresentationInfo(3)
        idleUntil { showing(programme, "Discussion") }
        click(programme.root(), "Discussion")
        return follow(programme, DiscussionActivity::class.java)
    }

    private fun thread(a: DiscussionActivity) = a.supportFragmentManager.findFragmentById(R.id.fragmentBox) as? DiscussionThreadFragment

    /** Home runs the start-up sync, then the live questions of a presentation start by their intent. */
    private fun openLive(id: Int, name: String): LiveQuestionsActivity {
        val home = launch(Home::class.java)
        latestDialog()?.dismiss()
        home.startActivity(Intent(home, LiveQuestionsActivity::class.java).putExtra("presentation_id", id).putExtra("presentation_name", name))
        return follow(home, LiveQuestionsActivity::class.java)
    }

    private fun send(a: Activity, text: String) {
        a.findViewById<EditText>(R.id.message_text).setText(text)
        a.findViewById<View>(R.id.send).performClick()
    }

    @Test
    fun discussionOpensFromPresentationAndNewOneAppears() {
        val discussion = openDiscussions()
        idleUntil { posted("presentation/discussions") > 0 && showing(discussion, "Medication review in hospitals") }
        send(discussion, "Which wards took part in the study?")
        idleUntil { showing(discussion, "Which wards took part in the study?") }
        assertTrue(showing(discussion, "Anonymous participant"))
    }

    @Test
    fun replyAppearsInThread() {
        val discussion = openDiscussions("Were pharmacists on every ward?")
        idleUntil { showing(discussion, "Were pharmacists on every ward?") }
        click(discussion.root(), "Were pharmacists on every ward?")
        idleUntil { thread(discussion)?.repliesList?.isNotEmpty() == true }
        send(discussion, "Yes, on all twelve wards.")
        idleUntil { showing(discussion, "Yes, on all twelve wards.") }
        assertTrue(showing(discussion, "Were pharmacists on every ward?"))
    }

    @Test
    fun liveQuestionsListPollLockAndSend() {
        val live = openLive(1, "The future of pharmacology")
        idleUntil { showing(live, "No questions yet") }
        assertTrue(live.findViewById<View>(R.id.send).isEnabled)
        send(live, "Is AI used in drug design?")
        idleUntil { showing(live, "Is AI used in drug design?") }
        assertEquals(1, posted("presentation/questions/new"))
        val polls = posted("presentation/questions")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        idleUntil { posted("presentation/questions") > polls }

        val closed = openLive(2, "Faculty research in numbers")
        idleUntil { closed.findViewById<EditText>(R.id.message_text).hint == "Questions are closed" }
        assertFalse(closed.findViewById<View>(R.id.send).isEnabled)
        assertFalse(closed.findViewById<View>(R.id.message_text).isFocusable)
    }
}
