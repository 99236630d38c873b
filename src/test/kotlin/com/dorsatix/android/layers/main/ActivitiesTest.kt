/*
 * Drives MainActivity, SiteDeepLinkActivity, WebViewActivity and PinLockActivity under
 * Robolectric. ScreenFragment is a minimal named screen that records the last activity result it
 * receives. start() routes named ScreenFragment screens through the shared AnalyticsRouter before
 * MainActivity exists, then builds the activity and runs the main looper so the queued commands
 * apply. The tests then read the top fragment in the content layout, or the intents an activity
 * starts.
 */
package com.dorsatix.android.layers.main

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.BaseFragment
import com.dorsatix.android.layers.PinLockActivity
import com.dorsatix.android.layers.WebViewActivity
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.android.router.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class ScreenFragment(val name: String = "") : BaseFragment() {
    var result = ""

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Records requestCode/resultCode, then the PA_RES extra, or the error message when that
        // extra is absent; data must not be null.
        result = "$requestCode/$resultCode " + data!!.run { getStringExtra("THREE_DS_PA_RES_EXTRA") ?: getStringExtra("THREE_DS_ERROR_MSG_EXTRA") }
    }
}

@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {
    private val router: AnalyticsRouter by App.kodein.instance()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs every task queued on the main looper, so posted navigation commands take effect before
     * an assertion reads the screen.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.top() = supportFragmentManager.findFragmentById(R.id.activity_content_layout) as ScreenFragment

    private fun start(vararg names: String): MainActivity {
        // With the lifecycle navigator's listener removed, the screens are routed before any
        // activity exists. setup() brings MainActivity to resumed, and the test expects the queued
        // screens to apply then.
        App.getLifecycleNavigator().removeListener()
        names.forEach { router.navigateTo(object : Screen() { override fun createFragment() = ScreenFragment(it) }) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    @Test
    fun commandsWaitForResumeAndBackOrExitGoBackThenFinish() {
        val activity = start("first", "second")
        // Only the last routed screen is on top.
        assertEquals("second", activity.top().name)
        activity.onBackPressed()
        idle()
        assertEquals("first", activity.top().name)
        // From first, two more exits are needed before the activity finishes.
        repeat(2) { router.exit(); idle() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun threeDsOutcomeReachesTheContentFragment() {
        val activity = start("pay")
        activity.onThreeDsResult("md1", "pa1")
        // Both outcomes reach the top fragment with request code 32459. Success carries result
        // code 32458 and the PA_RES value; failure carries 32457 and the message.
        assertEquals("32459/32458 pa1", activity.top().result)
        activity.onThreeDsError("declined")
        assertEquals("32459/32457 declined", activity.top().result)
    }

    /**
     * Starts SiteDeepLinkActivity with a VIEW intent for link and returns the next intent it
     * started.
     */
    private fun openLink(link: Uri) = shadowOf(Robolectric.buildActivity(SiteDeepLinkActivity::class.java,
        Intent(Intent.ACTION_VIEW, link)).setup().get()).nextStartedActivity

    @Test
    fun siteLinkOpensItsCommunityOtherLinksAnotherApp() {
        val started = openLink(Uri.parse("${BaseCrabApi.SITE_URL}/community/c7/"))
        // A community path on the site opens MainActivity with action COMMUNITY and the id c7
        // taken from the path.
        assertEquals("${MainActivity::class.java.name} COMMUNITY c7",
            "${started.component!!.className} ${started.action} ${started.getStringExtra(MainActivity.COMMUNITY_ID_EXTRA)}")
        val page = Uri.parse("${BaseCrabApi.SITE_URL}/about/")
        // Any other site page resolves to the registered app named browser. The activity is
        // expected to start an intent that wraps, in EXTRA_INTENT, an intent aimed at that
        // package.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, page),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        assertEquals("browser", openLink(page).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.component!!.packageName)
    }

    @Test
    fun webViewOpensTheUrlUnderItsTitleAndBackCloses() {
        val url = "file:///terms.html"
        val intent = Intent(app, WebViewActivity::class.java).putExtra("URL_EXTRA", url).putExtra("TITLE_EXTRA", "Terms")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        // The page loaded comes from URL_EXTRA and the toolbar title from TITLE_EXTRA.
        assertEquals(url, shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertEquals("Terms", activity.findViewById<Toolbar>(R.id.toolbar).title)
        activity.findViewById<View>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun firstPinIsSetUpOnceConfirmedThenOnlyItUnlocks() {
        fun open() = Robolectric.buildActivity(PinLockActivity::class.java).setup().get()
        // Setting the text is enough to submit a PIN; no button is pressed.
        fun PinLockActivity.type(pin: String) = findViewById<EditText>(R.id.pin_input).setText(pin)
        open().apply {
            // Typing the PIN once sets it and typing it again confirms it, after which the lock
            // closes.
            type("1234")
            type("1234")
            assertTrue(isFinishing)
        }
        open().apply {
            // The PIN stays set for the next instance: a wrong one shows pin_wrong, and the stored
            // one closes the lock.
            type("9999")
            assertEquals(getString(R.string.pin_wrong), findViewById<TextView>(R.id.pin_title).text.toString())
            type("1234")
            assertTrue(isFinishing)
        }
    }
}
