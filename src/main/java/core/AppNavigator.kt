package core

import androidx.fragment.app.FragmentActivity
import com.dorsatix.android.router.Screen

/**
 * Runs navigation as fragment transactions in the activity's container: forward adds a screen to
 * the back stack, exit goes back one screen or finishes the activity.
 */
open class AppNavigator(private val activity: FragmentActivity, private val containerId: Int) {

    open fun navigateTo(screen: Screen) {
        activity.supportFragmentManager.beginTransaction()
            .replace(containerId, screen.createFragment())
            .addToBackStack(null)
            .commit()
    }

    open fun exit() {
        val fragmentManager = activity.supportFragmentManager
        if (fragmentManager.backStackEntryCount > 0) fragmentManager.popBackStack() else activity.finish()
    }
}
