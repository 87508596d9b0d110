/*
 * Builds the home screen: a grid of menu buttons in up to four rows, each wired to a click
 * listener that starts another screen, opens a web page or shows a dialog of links. onCreate sets
 * a full-screen layout, calls createButtons to size and place the buttons, then reports any crash
 * text passed in the launching intent. The listener factories for news, support chat and
 * networking keep the button they were given in a field. onResume's checkNewNotification reads
 * those fields to choose which counters to request and then shows the returned counts as alerts on
 * those buttons. Server calls go through the app's shared Volley queue and identify the user by
 * the first stored User record.
 */
package tri.gcon.vk2lfuk2022.Activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import org.json.JSONObject

import tri.gcon.vk2lfuk2022.Activities.News.NewsActivity
import tri.gcon.vk2lfuk2022.Activities.SupportChat.OrganizerChat
import tri.gcon.vk2lfuk2022.Activities.Survey.SurveyActivity
import tri.gcon.vk2lfuk2022.Library.ScreenHelper
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.R
import tri.gcon.vk2lfuk2022.UI.MenuButton
import tri.gcon.vk2lfuk2022.UI.extrasButton

/**
 * checkActivation, createToast and db are used here but are not declared in this class.
 */
class Home : UpdateActivity() {

    /**
     * Read once, when the activity object is constructed; createButtons and openInteractiveWebview
     * use this field, while most other methods call gConApp.getSettings() again at the time they
     * run.
     */
    var settings = gConApp.getSettings()
    /**
     * Every button built by createButtons is appended here, including the index-0 button, which is
     * placed in no row.
     */
    var buttons: MutableList<MenuButton> = ArrayList()
    /**
     * These three fields are set by openNews, openSupportChat and openNetworking when the listener
     * is built, not when it is clicked. Each stays null if its button index is never created, and
     * checkNewNotification treats null as "leave this counter out of the request".
     */
    var newsButton: MenuButton? = null
    var contactButton: MenuButton? = null
    var networkingButton: MenuButton? = null

    /**
     * Each access runs findViewById again, so these getters work only after setContentView in
     * onCreate has inflated activity_home.
     */
    private val row1: LinearLayout get() = findViewById(R.id.row1)
    private val row2: LinearLayout get() = findViewById(R.id.row2)
    private val row3: LinearLayout get() = findViewById(R.id.row3)
    private val row4: LinearLayout get() = findViewById(R.id.row4)

    /**
     * Stores the button for checkNewNotification. Each click clears the button's alert before
     * opening NewsActivity, so the badge stays gone until a later counter response sets it again.
     */
    private fun openNews(button: MenuButton): View.OnClickListener {
        newsButton = button
        return View.OnClickListener {
            val intent = Intent(this, NewsActivity::class.java)
            newsButton!!.offAlert()
            startActivity(intent)
        }
    }

    /**
     * Same pattern as openNews for the support chat: the button is remembered as contactButton and
     * its alert is cleared on each click before OrganizerChat starts.
     */
    private fun openSupportChat(button: MenuButton): View.OnClickListener {
        contactButton = button
        return View.OnClickListener {
            val intent = Intent(this, OrganizerChat::class.java)
            contactButton!!.offAlert()
            startActivity(intent)
        }
    }

    /**
     * Side effects happen at build time, not click time: the button is recorded and the
     * networking_button setting is set to true. The click opens Networking only when
     * checkActivation() returns true, and unlike openNews it leaves the alert count on the button.
     */
    private fun openNetworking(button: MenuButton): View.OnClickListener {
        networkingButton = button
        gConApp.getSettings().networking_button = true
        return View.OnClickListener {
            if (checkActivation()) {
                val intent = Intent(this, Networking::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Opens Networking with start=participants, again only when checkActivation() returns true.
     */
    private fun openParticipantPassive(): View.OnClickListener {
        return View.OnClickListener {
            if (checkActivation()) {
                val intent = Intent(this, Networking::class.java)
                intent.putExtra("start", "participants")
                startActivity(intent)
            }
        }
    }

    /**
     * Sets the personal setting to true as soon as the listener is built; each click then opens
     * Programme with start=personal and no activation check.
     */
    private fun openPersonal(): View.OnClickListener {
        gConApp.getSettings().personal = true
        return View.OnClickListener {
            val intent = Intent(this, Programme::class.java)
            intent.putExtra("start", "personal")
            startActivity(intent)
        }
    }

    /**
     * survey_activation is read once, when the listener is built, and chooses which listener is
     * returned. If true, each click needs checkActivation() to return true; if false, the click
     * opens SurveyActivity directly. Changing the setting later does not affect a listener that is
     * already attached.
     */
    private fun openSurvey(): View.OnClickListener {
        return if (gConApp.getSettings().survey_activation) {
            View.OnClickListener {
                if (checkActivation()) {
                    val intent = Intent(this, SurveyActivity::class.java)
                    startActivity(intent)
                }
            }
        } else {
            View.OnClickListener {
                val intent = Intent(this, SurveyActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Opens WebViewActivity with the given url and title passed as extras.
     */
    private fun openURLWebview(url: String, title: String): View.OnClickListener {
        return View.OnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            startActivity(intent)
        }
    }

    /**
     * Credentials are read from settings.user at click time, so settings.user must be non-null
     * then. For example, DB_NAME demo and user id 7 give a URL of the form
     * …/mobile/demo/interactive?user_id=7&user_password=… .
     */
    private fun openInteractiveWebview(): View.OnClickListener {
        return View.OnClickListener {
            if (checkActivation()) {
                val intent = Intent(this, WebViewActivity::class.java)
                val params = "user_id=" + settings.user!!.id + "&user_password=" + settings.user!!.password
                val url = "https://admin.event-platform.example/mobile/" + settings.DB_NAME + "/interactive?" + params
                // The query carries the user's password, so only the part before it is logged
                Log.e("URL", url.substringBefore("?"))
                val title = getString(R.string.title_interactive)
                intent.putExtra("url", url)
                intent.putExtra("title", title)
                startActivity(intent)
            }
        }
    }

    /**
     * Asks the server whether a given survey may be taken before opening it. As in openSurvey,
     * survey_activation is read when the listener is built; when it is false the click opens the
     * general SurveyActivity and surveyId is not used.
     */
    private fun openSpecificSurvey(surveyId: Int): View.OnClickListener {
        return if (gConApp.getSettings().survey_activation) {
            View.OnClickListener {
                if (checkActivation()) {
                    val url = gConApp.getSettings().SERVER_URL() + "survey"
                    val params = JSONObject()
                    // Expects at least one stored User; the first record supplies the id and
                    // password.
                    val query = db.where(User::class.java)
                    val user = query.findAll()[0]!!
                    params.put("user_id", user.id)
                    params.put("user_password", user.password)
                    params.put("survey_id", surveyId)
                    // The response is checked at three levels. Top-level access false does
                    // nothing, survey access false shows the completed toast, and in_time false
                    // shows the not-running toast. Only when all three are true is SurveyActivity
                    // started with specific=true and the survey's fields copied into extras.
                    val req = JsonObjectRequest(Request.Method.POST, url, params, Response.Listener<JSONObject> { response ->
                        Log.e("Survey-Response", response.toString())
                        if (response.getBoolean("access")) {
                            val survey = response.getJSONObject("survey")
                            if (survey.getBoolean("access")) {
                                if (survey.getBoolean("in_time")) {
                                    val surveyIntent = Intent(this, SurveyActivity::class.java)
                                    surveyIntent.putExtra("specific", true)
                                    surveyIntent.putExtra("anonymous", survey.getBoolean("anonymous"))
                                    surveyIntent.putExtra("id", survey.getString("id"))
                                    surveyIntent.putExtra("isGame", survey.getBoolean("is_game"))
                                    surveyIntent.putExtra("name", survey.getString("name"))
                                    surveyIntent.putExtra("time", survey.getString("time_to"))
                                    surveyIntent.putExtra("questions_count", survey.getInt("questions_count"))
                                    startActivity(surveyIntent)
                                } else {
                                    val message = getString(R.string.toast_survey_not_running)
                                    createToast(message)
                                }
                            } else {
                                val message = getString(R.string.toast_survey_completed)
                                createToast(message)
                            }
                        }
                    }, Response.ErrorListener {
                        val message = getString(R.string.check_internet_connection)
                        createToast(message)
                    })
                    // The request runs asynchronously on the app-wide queue, and Volley delivers
                    // the listeners later on the main thread.
                    gConApp.mInstance.requestQueue.add(req)
                }
            }
        } else {
            View.OnClickListener {
                val intent = Intent(this, SurveyActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Sizes and places the rows and menu buttons. It must run after setContentView because it
     * reaches the rows through findViewById.
     */
    fun createButtons() {
        // programme_activation is read on every click here, unlike openSurvey. When it is false
        // the programme opens directly; when it is true it opens only if checkActivation() returns
        // true. Both branches send start=program.
        val openProgram = View.OnClickListener {
            if (!gConApp.getSettings().programme_activation) {
                val intent = Intent(this, Programme::class.java)
                intent.putExtra("start", "program")
                startActivity(intent)
            } else {
                if (checkActivation()) {
                    val intent = Intent(this, Programme::class.java)
                    intent.putExtra("start", "program")
                    startActivity(intent)
                }
            }
        }

        val openTimeline = View.OnClickListener {
            val intent = Intent(this, Programme::class.java)
            intent.putExtra("start", "timeline")
            startActivity(intent)
        }

        // These listeners differ only in the start extra passed to Programme.
        val openPosters = View.OnClickListener {
            val intent = Intent(this, Programme::class.java)
            intent.putExtra("start", "posters")
            startActivity(intent)
        }

        val openActiveParticipants = View.OnClickListener {
            val intent = Intent(this, Programme::class.java)
            intent.putExtra("start", "activeParticipants")
            startActivity(intent)
        }


        // The result is read by position, so indices 0 to 4 must keep the order width, height,
        // side margin, bottom margin, row margin.
        val sizes = ScreenHelper.GetButtonSize(windowManager, settings)
        val buttonWidth = sizes.get(0)
        val buttonHeight = sizes.get(1)
        val sideMargin = sizes.get(2)
        val bottomMargin = sizes.get(3)
        val rowMargin = sizes.get(4)

        // The casts assume each row's parent in activity_home is a RelativeLayout; any other
        // parent type throws ClassCastException here.
        var row1Params = row1.layoutParams as RelativeLayout.LayoutParams
        val row2Params = row2.layoutParams as RelativeLayout.LayoutParams
        val row3Params = row3.layoutParams as RelativeLayout.LayoutParams
        var row4Params = row4.layoutParams as RelativeLayout.LayoutParams

        // Every row gets the same bottom margin and the same left indent.
        row1Params.bottomMargin = bottomMargin
        row1Params.leftMargin = rowMargin

        row2Params.bottomMargin = bottomMargin
        row2Params.leftMargin = rowMargin

        row3Params.bottomMargin = bottomMargin
        row3Params.leftMargin = rowMargin

        row4Params.bottomMargin = bottomMargin
        row4Params.leftMargin = rowMargin

        // With nine buttons only three rows are filled. row4 is set to GONE, so it takes no space,
        // and row3 is pinned to the parent's bottom in its place.
        if (settings.buttons == 9) {
            row4.visibility = View.GONE
            row3Params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }


        // Assigning layoutParams back makes each row apply the changed margins and rule and
        // request a new layout.
        row1.layoutParams = row1Params
        row2.layoutParams = row2Params
        row3.layoutParams = row3Params
        row4.layoutParams = row4Params


        // The range is inclusive, so buttons = 9 runs i from 0 to 9 and builds ten buttons. Index
        // 0 matches no branch in either when, so it gets no listener and joins no row, while
        // indices 1 to 9 fill rows 1 to 3, three per row. With buttons = 12, indices 10 to 12 also
        // fill row4.
        for (i in 0..settings.buttons) {

            val button = MenuButton(this@Home)

            val params = LinearLayout.LayoutParams(buttonWidth, buttonHeight)
            // View ids start at 1 for index 0, so button i has id i + 1.
            button.id = i + 1

            // The first button of each row gets no left margin
            if(!(i==1 || i==4 || i==7 || i==10)) {
                // Every other index is spaced from its left neighbour by sideMargin.
                params.leftMargin = sideMargin
            }
            button.layoutParams = params

            // Looks up the drawable button_<i> by name. getIdentifier returns 0 when no such
            // drawable exists, and setBackgroundResource(0) then leaves the button with no
            // background.
            val drawableResource = resources.getIdentifier("button_" + i, "drawable", this.packageName)

            button.setBackgroundResource(drawableResource)
            // The factories for 9 and 10 receive the button itself, so checkNewNotification can
            // later set alerts on it.
            when (i) {

                1 -> button.setOnClickListener(openProgram)
                2 -> button.setOnClickListener(openHtml("workshopy"))
                3 -> button.setOnClickListener(openActiveParticipants)
                4 -> button.setOnClickListener(openHtml("motolska-mile"))
                5 -> button.setOnClickListener(openHtml("noc-fakulty"))
                6 -> button.setOnClickListener(openHtml("misto-konani"))
                7 -> button.setOnClickListener(openHtml("partneri"))
                8 -> button.setOnClickListener(openHtml("informace"))
                9 -> button.setOnClickListener(openNetworking(button))
                10 -> button.setOnClickListener(openNews(button))
                11 -> button.setOnClickListener(openPosters)
                12 -> button.setOnClickListener(openSurvey())

            }

            buttons.add(button)

            // Each row takes three consecutive indices: 1–3, 4–6, 7–9 and 10–12. Any index outside
            // 1..12 is added to no row.
            when (i) {
                1 -> findViewById<LinearLayout>(R.id.row1).addView(button)
                2 -> findViewById<LinearLayout>(R.id.row1).addView(button)
                3 -> findViewById<LinearLayout>(R.id.row1).addView(button)
                4 -> findViewById<LinearLayout>(R.id.row2).addView(button)
                5 -> findViewById<LinearLayout>(R.id.row2).addView(button)
                6 -> findViewById<LinearLayout>(R.id.row2).addView(button)
                7 -> findViewById<LinearLayout>(R.id.row3).addView(button)
                8 -> findViewById<LinearLayout>(R.id.row3).addView(button)
                9 -> findViewById<LinearLayout>(R.id.row3).addView(button)
                10 -> findViewById<LinearLayout>(R.id.row4).addView(button)
                11 -> findViewById<LinearLayout>(R.id.row4).addView(button)
                12 -> findViewById<LinearLayout>(R.id.row4).addView(button)
            }

        }
    }

    /**
     * Runs after onCreate and every time the screen returns to the foreground, so alert counts are
     * refreshed whenever the user comes back from another screen.
     */
    override fun onResume() {
        super.onResume()
        checkNewNotification()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must come before setContentView; Android throws if a window feature
        // is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_home)
        // Must follow setContentView because the row getters search the inflated layout. It also
        // sets the button fields that onResume reads next.
        createButtons()

        // Any extras lead to a sendCrash call, but nothing is sent unless uncaughtException holds
        // non-empty text.
        val extras = intent.extras
        if (extras != null) {
            sendCrash(extras.getString("uncaughtException"))
        }
    }

    /**
     * Posts the error text with the first stored user's id to the crash endpoint and ignores both
     * the response and any network error. An exception while building the request, such as having
     * no stored User, is caught and dropped, so it does not reach onCreate.
     */
    fun sendCrash(error: String?) {
        try {
            if (!error.isNullOrEmpty()) {
                val url = gConApp.getSettings().SERVER_URL() + "crash"
                val params = JSONObject()
                val query = db.where(User::class.java)
                val user = query.findAll()[0]!!
                params.put("user_id", user.id)
                params.put("error", error)
                val req = JsonObjectRequest(Request.Method.POST, url, params, Response.Listener<JSONObject> { }, Response.ErrorListener { })
                gConApp.mInstance.requestQueue.add(req)
            }
        } catch (e: Exception) {
        }
    }


    /**
     * Returns the system navigation_bar_height dimension in pixels. It returns 0 when the platform
     * does not define that resource, because getIdentifier returns 0 for an unknown name.
     */
    fun getNavigationBarHeight(context: Context): Int {
        val resources = context.resources
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    /**
     * Requests unread counts only for counters whose button field is set. For example, with only
     * the news button built, the body carries user_id, user_password and news=true.
     */
    private fun checkNewNotification() {
        try {
            val url = gConApp.getSettings().SERVER_URL() + "counters"
            val params = JSONObject()
            val realm = Realm.getDefaultInstance()
            val query = realm.where(User::class.java)
            val results = query.findAll()
            // With no stored User the request is skipped entirely.
            if (results.size > 0) {
                params.put("user_id", results[0]!!.id)
                params.put("user_password", results[0]!!.password)
                if (newsButton != null) params.put("news", true)
                if (contactButton != null) params.put("support", true)
                if (networkingButton != null) params.put("networking", true)
                val req = JsonObjectRequest(Request.Method.POST, url, params, Response.Listener<JSONObject> { response ->
                    Log.e("Response", response.toString())
                    // A count is applied only when its key is present, and the matching button
                    // field must be non-null at that point.
                    if (response!!.getBoolean("access")) {
                        if (response.has("news")) newsButton!!.setAlert(response.getInt("news"))
                        if (response.has("support")) contactButton!!.setAlert(response.getInt("support"))
                        if (response.has("networking")) networkingButton!!.setAlert(response.getInt("networking"))
                    }
                }, Response.ErrorListener {
                })
                gConApp.mInstance.requestQueue.add(req)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Opens the Html screen with the page name in the name extra; the same factory serves both the
     * grid buttons and the extras dialogs.
     */
    private fun openHtml(htmlName: String): View.OnClickListener {
        return View.OnClickListener {
            val intent = Intent(this, Html::class.java)
            intent.putExtra("name", htmlName)
            startActivity(intent)
        }
    }

    /**
     * Each click inflates a fresh dialog_extras view into a new untitled Dialog with a transparent
     * window background, fills its title and buttons_box, and shows it. The openExtras factories
     * differ only in the title and the entries.
     */
    private fun openExtras1(button: MenuButton): View.OnClickListener {
        return View.OnClickListener {
            val dialog = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            //close button
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            dialog.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_1)

            // openNetworking runs each time this dialog opens, so networkingButton is replaced by
            // the button passed here and networking_button is set again. In every extras dialog,
            // only the last entry passes true as the final argument.
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, "Networking", openNetworking(button), false))
            // Survey 1 goes through the server check in openSpecificSurvey before anything opens.
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, "Dotazník spokojenosti", openSpecificSurvey(1), true))

            dialog.show()
        }
    }

    private fun openExtras2(): View.OnClickListener {
        return View.OnClickListener {
            val dialog = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            //close button
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            dialog.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_2)

            // Mixes external links, opened in another app through openURL, with local pages opened
            // through openHtml.
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras2_1), openURL("https://www.congress-site.example/preliminary-scientific-programme"), false))
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras2_2), openHtml("Programmeataglance"), false))
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras2_3), openURL("https://www.congress-site.example/pbld"), false))
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras2_4), openURL("https://www.congress-site.example/workshops"), true))

            dialog.show()
        }
    }

    private fun openExtras3(): View.OnClickListener {
        return View.OnClickListener {
            val dialog = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            //close button
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            dialog.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_3)

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras3_1), openHtml("Prague"), false))
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras3_2), openHtml("Czechrepublic"), true))

            dialog.show()
        }
    }

    private fun openExtras4(): View.OnClickListener {
        return View.OnClickListener {
            val dialog = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            //close button
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            dialog.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_4)

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras4_1), openHtml("Publictransportation"), false))
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras4_2), openHtml("Goodtoknow"), false))
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras4_3), openHtml("Visarequirements"), true))

            dialog.show()
        }
    }

    private fun openExtras5(): View.OnClickListener {
        return View.OnClickListener {
            val dialog = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            //close button
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            dialog.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_5)

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras5_1), openURL("https://www.facebook.com/ExampleCongress/?ref=bookmarks"), false))
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras5_2), openURL("https://twitter.com/ExampleCongress"), false))
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras5_3), openURL("https://www.instagram.com/examplecongress/"), true))

            dialog.show()
        }
    }

    private fun openExtras6(): View.OnClickListener {
        return View.OnClickListener {
            val dialog = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.setContentView(view)
            //close button
            dialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener { dialog.dismiss() }
            dialog.setOnCancelListener { dialog.dismiss() }
            dialog.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_6)

            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras6_1), openHtml("Oursocieties"), false))
            dialog.findViewById<LinearLayout>(R.id.buttons_box).addView(extrasButton(this, getString(R.string.extras6_2), openURL("https://www.wfsahq.org/get-involved/donate"), true))

            dialog.show()
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it. Uri.parse does no validation, so a
     * malformed string is passed on as it is.
     */
    private fun openURL(url: String): View.OnClickListener {
        return View.OnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
        }
    }

}
