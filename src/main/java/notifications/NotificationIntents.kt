package notifications

import android.content.Context
import android.content.Intent
import com.dorsatix.android.layers.main.MainActivity
import org.json.JSONObject

object NotificationIntents {

    /** Opens the screen a push's data names ({"screen": "community" or "user", "id": ...}) in MainActivity; null for another screen. */
    fun createIntent(context: Context, json: JSONObject): Intent? {
        val (action, extra) = when (json.optString("screen")) {
            "community" -> MainActivity.Action.COMMUNITY to MainActivity.COMMUNITY_ID_EXTRA
            "user" -> MainActivity.Action.USER to MainActivity.USER_ID_EXTRA
            else -> return null
        }
        return Intent(context, MainActivity::class.java).setAction(action.name).putExtra(extra, json.getString("id"))
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
