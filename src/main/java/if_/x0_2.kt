package if_

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * The UI coroutine context of the screens: the main thread with one job whose children a screen
 * cancels when it detaches.
 */
@Suppress("ClassName")
object x0_2 {
    private val context: CoroutineContext = Dispatchers.Main + SupervisorJob()

    fun c(): CoroutineContext = context
}
