package core

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/** The presenters' UI coroutine context: the main thread. It holds no job, so no screen's leaving cancels another's work. */
object UiContext {
    fun main(): CoroutineContext = Dispatchers.Main
}
