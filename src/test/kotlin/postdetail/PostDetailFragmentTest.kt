package postdetail

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorsatix.android.App
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.model.profile.Profile
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.main.MainActivity
import com.dorsatix.android.layers.toolbar.ThemeGoBackToolbar
import com.dorsatix.android.layers.toolbar.ToolbarOptionsButton
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.backend.BackendStub
import com.afollestad.materialdialogs.R as MR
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PostDetailFragmentTest {
    private val backend = BackendStub.shared
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Before
    fun logIn() {
        backend.put("users", """{"id": "ann", "full_name": "Ann"}""")
        backend.put("communities", """{"id": "club", "title": "Club"}""")
        backend.put("memberships", """{"id": "club:ann", "community_id": "club", "user_id": "ann", "status": "confirmed"}""")
        App.kodein.direct.instance<IPrefs>().apply {
            ACCESS_TOKEN = backend.login("ann")
            USER_ID = "ann"
            saveUser(Profile("ann", "Ann", null, null, null))
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        fail("timed out")
    }

    /** Opens a new post of [author] and returns its id. */
    private fun open(author: String): String {
        val id = backend.put("posts", """{"author": {"id": "$author", "full_name": "$author"},
            "title": "News", "content": "Hello <b>all</b>", "created_at": 1000, "wall": "user:$author:post"}""").get("id").asString
        App.kodein.direct.instance<AnalyticsRouter>().navigateTo(PostDetailScreen(id))
        waitFor { fragment()?.view?.findViewById<TextView>(R.id.post_body)?.text?.toString() == "Hello all" }
        return id
    }

    private fun fragment() = activity.supportFragmentManager.fragments.firstOrNull() as? PostDetailFragment

    private fun menu() = activity.findViewById<ToolbarOptionsButton>(R.id.optionsButton).popupMenu.menu

    private fun shownItems() = listOf(R.id.edit_post, R.id.delete_post, R.id.repost).filter { menu().findItem(it).isVisible }

    private fun click(item: Int) = fragment()!!.onMenuItemClick(menu().findItem(item))

    private fun targets() = ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(MR.id.md_recyclerview_content)

    private fun repostTo(position: Int) {
        click(R.id.repost)
        waitFor { targets()?.childCount == 2 }
        targets()!!.getChildAt(position).performClick()
    }

    private fun reposts(id: String) = backend.all("posts").filter { it.getAsJsonObject("parent")?.get("id")?.asString == id }.map { it.get("wall").asString }

    @Test
    fun ownPostRepostsAndDeletes() {
        val id = open("ann")
        assertEquals("News", activity.findViewById<ThemeGoBackToolbar>(R.id.toolbar).title)
        assertEquals("ann", activity.findViewById<TextView>(R.id.author_name).text.toString())
        assertEquals(listOf(R.id.edit_post, R.id.delete_post, R.id.repost), shownItems())

        repostTo(0)
        waitFor { reposts(id).size == 1 }
        repostTo(1)
        waitFor { reposts(id).size == 2 }
        assertEquals(listOf("user:ann:post", "community:club:post"), reposts(id))

        click(R.id.delete_post)
        waitFor { activity.supportFragmentManager.fragments.isEmpty() }
        assertNull(backend.get("posts", id))
    }

    @Test
    fun anotherUsersPostOffersOnlyRepostAndAnEditSaves() {
        open("bob")
        assertEquals(listOf(R.id.repost), shownItems())

        val id = open("ann")
        click(R.id.edit_post)
        waitFor { activity.findViewById<EditText>(R.id.post_body_input)?.text?.toString() == "Hello <b>all</b>" }
        activity.findViewById<EditText>(R.id.post_body_input).setText("Hello again")
        activity.findViewById<TextView>(R.id.save_button).performClick()
        waitFor { fragment() != null }
        assertEquals("Hello again", backend.get("posts", id)!!.get("content").asString)
    }
}
