/*
 * Opens a place's map screen: MapArgs packs the place id and the address title into a new
 * MapFragment, which shows only the address text.
 */
package navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.layers.BaseFragment
import com.dorsatix.android.router.Screen

/** The map of a place: it shows the place's address. */
class MapArgs(private val placeId: String?, private val address: Community.Address) : Screen() {
    override fun createFragment() = MapFragment().also {
        it.arguments = bundleOf("PLACE_ID_EXTRA" to placeId, "ADDRESS_EXTRA" to address.title)
    }
}

class MapFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply {
            text = requireArguments().getString("ADDRESS_EXTRA")
            // setPadding takes pixels, so this is 32 px on every side whatever the screen density.
            setPadding(32, 32, 32, 32)
        }
}
