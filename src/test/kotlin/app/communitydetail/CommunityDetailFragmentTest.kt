/*
 * Robolectric tests of CommunityDetailFragment, opened through MainActivity with a COMMUNITY
 * intent against the shared backend stub. They cover joining, subscribing to and leaving an open
 * place, picking a place by hand without location and then requesting to join a closed community,
 * answers that arrive while the screen is left, and a provider's catalogue tabs. open stores the
 * user u1 and the community, logs in, grants location when asked and waits for the first fragment.
 * The checks poll with waitFor.
 */
package app.communitydetail

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.dorsatix.android.App
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.location.yandexapi.GeoCodeMock
import com.dorsatix.android.data.location.yandexapi.IGeoSuggestApi
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.main.MainActivity
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.backend.BackendStub
import com.dorsatix.geocoder.GeocoderStub
import com.freshchat.consumer.sdk.Freshchat
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.fragment_community_detail.toolbar_options_menu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import screens.ManualPlaceScreen

@RunWith(RobolectricTestRunner::class)
class CommunityDetailFragmentTest {
    private val backend = BackendStub.shared
    private val prefs = App.kodein.direct.instance<IPrefs>()
    private lateinit var activity: MainActivity

    /**
     * Up to 50 tries at 100 ms each. Each try idles the main looper before checking, and fail ends
     * the test after about 5 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        fail("timed out")
    }

    private fun open(json: String, located: Boolean = true) {
        backend.put("users", """{"id": "u1", "full_name": "Ann"}""")
        prefs.ACCESS_TOKEN = backend.login("u1")
        if (located) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val intent = Intent(MainActivity.Action.COMMUNITY.name)
            .putExtra(MainActivity.COMMUNITY_ID_EXTRA, backend.put("communities", json).get("id").asString)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitFor { activity.supportFragmentManager.fragments.isNotEmpty() }
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /**
     * Assumes the detail fragment is the first fragment in the activity's manager.
     */
    private fun fragment() = activity.supportFragmentManager.fragments.first() as CommunityDetailFragment

    /**
     * Reads the toolbar's popup menu items, so their visibility can be checked without showing the
     * menu.
     */
    private fun menuItem(item: Int) = fragment().toolbar_options_menu.popupMenu.menu.findItem(item)

    /**
     * Membership records are keyed "community:user".
     */
    private fun fields(id: String) = backend.get("memberships", "$id:u1")?.get("fields")

    private fun tabs() = activity.findViewById<TabLayout>(R.id.tabs_layout).let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!! } }

    private fun titles() = tabs().map { it.text.toString() }

    @Test
    fun joinsSubscribesAndLeavesAnOpenPlace() {
        open("""{"id": "park", "title": "Park"}""")
        waitFor { text(R.id.status_in_community_label) == "Open community" }
        assertEquals(listOf("About", "All"), titles())
        click(R.id.community_become_admin_btn)
        // Freshchat.sentMessages and openedConversationTags show that the become-admin button sent
        // a message and opened the conversation, both tagged become_admin.
        assertEquals("become_admin", Freshchat.sentMessages.last().getTag())
        assertEquals("become_admin", Freshchat.openedConversationTags.last())

        // The community is stored again with a distance of 350 before joining, so the screen that
        // reloads after the join shows the distance label.
        backend.put("communities", """{"id": "park", "title": "Park", "place": {"distance": 350}}""")
        click(R.id.join_in_community_button)
        waitFor { text(R.id.status_in_community_label) == "You are a member" }
        // Passes when the membership has no fields or has JSON null fields, as expected for an
        // open community.
        assertEquals(true, fields("park")?.isJsonNull ?: true)
        assertEquals(true, shown(R.id.distance_label))
        // Joining adds a "Community" tab in front of the others.
        assertEquals(listOf("Community", "About", "All"), titles())
        tabs()[0].select()
        waitFor { frameRows("community") == 1 }
        fragment().onMenuItemClick(menuItem(R.id.subscribe_posts))
        waitFor { menuItem(R.id.unsubscribe_posts).isVisible && !menuItem(R.id.subscribe_posts).isVisible }
        // After subscribing, the first tab stays selected with its child fragment shown, and the
        // presenter args keep "community" as the selected tab.
        waitFor { tabs()[0].isSelected && fragment().childFragmentManager.findFragmentByTag("community")?.isHidden == false }
        assertEquals("community", fragment().mPresenter.args?.getString("SELECT_TAB_EXTRA"))
        tabs()[2].select()
        assertEquals(listOf(true, true), listOf(shown(R.id.user_count_label), shown(R.id.status_in_community_label)))
        fragment().onMenuItemClick(menuItem(R.id.leave_community))
        waitFor { shown(R.id.join_in_community_button) }
        // Leaving brings back the join button and deletes the membership.
        assertNull(backend.get("memberships", "park:u1"))
    }

    @Test
    fun withoutLocationAPlacePickedByHandLoadsTheScreenAndAClosedOneGetsAJoinRequest() {
        // With no current place and no location permission, the screen can only show the stub that
        // asks to turn on location.
        prefs.CURRENT_PLACE = null
        (App.kodein.direct.instance<IGeoSuggestApi>() as GeocoderStub).addresses.add(GeoCodeMock("Main St 1", 55.7, 37.6, false, null, null))
        open("""{"id": "club", "title": "Club", "is_closed": true}""", located = false)
        assertEquals(activity.getString(R.string.turn_on_geo_setting), text(R.id.stub_message))
        click(R.id.stub_button)
        // The manual place screen is opened through the router after the stub button is pressed.
        App.kodein.direct.instance<AnalyticsRouter>().navigateTo(ManualPlaceScreen())
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<EditText>(R.id.place_query).setText("main")
        val places = activity.findViewById<LinearLayout>(R.id.place_list)
        waitFor { places.childCount > 0 }
        // Choosing the geocoder's single address sets it as CURRENT_PLACE and loads the private
        // community.
        places.getChildAt(0).performClick()
        waitFor { text(R.id.status_in_community_label) == "Private community" }
        assertEquals("Main St 1", prefs.CURRENT_PLACE!!.text)

        click(R.id.join_in_community_button)
        waitFor { shown(R.id.submitted_info) }
        // For the closed community, joining creates a membership whose fields are a JSON object
        // and shows the submitted info.
        assertEquals(true, fields("club")!!.isJsonObject)
    }

    @Test
    fun aScreenLeftBeforeItsAnswersShowsThemOnReturn() {
        // Rethrows exceptions that reach this thread's uncaught handler.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        backend.put("users", """{"id": "u2", "full_name": "Bob"}""")
        backend.put("memberships", """{"id": "yard:u2", "community_id": "yard", "user_id": "u2", "status": "confirmed"}""")
        open("""{"id": "yard", "title": "Yard"}""")
        val router = App.kodein.direct.instance<AnalyticsRouter>()
        router.navigateTo(ManualPlaceScreen())
        // About 500 ms of idling while the other screen is on top, so the community's loads can
        // finish before the return.
        repeat(10) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        router.exit()
        // Bob's confirmed membership must appear in the people card after exiting back.
        waitFor { activity.findViewById<ViewGroup?>(R.id.people_card)?.children?.any { (it as TextView).text == "Bob" } == true }
    }

    @Test
    fun providerTabsShowTheCatalogueFrames() {
        backend.put("product_sections", """{"id": "s1", "provider_id": "shop", "title": "Drinks"}""")
        backend.put("products", """{"id": "p1", "provider_id": "shop", "section_id": "s1", "title": "Tea", "price": 3}""")
        backend.put("services", """{"id": "sv1", "provider_id": "shop", "title": "Delivery"}""")
        open("""{"id": "shop", "title": "Shop", "type": {"code": "provider"},
            "provider": {"id": "shop", "title": "Shop", "products_count": 1, "services_count": 1}}""")
        // A provider with products and services gets four tabs.
        waitFor { tabs().size == 4 }
        assertEquals(listOf("Menu", "Services", "About", "All"), titles())
        tabs()[0].select()
        // Two rows for one section and one product; the products card on the page stays hidden.
        waitFor { frameRows("products") == 2 }
        assertEquals(false, shown(R.id.products_card))
        tabs()[1].select()
        waitFor { frameRows("services") == 1 }
    }

    /**
     * Returns null until the tagged child fragment and its recycler exist. waitFor's comparisons
     * are false in that case, so it keeps polling.
     */
    private fun frameRows(tag: String) =
        fragment().childFragmentManager.findFragmentByTag(tag)?.view?.findViewById<RecyclerView>(R.id.recycler)?.adapter?.itemCount
}
