/*
 * Shows one screen at a time in the fragmentBox container and switches between them in response to
 * the "start" intent extra, the bottom navigation bar, and the public start methods. Each start
 * method creates a fragment, passes any id through Bundle arguments, replaces the container's
 * contents in one transaction, and may add that transaction to the back stack so Back returns to
 * the previous screen. The filter flow shares state: startFilter saves the visible fragment in
 * fragmentToGo, and startLastFragment later puts it back, so startFilter must run first.
 * resetNavigation adjusts the bar's timeline and search items and the filter label for the named
 * screen, the settings and the saved user.
 */
package tri.gcon.vk2lfuk2022.Activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.util.Date

import tri.gcon.vk2lfuk2022.Fragments.ActiveParticipants
import tri.gcon.vk2lfuk2022.Fragments.Filter
import tri.gcon.vk2lfuk2022.Fragments.ParticipantInfo
import tri.gcon.vk2lfuk2022.Fragments.PersonalProgramme
import tri.gcon.vk2lfuk2022.Fragments.PosterInfo
import tri.gcon.vk2lfuk2022.Fragments.PosterTopicInfo
import tri.gcon.vk2lfuk2022.Fragments.PosterTopicList
import tri.gcon.vk2lfuk2022.Fragments.PresentationInfo
import tri.gcon.vk2lfuk2022.Fragments.Search
import tri.gcon.vk2lfuk2022.Fragments.SessionInfo
import tri.gcon.vk2lfuk2022.Fragments.SessionsList
import tri.gcon.vk2lfuk2022.Fragments.Timeline
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.Session
import tri.gcon.vk2lfuk2022.R

/**
 * Relies on gConApp for shared settings, the saved user and the needUpdate flag.
 */
class Programme : UpdateActivity() {

    /**
     * Assigned only in startFilter and read only in startLastFragment; being lateinit, reading it
     * before any filter was opened throws UninitializedPropertyAccessException.
     */
    private lateinit var fragmentToGo: Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acivity_programme)
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        // A missing or unrecognised value matches no branch below, so no fragment is placed in the
        // container.
        val fragment = intent.getStringExtra("start")
        // These first screens are not added to the back stack, so Back on them leaves the
        // activity. "participant" falls back to id 0 when participant_id is absent.
        when (fragment) {
            "timeline" -> startTimeline()
            "activeParticipants" -> startActiveParticipants()
            "posters" -> startTopicList()
            "program" -> startSessionList()
            "personal" -> startPersonal()
            "participant" -> startParticipantInfo(intent.getIntExtra("participant_id", 0), false)
        }
    }

    /**
     * The listener always returns false, so a tapped item is not marked as selected and each item
     * behaves like a button.
     */
    private val mOnNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> {
                    gConApp.needUpdate = false
                    val intent = Intent(this, Home::class.java)
                    // CLEAR_TOP reuses a Home already in the task and closes the activities above
                    // it; finish also closes this one.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
                R.id.navigation_filer -> {
                    val fragment = getVisibleFragment()
                    if (fragment !is Filter) {
                        // The visible fragment is handed over so it can be restored after
                        // filtering. Tapping while Filter is already showing does nothing, so
                        // filters do not pile up on the back stack.
                        startFilter(fragment!!)
                    }
                }
                R.id.navigation_search -> {
                    val fragment = getVisibleFragment()
                    if (fragment !is Search) {
                        startSearch()
                    }
                }
                R.id.navigation_timeline -> {
                    // The current icon tells which list this button opens
                    if (item.icon.constantState == getDrawable(R.drawable.timeline)!!.constantState) {
                        startTimeline(true)
                    } else {
                        startSessionList(true)
                    }
                }
                R.id.navigation_settings -> {
                    startActivity(Intent(this, Settings::class.java))
                }
            }
            false
        }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the checkable state is set again each time the activity returns
        // to the foreground.
        disableBottomBar()
    }

    private fun disableBottomBar() {

        val menuView = findViewById<BottomNavigationView>(R.id.navigation).menu
        // Every item except the one at index 2 becomes non-checkable, so only that item can show a
        // checked state.
        for (i in 0 until menuView.size()) {
            if (i != 2)
                menuView.getItem(i).isCheckable = false
        }
    }


    fun startSessionInfo(session: Session) {
        val fragment = SessionInfo()
        val bundle = Bundle()
        // The session must have a non-null id; a null id throws here before any transaction
        // starts.
        bundle.putInt("session_id", session.id!!)
        fragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        // The four animations are enter, exit, pop-enter and pop-exit, so pressing Back plays the
        // slide in the opposite direction.
        transaction.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        )
        transaction.replace(R.id.fragmentBox, fragment)
        transaction.addToBackStack("sessionInfo")
        transaction.commit()
    }

    fun startPresentationInfo(presentationId: Int) {
        val fragment = PresentationInfo()
        val bundle = Bundle()
        bundle.putInt("presentation_id", presentationId)
        fragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        )
        transaction.replace(R.id.fragmentBox, fragment)
        transaction.addToBackStack("presentationInfo")
        transaction.commit()
    }

    fun startParticipantInfo(participantId: Int, backstack: Boolean) {
        val fragment = ParticipantInfo()
        val bundle = Bundle()
        bundle.putInt("participant_id", participantId)
        fragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        )
        transaction.replace(R.id.fragmentBox, fragment)
        // With backstack false the new screen replaces the current one for good, and Back skips
        // past it.
        if (backstack) {
            transaction.addToBackStack("participantInfo")
        }
        transaction.commit()
    }

    /**
     * The default false is used for the first screen; the bottom-bar button passes true so Back
     * returns to the screen it was opened from.
     */
    private fun startSessionList(backstack: Boolean = false) {
        val fragment = SessionsList()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, fragment)
        transaction.isAddToBackStackAllowed
        if (backstack) {
            transaction.addToBackStack("sessionList")
        }
        transaction.commit()
    }

    private fun startActiveParticipants() {
        val fragment = ActiveParticipants()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, fragment)
        transaction.isAddToBackStackAllowed
        transaction.commit()
    }

    private fun startTopicList() {
        val fragment = PosterTopicList()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, fragment)
        transaction.isAddToBackStackAllowed
        transaction.commit()
    }

    fun startTopicInfo(topicId: Int) {
        val fragment = PosterTopicInfo()
        val bundle = Bundle()
        bundle.putInt("topic_id", topicId)
        fragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        )
        transaction.replace(R.id.fragmentBox, fragment)
        transaction.addToBackStack("topicInfo")
        transaction.commit()
    }

    fun startPosterInfo(posterId: Int) {
        val fragment = PosterInfo()
        val bundle = Bundle()
        bundle.putInt("poster_id", posterId)
        fragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        )
        transaction.replace(R.id.fragmentBox, fragment)
        transaction.addToBackStack("posterInfo")
        transaction.commit()
    }

    /**
     * Same pattern as startSessionList; the back stack entry is named "Timeline".
     */
    private fun startTimeline(backstack: Boolean = false) {
        val fragment = Timeline()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, fragment)
        transaction.isAddToBackStackAllowed
        if (backstack) {
            transaction.addToBackStack("Timeline")
        }
        transaction.commit()
    }

    private fun startPersonal() {
        val fragment = PersonalProgramme()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, fragment)
        transaction.isAddToBackStackAllowed
        transaction.commit()
    }

    /**
     * The fragment name picks the case below. When the timeline setting is off, the timeline item
     * is hidden for every screen and only the filter label is updated.
     */
    fun resetNavigation(fragment: String) {
        val timelineItem =
            findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_timeline)
        val searchItem =
            findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_search)

        if (!gConApp.settings.timeline) {
            timelineItem.isVisible = false
        } else {
            when (fragment) {
                "Timeline" -> {
                    // Swapping to the programme icon makes the next tap on this item open the
                    // session list, as checked in the listener.
                    timelineItem.icon = getDrawable(R.drawable.programme)
                    timelineItem.title = getString(R.string.navigation_programe)
                    timelineItem.isVisible = true
                    searchItem.isVisible = true
                }
                "PosterTopicList" -> {
                    timelineItem.isVisible = false
                }
                "PosterInfo" -> {
                    timelineItem.isVisible = false
                }
                "Personal" -> {
                    // With no saved user, the timeline item keeps whatever visibility and icon it
                    // had. The saved user's anonymouse and isActive flags must be non-null, or the
                    // !! operators throw.
                    if (gConApp.settings.getSavedUser() != null) {
                        if (gConApp.settings.getSavedUser()!!.anonymouse!!) {
                            timelineItem.isVisible = false
                        } else {
                            if (gConApp.settings.getSavedUser()!!.isActive!!) {
                                timelineItem.icon = getDrawable(R.drawable.addschedule)
                                timelineItem.title = getString(R.string.navigation_my_schedule)
                                timelineItem.isVisible = true
                            } else {
                                timelineItem.isVisible = false
                            }
                        }
                    }
                    searchItem.isVisible = false
                }
                "participantInfo" -> {
                    // Only visibility changes here, so the item keeps the icon and title it had
                    // before.
                    timelineItem.isVisible = true
                }
                else -> {
                    searchItem.isVisible = true
                    if (gConApp.settings.timeline) {
                        // Restoring the timeline icon makes the next tap open the timeline again.
                        timelineItem.icon = getDrawable(R.drawable.timeline)
                        timelineItem.title = getString(R.string.navigation_timeline)
                    }
                }
            }
        }
        // The label is updated on every call, whichever branch ran above.
        if (gConApp.settings.activeFilter) {
            findViewById<TextView>(R.id.filter_title).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(R.id.filter_title).visibility = View.GONE
        }
    }

    private fun startSearch() {
        val fragment = Search()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, fragment)
        transaction.isAddToBackStackAllowed
        // Added to the back stack so Back returns to the screen the search was opened from.
        transaction.addToBackStack("search")
        transaction.commit()
    }

    private fun startFilter(fromFragment: Fragment) {
        val fragment = Filter()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, fragment)
        transaction.isAddToBackStackAllowed
        transaction.addToBackStack("filter")
        transaction.commit()
        // Saving after commit is fine because commit only schedules the transaction; the container
        // changes later on the main thread.
        fragmentToGo = fromFragment
    }

    /**
     * Pops the filter entry, which restores the previous screen, then replaces it with the saved
     * fragmentToGo without adding a new back stack entry. Both operations are queued in this
     * order, so the pop runs before the replace.
     */
    fun startLastFragment() {
        supportFragmentManager.popBackStack()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragmentBox, fragmentToGo)
        transaction.isAddToBackStackAllowed
        transaction.commit()
    }

    private fun getVisibleFragment(): Fragment? {
        val fragmentManager: FragmentManager = supportFragmentManager
        val fragments: List<Fragment> = fragmentManager.fragments
        // The manager lists fragments in the order they were added, so the most recently added
        // visible one wins; the result is null when none is visible.
        return fragments.findLast { it != null && it.isVisible }
    }

    fun hideSoftKeyboard(view: View) {
        val imm =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard no matter how it was opened. The view only supplies the window
        // token.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun stopFragment(){
        // Stamps the current time into the filter settings before closing the top back stack
        // entry.
        gConApp.settings.filterDate = Date()
        supportFragmentManager.popBackStack()
    }

    override fun onBackPressed() {
        val fm: FragmentManager? = supportFragmentManager
        // Back first unwinds the back stack one entry at a time; the activity closes only when the
        // stack is empty.
        if (fm!!.backStackEntryCount > 0) {
            Log.i("MainActivity", "popping backstack")
            fm.popBackStack()
        } else {
            Log.i("MainActivity", "nothing on backstack, calling super")
            // Cleared before leaving, matching the Home button's behaviour.
            gConApp.needUpdate = false
            super.onBackPressed()
        }
    }
}
