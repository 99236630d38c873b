package com.dorsatix.android.layers.main

import android.os.Bundle
import app.chat.ChatScreen
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.ThreeDsActivity
import community.CommunityScreen
import core.AppNavigator
import profile.UserProfileScreen

/** The app's start: hosts the screens and opens the one its intent's action names. */
class MainActivity : ThreeDsActivity() {

    enum class Action { USER, COMMUNITY, CHAT }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState != null) return
        val screen = when (Action.values().find { it.name == intent.action }) {
            Action.USER -> intent.getStringExtra(USER_ID_EXTRA)?.let { UserProfileScreen(it) }
            Action.COMMUNITY -> intent.getStringExtra(COMMUNITY_ID_EXTRA)?.let { CommunityScreen(it) }
            Action.CHAT -> intent.getStringExtra(CHAT_ID_EXTRA)?.let { ChatScreen(it) }
            null -> null
        } ?: return
        supportFragmentManager.beginTransaction().replace(R.id.activity_content_layout, screen.createFragment()).commit()
    }

    override fun createRouter() = AppNavigator(this, R.id.activity_content_layout)

    companion object {
        const val USER_ID_EXTRA = "USER_ID_EXTRA"
        const val COMMUNITY_ID_EXTRA = "COMMUNITY_ID_EXTRA"
        const val CHAT_ID_EXTRA = "CHAT_ID_EXTRA"
    }
}
