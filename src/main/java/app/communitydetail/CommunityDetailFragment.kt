/*
 * Shows one community's detail screen. The presenter hands a Community to showCommunity, which
 * sets the text, images and visibility of every card and button and then builds a tab strip from
 * the sections that ended up visible. Selecting a tab hides the other tabs' section views; the
 * community, products and services tabs also add or show a child list fragment tagged with the
 * tab's name, which frameFragmentsMap finds again later. Each section view keeps a tag saying
 * whether showCommunity left it visible, and tab changes restore sections from it. The selected
 * tab's name goes into the presenter's args, so the next refresh selects that tab again.
 */
package app.communitydetail

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.bumptech.glide.Glide
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.crabapi.photo.IPhotoApi
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.model.Subscriptions
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.data.model.profile.Profile
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.LocationFragment
import com.dorsatix.android.layers.RecyclerFrameFragment
import com.freshchat.consumer.sdk.Freshchat
import com.freshchat.consumer.sdk.FreshchatMessage
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import catalog.ProductsFragment
import catalog.ServicesFragment
import kotlinx.android.synthetic.main.fragment_community_detail.*
import navigation.CommunityFragment
import navigation.MapArgs
import org.kodein.di.generic.instance
import utils.DateFormatter
import util.bindText
import utils.DimensionUtils
import util.fromHtml
import util.isTextFitting
import utils.loadUrl
import util.setCollapsedText
import util.shareLink
import util.shareQrLink
import util.showConversation
import extensions.showToast
import viewstyle.applyBackground
import viewstyle.applyTextColorRes
import viewutils.setTopPadding
import java.lang.ref.WeakReference

class CommunityDetailFragment : LocationFragment(), CommunityDetailView, View.OnClickListener,
    PopupMenu.OnMenuItemClickListener {

    /**
     * Must be assigned before onCreateView, which calls setView on it; reading it earlier throws
     * UninitializedPropertyAccessException. Most rendering code reads the current community back
     * from it.
     */
    lateinit var mPresenter: CommunityDetailPresenter

    private val photoApi: IPhotoApi by App.kodein.instance()
    private val prefs: IPrefs by App.kodein.instance()
    /**
     * Held weakly so this fragment never keeps a dismissed popup alive. It starts empty, so every
     * dismiss call is a no-op until showPromoPopup stores a window.
     */
    private var stockPopupRef: WeakReference<PopupWindow?> = WeakReference(null)
    /**
     * Each lambda looks its child fragment up by tag at call time and gives null until
     * showTabContent has added one under that tag. Only community, products and services are keys,
     * so containment in this map decides which tabs get a list fragment.
     */
    val frameFragmentsMap = hashMapOf<Tab, () -> RecyclerFrameFragment?>(
        Tab.community to {childFragmentManager.findFragmentByTag(Tab.community.name) as RecyclerFrameFragment?},
        Tab.products to {childFragmentManager.findFragmentByTag(Tab.products.name) as RecyclerFrameFragment?},
        Tab.services to {childFragmentManager.findFragmentByTag(Tab.services.name) as RecyclerFrameFragment?},
    )
    /**
     * One shared instance is needed: setupTabs removes and re-adds the listener, and TabLayout
     * removes a listener only when it is the same object that was added.
     */
    private val tabListener by lazy {
        TabSelectedListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The presenter gets this view before the layout exists, so it must not touch views until
        // onViewCreated has run.
        mPresenter.setView(this)
        return inflater.inflate(R.layout.fragment_community_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Location is asked for only when the presenter has no request marked. The request is
        // marked before tryRequestGeo, and onLocationReady passes false after refreshing.
        if (!mPresenter.isLocationRequested()) {
            mPresenter.onRequestLocation(true)
            tryRequestGeo()
        }
        // Callers that open this screen as a root can hide the back button with this argument. It
        // defaults to false when missing.
        if (requireArguments().getBoolean("HIDE_BACK_BUTTON_EXTRA", false)) {
            toolbar_back_button.visibility = View.GONE
        }
    }

    override fun onLocationReady() {
        // Data is reloaded once location is known, so distances can be computed for this position.
        mPresenter.refresh()
        mPresenter.onRequestLocation(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // A popup left showing after the view is gone would be anchored to a detached button.
        stockPopupRef.get()?.dismiss()
    }

    private fun onRetryClick(view: View) {
        mPresenter.refresh()
    }

    @SuppressLint("SetTextI18n")
    override fun showCommunity(community: Community) {
        // Presenter callbacks can arrive after the fragment is detached; without a context,
        // getString and Glide would fail.
        if (context == null) return

        if(community.deleted) {
            // A deleted community shows the error screen with a deleted-community message and
            // returns before any card is filled.
            val error = ErrorResponse.Code.SERVER_ERROR.apply {
                message = getString(R.string.community_deleted)
            }
            showError(error)
            return
        }

        // A refresh starts from the sections that setupTabs recorded as visible, so the sections
        // that the chosen tab hid are recorded again as this community shows them.
        Tab.values().forEach { it.showRecordedSections() }

        // All four are reset first, and the status checks below turn on only the one that applies.
        // The become-admin button is turned on again further down for unverified communities.
        community_become_admin_btn.visibility = View.GONE
        submitted_info.visibility = View.GONE
        join_in_community_button.visibility = View.GONE
        chats_card.visibility = View.GONE

        when(community.memberStatus) {
            // Null and REJECTED both count as not a member. A null isClosed counts as open, so
            // only isClosed == true shows the private label.
            Community.MemberStatus.ACCEPTED -> submitted_info.visibility = View.VISIBLE
            null, Community.MemberStatus.REJECTED -> {
                join_in_community_button.visibility = View.VISIBLE
                join_in_community_button.setOnClickListener(this)

                status_in_community_label.text = if (community.isClosed == true)
                    getString(R.string.private_community)
                else
                    getString(R.string.open_community)
            }
            else -> {}
        }
        // The status label is overwritten only for confirmed members. Other statuses keep the open
        // or private text, or whatever the last call left there.
        if (community.memberStatus == Community.MemberStatus.CONFIRMED) {
            when(community.communityType) {
                Community.CommunityTypeCode.PROVIDER -> {
                    status_in_community_label.text = getString(R.string.you_are_subscribed)
                }
                Community.CommunityTypeCode.OFFICE -> {
                    status_in_community_label.text = getString(R.string.you_are_employee)
                }
                Community.CommunityTypeCode.PLACE, Community.CommunityTypeCode.EVENT -> {
                    status_in_community_label.text = getString(R.string.you_are_member)
                }
            }
        }

        place_title.bindTitle(community.title, community.isVerified)
        user_count_label.text = community.membersCount.toString()
        // A null distance becomes 0 and hides the label, and so does an exact 0. Only a positive
        // distance is formatted.
        if ((community.place?.distance ?: 0f) > 0f) {
            distance_label.text = DateFormatter.formatDistance(requireContext(), community.place?.distance!!)
            distance_label.visibility = View.VISIBLE
        } else {
            distance_label.visibility = View.GONE
        }
        // Events get a bold prefix line above the address title. Other types show the plain title.
        if (community.address != null && community.communityType == Community.CommunityTypeCode.EVENT) {
            address_label.text =
                fromHtml("<b>" + getString(R.string.event_address_prefix) + "</b><br>" + community.address.title)
            address_label.visibility = View.VISIBLE

        } else if (community.address != null) {
            address_label.text = community.address.title
            address_label.visibility = View.VISIBLE
        } else {
            address_label.visibility = View.GONE
            // With no address the map button is dimmed by a translucent white background. onClick
            // also refuses to navigate without an address, so the button does nothing.
            map_button.setBackgroundColor(Color.parseColor("#66FFFFFF"))
            // View.setForeground is only available from API 23 on, so older devices get just the
            // dimmed background.
            if (Build.VERSION.SDK_INT >= 23)
                map_button.foreground = ColorDrawable(Color.parseColor("#99FFFFFF"))
        }
        community.description?.let {
            // Posted so the label has its measured width when isTextFitting runs in
            // setSubtitleText.
            subtitle_label.post {
                setSubtitleText(it)
            }
        } ?: run {
            subtitle_label.visibility = View.GONE
        }


        // setup views
        chats_card.setupView(community)
        products_card.setupView(community)
        services_card.setupView(community)
        people_card.setupView(community)
        providers_card.setupView(community)
        wall_card.setupView(community)
        linked_community_card.setupView(community)
        parent_community_card.setupView(community)
        event_menu_layout.setupView(community)
        video_contact_view.setupWithLifecycle(lifecycle, community)
        partner_providers_view.setupView(community)
        event_date_interval_view.setupView(community)
        top_event_service_view.setupView(community)

        val placeType = community.place?.type
        val btnColor = placeType?.backgroundColor
        // The place type's colour string goes through Color.parseColor, and the accent colour is
        // the fallback. If the context is gone by then, `return` leaves showCommunity completely,
        // and nothing after this is rendered.
        if (placeType != null && btnColor != null) {
            place_image.setBackgroundColor(Color.parseColor(btnColor))
        } else {
            place_image.setBackgroundColor(
                ContextCompat.getColor(context ?: return, R.color.colorAccent))
        }
        if(community.placeType!=null){
            place_type_label.visibility = View.VISIBLE
            place_type_label.text = community.placeType
        }else{
            place_type_label.visibility = View.INVISIBLE
        }

        // Image priority: community photo cropped to fill, then the place type icon kept whole,
        // then a placeholder drawable. EVENT communities match no placeholder branch and keep
        // whatever image was set before.
        if (community.photoId != null) {
            place_image.scaleType = ImageView.ScaleType.CENTER_CROP
            Glide.with(context ?: return)
                .loadUrl(photoApi.getImageLink(community.photoId))
                .into(place_image)
        } else if (community.place?.type?.iconId != null) {
            place_image.scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(context ?: return)
                .loadUrl(photoApi.getImageLink(community.place?.type?.iconId!!))
                .into(place_image)
        } else when {
            community.communityType == Community.CommunityTypeCode.PLACE-> {
                place_image.setImageResource(R.drawable.img_place_ph)
            }
            community.communityType == Community.CommunityTypeCode.PROVIDER
            || community.communityType == Community.CommunityTypeCode.OFFICE -> {
                place_image.setImageResource(R.drawable.img_organization_ph)
            }
        }

        // Binding happens only while call_button has no click listener, so these buttons stay
        // bound to the first community shown. Later refreshes do not rebind them.
        if (!call_button.hasOnClickListeners()) {
            call_button.bind(community)
            goto_web_button.bind(community)
            write_button.bind(community)
            map_button.setOnClickListener(this)
        }

        web_forms.setupView(community)
        updateOptionsMenu(community)
        // Service communities hide their content sections from non-confirmed users, and everyone
        // else sees them.
        if (community.isServiceCommunity && community.memberStatus != Community.MemberStatus.CONFIRMED) {
            news_button.visibility = View.GONE
            static_page_button.visibility = View.GONE
            actions_layout.visibility = View.GONE
            subtitle_label.visibility = View.GONE
        } else {
            news_button.visibility = View.VISIBLE
            actions_layout.visibility = View.VISIBLE
            subtitle_label.visibility = if (community.description != null) View.VISIBLE else View.GONE
            static_page_button.visibility = View.VISIBLE
        }
        // These two checks run after the service-community block, so they decide the final
        // visibility of both buttons. A null newsCount still shows the news button, and only an
        // explicit 0 hides it.
        if(community.newsCount == null || community.newsCount?.toInt() != 0) {
            news_button.visibility = View.VISIBLE
        } else {
            news_button.visibility = View.GONE
        }
        if(community.static != null) {
            static_page_button.visibility = View.VISIBLE
        } else {
            static_page_button.visibility = View.GONE
        }

        when (community.communityType) {
            Community.CommunityTypeCode.PLACE -> {
                join_in_community_button.text = getString(R.string.join_place)
            }
            Community.CommunityTypeCode.EVENT -> {
                join_in_community_button.text = getString(R.string.join_event)
            }
            Community.CommunityTypeCode.PROVIDER -> {
                join_in_community_button.text = getString(R.string.subscribe_upon_provider)
            }
            Community.CommunityTypeCode.OFFICE -> {
                join_in_community_button.text = getString(R.string.join_org_button)
            }
        }

        // Offices never offer becoming an admin. Any other unverified community shows the button,
        // whose click sends a support chat message.
        if (!community.isVerified && community.communityType != Community.CommunityTypeCode.OFFICE) {
            community_become_admin_btn.visibility = View.VISIBLE
            community_become_admin_btn.setOnClickListener {
                sendBecomeAdminMessage(community, it)
            }
        }

        if(community.logoId != null){
            Glide.with(place_logo).loadUrl(photoApi.getImageLink(community.logoId))
                .into(place_logo)
        } else {
            place_logo.visibility = View.GONE
        }

        // The state title decides whether the schedule line appears. The boolean scheduleState
        // only picks the colour: open when true, closed when false.
        if (community.scheduleStateTitle.isNullOrEmpty().not()) {
            place_schedule_state.visibility = View.VISIBLE
            place_schedule_state.text = community.scheduleStateTitle
            place_schedule_state.applyTextColorRes(if (community.scheduleState) {
                R.color.place_schedule_state_open
            } else {
                R.color.place_schedule_state_close
            })
        } else {
            place_schedule_state.visibility = View.GONE
        }
        schedule_view.setupExpandableContent(community.schedule)

        news_button.setupExpandableContent(community)
        static_page_button.setupExpandableContent(community)

        // Must run after every section above has its visibility set: setupTabs records those
        // visibilities and builds tabs only for sections that are visible.
        setupTabs(community)

        // Posted so the join button's visibility is final and laid out before the popup is
        // anchored to it.
        view?.post { showPromoPopupDeferred(community) }
        sale_contract_view.setupView(community.provider?.saleContract)
        // Price is shown only for providers with a positive price. A missing provider or price
        // counts as 0 and hides the label.
        if (community.type?.code == Community.CommunityTypeCode.PROVIDER && (community.provider?.priceFrom() ?: 0f) > 0f) {
            price_from_label.visibility = View.VISIBLE
            price_from_label.text = community.provider!!.printablePriceFrom()
        } else {
            price_from_label.visibility = View.GONE
        }
    }

    override fun showJoinError(error: ErrorResponse.Code) {
        // The second argument passes whether the failure is AUTH_ERROR, and the reference gives
        // the error screen's action, here retrying the join.
        showError(error, error == ErrorResponse.Code.AUTH_ERROR, ::onJoinClick)
    }

    override fun showLeaveError(error: ErrorResponse.Code) {
        showError(error, error == ErrorResponse.Code.AUTH_ERROR, ::onLeaveClick)
    }

    override fun showPeopleError(error: ErrorResponse.Code) {
        // A failed people load removes the card instead of showing an error screen.
        people_card.visibility = View.GONE
    }

    override fun showMessageError(error: ErrorResponse.Code) {
        showToast(error.message)
    }

    override fun showLoadError(error: ErrorResponse.Code) {
        showError(error, error == ErrorResponse.Code.AUTH_ERROR, ::onRetryClick)
    }

    override fun showUpdateProgress() {
        showLoading()
    }

    override fun showLoadingProgress() {
        showLoading()
    }

    override fun showJoinProgress() {
        showLoading(R.raw.glow_loading, message = getString(R.string.joining_to_group_wait))
    }

    override fun hideJoinProgress() {
        // Each hide call clears the loading or error overlay through hideError, whichever progress
        // it follows.
        hideError()
    }

    override fun hideLeaveProgress() {
        hideError()
    }

    override fun hideLoadingProgress() {
        hideError()
    }

    override fun showLeaveProgress() {
        showLoading(R.raw.glow_loading, message = getString(R.string.leave_community_loading))
    }

    override fun hideUpdateProgress() {
        hideError()
    }

    override fun showPeople(communityId: String, list: List<Profile>, count: Int) {
        people_card.setPeople(communityId, mPresenter.community.communityType, list, count)
    }

    override fun onUnsubscribed() {}
    override fun onSubscribed() {}

    override fun onClick(view: View) {
        // Navigation to the map needs an address, so a click on the dimmed button with no address
        // falls through and does nothing.
        if (view.id == R.id.map_button && mPresenter.community.address != null) {
            router.navigateTo(
                MapArgs(
                    placeId = mPresenter.community.organizationId,
                    address = mPresenter.community.address!!
                )
            )
        } else if (view.id == R.id.join_in_community_button) {
            // The promo popup hangs off the join button, so it is closed before the join request
            // starts.
            stockPopupRef.get()?.dismiss()
            mPresenter.joinCommunity()
        }
    }

    private fun setSubtitleText(text: String) {
        // The label can be gone by the time the posted call runs, if the view was destroyed in
        // between.
        if (subtitle_label == null) return
        subtitle_label.bindText(text)
        // Text that overflows the label is collapsed to 4 lines with the full text kept.
        if (subtitle_label.isTextFitting().not()) {
            subtitle_label.setCollapsedText(4, text)
        }
    }

    private fun onJoinClick(v: View) {
        mPresenter.joinCommunity()
    }

    private fun onLeaveClick(v: View) {
        mPresenter.leaveCommunity()
    }

    /**
     * Builds the tab strip from what showCommunity left visible. Call it after all section
     * visibilities are set.
     */
    private fun setupTabs(community: Community) {
        // hide all fragments
        childFragmentManager.beginTransaction().apply {
            for (frameKey in frameFragmentsMap.keys) {
                frameFragmentsMap[frameKey]?.invoke()?.let {frame ->
                    hide(frame)
                }
            }
        }.commit()
        // remove all tabs; the listener is removed first, so the tab that the first addTab
        // selects does not overwrite the stored tab.
        tabs_layout.removeOnTabSelectedListener(tabListener)
        tabs_layout.removeAllTabs()
        // add tabs
        val allSectionIds = Tab.values().map { it.getSectionIds() }.flatten()
        // Each section view found gets a tag that is true if it is visible now.
        // showRecordedSections and the tab listener later restore only views tagged true. Ids with
        // no view in the layout are skipped.
        allSectionIds.forEach { (requireView().findViewById<View>(it) ?: return@forEach).also {
            it.setTag(R.id.tabs_community_detail_tag_key, it.visibility == View.VISIBLE)
        } }
        // allSections always gets a tab. Every other tab appears only if at least one of its
        // section views is visible, so a community without products gets no products tab.
        Tab.values().filter {
            if (it == Tab.allSections) true else it.getSectionIds().any {
                requireView().findViewById<View>(it).visibility == View.VISIBLE
            }
        }.forEach {
            // Each tab is inserted at position 0, so the strip ends up in reverse enum order. With
            // every tab present, left to right: community, products, services, wall, aboutUs,
            // allSections.
            tabs_layout.addTab(tabs_layout.newTab().also { tabItem ->
                tabItem.setText(it.getTitleRes(community))
                tabItem.tag = it
            }, 0)
        }
        // Re-attached only after all tabs exist, so building the strip does not trigger tab
        // filtering.
        tabs_layout.addOnTabSelectedListener(tabListener)

        // if there is target select - select this tab
        mPresenter.args?.let {
            // The stored name is written by onTabSelected from tab.name, so valueOf matches it.
            // Tab.valueOf throws for a name that is not a constant.
            it.getString("SELECT_TAB_EXTRA")?.let {
                Tab.valueOf(it)
            }?.let { tab ->
                for (i in 0..tabs_layout.tabCount) {
                    val tabItem = tabs_layout.getTabAt(i)
                    if (tabItem?.tag == tab) {
                        // Selecting is posted so it runs after this layout pass and goes through
                        // the re-attached listener.
                        tabs_layout.post {
                            selectTab(tabItem)
                        }
                        break
                    }
                }
            }
        }
    }

    private fun selectTab(tab: TabLayout.Tab) {
        tab.select()
    }

    /** Shows again this tab's sections that setupTabs recorded as visible. */
    private fun Tab.showRecordedSections() = getSectionIds().mapNotNull { view?.findViewById<View>(it) }
        .filter { it.getTag(R.id.tabs_community_detail_tag_key) == true }.forEach { it.visibility = View.VISIBLE }

    /**
     * Only confirmed members get the options menu. With a subscriptions object, exactly one of
     * subscribe and unsubscribe stays visible, depending on the posts flag. Without one, both are
     * hidden.
     */
    private fun updateOptionsMenu(community: Community) {
        toolbar_options_menu.visibility  = View.VISIBLE
        if (community.memberStatus == Community.MemberStatus.CONFIRMED) {
            toolbar_options_menu.setupMenu(R.menu.community_detail_menu_member, this)
            if (community.subscriptions == null) {
                toolbar_options_menu.popupMenu.menu.findItem(R.id.subscribe_posts).isVisible = false
                toolbar_options_menu.popupMenu.menu.findItem(R.id.unsubscribe_posts).isVisible = false
            } else if (community.subscriptions.posts) {
                toolbar_options_menu.popupMenu.menu.findItem(R.id.subscribe_posts).isVisible = false
            } else {
                toolbar_options_menu.popupMenu.menu.findItem(R.id.unsubscribe_posts).isVisible = false
            }
        } else {
            toolbar_options_menu.visibility  = View.GONE
        }
    }

    /**
     * Returns true for every item, so the click counts as handled even for ids not listed here.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.leave_community -> {
                mPresenter.leaveCommunity()
            }
            R.id.share_link ->
                shareLink(item.title.toString(), "${BaseCrabApi.SITE_URL}/community/${mPresenter.community.id}/", mPresenter.community.title)
            R.id.share_qr_link ->
                shareQrLink(item.title.toString(), "${BaseCrabApi.SITE_URL}/community/${mPresenter.community.id}/qr")
            R.id.subscribe_posts ->
                mPresenter.subscribe(Subscriptions.SubscriptionType.POST)
            R.id.unsubscribe_posts ->
                mPresenter.unsubscribe(Subscriptions.SubscriptionType.POST)
        }
        return true
    }

    private fun sendBecomeAdminMessage(community: Community, v: View) {
        // The stored flag makes sure Freshchat is initialised once, before the first message is
        // sent.
        if (!prefs.IS_FRESHCHAT_INITIALIZED) {
            App.initFreshchat()
            prefs.IS_FRESHCHAT_INITIALIZED = true
        }

        // The string resource is a format with two slots, filled with the community's title and
        // then its id.
        val message =
            String.format(
                requireContext().getString(R.string.become_admin_msg_to_chat),
                community.title, community.id
            )
        val msg = FreshchatMessage()
            .setTag("become_admin")
            .setMessage(message)
        // The message and the conversation opened next share the "become_admin" tag, so the user
        // lands in the conversation that holds the message.
        Freshchat.sendMessage(requireContext(), msg)

        requireContext().showConversation("become_admin")
    }

    private fun showPromoPopupDeferred(community: Community) {
        showPromoPopup(join_in_community_button, community)
    }

    private fun showPromoPopup(anchor: View?, community: Community) {
        // Any earlier popup is closed first, so at most one stays referenced by stockPopupRef.
        stockPopupRef.get()?.dismiss()
        // A popup appears only for a community with a promo, and only while the join button is
        // visible, which means a non-member.
        if (community.promo != null && anchor !=null && anchor.visibility == View.VISIBLE) {
            val popupWidth = DimensionUtils.dpToPx(requireContext(), 273)
            val popupHeight = DimensionUtils.dpToPx(requireContext(), 166)
            // showAsDropDown measures x from the anchor's left edge. Example at density 3 on a
            // 1080 px wide screen with a 48 px start margin: popupWidth is 819, so x = 540 - 409 -
            // 48 = 83. If the button starts at its margin from the screen edge, that centres the
            // popup on screen.
            val horizontalOffset =
                (join_in_community_button.layoutParams as ConstraintLayout.LayoutParams).marginStart
            val popupView = LayoutInflater.from(context)!!
                .inflate(R.layout.community_stock_popup, view as ViewGroup, false)
            popupView.applyBackground(
                VectorDrawableCompat.create(requireContext().resources, R.drawable.community_stock_popup_bg, null)
            )
            popupView.findViewById<MaterialButton>(R.id.btn_close).setOnClickListener(::dismissPromoPopup)
            popupView.findViewById<TextView>(R.id.title_label).text = community.promo.title
            PopupWindow(popupView, popupWidth, popupHeight).also {
                // Touches outside the popup dismiss it, as do the close button, a join click and
                // onDestroyView.
                it.isOutsideTouchable = true
                it.showAsDropDown(
                    join_in_community_button,
                    requireContext().resources.displayMetrics.widthPixels / 2 - popupWidth / 2 - horizontalOffset,
                    0,
                    Gravity.BOTTOM
                )
            }.let {
                stockPopupRef = WeakReference(it)
            }
        }
    }

    private fun dismissPromoPopup(view: View) {
        stockPopupRef.get()?.dismiss()
    }

    companion object {}

    /**
     * Each constant has one title per community type and the ids of the views it owns. allSections
     * owns none: selecting it shows every recorded section.
     */
    enum class Tab(private val titleRes: Int, private val providerTitleRes: Int, private val officeTitleRes: Int, private val eventTitleRes: Int, private val sectionIds: List<Int>) {
        allSections(R.string.community_all_sections, R.string.community_all_sections, R.string.community_all_sections, R.string.community_all_sections, listOf()),
        aboutUs(R.string.about_us_tab, R.string.about_us_tab, R.string.about_us_tab, R.string.info, listOf(R.id.actions_layout, R.id.linked_community_card, R.id.subtitle_label, R.id.parent_community_card, R.id.news_button, R.id.static_page_button, R.id.schedule_view, R.id.web_forms, R.id.place_image, R.id.chats_card, R.id.event_menu_layout, R.id.join_in_community_button, R.id.address_label, R.id.user_count_label, R.id.distance_label, R.id.status_in_community_label, R.id.submitted_info, R.id.video_contact_view, R.id.partner_providers_view)),
        wall(R.string.wall_menu, R.string.wall_menu, R.string.wall_menu, R.string.wall_menu, listOf(R.id.wall_card)),
        services(R.string.services_on_territory_tab, R.string.services_tab, R.string.services_tab, R.string.services_on_territory_tab, listOf(R.id.services_card, R.id.providers_card, R.id.top_event_service_view)),
        products(R.string.menu_tab, R.string.menu_tab, R.string.menu_tab, R.string.menu_tab, listOf(R.id.products_card)),
        community(R.string.community, R.string.subscribers_tab, R.string.employers_tab, R.string.community, listOf(R.id.people_card));

        /**
         * Picks the title for the community's type. For example, the community tab reads as
         * subscribers for providers and employers for offices.
         */
        fun getTitleRes(community: Community) = when (community.communityType) {
            Community.CommunityTypeCode.PLACE -> titleRes
            Community.CommunityTypeCode.PROVIDER -> providerTitleRes
            Community.CommunityTypeCode.OFFICE -> officeTitleRes
            Community.CommunityTypeCode.EVENT -> eventTitleRes
        }

        fun getSectionIds() = sectionIds
    }

    /**
     * Switches which sections and child fragments are showing when the user picks a tab.
     */
    inner class TabSelectedListener(private val detail: CommunityDetailFragment) : TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tabItem: TabLayout.Tab) {
            // scroll_view is null once the view is destroyed, so late callbacks are ignored.
            if (scroll_view == null) return
            val tab = tabItem.tag as Tab

            // Picking allSections, or visiting the picked tab itself, restores sections that were
            // visible when setupTabs ran. Every other tab's sections are hidden.
            Tab.values().forEach { other ->
                if (tab != Tab.allSections && other != tab) {
                    other.getSectionIds().forEach {
                        view!!.findViewById<View>(it).visibility = View.GONE
                    }
                }  else {
                    other.showRecordedSections()
                }
            }

            // Saved into the presenter's args so setupTabs reselects this tab after the next
            // refresh.
            mPresenter.args?.putString("SELECT_TAB_EXTRA", tab.name)

            // List tabs hide their own preview cards too and show a full list fragment instead.
            // Its height is computed after content_layout is measured, so showTabContent is
            // posted.
            if (frameFragmentsMap.keys.contains(tab)) {
                tab.getSectionIds().forEach {
                    view!!.findViewById<View>(it).visibility = View.GONE
                }
                content_layout.post {
                    showTabContent(tab)
                }
            } else {
                content_layout?.setTopPadding(0)
            }

            // hide all frames but tab frame
            childFragmentManager.beginTransaction().apply {
                // Only the picked tab's fragment is left alone. Fragments not yet created give
                // null and are skipped.
                for (frameKey in frameFragmentsMap.keys.filter { it != tab }) {
                    frameFragmentsMap[frameKey]?.invoke()?.let { frame ->
                        hide(frame)
                    }
                }
            }.commit()
        }

        override fun onTabUnselected(tabItem: TabLayout.Tab?) {
            if (scroll_view == null) return
            val tab = tabItem!!.tag as Tab
            // Leaving a list tab returns at once; the next onTabSelected hides that tab's
            // fragment.
            if (frameFragmentsMap.keys.contains(tab)) return
            childFragmentManager.beginTransaction().apply {
                for (frame in frameFragmentsMap.values.filterIsInstance<RecyclerFrameFragment>()) {
                    hide(frame)
                }
            }.commit()
            scroll_view.setEnableScrolling(true)
        }

        override fun onTabReselected(tabItem: TabLayout.Tab?) {}

        private fun showTabContent(tab: Tab) {
            if (content_layout == null) return
            val frame = frameFragmentsMap[tab]?.invoke()
            val contentHeight = content_layout.measuredHeight
            // The list is made at least 45 dp taller than the content area so it can stretch.
            // Example: 1200 px measured at density 3 gives 1200 + 135 = 1335 px, and services gets
            // 40 dp less, 1335 - 120 = 1215 px.
            val minHeightToStretch = contentHeight + DimensionUtils.dpToPx(requireContext(), 45)
            if (frame == null) {
                val fragment = when(tab) {
                    Tab.community -> CommunityFragment(arguments!!.getString("COMMUNITY_ID_EXTRA")!!, mPresenter.community.communityType, true, minHeightToStretch).createFragment()
                    Tab.products -> ProductsFragment(mPresenter.community, isScrollable = true, minHeightToStretch = minHeightToStretch).createFragment()
                    Tab.services -> ServicesFragment(mPresenter.community.provider!!.id, null, mPresenter.community.provider!!.title, true, true, minHeightToStretch - DimensionUtils.dpToPx(requireContext(), 40)
                    ).createFragment()
                    else -> TODO()
                }
                content_layout?.setTopPadding(fragment.paddingTop)
                // The fragment is added under the tab's name, which is the tag frameFragmentsMap
                // uses to find it on the next selection.
                childFragmentManager.beginTransaction()
                    .add(R.id.content_layout, fragment, tab.name)
                    .commit()
            } else {
                // A fragment that already exists is given the new minimum height and shown again
                // instead of being recreated.
                frame.applyPaddingTop(minHeightToStretch)
                content_layout?.setTopPadding(frame.paddingTop)
                childFragmentManager.beginTransaction().show(frame).commit()
            }
        }
    }
}
