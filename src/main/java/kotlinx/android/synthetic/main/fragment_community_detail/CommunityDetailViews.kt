/*
 * Extension getters that look up each view of the community detail layout by its id inside
 * CommunityDetailFragment's current view, so the fragment's code can name views by id. Nothing is
 * cached: every read runs findViewById again, which returns the first view in the hierarchy
 * carrying that id. All getters go through the private find, so lookups only reach a view between
 * the fragment's view creation and its destruction.
 */
package kotlinx.android.synthetic.main.fragment_community_detail

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.communitydetail.CommunityDetailFragment
import com.dorsatix.android.district.R
import com.dorsatix.android.extensions.views.*
import com.dorsatix.android.layers.expandlines.NewsButtonView
import com.dorsatix.android.layers.expandlines.ScheduleView
import com.dorsatix.android.layers.expandlines.StaticPageButtonView
import com.dorsatix.android.layers.toolbar.ToolbarOptionsButton
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout

/** The views of fragment_community_detail; like the plugin's accessors, null once the view is gone (checked only where used). */
@Suppress("UNCHECKED_CAST")
private fun <T : View?> CommunityDetailFragment.find(id: Int): T = view?.findViewById<T>(id) as T

/**
 * Reading a getter twice gives the same view only while the fragment keeps the same view tree;
 * after the view is rebuilt the next read finds the new instance, so hold a getter's result in a
 * local only within one pass over the view.
 */
val CommunityDetailFragment.toolbar_back_button: View get() = find(R.id.toolbar_back_button)
val CommunityDetailFragment.toolbar_options_menu: ToolbarOptionsButton get() = find(R.id.toolbar_options_menu)
val CommunityDetailFragment.tabs_layout: TabLayout get() = find(R.id.tabs_layout)
/**
 * The declared type is enforced by a cast where the getter returns, since find's own cast is
 * unchecked; if the view under this id is of another class, the read fails right here with
 * ClassCastException.
 */
val CommunityDetailFragment.scroll_view: LockableScrollView get() = find(R.id.scroll_view)
val CommunityDetailFragment.content_layout: FrameLayout get() = find(R.id.content_layout)
val CommunityDetailFragment.place_image: ImageView get() = find(R.id.place_image)
val CommunityDetailFragment.place_logo: ImageView get() = find(R.id.place_logo)
val CommunityDetailFragment.place_type_label: TextView get() = find(R.id.place_type_label)
val CommunityDetailFragment.place_title: PlaceTitleView get() = find(R.id.place_title)
val CommunityDetailFragment.place_schedule_state: TextView get() = find(R.id.place_schedule_state)
val CommunityDetailFragment.status_in_community_label: TextView get() = find(R.id.status_in_community_label)
val CommunityDetailFragment.user_count_label: TextView get() = find(R.id.user_count_label)
val CommunityDetailFragment.distance_label: TextView get() = find(R.id.distance_label)
val CommunityDetailFragment.address_label: TextView get() = find(R.id.address_label)
val CommunityDetailFragment.map_button: View get() = find(R.id.map_button)
val CommunityDetailFragment.price_from_label: TextView get() = find(R.id.price_from_label)
val CommunityDetailFragment.sale_contract_view: SaleContractBadgeView get() = find(R.id.sale_contract_view)
/**
 * Typed as MaterialButton, so callers reach the Material button API without casting; a plain
 * Button under this id would make this read throw.
 */
val CommunityDetailFragment.join_in_community_button: MaterialButton get() = find(R.id.join_in_community_button)
val CommunityDetailFragment.submitted_info: View get() = find(R.id.submitted_info)
val CommunityDetailFragment.community_become_admin_btn: View get() = find(R.id.community_become_admin_btn)
val CommunityDetailFragment.subtitle_label: TextView get() = find(R.id.subtitle_label)
val CommunityDetailFragment.actions_layout: View get() = find(R.id.actions_layout)
val CommunityDetailFragment.call_button: CallButton get() = find(R.id.call_button)
val CommunityDetailFragment.goto_web_button: GotoWebButton get() = find(R.id.goto_web_button)
val CommunityDetailFragment.write_button: WriteButton get() = find(R.id.write_button)
val CommunityDetailFragment.chats_card: ChatsCardView get() = find(R.id.chats_card)
/**
 * These three types come from the layers.expandlines imports; the card and other custom types
 * around them come from the wildcard import of the views extensions package.
 */
val CommunityDetailFragment.schedule_view: ScheduleView get() = find(R.id.schedule_view)
val CommunityDetailFragment.news_button: NewsButtonView get() = find(R.id.news_button)
val CommunityDetailFragment.static_page_button: StaticPageButtonView get() = find(R.id.static_page_button)
val CommunityDetailFragment.web_forms: WebFormsView get() = find(R.id.web_forms)
val CommunityDetailFragment.linked_community_card: LinkedCommunityCardView get() = find(R.id.linked_community_card)
val CommunityDetailFragment.parent_community_card: ParentCommunityCardView get() = find(R.id.parent_community_card)
val CommunityDetailFragment.event_menu_layout: EventMenuLayout get() = find(R.id.event_menu_layout)
val CommunityDetailFragment.event_date_interval_view: EventDateIntervalView get() = find(R.id.event_date_interval_view)
val CommunityDetailFragment.video_contact_view: VideoContactView get() = find(R.id.video_contact_view)
val CommunityDetailFragment.partner_providers_view: PartnerProvidersView get() = find(R.id.partner_providers_view)
val CommunityDetailFragment.top_event_service_view: TopEventServiceView get() = find(R.id.top_event_service_view)
val CommunityDetailFragment.products_card: ProductsCardView get() = find(R.id.products_card)
val CommunityDetailFragment.services_card: ServicesCardView get() = find(R.id.services_card)
val CommunityDetailFragment.providers_card: ProvidersCardView get() = find(R.id.providers_card)
val CommunityDetailFragment.people_card: PeopleCardView get() = find(R.id.people_card)
/**
 * A new view is reached the same way: one getter with its R.id and its declared type, and nothing
 * else here needs to change.
 */
val CommunityDetailFragment.wall_card: WallCardView get() = find(R.id.wall_card)
