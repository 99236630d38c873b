package com.dorsatix.android.layers.main

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorsatix.android.App
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.backend.TestBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: MainActivity on the backend stand-in, opening the community its intent names
 * (system property dorsatix.start.community, seeded here), and printing what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityStartTest {
    private val prefs: IPrefs by App.kodein.instance()

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun communityActionOpensTheCommunity() {
        val backend = TestBackend.stub.also { TestBackend.url }
        val communityId = System.getProperty("dorsatix.start.community", "start1")
        backend.put("users", """{"id": "starter", "full_name": "Ann"}""")
        backend.put("communities", """{"id": "$communityId", "title": "Green Yard", "type": {"code": "place"}}""")
        prefs.ACCESS_TOKEN = backend.login("starter")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        App.getLifecycleNavigator().removeListener()

        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setAction(MainActivity.Action.COMMUNITY.name).putExtra(MainActivity.COMMUNITY_ID_EXTRA, communityId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val end = System.currentTimeMillis() + 5000
        while ("Green Yard" !in texts(activity.window.decorView)) {
            check(System.currentTimeMillis() < end) { "not shown: " + texts(activity.window.decorView) }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println(texts(activity.window.decorView).filter { it.isNotBlank() }.joinToString("\n"))
    }
}
