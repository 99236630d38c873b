package mvp

import androidx.fragment.app.Fragment

/**
 * Fragment of a screen driven by a presenter of type [P]; tells the screen when it starts and
 * when it is detached.
 */
abstract class BaseMvpFragment<P : BasePresenter> : Fragment() {

    open fun onScreenStarted() {}

    open fun onScreenDetached() {}

    override fun onStart() {
        super.onStart()
        onScreenStarted()
    }

    override fun onDetach() {
        onScreenDetached()
        super.onDetach()
    }
}
