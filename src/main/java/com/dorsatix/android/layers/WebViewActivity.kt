/*
 * Standalone screen that loads the URL from URL_EXTRA into a WebView with JavaScript and DOM
 * storage on, and shows TITLE_EXTRA as the toolbar title. The hardware back key steps back through
 * the page history and closes the activity once there is none, and the toolbar back button closes
 * the activity at once.
 */
package com.dorsatix.android.layers

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.toolbar.ThemeGoBackToolbar
import com.dorsatix.android.layers.toolbar.ToolbarBackButton
import views.ViewIds

class WebViewActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        findViewById<ToolbarBackButton>(ViewIds.backButton).setOnClickListener { onBackClick(this) }
        // If TITLE_EXTRA is missing, null is passed as the title.
        findViewById<ThemeGoBackToolbar>(ViewIds.toolbar).setTitle(intent.getStringExtra("TITLE_EXTRA"))
        // A plain WebViewClient makes links open inside this WebView instead of an external
        // browser.
        findViewById<WebView>(ViewIds.webView).webViewClient = WebViewClient()
        findViewById<WebView>(ViewIds.webView).settings.domStorageEnabled = true
        findViewById<WebView>(ViewIds.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(ViewIds.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        // URL_EXTRA is required, and a missing extra throws here.
        findViewById<WebView>(ViewIds.webView).loadUrl(intent.getStringExtra("URL_EXTRA")!!)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Each back press pops one page. On the first page, the activity finishes.
            if (findViewById<WebView>(ViewIds.webView).canGoBack()) {
                findViewById<WebView>(ViewIds.webView).goBack()
                return true
            }
            finish()
        }
        // Reached after finish() too, so the default back handling still runs.
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        private fun onBackClick(activity: WebViewActivity) {
            activity.finish()
        }
    }

}
