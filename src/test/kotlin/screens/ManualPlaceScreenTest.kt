package screens

import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import com.dorsatix.android.App
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.location.yandexapi.GeoCodeMock
import com.dorsatix.android.data.location.yandexapi.IGeoSuggestApi
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.main.MainActivity
import com.dorsatix.android.router.AnalyticsRouter
import com.dorsatix.geocoder.GeocoderStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.generic.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ManualPlaceScreenTest {
    @Test
    fun pickedAddressBecomesTheCurrentPlace() {
        (App.kodein.direct.instance<IGeoSuggestApi>() as GeocoderStub).addresses.addAll(listOf(
            GeoCodeMock("Main St 1", 55.7, 37.6, false, "Moscow", "1"),
            GeoCodeMock("Park Ave 2", 59.9, 30.3, false, null, null)
        ))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        App.kodein.direct.instance<AnalyticsRouter>().navigateTo(ManualPlaceScreen())
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<EditText>(R.id.place_query).setText("main")
        val list = activity.findViewById<LinearLayout>(R.id.place_list)
        for (attempt in 1..50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (list.childCount == 1) break
            Thread.sleep(100)
        }
        list.getChildAt(0).performClick()

        val place = App.kodein.direct.instance<IPrefs>().CURRENT_PLACE!!
        assertEquals("Main St 1", place.text)
        assertEquals(55.7, place.latitude, 0.0)
    }
}
