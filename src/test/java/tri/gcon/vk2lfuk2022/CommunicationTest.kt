/*
 * Robolectric tests of the news list, the support chat with the organisers, push notifications and
 * the stored messaging token. Each test runs the app against the backend started in AppTestBase
 * and waits with idleUntil for screens to fill. Rows are read back from RecyclerViews after
 * forcing a layout pass. A push is fed through the messaging service on its own thread. After
 * every test, the check in @After fails if the app tried to exit.
 */
package tri.gcon.vk2lfuk2022

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendStub
import io.realm.Realm
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Networking
import tri.gcon.vk2lfuk2022.Activities.News.NewsActivity
import tri.gcon.vk2lfuk2022.Activities.SupportChat.OrganizerChat
import tri.gcon.vk2lfuk2022.Library.MyFirebaseMessagingService
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** Jobs 32-34: news, the support chat with the organisers and push notifications. */
@RunWith(RobolectricTestRunner::class)
class CommunicationTest : AppTestBase() {

    /** A crash on a background thread ends the app (trapped) without failing the test by itself. */
    @After
    fun appDidNotEnd() = assertNull("the app ended", ExitTrap.status)

    /**
     * This is the id of the first stored User row; it throws if there is none.
     */
    private fun userId() = Realm.getDefaultInstance().where(User::class.java).findFirst()!!.id!!

    /** The rows the list shows, after a layout pass. */
    private fun rows(recycler: RecyclerView): List<View> {
        // A RecyclerView creates its row views only during layout, so the list is measured and
        // laid out at a fixed 1080 x 4000, which leaves room for every row the tests expect.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 4000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /**
     * The result holds one list of visible texts per row, in row order.
     */
    private fun shown(recycler: RecyclerView) = rows(recycler).map { texts(it) }

    private fun openNews(home: Home): NewsActivity {
        home.newsButton!!.performClick()
        return follow(home, NewsActivity::class.java)
    }

    /** A push as FCM delivers it: the notification part under the gcm.n. keys, handled off the main thread. */
    private fun push(clickAction: String, body: String) {
        // gcm.n.e set to 1 marks the bundle as carrying a notification part.
        val bundle = Bundle()
        bundle.putString("gcm.n.e", "1")
        bundle.putString("gcm.notification.click_action", clickAction)
        bundle.putString("gcm.notification.body", body)
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // join waits until onMessageReceived returns. Anything it leaves queued for the main
        // looper runs only when the test idles that looper.
        val thread = Thread { service.onMessageReceived(com.google.firebase.messaging.RemoteMessage(bundle)) }
        thread.start()
        thread.join()
    }

    private fun closedPortUrl(): String {
        // Port 0 binds any free port. Closing the socket leaves an address that no server answers,
        // so requests to it fail.
        val socket = ServerSocket(0)
        socket.close()
        return "http://127.0.0.1:" + socket.localPort
    }

    @Test
    fun newsTileListsNewsWithTypeNewMarkAndLink() {
        val news = openNews(launch(Home::class.java))
        val recycler = news.findViewById<RecyclerView>(R.id.recycler)
        // The wait lasts until all three news items have arrived from the server.
        idleUntil { recycler.adapter!!.itemCount == 3 }
        val rows = rows(recycler)
        assertEquals(listOf(
            listOf("19.05. 08:00", "New", "Welcome! The programme is in the app."),
            listOf("19.05. 10:15", "New", "The Clinical pharmacy session moves to Lecture Room 2."),
            listOf("19.05. 12:40", "New", "Lunch ends at 13:00 sharp.")), rows.map { texts(it) })
        // The expected icons follow the row order. Drawables are compared by constantState because
        // each getDrawable call returns a new instance.
        val icons = listOf(R.drawable.iconnewsinfo, R.drawable.iconnewsalert, R.drawable.iconnewswarning)
        rows.forEachIndexed { i, row ->
            assertEquals(news.getDrawable(icons[i])!!.constantState, row.findViewById<ImageView>(R.id.news_type).drawable.constantState)
        }
        // Only the first news item has a link, so only its row shows the link view.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), rows.map { it.findViewById<View>(R.id.news_hyperlink).visibility })

        rows[0].findViewById<View>(R.id.news_hyperlink).performClick()
        // Tapping the link starts an ACTION_VIEW intent carrying the news item's address.
        val browser = shadowOf(news).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.example.com/programme", browser.dataString)
    }

    @Test
    fun newsShowsEmptyRowWithoutNewsAndConnectionRowWhenLoadFails() {
        // The same event before any news was published, served by a second stand-in.
        val dir = Files.createTempDirectory("no-news").toFile()
        // The second server gets a copy of the event data with news set to an empty array. The
        // photo is copied as well, so apart from news it serves the same event.
        File(dir, "data.json").writeText(JSONObject(File("stubs/server/data.json").readText()).put("news", JSONArray()).toString())
        File("stubs/server/photo.png").copyTo(File(dir, "photo.png"))
        val noNews = BackendStub.start(0, dir)
        try {
            // The app is pointed at the second server before Home starts, so the start-up sync and
            // the news both come from it.
            gConApp.settings.SERVER = noNews.url
            val home = launch(Home::class.java)
            val empty = openNews(home)
            val recycler = empty.findViewById<RecyclerView>(R.id.recycler)
            // With no news, the adapter holds a single row carrying the empty message.
            idleUntil { recycler.adapter!!.itemCount == 1 }
            assertEquals(listOf(listOf(empty.getString(R.string.news_empty))), shown(recycler))

            // News is opened again from the same Home with nothing answering, and the load failure
            // shows as one connection row.
            gConApp.settings.SERVER = closedPortUrl()
            val failed = openNews(home)
            val failedRecycler = failed.findViewById<RecyclerView>(R.id.recycler)
            idleUntil { failedRecycler.adapter!!.itemCount == 1 }
            assertEquals(listOf(listOf(failed.getString(R.string.check_internet_connection))), shown(failedRecycler))
        } finally {
            // The second server is stopped even when an assertion fails.
            noNews.stop()
        }
    }

    @Test
    fun supportChatLoadsSendsAndPollsWhileShown() {
        launch(Home::class.java)
        // The reply is queued before the chat opens, so the first load returns one message.
        server.supportReply(userId(), "How can we help?")
        val controller = Robolectric.buildActivity(OrganizerChat::class.java).setup()
        val chat = controller.get()
        val recycler = chat.findViewById<RecyclerView>(R.id.recycler)
        // The wait also covers the loading dialog closing.
        idleUntil { recycler.adapter!!.itemCount == 1 && !chat.dialog.isShowing }
        // Every text of a row except the first is compared.
        assertEquals(listOf(listOf("How can we help?")), shown(recycler).map { it.drop(1) })

        // An empty input sends nothing.
        chat.findViewById<View>(R.id.send).performClick()
        // Idling lets anything the click queued run before the request log is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(server.requests.contains("POST support/message"))

        val input = chat.findViewById<EditText>(R.id.message_text)
        // The user taps into the field; Robolectric's activity reports the focus only when told.
        input.requestFocus()
        shadowOf(chat).setCurrentFocus(input)
        input.setText("Where is the cloakroom?")
        chat.findViewById<View>(R.id.send).performClick()
        // The sent message must be in the list and the input must be cleared.
        idleUntil { recycler.adapter!!.itemCount == 2 && input.text.isEmpty() }
        // Organiser messages are drawn on the left, the user's own on the right.
        assertEquals(listOf(true, false), rows(recycler).map { it.findViewById<View>(R.id.left_text) != null })

        // The organisers answer; the 6 s poll asks only for what came after the last message.
        server.supportReply(userId(), "Next to the entrance.")
        // idleFor moves the looper clock 6 s so the delayed poll fires. idleUntil then waits for
        // the server's answer.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        idleUntil { recycler.adapter!!.itemCount == 3 }
        assertEquals(listOf("How can we help?", "Where is the cloakroom?", "Next to the entrance."),
            shown(recycler).map { it.last() })

        // Once the chat is no longer shown, polling stops.
        controller.pause().stop()
        // These are the polls made before the screen stopped.
        val polls = server.requests.count { it == "POST support/messages" }
        // 20 s of looper time plus a second of real time give any pending poll time to show up in
        // the log.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS)
        Thread.sleep(1000)
        assertEquals(polls, server.requests.count { it == "POST support/messages" })

        // Back on the chat after the stop, polling starts again.
        controller.start().resume()
        // A fourth message arrives only if the resumed screen polls again.
        server.supportReply(userId(), "We are open until six.")
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        idleUntil { recycler.adapter!!.itemCount == 4 }
    }

    @Test
    fun supportPushRefreshesChatInFront() {
        launch(Home::class.java)
        // The chat is the screen in front when the push arrives.
        val chat = launch(OrganizerChat::class.java)
        val recycler = chat.findViewById<RecyclerView>(R.id.recycler)
        idleUntil { !chat.dialog.isShowing }
        server.supportReply(userId(), "Your badge is ready.")
        push("support", "Your badge is ready.")
        idleUntil { recycler.adapter!!.itemCount == 1 }
        assertEquals(listOf("Your badge is ready."), shown(recycler).map { it.last() })
        // The latest dialog has no open button, so the push refreshed the list without offering to
        // open the chat.
        assertTrue(latestDialog()!!.findViewById<View>(R.id.open_button) == null)
    }

    @Test
    fun supportPushOverOtherScreenShowsDialogThatOpensChat() {
        val home = launch(Home::class.java)
        server.supportReply(userId(), "Your badge is ready.")
        // The push body becomes the title of the dialog that offers to open the chat.
        push("support", "New message from the organisers")
        idleUntil { latestDialog()?.findViewById<View>(R.id.open_button) != null }
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        assertEquals("New message from the organisers", texts(dialog.findViewById(R.id.title)).single())

        dialog.findViewById<View>(R.id.open_button).performClick()
        // The open button starts OrganizerChat from Home.
        val chat = follow(home, OrganizerChat::class.java)
        val recycler = chat.findViewById<RecyclerView>(R.id.recycler)
        idleUntil { recycler.adapter!!.itemCount == 1 }
        assertEquals(listOf("Your badge is ready."), shown(recycler).map { it.last() })
    }

    @Test
    fun networkingPushRefreshesOpenChatOrOffersToOpenNetworking() {
        // A participant who logged in earlier.
        val login = server.call("login", JSONObject().put("email", "martin.kucera@example.com").put("password", "6789"))!!
        // The hash from the login answer is stored as the password, so the app's requests
        // authenticate as participant 6.
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.insertOrUpdate(User().apply { id = 6; password = login.getString("hash"); anonymouse = false })
        realm.commitTransaction()
        val home = launch(Home::class.java)

        // With no networking chat open, the push offers to open Networking.
        push("networking", "Eva sent you a message")
        idleUntil { latestDialog()?.findViewById<View>(R.id.open_button) != null }
        assertEquals("Eva sent you a message", texts(latestDialog()!!.findViewById(R.id.title)).single())
        latestDialog()!!.findViewById<View>(R.id.open_button).performClick()
        follow(home, Networking::class.java)

        // Networking opens straight on the message view with participant 5.
        val intent = Intent(app, Networking::class.java).putExtra("start", "message").putExtra("participant_id", 5)
        val networking = launch(Networking::class.java, intent)
        // The list and its adapter may not exist yet, hence the null-safe chain.
        idleUntil { networking.findViewById<RecyclerView>(R.id.recycler)?.adapter?.itemCount == 1 }
        // The server gets a message from participant 5 to participant 6 before the push announces
        // it.
        server.networkingMessage(5, 6, "See you at the poster session?")
        push("networking", "Eva sent you a message")
        val recycler = networking.findViewById<RecyclerView>(R.id.recycler)
        // The second row appears only if the push reloaded the open conversation.
        idleUntil { recycler.adapter!!.itemCount == 2 }
        assertTrue(shown(recycler)[1].contains("See you at the poster session?"))
    }

    @Test
    fun newTokenIsStoredWhereTheAppReadsIt() {
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-13")
        // After a restart only the stored value is left.
        gConApp.token = null
        // The assertion holds only if getToken reads the stored value when gConApp.token is null.
        assertEquals("token-13", gConApp.mInstance.getToken())
    }
}
