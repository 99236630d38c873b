/*
 * Builds two custom views directly and checks which icon each shows, identified by the resource id
 * its drawable was created from.
 */
package com.dorsatix.android.layers

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.feed.SubscribeBellView
import com.dorsatix.android.layers.tutorial.TutorialImageView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StandaloneViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Throws ClassCastException if the view is not an ImageView; createdFromResId comes from
     * Robolectric's drawable shadow.
     */
    private fun View.iconId() = shadowOf((this as ImageView).drawable).createdFromResId

    @Test
    fun bellRefreshReturnsToThePreviousStatus() {
        val bell = SubscribeBellView(context)
        bell.setStatus(SubscribeBellView.Status.ON)
        bell.setStatus(SubscribeBellView.Status.LOADING)
        // Refreshing after LOADING is expected to bring back the ON icon, ic_notifications_white,
        // as the bell's only child.
        bell.refresh()
        assertEquals(1, bell.childCount)
        assertEquals(R.drawable.ic_notifications_white, bell.getChildAt(0).iconId())
    }

    @Test
    fun tutorialImageKeepsOneCentredIcon() {
        val view = TutorialImageView(context)
        // The view's height is expected to equal the intrinsic width of tutorial_icon_ovals.
        assertEquals(ContextCompat.getDrawable(context, R.drawable.tutorial_icon_ovals)!!.intrinsicWidth, view.layoutParams.height)
        view.setImageResource(R.drawable.ic_notify)
        // A second image replaces the first instead of adding another child.
        view.setImageResource(R.drawable.ic_place_ph)
        assertEquals(1, view.childCount)
        assertEquals(R.drawable.ic_place_ph, view.getChildAt(0).iconId())
    }
}
