package com.dorsatix.android.layers.main

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.dorsatix.android.data.crabapi.BaseCrabApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SiteDeepLinkActivityTest {
    private fun open(link: String) = Robolectric.buildActivity(SiteDeepLinkActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    @Test
    fun communityLinkOpensMainActivityOtherLinksAnotherApp() {
        val started = shadowOf(open("${BaseCrabApi.SITE_URL}/community/c7/")).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(MainActivity.Action.COMMUNITY.name, started.action)
        assertEquals("c7", started.getStringExtra("COMMUNITY_ID_EXTRA"))

        val page = "${BaseCrabApi.SITE_URL}/about/"
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse(page)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        val chooser = shadowOf(open(page)).nextStartedActivity
        val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("browser", target.component!!.packageName)
    }
}
