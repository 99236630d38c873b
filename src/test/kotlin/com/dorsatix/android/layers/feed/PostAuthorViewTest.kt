package com.dorsatix.android.layers.feed

import android.view.View
import android.widget.TextView
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.feed.FeedPost
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.main.MainActivity
import com.dorsatix.android.router.Screen
import com.google.gson.Gson
import core.AppNavigator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostAuthorViewTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val opened = mutableListOf<String?>()

    init {
        App.getLifecycleNavigator().addListener(object : AppNavigator(activity, R.id.activity_content_layout) {
            override fun navigateTo(screen: Screen) {
                opened.add(screen.createFragment().arguments?.run { getString("COMMUNITY_ID_EXTRA") ?: getString("USER_ID_EXTRA") })
            }
        })
    }

    private fun bind(json: String) = PostAuthorView(activity).apply { setupView(Gson().fromJson(json, FeedPost::class.java)) }

    private fun View.text(id: Int) = findViewById<TextView>(id)

    @Test
    fun repostNamesTheOriginalAndLinksTheReposterWhilePlainPostNamesItsAuthor() {
        val repost = bind("""{"id": "p2", "author": {"id": "ann", "full_name": "Ann"}, "created_at": 2000,
            "parent": {"id": "p1", "author": {"id": "bob", "full_name": "Bob"}, "community": {"id": "club", "title": "Club"}, "created_at": 1000}}""")
        assertEquals("Club", repost.text(R.id.author_name).text.toString())
        assertEquals(true, repost.text(R.id.repost_info).text.startsWith("Ann"))
        repost.performClick()
        repost.text(R.id.repost_info).performClick()

        val plain = bind("""{"id": "p1", "author": {"id": "bob", "full_name": "Bob"}, "created_at": 1000}""")
        assertEquals("Bob", plain.text(R.id.author_name).text.toString())
        assertEquals(View.GONE, plain.text(R.id.repost_info).visibility)
        plain.performClick()
        assertEquals(listOf("club", "ann", "bob"), opened)
    }
}
