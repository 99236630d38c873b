/*
 * Hosts all screens in activity_content_layout and gives the router an AppNavigator on that
 * container. On a fresh start it picks the screen from the intent's action and id extra. When the
 * user is logged in, it first loads the user's own profile off the main thread and stores that id
 * as CHAT_USER_ID. Only then does it commit the chosen screen.
 */
package com.dorsatix.android.layers.main

import android.os.Bundle
import app.chat.ChatScreen
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.profile.IProfileApi
import com.dorsatix.android.data.crabapi.profile.ProfileResponse
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.ThreeDsActivity
import community.CommunityScreen
import core.AppNavigator
import core.UiContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance
import profile.UserProfileScreen

/** The app's start: hosts the screens and opens the one its intent's action names. */
class MainActivity : ThreeDsActivity() {

    enum class Action { USER, COMMUNITY, CHAT }

    private val prefs: IPrefs by App.kodein.instance()
    private val profileApi: IProfileApi by App.kodein.instance()

    /** With a token, the signed-in profile loads before the screen opens, so that the screen knows the user's ids. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // After a recreation, the fragment manager restores the screens, so no new start screen is
        // added.
        if (savedInstanceState != null) return
        // The action is matched to the enum by name. An unknown or missing action, or a missing
        // extra, leaves screen null, and no screen is added.
        val screen = when (Action.values().find { it.name == intent.action }) {
            Action.USER -> intent.getStringExtra(USER_ID_EXTRA)?.let { UserProfileScreen(it) }
            Action.COMMUNITY -> intent.getStringExtra(COMMUNITY_ID_EXTRA)?.let { CommunityScreen(it) }
            Action.CHAT -> intent.getStringExtra(CHAT_ID_EXTRA)?.let { ChatScreen(it) }
            null -> null
        }
        // GlobalScope is not tied to this activity, so the coroutine can finish after it is
        // destroyed; the isDestroyed check below covers that.
        GlobalScope.launch(UiContext.main()) {
            if (prefs.IS_LOGGED_IN) {
                // The request runs on the IO dispatcher; the id is stored only when the response
                // is a ProfileResponse.
                val response = withContext(Dispatchers.IO) { profileApi.getUserSelf() }
                // The backend's chat users carry the id of their app user (session.ChatSession.toUserId).
                if (response is ProfileResponse) prefs.CHAT_USER_ID = response.result.id
            }
            if (screen == null || isDestroyed) return@launch
            // commitAllowingStateLoss lets the commit happen even when the coroutine resumes after
            // the state was saved.
            supportFragmentManager.beginTransaction().replace(R.id.activity_content_layout, screen.createFragment()).commitAllowingStateLoss()
        }
    }

    /**
     * Commands go to an AppNavigator that works on the same container the start screen uses.
     */
    override fun createRouter() = AppNavigator(this, R.id.activity_content_layout)

    companion object {
        const val USER_ID_EXTRA = "USER_ID_EXTRA"
        const val COMMUNITY_ID_EXTRA = "COMMUNITY_ID_EXTRA"
        const val CHAT_ID_EXTRA = "CHAT_ID_EXTRA"
    }
}
