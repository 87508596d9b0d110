package tri.gcon.vk2lfuk2022

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import io.realm.Realm
import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.Objects.User

@RunWith(RobolectricTestRunner::class)
class StartupTest : AppTestBase() {

    @Test
    fun launcherSyncsAndShowsTiles() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val home = launch(Home::class.java, intent)
        val realm = Realm.getDefaultInstance()
        assertTrue(realm.where(User::class.java).findFirst()!!.anonymouse!!)
        assertTrue(realm.where(Session::class.java).count() > 0)
        val tiles = listOf(R.id.row1, R.id.row2, R.id.row3, R.id.row4).sumOf { home.findViewById<ViewGroup>(it).childCount }
        assertEquals(12, tiles)
    }
}
