/*
 * Opens a user profile, passing the id under the key UserProfileFragment reads.
 */
package profile

import androidx.core.os.bundleOf
import com.dorsatix.android.router.Screen

class UserProfileScreen(private val userId: String) : Screen() {
    override fun createFragment() = UserProfileFragment().apply { arguments = bundleOf(UserProfileFragment.USER_ID_EXTRA to userId) }
}
