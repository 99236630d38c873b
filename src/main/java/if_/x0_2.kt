package if_

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/** The screens' UI coroutine context: the main thread with one job whose children a detaching screen cancels. */
@Suppress("ClassName")
object x0_2 {
    private val context: CoroutineContext = Dispatchers.Main + SupervisorJob()

    fun c(): CoroutineContext = context
}
