/*
 * Hosts the survey screens in one fragment container, showing either the survey list or, when the
 * intent names a specific survey, that survey's fragment directly. startSurveyFragment packs the
 * survey fields and the first stored User's id and password into fragment arguments, then pushes
 * the fragment onto the back stack. Back navigation and the home item both unwind that stack and
 * clear the app's update flag before leaving.
 */
package tri.gcon.vk2lfuk2022.Activities.Survey

import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.os.StrictMode.ThreadPolicy

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.BottomNavigationView.OnNavigationItemSelectedListener

import io.realm.kotlin.where

import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Settings
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.R

class SurveyActivity : UpdateActivity() {
    /**
     * Returning true for every item marks the tapped item as selected; home pops all back-stack
     * entries, starts Home with CLEAR_TOP so activities above an existing Home are closed, and
     * finishes this one.
     */
    private val mOnNavigationItemSelectedListener = OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                gConApp.setNeedUpdate(false)
                val i= Intent(this, Home::class.java)
                i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(i)
                finish()
            }
            R.id.navigation_settings -> {
                startActivity(Intent(this, Settings::class.java))
            }
        }
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // permitAll lifts every StrictMode thread-policy check here, so blocking disk or network
        // calls on this thread are not reported.
        val policy = ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        setContentView(R.layout.activity_survey)
        val navView = (findViewById<BottomNavigationView>(rs2022.R.id.navigation))
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // intent extras
        val b = intent.extras
        if (b != null) {
            // The survey fragment opens directly only when specific is true; id, name and time
            // must then be present, because the !! assertions throw otherwise.
            if (b.getBoolean("specific", false)) {
                val survey = SurveyListObj()
                survey.id = b.getString("id")!!
                survey.anonymous = b.getBoolean("anonymous")
                survey.isGame = b.getBoolean("isGame")
                survey.name = b.getString("name")!!
                survey.time = b.getString("time")!!
                survey.questionsCount = b.getInt("questions_count")
                // Go straight to fragment
                startSurveyFragment(survey)
            } else {
                startFirstFragment()
            }
        } else {
            startFirstFragment()
        }
    }

    /**
     * The list fragment is not added to the back stack, so pressing back while it shows leaves the
     * activity.
     */
    private fun startFirstFragment() {
        val firstFragment = SurveyListFragment()

        val transaction = supportFragmentManager.beginTransaction()

        transaction.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        )

        transaction.replace(R.id.fragmentBox, firstFragment)
        transaction.commit()
    }

    /**
     * Requires at least one User in db, since findFirst()!! throws otherwise.
     */
    fun startSurveyFragment(survey: SurveyListObj) {
        val secondFragment = SurveyFragment()

        val args = Bundle()
        args.putString("survey_id", survey.id)
        args.putBoolean("is_game", survey.isGame)
        args.putInt("count", survey.questionsCount)
        args.putString("name", survey.name)

        // Get user
        val user = db.where<User>().findFirst()!!
        args.putString("user_id", user.id.toString())
        args.putString("user_password", user.password)

        secondFragment.arguments = args

        val transaction = supportFragmentManager.beginTransaction()

        transaction.setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        )

        transaction.replace(R.id.fragmentBox, secondFragment)

        // Recording this transaction lets onBackPressed and the home item pop back to the previous
        // fragment.
        transaction.addToBackStack("Fragment")
        transaction.commit()
    }

    /**
     * Back pops one fragment entry if any exist; only with an empty stack does it clear the update
     * flag and fall through to the default behaviour, which finishes the activity.
     */
    override fun onBackPressed() {
        val fm = supportFragmentManager
        if (fm.backStackEntryCount > 0) {
            fm.popBackStack()
        } else {
            gConApp.setNeedUpdate(false)
            super.onBackPressed()
        }
    }
}
