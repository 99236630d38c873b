package com.dorsatix.android.layers

import android.content.Intent
import android.webkit.WebView
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.toolbar.ThemeGoBackToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    @Test
    fun opensTheUrlUnderItsTitleAndBackCloses() {
        val url = File.createTempFile("page", ".html").apply { writeText("<p>Terms</p>") }.toURI().toString()
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("URL_EXTRA", url).putExtra("TITLE_EXTRA", "Terms of use")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        assertEquals(url, shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("Terms of use", activity.findViewById<ThemeGoBackToolbar>(R.id.toolbar).title)
        activity.findViewById<android.view.View>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
    }
}
