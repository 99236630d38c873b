package com.dorsatix.android.layers.main

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.dorsatix.android.App
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.BaseFragment
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.android.router.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

class ScreenFragment : BaseFragment() {
    var codes = ""
    var result: Intent? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        FrameLayout(inflater.context)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        codes = "$requestCode/$resultCode"
        result = data
    }
}

class NamedScreen(private val name: String) : Screen() {
    override fun createFragment() = ScreenFragment().apply { arguments = Bundle().apply { putString("NAME", name) } }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val router: AnalyticsRouter by App.kodein.instance()

    @Before
    fun detachOtherNavigators() = App.getLifecycleNavigator().removeListener()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun MainActivity.top() =
        supportFragmentManager.findFragmentById(R.id.activity_content_layout) as ScreenFragment

    private fun MainActivity.topName() = top().requireArguments().getString("NAME")

    /** Commands sent before the activity resumes wait for it. */
    private fun start(vararg screens: String): MainActivity {
        screens.forEach { router.navigateTo(NamedScreen(it)) }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
    }

    @Test
    fun waitingCommandsRunOnResumeAndExitGoesBackThenFinishes() {
        val activity = start("first", "second")
        assertEquals("second", activity.topName())
        router.exit()
        idle()
        assertEquals("first", activity.topName())
        repeat(2) { router.exit(); idle() }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun threeDsOutcomeReachesTheContentFragment() {
        val activity = start("pay")
        activity.onThreeDsResult("md1", "pa1")
        assertEquals("32459/32458", activity.top().codes)
        assertEquals("pa1", activity.top().result!!.getStringExtra("THREE_DS_PA_RES_EXTRA"))
        activity.onThreeDsError("declined")
        assertEquals("32459/32457", activity.top().codes)
        assertEquals("declined", activity.top().result!!.getStringExtra("THREE_DS_ERROR_MSG_EXTRA"))
    }

    @Test
    fun backIsHandledByTheScreen() {
        val activity = start("list", "detail")
        activity.onBackPressed()
        idle()
        assertEquals("list", activity.topName())
    }
}
