/*
 * Shows a list of news items fetched from the server each time the screen resumes. On resume it
 * loads the first stored User asynchronously and posts its id and password to the "news" endpoint
 * through Volley. When the response grants access, it rebuilds newsList from the JSON array and
 * installs a fresh NewsAdapter with a fall-down layout animation. newsList is shared by reference
 * with every adapter created here, and each entry's rowType picks its row layout: 0 for news, 1
 * for the empty placeholder and 4 for the error row. A bottom navigation bar either returns Home,
 * clearing the back stack, or opens Settings.
 */
package tri.gcon.vk2lfuk2022.Activities.News

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject
import tri.gcon.vk2lfuk2022.Activities.Home
import tri.gcon.vk2lfuk2022.Activities.Settings
import tri.gcon.vk2lfuk2022.Library.EqualSpacingItemDecoration
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.User
import tri.gcon.vk2lfuk2022.R

class NewsActivity: UpdateActivity() {
    /**
     * The listener returns true for every id, including unmatched ones, so the tapped item is
     * always shown as selected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                gConApp.needUpdate = false
                val intent = Intent(this, Home::class.java)
                // With CLEAR_TOP, an existing Home in the task is brought forward and the
                // activities above it are closed, instead of a second Home being stacked; finish()
                // then removes this screen.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            }
            R.id.navigation_settings -> {
                // Settings opens on top without finishing this activity, so coming back triggers
                // onResume and a fresh download.
                startActivity(Intent(this, Settings::class.java))
            }
        }
        true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        findViewById<BottomNavigationView>(rs2022.R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        findViewById<RecyclerView>(rs2022.R.id.recycler).layoutManager = LinearLayoutManager(this)
        // newsList is still empty here, so no rows appear until downloadNews installs a new
        // adapter.
        findViewById<RecyclerView>(rs2022.R.id.recycler).adapter = NewsAdapter(newsList, this)
        findViewById<RecyclerView>(rs2022.R.id.recycler).addItemDecoration(EqualSpacingItemDecoration((10f).convertDPtoPX()))
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only on creation, so the list refreshes after returning
        // from Settings or another screen.
        downloadNews()
    }

    /**
     * The activity mutates this list in place, and each NewsAdapter keeps this same reference as
     * its items.
     */
    val newsList: MutableList<NewsObj> = ArrayList()
    private fun downloadNews() {
        val url = gConApp.settings.SERVER_URL() + "news"
        val params = JSONObject()

        val query = db.where(User::class.java)
        val results = query.findAllAsync()
        // The listener fires once results have loaded. Removing all listeners first makes the body
        // run only once per downloadNews call, even if User data changes later.
        results.addChangeListener {
            results.removeAllChangeListeners()
            // Without a stored User no request is sent, and only a toast is shown.
            if (results.size > 0) {
                params.put("user_id", results[0]!!.id)
                params.put("user_password", results[0]!!.password)
                val jsonObjectRequest = JsonObjectRequest(Request.Method.POST, url, params,
                    { response ->
                        Log.e("Response", response.toString())
                        // When access is false, both the list and the current adapter are left as
                        // they were.
                        val access = response.getBoolean("access")

                        if (access) {
                            // Clearing first drops the rows left over from the previous resume
                            // before the new ones are parsed.
                            newsList.clear()

                            val jsonArray = response.getJSONArray("news")
                            // Adds a placeholder row with rowType 1; since the list was just
                            // cleared, it is always added.
                            if (jsonArray.length() < 1) setupEmpty()

                            // Each object must carry all five keys, because getString and
                            // getBoolean throw on a missing one. For example, an array of 3
                            // objects yields 3 rows with rowType 0, while an empty array yields
                            // only the rowType 1 placeholder.
                            for (i in 0  until jsonArray.length()) {
                                val obj = jsonArray.getJSONObject(i)
                                val newsObj = NewsObj()
                                newsObj.startTime = obj.getString("start_time")
                                newsObj.text = obj.getString("text")
                                newsObj.type = obj.getString("type")
                                newsObj.read = obj.getBoolean("read")
                                newsObj.hyperlink = obj.getString("hyperlink")
                                newsObj.rowType = 0
                                newsList.add(newsObj)
                            }
                            val controller = AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down)
                            findViewById<RecyclerView>(rs2022.R.id.recycler).layoutAnimation = controller
                            // A new adapter is set instead of notifying the old one, so the
                            // scheduled layout animation plays over every row.
                            findViewById<RecyclerView>(rs2022.R.id.recycler).adapter = NewsAdapter(newsList, this)
                            findViewById<RecyclerView>(rs2022.R.id.recycler).scheduleLayoutAnimation()

                        }
                    },
                    {
                        // On a request error the error row is added only when the list is empty.
                        // If news from an earlier load is still in it, those rows are shown again
                        // instead.
                        setupError()
                        findViewById<RecyclerView>(rs2022.R.id.recycler).adapter = NewsAdapter(newsList, this)
                        findViewById<RecyclerView>(rs2022.R.id.recycler).scheduleLayoutAnimation()
                    })
                gConApp.mInstance.requestQueue.add(jsonObjectRequest)
            } else {
                createToast(getString(R.string.check_internet_connection))
            }
        }
    }

    /**
     * Both helpers add a single marker row only when the list is empty, so they never mix a
     * placeholder with news rows.
     */
    private fun setupEmpty() {
        if (newsList.size < 1) {
            val newsObj = NewsObj()
            newsObj.rowType = 1
            newsList.add(newsObj)
        }
    }
    private fun setupError() {
        if (newsList.size < 1) {
            val newsObj = NewsObj()
            newsObj.rowType = 4
            newsList.add(newsObj)
        }
    }

    override fun onBackPressed() {
        gConApp.needUpdate = false
        super.onBackPressed()
    }
}
