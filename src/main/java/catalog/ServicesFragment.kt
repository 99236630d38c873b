/*
 * Shows a provider's services as a list. ServicesFragment is a navigation Screen that packs its
 * constructor values into an arguments Bundle. ServicesListFragment reads those values back when
 * its view is created, fetches the services on a background thread through the shared
 * ICommunityServicesApi, and shows each item's title as a text row. The Bundle keys written in
 * createFragment must match the ones read in onViewCreated exactly, or the values arrive as null
 * or zero.
 */
package catalog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.communityservices.ICommunityServicesApi
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.crabapi.response.JsonResponse
import com.dorsatix.android.district.R
import com.dorsatix.android.extensions.views.TextRowsAdapter
import com.dorsatix.android.layers.RecyclerFrameFragment
import com.dorsatix.android.router.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance

/** The services of a provider (of [type], or all), those offered at the place when [onLocation]. */
class ServicesFragment(
    private val providerId: String,
    private val type: String?,
    private val title: String,
    private val isFrameMode: Boolean,
    private val onLocation: Boolean,
    private val minHeight: Int
) : Screen() {
    override fun createFragment() = ServicesListFragment().also {
        // Boolean.compareTo(false) turns onLocation into an Int: true gives 1 and false gives 0.
        // onViewCreated reads that number back with getInt and passes it on as the location
        // argument.
        it.arguments = bundleOf(
            "PROVIDER_ID_EXTRA" to providerId,
            "TYPE_EXTRA" to type,
            "TITLE_EXTRA" to title,
            "FRAME_MODE" to isFrameMode,
            "LOCATION_EXTRA" to onLocation.compareTo(false),
            "PADDING_TOP_EXTRA" to minHeight
        )
    }
}

class ServicesListFragment : RecyclerFrameFragment() {

    private val api: ICommunityServicesApi by App.kodein.instance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_recycler_frame, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        view.findViewById<Toolbar>(R.id.toolbar).title = args.getString("TITLE_EXTRA")
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        // The blocking API call runs on Dispatchers.IO, and the when below runs back in
        // viewContext, where recycler and showError are used. If PROVIDER_ID_EXTRA is missing, the
        // !! throws inside the coroutine.
        GlobalScope.launch(viewContext) {
            val response = withContext(Dispatchers.IO) {
                api.getServicesLevel(args.getString("PROVIDER_ID_EXTRA")!!, args.getString("TYPE_EXTRA"), args.getInt("LOCATION_EXTRA"))
            }
            // A JsonResponse is read as an object whose items array holds objects with a title
            // string. Any reply other than JsonResponse or ErrorResponse leaves the recycler with
            // no adapter.
            when (response) {
                is JsonResponse -> recycler.adapter = TextRowsAdapter(
                    response.result.asJsonObject.getAsJsonArray("items").map { it.asJsonObject.get("title").asString }
                )
                is ErrorResponse -> showError(response.error)
            }
        }
    }
}
