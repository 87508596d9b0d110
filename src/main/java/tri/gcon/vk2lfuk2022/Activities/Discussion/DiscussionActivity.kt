/*
 * Shows the discussions of one presentation and switches to a single discussion's thread when one
 * is picked. onCreate reads the presentation id and name from the launching Intent and keeps them
 * in fields. It then puts a DiscussionsFragment into fragmentBox without a back-stack entry.
 * openDiscussionDetail is called from DiscussionAdapter row taps; it swaps in a
 * DiscussionThreadFragment carrying the same presentation values plus the tapped discussion, and
 * records a back-stack entry. The back button pops that entry first, and only with an empty stack
 * does it call gConApp.setNeedUpdate(false) and leave.
 */
package tri.gcon.vk2lfuk2022.Activities.Discussion

import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Settings
import tri.gcon.vk2lfuk2022.Fragments.Discussion.DiscussionThreadFragment
import tri.gcon.vk2lfuk2022.Fragments.Discussion.DiscussionsFragment
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.R

class DiscussionActivity : UpdateActivity() {
    /**
     * Empty until onCreate fills it; openDiscussionDetail copies it into every thread fragment, so
     * it must be set first.
     */
    var presentationId = ""
    var presentationName = ""

    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                // Drops every back-stack entry, including the "replies" thread, before leaving for
                // Home.
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                gConApp.setNeedUpdate(false)
                val startIntent = Intent(this, Home::class.java)
                // CLEAR_TOP: if Home is already in the task, the activities above it are closed
                // instead of a second Home being stacked on top.
                startIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(startIntent)
                this.finish()
            }
            R.id.navigation_settings -> {
                val intent = Intent(this, Settings::class.java)
                startActivity(intent)
            }
        }
        // Returning true marks the tapped item as selected.
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discussion)
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // A missing extra falls back to 0, so the id becomes "0".
        presentationId = intent.getIntExtra("presentation_id", 0).toString()
        // A missing extra gives null, and Kotlin's nullable toString turns that into the text
        // "null".
        presentationName = intent.getStringExtra("presentation_name").toString()
        val fragment = DiscussionsFragment()
        val bundle = Bundle()
        bundle.putString("presentation_id", presentationId)
        bundle.putString("presentation_name", presentationName)
        fragment.arguments = bundle

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        // No addToBackStack here, so pressing back on the list closes the activity rather than
        // showing an empty box.
        fragmentTransaction.replace(R.id.fragmentBox, fragment)
        fragmentTransaction.commit()
    }

    fun openDiscussionDetail(discussionId: String, participant: String, time: String, text: String) {
        val fragment = DiscussionThreadFragment()
        val bundle = Bundle()
        bundle.putString("presentation_id", presentationId)
        bundle.putString("presentation_name", presentationName)
        bundle.putString("discussion_id", discussionId)
        bundle.putString("discussion_text", text)
        bundle.putString("discussion_time", time)
        bundle.putString("discussion_participant", participant)
        fragment.arguments = bundle
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
        fragmentTransaction.replace(R.id.fragmentBox, fragment)
        // This entry lets onBackPressed return to the list; the last two animations play on that
        // pop.
        fragmentTransaction.addToBackStack("replies")
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        // For example, with one thread open the count is 1, so back only returns to the list.
        if (supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStack()
        else {
            gConApp.setNeedUpdate(false)
            super.onBackPressed()
        }
    }
}
