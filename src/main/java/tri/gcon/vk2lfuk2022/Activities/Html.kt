package tri.gcon.vk2lfuk2022.Activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import io.realm.RealmResults
import java.io.File
import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.Objects.HtmlObject
import tri.gcon.vk2lfuk2022.R

class Html : UpdateActivity() {
    /**
     * Home pops the whole fragment back stack, clears needUpdate and starts Home with
     * FLAG_ACTIVITY_CLEAR_TOP, so an existing Home instance is brought forward with the activities
     * above it finished; this activity also finishes itself. Settings is opened on top without
     * finishing this one.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                gConApp.needUpdate = false
                val mIntent = Intent(this, Home::class.java)
                mIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(mIntent)
                finish()
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_settings -> {
                val mIntent = Intent(this, Settings::class.java)
                startActivity(mIntent)
                return@OnNavigationItemSelectedListener true
            }
        }
        true
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html)
        // getStringExtra gives null when the extra is absent, and toString turns that into the
        // text "null", which the query below then matches against.
        val name = intent.getStringExtra("name").toString()
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webview).settings.allowContentAccess = true
        findViewById<WebView>(R.id.webview).settings.allowFileAccessFromFileURLs = false
        findViewById<WebView>(R.id.webview).settings.allowUniversalAccessFromFileURLs = false
        findViewById<WebView>(R.id.webview).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webview).settings.loadWithOverviewMode = true
        findViewById<WebView>(R.id.webview).settings.mediaPlaybackRequiresUserGesture = true
        findViewById<WebView>(R.id.webview).settings.setGeolocationEnabled(true)

        val realm = Realm.getDefaultInstance()
        var results: RealmResults<HtmlObject>? = null
        // findAllAsync returns at once, so the results are only read inside the change listener,
        // which fires when the query has run.
        results = realm.where(HtmlObject::class.java).equalTo("name", name).findAllAsync()
        results?.addChangeListener { it ->
            results?.removeAllChangeListeners()
            // With no matching record there is nothing to load, so a small page built from the
            // check_internet_connection string is shown instead.
            if(results?.size==0){
                val html = "<html><head><style type=\"text/css\">@font-face {font-family: Poppins;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Poppins;font-size: medium;}</style></head><body>"+getString(R.string.check_internet_connection)+"</body></html>"
                findViewById<WebView>(R.id.webview).loadDataWithBaseURL("", html, "text/html", "UTF-8", "")

            }else{
                val res = results!!.get(0)!!
                // The path is the "web" directory, then name, an underscore, the language number
                // and ".html"; for example, name "program" with language 2 gives
                // ".../web/program_2.html".
                if(File(applicationContext.getExternalFilesDir("web")?.absolutePath + "/" + res?.name + "_" + gConApp.settings.language + ".html").exists()){
                    findViewById<WebView>(R.id.webview).loadUrl("file:///"+applicationContext.getExternalFilesDir("web")?.absolutePath + "/" + res?.name + "_" + gConApp.settings.language + ".html")
                    // Language 2 picks title_2 and any other value picks title_1; the title is
                    // only set when the file exists.
                    findViewById<TextView>(R.id.top_title).text = if (gConApp.settings.language == 2) res?.title_2 else res?.title_1
                    // The record's zoom flag drives all three zoom settings.
                    findViewById<WebView>(R.id.webview).settings.builtInZoomControls = res?.zoom!!
                    findViewById<WebView>(R.id.webview).settings.setSupportZoom(res.zoom!!)
                    findViewById<WebView>(R.id.webview).settings.displayZoomControls = res.zoom!!
                }else{
                    val html = "<html><head><style type=\"text/css\">@font-face {font-family: Poppins;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Poppins;font-size: medium;}</style></head><body>"+getString(R.string.check_internet_connection)+"</body></html>"
                    findViewById<WebView>(R.id.webview).loadDataWithBaseURL("", html, "text/html", "UTF-8", "")
                }
            }
            try{
            // The client is installed inside the listener, after the first load has been started,
            // and from then on it handles clicked links.
            findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                    val internalLinkIndex = url.lowercase()?.indexOf("gcon://")
                    if(internalLinkIndex!=-1) {
                        // drop the "gcon://" prefix and the last character
                        val linkedName =  url.substring(6+1, url.length-1)
                        // Each internal link starts a new Html instance stacked on this one, so
                        // back returns to the previous page.
                        val intent = Intent(this@Html, Html::class.java)
                        intent.putExtra("name", linkedName)
                        startActivity(intent)
                        return true
                    }else{
                        // Every other URL goes to whichever app handles ACTION_VIEW, and the
                        // WebView itself never navigates.
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(i)
                        return true
                    }
                }
            }
            }catch (ex: Exception){}
        }
    }

    override fun onBackPressed() {
        // The shared needUpdate flag is cleared before the default handling finishes the activity.
        gConApp.needUpdate = false
        super.onBackPressed()
    }

}
