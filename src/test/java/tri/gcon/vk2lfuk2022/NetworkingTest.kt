/*
 * Exercises the networking screens — conversations, participant lists, search, chat and the
 * profile card — each signed in as a different seeded participant. The tests check the visible
 * texts of the fragment box in their on-screen order. signIn goes through the first-start prompt
 * dialogs and returns the Home that the login opens. Screens are then opened through Home's tile,
 * or directly with the start extras Networking reads. shown() skips hidden views and EditTexts, so
 * showsOnly compares what a user reads, in tree order; showsAll and showsOnly wait, because they
 * wrap idleUntil.
 */
package tri.gcon.vk2lfuk2022

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Activities.Programme
import tri.gcon.vk2lfuk2022.Fragments.Networking.Messages
import tri.gcon.vk2lfuk2022.Fragments.Networking.ParticipantsNetworking
import tri.gcon.vk2lfuk2022.Fragments.Networking.PassiveParticipantFragment
import tri.gcon.vk2lfuk2022.Library.MyFirebaseMessagingService
import tri.gcon.vk2lfuk2022.Library.gConApp

@RunWith(RobolectricTestRunner::class)
// A tall screen, so the list of all six participants is laid out at once.
@Config(qualifiers = "h1200dp")
class NetworkingTest : AppTestBase() {

    /** First start: logs in through the activation prompt, then returns the Home that the login opens. */
    private fun signIn(email: String, pin: String): Home {
        // Set to true so this launch runs the update instead of skipping it, unlike the launches
        // that set it to false.
        gConApp.needUpdate = true
        val home = launch(Home::class.java)
        val prompt = latestDialog()!!
        prompt.findViewById<EditText>(rs2022.R.id.input).setText(email)
        prompt.findViewById<View>(rs2022.R.id.next_button).performClick()
        // Compared by identity: the wait ends once a different dialog is the latest, and that
        // dialog is the one that takes the PIN.
        idleUntil { latestDialog() !== prompt }
        val pinDialog = latestDialog()!!
        pinDialog.findViewById<EditText>(rs2022.R.id.input).setText(pin)
        pinDialog.findViewById<View>(rs2022.R.id.next_button).performClick()
        // A successful login finishes this Home and starts a new one, which follow() returns.
        idleUntil { home.isFinishing }
        return follow(home, Home::class.java)
    }

    /** Home's tile 9. */
    private fun openNetworking(home: Home): Networking {
        home.buttons[9].performClick()
        return follow(home, Networking::class.java)
    }

    /** Networking with the extras Home's openParticipantPassive or a participant's "Message" button send. */
    private fun startNetworking(home: Home, start: String, participantId: Int? = null): Networking {
        val intent = Intent(home, Networking::class.java).putExtra("start", start)
        // The participant extra is added only when a participant is given.
        if (participantId != null) intent.putExtra("participant_id", participantId)
        return launch(Networking::class.java, intent)
    }

    /** The texts the fragment shows, without what is typed in its input fields. */
    private fun screen(net: Networking) = shown(net.findViewById(R.id.fragmentBox))

    /**
     * isShown is false for a view that is hidden itself or under a hidden ancestor. EditText is
     * tested before TextView because it is a TextView too, so typed text never counts. Blank texts
     * are dropped.
     */
    private fun shown(v: View): List<String> = when {
        !v.isShown || v is EditText -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { shown(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Order and extra texts are ignored here.
     */
    private fun showsAll(net: Networking, vararg t: String) = idleUntil { screen(net).containsAll(t.toList()) }

    /**
     * Exact equality, so both the order and the absence of any other text are checked.
     */
    private fun showsOnly(net: Networking, vararg t: String) = idleUntil { screen(net) == t.toList() }

    private fun current(net: Networking) = net.supportFragmentManager.findFragmentById(R.id.fragmentBox)

    /**
     * Collects texts from every dialog shown so far in the test, not only the latest one.
     */
    private fun toasts() = ShadowDialog.getShownDialogs().flatMap { d -> d.window?.let { texts(it.decorView) } ?: emptyList() }

    /** Clicks the nearest clickable view around the text shown. */
    private fun tap(net: Networking, text: String) {
        var v: View = find(net.findViewById(R.id.fragmentBox), text) ?: throw AssertionError("no \"$text\" shown")
        // Climbs to the nearest view with a click listener; if none has one, the cast of a parent
        // that is not a View throws.
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    /**
     * Exact, untrimmed match, searching only views that are shown.
     */
    private fun find(v: View, text: String): View? {
        if (!v.isShown) return null
        if (v is TextView && v.text.toString() == text) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun search(net: Networking, text: String) = net.findViewById<EditText>(R.id.search_text).setText(text)

    private fun typeBoxShown(net: Networking) = net.findViewById<View>(R.id.type_box).isShown

    @Test
    fun conversationsMarkUnreadAndOpenTheChat() {
        // Two conversations for the signed-in user, one of them with an unread message.
        server.networkingMessage(1, 6, "See you at the poster")
        server.networkingMessage(5, 1, "Coffee at ten?")
        val net = openNetworking(signIn("jana.novakova@example.com", "1234"))
        // The conversation with the new-message badge is listed first, with its last message under
        // the name.
        showsOnly(net, "Eva Procházková", app.getString(R.string.badge_new), "Coffee at ten?", "Martin Kučera", "See you at the poster")
        tap(net, "Eva Procházková")
        // The chat header shows the surname first, while the conversation list shows the first
        // name first.
        showsAll(net, "Procházková Eva", "Coffee at ten?")
        assertTrue(current(net) is Messages)
    }

    @Test
    fun plusListsNetworkingParticipantsButTheUserAndARowExpandsToMessageAndInfo() {
        val net = openNetworking(signIn("eva.prochazkova@example.com", "5678"))
        net.findViewById<View>(rs2022.R.id.button_plus).performClick()
        // Three rows, each a name and then "institution | country"; the signed-in user is not
        // listed.
        showsOnly(net, "Nováková Jana", "Charles University | Czech Republic", "Dvořáková Anna", "Comenius University | Slovakia",
            "Kučera Martin", "Medical University of Warsaw | Poland")
        tap(net, "Dvořáková Anna")
        // Tapping a row expands it to its Message and Info buttons.
        showsAll(net, app.getString(R.string.messsage), app.getString(R.string.button_info))
        tap(net, app.getString(R.string.messsage))
        idleUntil { current(net) is Messages && screen(net).contains("Dvořáková Anna") }
    }

    @Test
    fun leavingAParticipantListBeforeItsAnswer() {
        val home = signIn("eva.prochazkova@example.com", "5678")
        // The list the "participants" start opens, then the one the conversations' plus opens
        for (start in listOf("participants", null)) {
            // Counted before each pass, so the wait below sees this pass's own request.
            val asked = server.requests.count { it == "POST networking/participants" }
            // Opened as Home opens it: its startActivity skips the next update
            gConApp.needUpdate = false
            val controller = Robolectric.buildActivity(Networking::class.java, Intent(home, Networking::class.java).putExtra("start", start))
            // The conversations must be on screen before the plus button is clicked under the
            // lock.
            if (start == null) controller.setup().also { idleUntil { screen(it.get()).isNotEmpty() } }
            synchronized(server) {
                if (start == null) controller.get().findViewById<View>(rs2022.R.id.button_plus).performClick() else controller.setup()
                idleUntil { server.requests.count { it == "POST networking/participants" } > asked }
                // Destroyed while the server's lock is held, so the list's answer can only come
                // after the activity is gone.
                controller.pause().stop().destroy()
            }
            // Real time lets the server thread finish, and idling runs any late callbacks; the
            // test has no assertions, so it passes when nothing throws.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        }
    }

    @Test
    fun searchMatchesTheNameWithoutAccentsOrTheCompany() {
        val net = openNetworking(signIn("eva.prochazkova@example.com", "5678"))
        net.findViewById<View>(rs2022.R.id.button_plus).performClick()
        showsAll(net, "Nováková Jana", "Dvořáková Anna", "Kučera Martin")
        // Lower-case text without accents still matches an accented surname.
        search(net, "dvorak")
        showsOnly(net, "Dvořáková Anna", "Comenius University | Slovakia")
        search(net, "Kučera")
        showsOnly(net, "Kučera Martin", "Medical University of Warsaw | Poland")
        // Matches the institution, not the name.
        search(net, "charles")
        showsOnly(net, "Nováková Jana", "Charles University | Czech Republic")
        search(net, "zzz")
        showsOnly(net, app.getString(R.string.nothing_found))
        // Clearing the search brings back the full list.
        search(net, "")
        showsAll(net, "Nováková Jana", "Dvořáková Anna", "Kučera Martin")
    }

    @Test
    fun chatShowsSendsAndLoadsOnlyNewMessages() {
        server.networkingMessage(3, 6, "Hi Martin")
        // The "message" start with participant 3 opens the chat directly.
        val net = startNetworking(signIn("martin.kucera@example.com", "6789"), "message", 3)
        showsAll(net, "Dvořáková Anna", "Hi Martin")
        assertTrue(typeBoxShown(net))
        net.findViewById<EditText>(R.id.message_text).setText("Hello Anna")
        net.findViewById<View>(R.id.send).performClick()
        showsAll(net, "Hello Anna")
        // The input is cleared after a send.
        assertEquals("", net.findViewById<EditText>(R.id.message_text).text.toString())
        server.networkingMessage(3, 6, "Lunch?")
        // A notification message with the click action "networking", as a push would deliver it.
        val push = RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.click_action", "networking"); putString("gcm.n.body", "New message")
        })
        // Delivering the push to the service is what makes the open chat fetch the new message.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(push)
        showsAll(net, "Lunch?")
        val shown = screen(net)
        // Each message appears exactly once, so the reload adds only what is new and does not list
        // earlier messages again.
        assertEquals(listOf(1, 1, 1), listOf("Hi Martin", "Hello Anna", "Lunch?").map { t -> shown.count { it == t } })
        val recycler = net.findViewById<RecyclerView>(R.id.recycler)
        // Finds the laid-out row holding the text; a left_text view marks a message from the other
        // participant.
        val side = { t: String -> (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { t in texts(it) }
            .findViewById<View>(rs2022.R.id.left_text) != null }
        // Received, sent, then received again.
        assertEquals(listOf(true, false, true), listOf("Hi Martin", "Hello Anna", "Lunch?").map(side))
    }

    @Test
    fun networkingOffShowsTheServerMessageAndHidesTheInput() {
        val home = signIn("petr.svoboda@example.com", "2345")
        val net = openNetworking(home)
        // The server's own message takes the place of the conversations.
        showsAll(net, "Networking is turned off in your settings.")
        net.findViewById<View>(rs2022.R.id.button_plus).performClick()
        idleUntil { current(net) is ParticipantsNetworking }
        // The plus list shows the same message and nothing else.
        showsOnly(net, "Networking is turned off in your settings.")
        val chat = startNetworking(home, "message", 1)
        showsAll(chat, "Nováková Jana")
        // Only the message about the user's own setting is shown, and the input is hidden.
        assertTrue(toasts().contains(app.getString(R.string.you_havent_networking)))
        assertFalse(toasts().contains(app.getString(R.string.participant_havent_networking)))
        assertFalse(typeBoxShown(chat))
    }

    @Test
    fun chatWithAParticipantWithoutNetworkingHidesTheInput() {
        val net = startNetworking(signIn("jana.novakova@example.com", "1234"), "message", 4)
        showsAll(net, "Černý Tomáš")
        // Here the other participant has networking off: only that message is shown, and the input
        // is hidden.
        assertTrue(toasts().contains(app.getString(R.string.participant_havent_networking)))
        assertFalse(toasts().contains(app.getString(R.string.you_havent_networking)))
        assertFalse(typeBoxShown(net))
    }

    @Test
    fun allParticipantsAreSearchableAndAnActiveRowOpensTheProgrammeProfile() {
        val net = startNetworking(signIn("eva.prochazkova@example.com", "5678"), "participants")
        // The "participants" start lists all six participants, the signed-in user included.
        showsAll(net, "Nováková Jana", "Svoboda Petr", "Dvořáková Anna", "Černý Tomáš", "Procházková Eva", "Kučera Martin")
        search(net, "cerny")
        showsOnly(net, "Černý Tomáš", "Pharma Example s.r.o. | Czech Republic")
        // Matches a word of the institution.
        search(net, "Motol")
        showsOnly(net, "Svoboda Petr", "Faculty Hospital Motol | Czech Republic")
        tap(net, "Svoboda Petr")
        // This row belongs to an active participant, and tapping it opens Programme with that
        // participant's profile.
        val programme = follow(net, Programme::class.java)
        idleUntil { texts(programme.window.decorView).any { it.contains("Petr Svoboda") } }
    }

    @Test
    fun passiveParticipantRowOpensTheProfileCard() {
        val net = startNetworking(signIn("martin.kucera@example.com", "6789"), "participants")
        showsAll(net, "Dvořáková Anna")
        tap(net, "Dvořáková Anna")
        // A passive participant's row opens a card with title, institution, country and position,
        // and the card has no Info button.
        showsAll(net, "Mgr. Anna Dvořáková", "Comenius University", "Slovakia", "PhD student")
        assertTrue(current(net) is PassiveParticipantFragment)
        assertFalse(screen(net).contains(app.getString(R.string.button_info)))
    }
}
