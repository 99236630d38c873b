/*
 * Maps onStart to onScreenStarted, and onDetach to onScreenDetached, which runs before the
 * superclass detaches the fragment.
 */
package mvp

import androidx.fragment.app.Fragment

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
