/*
 * Opens a community's member list: CommunityFragment packs its constructor values into the
 * arguments of a new CommunityMembersFragment, which sets a title from the community type, asks
 * the community API for members off the main thread and lists their full names, each row opening
 * that member's profile.
 */
package navigation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.community.ICommunityApi
import com.dorsatix.android.data.crabapi.profile.ParticipantsResponse
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.data.model.place.Community
import com.dorsatix.android.district.R
import com.dorsatix.android.extensions.views.TextRowsAdapter
import com.dorsatix.android.layers.RecyclerFrameFragment
import com.dorsatix.android.router.Screen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance
import profile.UserProfileScreen

/** The members of a community, as a screen or as a frame at least [minHeight] high. */
class CommunityFragment(
    private val communityId: String,
    private val communityType: Community.CommunityTypeCode?,
    private val isFrameMode: Boolean,
    private val minHeight: Int
) : Screen() {
    override fun createFragment() = CommunityMembersFragment().also {
        // The enum is stored by its name, or null when there is no type; onViewCreated compares
        // that string with the enum names to pick the title, and each key must match the name it
        // is read under.
        it.arguments = bundleOf(
            "COMMUNITY_ID_EXTRA" to communityId,
            "COMMUNITY_TYPE_EXTRA" to communityType?.name,
            "FRAME_MODE" to isFrameMode,
            "PADDING_TOP_EXTRA" to minHeight
        )
    }
}

class CommunityMembersFragment : RecyclerFrameFragment() {

    private val api: ICommunityApi by App.kodein.instance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_recycler_frame, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // PROVIDER gets the subscribers title, OFFICE the employers title, and any other type or a
        // missing one the plain community title.
        view.findViewById<Toolbar>(R.id.toolbar).setTitle(when (requireArguments().getString("COMMUNITY_TYPE_EXTRA")) {
            Community.CommunityTypeCode.PROVIDER.name -> R.string.subscribers_tab
            Community.CommunityTypeCode.OFFICE.name -> R.string.employers_tab
            else -> R.string.community
        })
        val recycler = view.findViewById<RecyclerView>(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        GlobalScope.launch(viewContext) {
            // createFragment always puts the id in, so the non-null assertion holds for fragments
            // built through CommunityFragment; the request runs on Dispatchers.IO and the result
            // comes back on viewContext.
            val response = withContext(Dispatchers.IO) { api.getCommunityMembers(requireArguments().getString("COMMUNITY_ID_EXTRA")!!, 1) }
            // A response of any other type leaves the list empty with no error shown.
            when (response) {
                is ParticipantsResponse -> {
                    val members = response.result.items.map { it.user }
                    // Row index it points into members, the same list the names came from, so
                    // index 2 opens the profile of the third name shown.
                    recycler.adapter = TextRowsAdapter(members.map { it.fullName }) { router.navigateTo(UserProfileScreen(members[it].id)) }
                }
                is ErrorResponse -> showError(response.error)
            }
        }
    }
}
