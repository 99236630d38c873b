/*
 * Lets the user edit a feed post's body and sends the new text to the feed API. PostEditEvent is a
 * router Screen that creates the fragment and hands it the post. The fragment fills the input with
 * the post body, converted from HTML to plain text. On save it runs the update on the IO
 * dispatcher and then, back on viewContext, either shows the error message or leaves the screen.
 */
package screens

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.dorsatix.android.App
import com.dorsatix.android.data.crabapi.feed.FeedPost
import com.dorsatix.android.data.crabapi.feed.IFeedApi
import com.dorsatix.android.data.crabapi.response.ErrorResponse
import com.dorsatix.android.district.R
import com.dorsatix.android.layers.BaseFragment
import com.dorsatix.android.router.Screen
import extensions.showToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.kodein.di.generic.instance
import util.fromHtml

/** Edits the text of a post. */
class PostEditEvent(private val post: FeedPost) : Screen() {
    /**
     * The post is set as a property, not through fragment arguments, and it must be set before the
     * view is created: post is lateinit, so reading it earlier throws.
     */
    override fun createFragment() = PostEditFragment().also { it.post = post }
}

class PostEditFragment : BaseFragment() {

    lateinit var post: FeedPost
    /**
     * Resolved lazily from the app-wide Kodein container the first time it is used.
     */
    private val feedApi: IFeedApi by App.kodein.instance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_post_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bodyInput = view.findViewById<EditText>(R.id.post_body_input)
        // The body is filled in only on first creation, so text restored with saved state is not
        // overwritten by the original body.
        if (savedInstanceState == null) bodyInput.setText(fromHtml(post.getBody()).toString())
        view.findViewById<View>(R.id.save_button).setOnClickListener {
            showProgressDialog()
            // The request runs on the IO dispatcher; the progress dialog, the toast and
            // router.exit() run back on viewContext.
            GlobalScope.launch(viewContext) {
                val response = withContext(Dispatchers.IO) {
                    // Sends the post's current image id with the new text, or null when the post
                    // has no image.
                    feedApi.updatePost(post.id, bodyInput.text.toString(), post.getImage()?.id, false)
                }
                hideProgressDialog()
                // An ErrorResponse shows its message and leaves the editor open; any other
                // response closes the screen.
                if (response is ErrorResponse) showToast(response.error.message) else router.exit()
            }
        }
    }
}
