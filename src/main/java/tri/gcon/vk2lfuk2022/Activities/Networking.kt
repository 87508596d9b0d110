/*
 * Hosts the networking screens as fragments swapped into R.id.fragmentBox. onCreate chooses the
 * first fragment from the "start" extra: the participants module, the messages for a
 * participant_id, or the conversations list when the extra is missing or unmatched. That first
 * fragment is never put on the back stack. The public start methods replace the shown fragment,
 * and participant info, networking participants and (by default) messages push named back-stack
 * entries. onBackPressed pops those entries one at a time before leaving. downloadMessages
 * forwards a refresh only when a Messages fragment is the visible one.
 */
package tri.gcon.vk2lfuk2022.Activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import tri.gcon.vk2lfuk2022.Fragments.Networking.Conversations
import tri.gcon.vk2lfuk2022.Fragments.Networking.Messages
import tri.gcon.vk2lfuk2022.Fragments.Networking.ParticipantsModule
import tri.gcon.vk2lfuk2022.Fragments.Networking.ParticipantsNetworking
import tri.gcon.vk2lfuk2022.Fragments.Networking.PassiveParticipantFragment
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.R

class Networking : UpdateActivity() {
    /**
     * The listener returns false in every case, so the tapped item is not shown as selected; Home
     * clears needUpdate and brings Home forward with FLAG_ACTIVITY_CLEAR_TOP, and Settings opens
     * on top.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                gConApp.needUpdate = false
                val mIntent = Intent(this, Home::class.java)
                mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(mIntent)
                finish()
                return@OnNavigationItemSelectedListener false
            }
            R.id.navigation_settings -> {
                val mIntent = Intent(this, Settings::class.java)
                startActivity(mIntent)
                return@OnNavigationItemSelectedListener false
            }
        }
        false
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_networking)
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // Comparing the nullable extra with == is null-safe, so a missing "start" falls through to
        // the conversations list.
        if(intent.getStringExtra("start")=="participants"){
            startParticipantModule()
        }else if(intent.getStringExtra("start")=="message"){
            // participant_id defaults to 0 when absent, and backstack is false so back from this
            // first screen leaves the activity rather than emptying the container.
            startMessages(intent.getIntExtra("participant_id", 0), false)
        }else{
            startConversations()
        }
    }


    private fun startConversations(){
        val fConversations =  Conversations()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, fConversations)
        fragmentTransaction.isAddToBackStackAllowed
        fragmentTransaction.commit()
    }

    fun startParticipantModule(){
        val fParticipants = ParticipantsModule()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, fParticipants)
        fragmentTransaction.isAddToBackStackAllowed
        fragmentTransaction.commit()
    }

    /**
     * The arguments bundle is attached before commit so the fragment can read participant_id, and
     * the "aboutParticipant" entry lets back restore the previous fragment.
     */
    fun startParticipantInfo(participant_id: Int){
        val f =  PassiveParticipantFragment()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, f)
        fragmentTransaction.isAddToBackStackAllowed
        val bundle = Bundle()
        bundle.putInt("participant_id", participant_id)
        f.arguments = bundle
        fragmentTransaction.addToBackStack("aboutParticipant")
        fragmentTransaction.commit()

    }

    /**
     * When the visible fragment is anything other than Messages, or when none is visible, nothing
     * happens.
     */
    fun downloadMessages(){
        var visibleFragment = getVisibleFragment()
        when(visibleFragment){
            is Messages -> {
                visibleFragment.updateMessages()
            }
        }
    }

    /**
     * Walks every attached fragment and keeps the last visible one, returning null when none is
     * visible yet.
     */
    private fun getVisibleFragment():Fragment? {
        val fragmentManager = supportFragmentManager
        val fragments = fragmentManager.fragments
        var visibleFragment: Fragment? = null
        for (fragment in fragments) {
            if (fragment != null && fragment.isVisible) {
                visibleFragment = fragment
            }
        }
        return visibleFragment
    }

    fun startParticipantsWithNetworking(){
        val fParticipants = ParticipantsNetworking()
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, fParticipants)
        fragmentTransaction.isAddToBackStackAllowed
        fragmentTransaction.addToBackStack("participants")
        fragmentTransaction.commit()
    }

    /**
     * The id is passed as a String under "receiver_id"; for example, 42 becomes "42".
     */
    fun startMessages(participant_id: Int, backstack: Boolean = true){
        val fMessages =  Messages()
        val bundle = Bundle()
        bundle.putString("receiver_id", participant_id.toString())
        fMessages.arguments = bundle
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentBox, fMessages)
        fragmentTransaction.isAddToBackStackAllowed
        if(backstack) {
            fragmentTransaction.addToBackStack("messages")
        }
        fragmentTransaction.commit()
    }

    /**
     * Each press pops one entry; for example, after conversations, then networking participants,
     * then messages, two presses return to conversations and a third clears needUpdate and leaves.
     */
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) {
            Log.i("MainActivity", "popping backstack")
            fragmentManager.popBackStack()
        } else {
            Log.i("MainActivity", "nothing on backstack, calling super")
            gConApp.needUpdate = false
            super.onBackPressed()
        }
    }


}
