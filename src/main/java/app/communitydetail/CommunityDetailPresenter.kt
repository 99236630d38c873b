/*
 * Loads one community and its people for a detail screen, and runs join, leave and subscription
 * changes against it. Each call runs on Dispatchers.IO and is handled on the UI context. refresh
 * sets community, the state the other actions read, and then loads the neighbours. joinCommunity
 * therefore needs a finished refresh first, since community is lateinit. Every successful change
 * calls refresh again, so the screen shows the server's state rather than a local guess.
 */
package app.communitydetail

import android.os.Bundle
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.community.CommunityResponse
import com.dorsatix.android.data.crabapi.community.ICommunityApi
import com.dorsatix.android.data.crabapi.response.BaseResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.crabapi.services.NeighborsResponse
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.model.Subscriptions
import com.dorsatix.android.data.model.place.Community
import core.UiContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mvp.BasePresenter
import org.kodein.di.generic.instance

class CommunityDetailPresenter(private val communityId: String, val args: Bundle? = null) : BasePresenter() {

    private val api: ICommunityApi by App.kodein.instance()
    private val prefs: IPrefs by App.kodein.instance()
    /**
     * The JVM name keeps this property's setter from clashing with the public
     * setView(CommunityDetailView).
     */
    @set:JvmName("setScreenView")
    private var view: CommunityDetailView? by screenView()
    /**
     * Set by the view through onRequestLocation; it only counts once a community has loaded.
     */
    private var locationRequested = false

    lateinit var community: Community

    fun setView(view: CommunityDetailView) {
        this.view = view
    }

    /** A recreated view with nothing loaded yet (e.g. back from ManualPlaceScreen) asks again. */
    fun isLocationRequested() = locationRequested && ::community.isInitialized

    fun onRequestLocation(requested: Boolean) {
        locationRequested = requested
    }

    fun refresh() {
        // The first load shows the full loading progress, while later loads, such as after a join,
        // show the update progress.
        val isFirstLoad = !::community.isInitialized
        if (isFirstLoad) view?.showLoadingProgress() else view?.showUpdateProgress()
        GlobalScope.launch(UiContext.main()) {
            val response = withContext(Dispatchers.IO) { api.getCommunityInfo(communityId) }
            // Hides the same kind of progress chosen at the start, even if community was set in
            // the meantime.
            if (isFirstLoad) view?.hideLoadingProgress() else view?.hideUpdateProgress()
            when (response) {
                is CommunityResponse -> {
                    community = response.result
                    view?.showCommunity(community)
                    // People load only after the community itself succeeds, and their failure is
                    // reported separately.
                    loadPeople()
                }
                is ErrorResponse -> view?.showLoadError(response.error)
            }
        }
    }

    private fun loadPeople() {
        GlobalScope.launch(UiContext.main()) {
            when (val response = withContext(Dispatchers.IO) { api.getNeighbors(communityId) }) {
                is NeighborsResponse -> view?.showPeople(communityId, response.result.list, response.result.count)
                is ErrorResponse -> view?.showPeopleError(response.error)
            }
        }
    }

    /** A closed community gets a join request; joining an office makes it the user's workplace. */
    fun joinCommunity() {
        val place = prefs.CURRENT_PLACE
        // The current place's coordinates come first, then the last known position; either may
        // still be null.
        val latitude = place?.latitude ?: prefs.LAST_POSITION?.latitude
        val longitude = place?.longitude ?: prefs.LAST_POSITION?.longitude
        val isNewPosition = community.communityType == Community.CommunityTypeCode.OFFICE
        view?.showJoinProgress()
        GlobalScope.launch(UiContext.main()) {
            val response = withContext(Dispatchers.IO) {
                // A null isClosed counts as open.
                if (community.isClosed == true) {
                    api.joinToCommunityWithRequest(communityId, community.title, latitude, longitude, mapOf(), isNewPosition)
                } else {
                    // The open-community call takes non-null coordinates, so a missing one is sent
                    // as 0.0, whereas the request variant takes nulls.
                    api.joinToOpenCommunity(communityId, community.title, latitude ?: 0.0, longitude ?: 0.0, isNewPosition)
                }
            }
            view?.hideJoinProgress()
            // Success reloads the community, which shows the new membership.
            if (response is ErrorResponse) view?.showJoinError(response.error) else refresh()
        }
    }

    fun leaveCommunity() {
        view?.showLeaveProgress()
        GlobalScope.launch(UiContext.main()) {
            val response = withContext(Dispatchers.IO) { api.leaveCommunity(communityId) }
            view?.hideLeaveProgress()
            if (response is ErrorResponse) view?.showLeaveError(response.error) else refresh()
        }
    }

    fun subscribe(type: Subscriptions.SubscriptionType) {
        changeSubscription(true) { api.subscribe(communityId, type) }
    }

    fun unsubscribe(type: Subscriptions.SubscriptionType) {
        changeSubscription(false) { api.unsubscribe(communityId, type) }
    }

    /**
     * Subscribe and unsubscribe share this flow; the flag only picks which success callback the
     * view gets before the reload.
     */
    private fun changeSubscription(subscribe: Boolean, call: () -> BaseResponse) {
        view?.showUpdateProgress()
        GlobalScope.launch(UiContext.main()) {
            val response = withContext(Dispatchers.IO) { call() }
            view?.hideUpdateProgress()
            if (response is ErrorResponse) {
                view?.showMessageError(response.error)
            } else {
                if (subscribe) view?.onSubscribed() else view?.onUnsubscribed()
                refresh()
            }
        }
    }
}
