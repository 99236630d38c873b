package session

import android.os.Handler
import android.os.Looper

/**
 * The chat session of the open room: while started, it calls [listener] every [POLL_MS] so the
 * room's presenter fetches the messages that came in meanwhile.
 */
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

    /**
     * The app user behind a chat user: the backend's chat users carry the id of their app user.
     */
    fun toUserId(chatUserId: String) = chatUserId
}
