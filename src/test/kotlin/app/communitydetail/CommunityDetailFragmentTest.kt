package app.communitydetail

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.BaseCrabApi
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.main.MainActivity
import com.dorsatix.backend.BackendStub
import com.freshchat.consumer.sdk.Freshchat
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.fragment_community_detail.toolbar_options_menu
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CommunityDetailFragmentTest {
    private val backend = BackendStub.shared
    private lateinit var activity: MainActivity

    @Before
    fun logIn() {
        backend.put("users", """{"id": "u1", "full_name": "Ann"}""")
        App.kodein.direct.instance<IPrefs>().ACCESS_TOKEN = backend.login("u1")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        fail("timed out")
    }

    private fun open(json: String) {
        val id = backend.put("communities", json).get("id").asString
        val intent = Intent(MainActivity.Action.COMMUNITY.name).putExtra(MainActivity.COMMUNITY_ID_EXTRA, id)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun fragment() = activity.supportFragmentManager.fragments.first() as CommunityDetailFragment

    private fun membership(id: String) = backend.get("memberships", "$id:u1")

    private fun menuItem(item: Int) = fragment().toolbar_options_menu.popupMenu.menu.findItem(item)

    private fun menuItemShown(item: Int) = menuItem(item).isVisible

    private fun menuClick(item: Int) = fragment().onMenuItemClick(menuItem(item))

    private fun tabs() = activity.findViewById<TabLayout>(R.id.tabs_layout).let { tabs -> (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() } }

    @Test
    fun joinsSubscribesAndLeavesAnOpenPlace() {
        open("""{"id": "park", "title": "Park", "type": {"code": "place"}, "address": {"title": "Main St 1"},
            "schedule": {"days": [{"work": [{"from": "09:00", "to": "18:00"}]}]}}""")
        waitFor { text(R.id.place_title) == "Park" }
        assertEquals("Main St 1", text(R.id.address_label))
        assertEquals("0", text(R.id.user_count_label))
        assertEquals("Open community", text(R.id.status_in_community_label))
        assertEquals("Join the place", text(R.id.join_in_community_button))
        assertEquals(true, shown(R.id.schedule_view))
        assertEquals(listOf("About", "All"), tabs())
        activity.findViewById<View>(R.id.community_become_admin_btn).performClick()
        assertEquals("become_admin", Freshchat.sentMessages.last().getTag())
        assertEquals("become_admin", Freshchat.openedConversationTags.last())

        activity.findViewById<View>(R.id.join_in_community_button).performClick()
        waitFor { text(R.id.status_in_community_label) == "You are a member" }
        assertEquals("confirmed", membership("park")!!.get("status").asString)
        assertEquals(true, membership("park")!!.get("fields")?.isJsonNull ?: true)
        assertEquals(listOf("Community", "About", "All"), tabs())

        assertEquals(false, menuItemShown(R.id.unsubscribe_posts))
        menuClick(R.id.subscribe_posts)
        waitFor { menuItemShown(R.id.unsubscribe_posts) }
        assertEquals(false, menuItemShown(R.id.subscribe_posts))

        menuClick(R.id.share_link)
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("${BaseCrabApi.SITE_URL}/community/park/", shared.getStringExtra(Intent.EXTRA_TEXT))

        menuClick(R.id.leave_community)
        waitFor { shown(R.id.join_in_community_button) }
        assertNull(membership("park"))
    }

    @Test
    fun closedCommunityGetsAJoinRequest() {
        open("""{"id": "club", "title": "Club", "type": {"code": "office"}, "is_closed": true, "is_verified": true}""")
        waitFor { text(R.id.status_in_community_label) == "Private community" }

        activity.findViewById<View>(R.id.join_in_community_button).performClick()
        waitFor { shown(R.id.submitted_info) }
        assertEquals("accepted", membership("club")!!.get("status").asString)
        assertEquals(true, membership("club")!!.get("fields").isJsonObject)
        assertEquals(false, shown(R.id.join_in_community_button))
    }

    @Test
    fun providerTabsShowTheCatalogueFrames() {
        backend.put("product_sections", """{"id": "s1", "provider_id": "shop", "title": "Drinks"}""")
        backend.put("products", """{"id": "p1", "provider_id": "shop", "section_id": "s1", "title": "Tea", "price": 3}""")
        backend.put("services", """{"id": "sv1", "provider_id": "shop", "title": "Delivery"}""")
        open("""{"id": "shop", "title": "Shop", "type": {"code": "provider"},
            "provider": {"id": "shop", "title": "Shop", "products_count": 1, "services_count": 1}}""")
        waitFor { text(R.id.place_title) == "Shop" }
        assertEquals(listOf("Menu", "Services", "About", "All"), tabs())

        val tabs = activity.findViewById<TabLayout>(R.id.tabs_layout)
        tabs.getTabAt(0)!!.select()
        waitFor { frameRows("products") == 2 }
        assertEquals(false, shown(R.id.products_card))
        tabs.getTabAt(1)!!.select()
        waitFor { frameRows("services") == 1 }
    }

    private fun frameRows(tag: String) =
        fragment().childFragmentManager.findFragmentByTag(tag)?.view?.findViewById<RecyclerView>(R.id.recycler)?.adapter?.itemCount
}
