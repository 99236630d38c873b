package notifications

import android.content.Context
import android.content.Intent
import com.dorsatix.android.layers.main.MainActivity
import org.json.JSONObject

/**
 * Tap intents of push notifications. A push's data names a screen, e.g.
 * {"screen": "community", "id": "..."} or {"screen": "user", "id": "..."}.
 */
object NotificationIntents {

    /**
     * An intent opening the named screen in MainActivity, or null for an unknown screen.
     */
    fun createIntent(context: Context, json: JSONObject): Intent? {
        val (action, extra) = when (json.optString("screen")) {
            "community" -> MainActivity.Action.COMMUNITY to "COMMUNITY_ID_EXTRA"
            "user" -> MainActivity.Action.USER to "USER_ID_EXTRA"
            else -> return null
        }
        return Intent(context, MainActivity::class.java).apply {
            this.action = action.name
            putExtra(extra, json.getString("id"))
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
    }
}
