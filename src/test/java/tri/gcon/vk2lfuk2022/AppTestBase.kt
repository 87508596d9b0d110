package tri.gcon.vk2lfuk2022

import android.app.Activity
import backend.BackendStub
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.realm.Realm
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Participant
import tri.gcon.vk2lfuk2022.Objects.User

/** Shared set-up of the Robolectric tests: a fresh backend stand-in per test, the app pointed at it, exits trapped. */
abstract class AppTestBase {

    lateinit var server: BackendStub

    /** Records System.exit instead of ending the test JVM. */
    object ExitTrap : SecurityManager() {
        @Volatile var status: Int? = null
        /**
         * All other permissions pass, so installing this manager changes nothing but exits.
         */
        override fun checkPermission(perm: Permission) {}
        override fun checkPermission(perm: Permission, context: Any?) {}
        override fun checkExit(status: Int) {
            this.status = status
            // The throw keeps the JVM alive; the exiting thread unwinds with a SecurityException.
            throw SecurityException("exit $status trapped")
        }
    }

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAppAtServer() {
        server = BackendStub.start(0)
        gConApp.settings.SERVER = server.url
        // A new process starts with an update; the companion outlives the previous test's app.
        gConApp.needUpdate = true
        ExitTrap.status = null
        System.setSecurityManager(ExitTrap)
    }

    /** An update left running would hold AsyncTask's serial executor, which outlives the test. */
    @After
    fun finishUpdateAndReleaseExit() {
        try {
            // The catch covers a test in which currentActivity or its dialog was never set, so
            // there is no update to wait for.
            idleUntil { !gConApp.currentActivity.updateDialog.isShowing }
        } catch (none: UninitializedPropertyAccessException) {
        }
        // Cleared so exits after this test are no longer trapped.
        System.setSecurityManager(null)
        server.stop()
    }

    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs the posted main-thread work; replies from background threads arrive between
            // rounds, hence the 20 ms sleep.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
            Thread.sleep(20)
        }
    }

    /** Launches the activity and waits for the update its resume starts. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent = Intent(app, cls)): T {
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        // The cast requires every launched activity to be an UpdateActivity.
        idleUntil { !(activity as UpdateActivity).updateDialog.isShowing }
        return activity
    }

    /** The activity the app started last, created and resumed in its turn. */
    fun <T : Activity> follow(from: Activity, cls: Class<T>): T {
        val next = shadowOf(from).nextStartedActivity
        // Fails at once, naming the class that was actually started.
        check(next.component!!.className == cls.name) { "started ${next.component!!.className}" }
        return launch(cls, next)
    }

    fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()

    fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Logs in as the app's PIN step does: the server's login answer replaces the anonymous User row. */
    fun logIn(email: String, pin: String): User {
        val realm = Realm.getDefaultInstance()
        // Needs the anonymous User row the app stores on its first start.
        val anonymous = realm.where(User::class.java).findFirst()!!
        val answer = server.call("login", JSONObject().put("email", email).put("anonymous_id", anonymous.id.toString()).put("password", pin))!!
        val user = User()
        user.id = answer.getInt("id")
        user.password = answer.getString("hash")
        user.anonymouse = false
        // isActive only for a Participant with this id whose participation is "active".
        user.isActive = realm.where(Participant::class.java).equalTo("id", user.id).equalTo("participation", "active").findFirst() != null
        gConApp.settings.user = user
        realm.beginTransaction()
        // Deleting before inserting leaves a single User row, which findFirst readers rely on.
        anonymous.deleteFromRealm()
        realm.insertOrUpdate(user)
        realm.commitTransaction()
        return user
    }

    fun texts(view: View): List<String> {
        // A view that is not VISIBLE is left out with its whole subtree; blank texts are dropped.
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        return own + if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) } else emptyList()
    }
}
