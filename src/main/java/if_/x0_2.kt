package if_

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/** The presenters' UI coroutine context: the main thread. It holds no job, so no screen's leaving cancels another's work. */
@Suppress("ClassName")
object x0_2 {
    fun c(): CoroutineContext = Dispatchers.Main
}
