/*
 * Shows the web page named by the "url" extra in a WebView, under the title from the "title"
 * extra. The "zoom" flag switches zoom controls on or off. onCreate sets up the WebView, starts
 * the load, and installs a WebViewClient that keeps link taps inside the view and replaces a
 * failed load with a short HTML message. The back key steps through the WebView's history and
 * closes the activity when no history is left. The bottom navigation goes to Home or Settings, and
 * each path calls gConApp.setNeedUpdate(false).
 */
package tri.gcon.vk2lfuk2022.Activities

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.google.android.material.bottomnavigation.BottomNavigationView

import tri.gcon.vk2lfuk2022.Library.UpdateActivity
import tri.gcon.vk2lfuk2022.Library.gConApp
import tri.gcon.vk2lfuk2022.R

class WebViewActivity : UpdateActivity() {

    /**
     * Each read calls findViewById again, so these getters work only after setContentView.
     */
    private val webview: WebView get() = findViewById(R.id.webview)
    private val top_title: TextView get() = findViewById(R.id.top_title)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        // The non-null assertion throws if the launching Intent has no "url" extra.
        val uri = intent.getStringExtra("url")!!
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        webview.webChromeClient = WebChromeClient()
        webview.settings.javaScriptEnabled = true
        webview.settings.allowFileAccess = true
        webview.settings.allowFileAccessFromFileURLs = false
        webview.settings.allowUniversalAccessFromFileURLs = false
        webview.settings.allowFileAccess = true
        webview.settings.loadWithOverviewMode = true
        webview.settings.mediaPlaybackRequiresUserGesture = true
        webview.settings.setGeolocationEnabled(true)
        webview.loadUrl(uri)
        // A missing title becomes the text "null".
        val title = intent.getStringExtra("title").toString()
        top_title.text = title
        // Without the extra this is false, so zoom and its on-screen controls stay off.
        val zoom = intent.getBooleanExtra("zoom", false)
        webview.settings.builtInZoomControls = zoom
        webview.settings.setSupportZoom(zoom)
        webview.settings.displayZoomControls = zoom
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                view.loadUrl(request.url.toString())
                // Returning false lets the WebView handle the URL itself instead of handing it to
                // another app.
                return false
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Builds a small page around the connection string resource; it is loaded with a
                // null base URL.
                val err = "<html><body><div align=\"center\" >" +
                        getString(R.string.check_internet_connection) +
                        "</body></html>"
                webview.loadDataWithBaseURL(null, err, "text/html",  "UTF-8", null)
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Only the press of the back key is handled; returning true consumes it, so the default
        // back handling does not run for it.
        if (event.action == KeyEvent.ACTION_DOWN) when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (webview.canGoBack()) {
                    webview.goBack()
                } else {
                    gConApp.setNeedUpdate(false)
                    finish()
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Runs only when back reaches the activity without onKeyDown consuming it.
     */
    override fun onBackPressed() {
        gConApp.setNeedUpdate(false)
        super.onBackPressed()
    }

    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                // Drops every fragment back-stack entry before leaving for Home.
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
                // Here the settings path also calls setNeedUpdate(false), which the discussion
                // screen's listener does not do.
                gConApp.setNeedUpdate(false)
                startActivity(intent)
            }
        }
         // Returning true marks the tapped item as selected.
         true
    }
}
