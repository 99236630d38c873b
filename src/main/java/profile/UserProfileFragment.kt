/*
 * Shows one user's name and avatar: on each view creation it reads the user id from the arguments,
 * fetches the profile on Dispatchers.IO and fills the views, showing an error view with a retry on
 * failure.
 */
package profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.photo.IPhotoApi
import com.dorsatix.android.data.crabapi.profile.IProfileApi
import com.dorsatix.android.data.crabapi.profile.ProfileResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance
import utils.loadUrl

/** A user's profile: name and avatar. */
class UserProfileFragment : BaseFragment() {

    private val profileApi: IProfileApi by App.kodein.instance()
    private val photoApi: IPhotoApi by App.kodein.instance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_user_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadUser()
    }

    private fun loadUser() {
        // UserProfileScreen always sets this key; a fragment created without it fails here.
        val userId = requireArguments().getString(USER_ID_EXTRA)!!
        showProgress()
        GlobalScope.launch(viewContext) {
            val response = withContext(Dispatchers.IO) { profileApi.getUser(userId, null, null) }
            // When the view is gone by the time the request ends, the answer is dropped.
            val view = view ?: return@launch
            hideProgress()
            // Any response that is not a ProfileResponse shows the error view, with UNKNOWN_ERROR
            // for a non-ErrorResponse; retry reruns loadUser from the start, progress included.
            if (response !is ProfileResponse) return@launch showErrorView((response as? ErrorResponse)?.error ?: ErrorResponse.Code.UNKNOWN_ERROR, ::loadUser)
            view.findViewById<TextView>(R.id.name).text = response.result.fullName
            val avatar = view.findViewById<ImageView>(R.id.avatar)
            // Glide.with(avatar) ties the image request to the avatar view; a null avatar id shows
            // the placeholder drawable instead.
            response.result.avatarId?.let { Glide.with(avatar).loadUrl(photoApi.getImageLink(it)).into(avatar) }
                ?: avatar.setImageResource(R.drawable.ic_user_avatar_ph)
        }
    }

    companion object {
        const val USER_ID_EXTRA = "USER_ID_EXTRA"
    }
}
