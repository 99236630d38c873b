/*
 * Opens a post's detail screen inside MainActivity against the shared backend and checks its
 * options menu, editing, reposting and deleting. It then checks how PostAuthorView names and links
 * authors. open() seeds a member, a community and a post, routes to the community screen and
 * clicks the post on its wall. waitFor polls between steps because results take time to arrive.
 * The menu is read from the toolbar's options button, and items lists the three post actions in
 * the order visibleItems keeps.
 */
package postdetail

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.R as MR
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.feed.FeedPost
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.model.profile.Profile
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.feed.PostAuthorView
import com.dorsatix.android.layers.main.MainActivity
import com.dorsatix.android.layers.toolbar.ToolbarOptionsButton
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.android.router.Screen
import com.dorsatix.backend.BackendStub
import com.google.gson.Gson
import community.CommunityScreen
import core.AppNavigator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PostDetailFragmentTest {
    private val backend = BackendStub.shared
    /**
     * JUnit builds this for each test instance, so every test starts with a fresh MainActivity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val items = listOf(R.id.edit_post, R.id.delete_post, R.id.repost)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Up to 50 rounds of running the looper, then sleeping 100 ms while the condition is false,
     * about 5 s in all; check throws IllegalStateException if the condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) = check((1..50).any { idle(); condition().also { if (!it) Thread.sleep(100) } })

    /**
     * False while the detail view is absent. The stored body Hello <b>all</b> is expected to show
     * as Hello all.
     */
    private fun shown(body: String = "Hello all") = activity.findViewById<TextView>(R.id.post_body)?.text?.toString() == body

    private fun menu() = activity.findViewById<ToolbarOptionsButton>(R.id.optionsButton).popupMenu.menu

    /**
     * Keeps the order of items, so the result can be compared with items itself.
     */
    private fun visibleItems() = items.filter { menu().findItem(it).isVisible }

    private fun click(item: Int) = menu().performIdentifierAction(item, 0)

    private fun wall() = activity.findViewById<ViewGroup>(R.id.wall_card)

    /** Shows a new post of [author] on the wall of "club", opened from the club's screen, to ann, a member. */
    private fun open(author: String): String {
        backend.put("users", """{"id": "ann"}""")
        backend.put("communities", """{"id": "club", "title": "Club"}""")
        backend.put("memberships", """{"id": "club:ann", "community_id": "club", "user_id": "ann", "status": "confirmed"}""")
        App.kodein.direct.instance<IPrefs>().apply {
            // Signing in as ann and saving her profile makes her the current user for the menu's
            // checks.
            ACCESS_TOKEN = backend.login("ann")
            USER_ID = "ann"
            saveUser(Profile("ann", "Ann", null, null, null))
        }
        // The post id comes from the record that put returned.
        val id = backend.put("posts", """{"author": {"id": "$author"}, "content": "Hello <b>all</b>", "wall": "community:club:post"}""").get("id").asString
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        App.kodein.direct.instance<AnalyticsRouter>().navigateTo(CommunityScreen("club"))
        // Waits for a second child on the wall, then opens child 1, which the tests expect to be
        // the newest post.
        waitFor { (wall()?.childCount ?: 0) > 1 }
        wall().getChildAt(1).performClick()
        waitFor { shown() }
        return id
    }

    @Test
    fun ownPostEditsRepostsAndDeletesAnotherUsersOnlyReposts() {
        open("bob")
        // Another user's post offers only repost.
        assertEquals(listOf(R.id.repost), visibleItems())
        val id = open("ann")
        // ann's own post offers edit, delete and repost.
        assertEquals(items, visibleItems())
        click(R.id.edit_post)
        idle()
        // The editor starts with the displayed text, with the markup removed.
        activity.findViewById<EditText>(R.id.post_body_input).apply { assertEquals("Hello all", text.toString()) }.setText("Hello again")
        activity.findViewById<View>(R.id.save_button).performClick()
        waitFor { shown("Hello again") }
        assertEquals(items, visibleItems())
        // The backend now holds the plain edited text.
        assertEquals("Hello again", backend.get("posts", id)!!.get("content").asString)
        val posts = backend.all("posts").size
        // The repost dialog lists two targets. Picking 0 and then 1 adds one post each time, so
        // the count reaches posts + target + 1.
        listOf(0, 1).forEach { target ->
            click(R.id.repost)
            val list = { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(MR.id.md_recyclerview_content) }
            waitFor { list()?.childCount == 2 }
            list()!!.getChildAt(target).performClick()
            waitFor { backend.all("posts").size == posts + target + 1 }
        }
        // Target 0 is ann's own wall and target 1 is the club's wall.
        assertEquals(listOf("user:ann:post", "community:club:post"), backend.all("posts").takeLast(2).map { it.get("wall").asString })
        click(R.id.delete_post)
        // Back on the club's screen, its wall holds the repost and no longer the deleted post.
        waitFor { wall()?.run { (0 until childCount).count { (getChildAt(it) as TextView).text.toString() == "Hello again" } } == 1 }
    }

    @Test
    fun authorLineNamesTheRepostedOriginalAndLinksTheReposterOrThePlainAuthor() {
        val opened = mutableListOf<String?>()
        // A listener navigator records the community or user id found in the arguments of each
        // screen opened.
        App.getLifecycleNavigator().addListener(object : AppNavigator(activity, 0) {
            override fun navigateTo(screen: Screen) {
                opened += screen.createFragment().arguments?.run { getString("COMMUNITY_ID_EXTRA") ?: getString("USER_ID_EXTRA") }
            }
        })
        fun bind(json: String) = PostAuthorView(activity).apply { setupView(Gson().fromJson(json, FeedPost::class.java)) }
        fun View.name() = findViewById<TextView>(R.id.author_name).text.toString()
        val repost = bind("""{"author": {"id": "ann"}, "parent": {"author": {"id": "bob"}, "community": {"id": "club", "title": "Club"}}}""")
        // A repost whose parent belongs to a community is named after that community.
        assertEquals("Club", repost.name())
        // Clicking the view opens the community; clicking repost_info opens the reposter, ann.
        repost.performClick()
        repost.findViewById<View>(R.id.repost_info).performClick()
        val plain = bind("""{"author": {"id": "bob", "full_name": "Bob"}}""")
        // A plain post is named after its author, and clicking it opens that author.
        assertEquals("Bob", plain.name())
        plain.performClick()
        assertEquals(listOf("club", "ann", "bob"), opened)
    }
}
