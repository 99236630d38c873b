/*
 * Lets the user choose a place by address: ManualPlaceScreen opens ManualPlaceFragment, which
 * lists suggestions for the typed text or the saved place, and stores a tapped one as the current
 * place before leaving.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.dorsatix.android.App
import com.dorsatix.android.data.localstorage.IPrefs
import com.dorsatix.android.data.location.yandexapi.GeoApiKeyProvider
import com.dorsatix.android.data.location.yandexapi.GeoCodeMock
import com.dorsatix.android.data.location.yandexapi.IGeoSuggestApi
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.BaseFragment
import com.dorsatix.android.router.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

class ManualPlaceScreen : Screen() {
    override fun createFragment() = ManualPlaceFragment()
}

/** Searches addresses as the user types; with nothing typed the place chosen before is offered. */
class ManualPlaceFragment : BaseFragment() {

    private val prefs: IPrefs by App.kodein.instance()
    private val geocoder: IGeoSuggestApi by App.kodein.instance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_manual_place, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list starts with the saved place before anything is typed.
        showPlaces(history())
        view.findViewById<EditText>(R.id.place_query).doAfterTextChanged { search(it.toString()) }
    }

    /**
     * Zero or one entry: empty when no place is saved, else the saved place rebuilt as a
     * GeoCodeMock.
     */
    private fun history() = listOfNotNull(prefs.CURRENT_PLACE?.let {
        GeoCodeMock(it.text, it.latitude, it.longitude, true, it.description(), it.house)
    })

    private fun search(text: String) {
        // Blank text, spaces included, shows the saved place again without a request.
        if (text.isBlank()) return showPlaces(history())
        GlobalScope.launch(viewContext) {
            // Each text change starts its own search; suggestions are fetched on Dispatchers.IO
            // and shown on viewContext.
            showPlaces(withContext(Dispatchers.IO) { geocoder.suggest(GeoApiKeyProvider(), text) })
        }
    }

    private fun showPlaces(places: List<GeoCodeMock>) {
        // With the view gone nothing is drawn.
        val list = view?.findViewById<LinearLayout>(R.id.place_list) ?: return
        // Clearing first keeps the list to the newest results only.
        list.removeAllViews()
        places.forEach { place ->
            list.addView(TextView(context).apply {
                // Null parts are dropped before joining, so text A with no description shows as A,
                // and with description B as A, B.
                text = listOfNotNull(place.text, place.description()).joinToString(", ")
                if (place.getItemType() == GeoCodeMock.IS_HISTORY_ITEM) {
                    setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_geo_pin_alt_wrapped, 0, 0, 0)
                }
                // Padding is in pixels: 24 above and below.
                setPadding(0, 24, 0, 24)
                setOnClickListener {
                    // The saved choice is what history() offers the next time this screen opens.
                    prefs.CURRENT_PLACE = place
                    router.exit()
                }
            })
        }
    }
}
