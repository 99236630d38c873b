package session

import android.os.Handler
import android.os.Looper

/** While started, calls [listener] every [POLL_MS], so that the open room fetches the messages that came in. */
object ChatSession {
    private const val POLL_MS = 5000L

    private val handler = Handler(Looper.getMainLooper())
    private var started = false

    var listener: (() -> Unit)? = null

    private val tick: Runnable = Runnable {
        listener?.invoke()
        handler.postDelayed(tick, POLL_MS)
    }

    fun start() {
        if (started) return
        started = true
        handler.postDelayed(tick, POLL_MS)
    }

    fun stop() {
        started = false
        handler.removeCallbacks(tick)
    }

    /** The backend's chat users carry the id of their app user. */
    fun toUserId(chatUserId: String) = chatUserId
}
