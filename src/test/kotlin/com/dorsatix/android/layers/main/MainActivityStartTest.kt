/*
 * Runs the app's start path. It seeds a community and a user, signs in by setting only an access
 * token, grants fine location, and launches MainActivity with the COMMUNITY action for start1. It
 * then polls the visible text until the community title appears, prints every shown text, and
 * checks the title and that USER_ID was filled in.
 */
package com.dorsatix.android.layers.main

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorsatix.android.App
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.backend.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start (README): opens a community on the backend stand-in, prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    /**
     * Collects the non-blank text of shown TextViews, depth first; a view that is not shown drops
     * its whole subtree.
     */
    private fun texts(view: View): List<String> = if (!view.isShown) emptyList() else when (view) {
        is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun communityActionOpensTheCommunity() {
        BackendStub.shared.put("communities", """{"id": "start1", "title": "Green Yard"}""")
        BackendStub.shared.put("users", """{"id": "starter", "full_name": "Sam"}""")
        val prefs = App.kodein.direct.instance<IPrefs>().apply { ACCESS_TOKEN = BackendStub.shared.login("starter") }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val intent = Intent(app, MainActivity::class.java).setAction(MainActivity.Action.COMMUNITY.name)
            .putExtra(MainActivity.COMMUNITY_ID_EXTRA, "start1")
        val screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().window.decorView
        // Up to 100 rounds, each running the main looper and sleeping 50 ms while the title is
        // missing, which is about 5 s at most; rounds after the title appears do nothing.
        repeat(100) { if ("Green Yard" !in texts(screen)) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) } }
        println(texts(screen).joinToString("\n"))
        assertTrue("Green Yard" in texts(screen))
        // Only the token was set, so the user id is expected to be filled in from the signed-in
        // user.
        assertEquals("starter", prefs.USER_ID)
    }
}
