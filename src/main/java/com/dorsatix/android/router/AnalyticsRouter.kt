package com.dorsatix.android.router

import androidx.fragment.app.Fragment
import core.AppNavigator

/**
 * A screen to navigate to: it builds its fragment with the arguments it was given.
 */
abstract class Screen {
    abstract fun createFragment(): Fragment
}

/**
 * Holds the navigator of the resumed activity; commands sent while none is attached wait for it.
 */
class LifecycleNavigator {
    private var navigator: AppNavigator? = null
    private val pending = mutableListOf<(AppNavigator) -> Unit>()

    fun addListener(navigator: AppNavigator) {
        this.navigator = navigator
        pending.toList().also { pending.clear() }.forEach { it(navigator) }
    }

    fun removeListener() {
        navigator = null
    }

    fun execute(command: (AppNavigator) -> Unit) {
        navigator?.let(command) ?: pending.add(command)
    }
}

class AnalyticsRouter(private val navigator: LifecycleNavigator) {
    fun navigateTo(screen: Screen) = navigator.execute { it.navigateTo(screen) }

    fun exit() = navigator.execute { it.exit() }
}
