/*
 * Callbacks through which the community detail presenter shows the community and its people,
 * progress for each kind of action, and the error of each.
 */
package app.communitydetail

import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.data.model.profile.Profile

interface CommunityDetailView {
    fun showCommunity(community: Community)
    fun showPeople(communityId: String, list: List<Profile>, count: Int)
    /**
     * Loading progress is for the first load; update progress covers reloads and subscription
     * changes.
     */
    fun showLoadingProgress()
    fun hideLoadingProgress()
    fun showUpdateProgress()
    fun hideUpdateProgress()
    fun showJoinProgress()
    fun hideJoinProgress()
    fun showLeaveProgress()
    fun hideLeaveProgress()
    fun showLoadError(error: ErrorResponse.Code)
    fun showJoinError(error: ErrorResponse.Code)
    fun showLeaveError(error: ErrorResponse.Code)
    fun showPeopleError(error: ErrorResponse.Code)
    fun showMessageError(error: ErrorResponse.Code)
    fun onSubscribed()
    fun onUnsubscribed()
}
