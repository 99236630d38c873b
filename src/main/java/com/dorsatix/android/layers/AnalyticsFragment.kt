/*
 * Abstract MVP fragment base that keeps a Bundle of arguments for handing on to other fragments,
 * tracks an active flag and a started flag, and acts as an AnalyticsListener on AppEventBus. Bus
 * registration follows the screen lifecycle: onScreenStarted registers the fragment and
 * onScreenDetached unregisters it. The listener callbacks do nothing by default, and the
 * listened-event list is empty, so subclasses override them to react to events.
 */
package com.dorsatix.android.layers

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.dorsatix.android.App
import mvp.BaseMvpFragment
import mvp.BasePresenter
import org.kodein.di.generic.instance
import com.dorsatix.android.router.AnalyticsRouter

/**
 * Базовый фрагмент с аналитикой и базовыми аргументами
 */
abstract class AnalyticsFragment<P: BasePresenter>: BaseMvpFragment<P>(), AnalyticsListener {

    /**
     * Arguments captured by inheritArguments or setSavedArguments, to be reapplied to fragments
     * that arrive without their own.
     */
    private var savedArguments: Bundle? = null
    private var isActive: Boolean = false
    private var isStarted: Boolean = false
    internal val mRouter: AnalyticsRouter by App.kodein.instance()
    /**
     * Private and never reassigned, so getListenedEvents returns an empty list unless a subclass
     * overrides it.
     */
    private val listenedEvents: List<AppEventBus.AppEvent> = emptyList()

    /**
     * Запоминает аргументы фрагмента или передаёт ему сохранённые
     */
    open fun inheritArguments(fragment: Fragment) {
        // The first Bundle seen is remembered, and it is later copied onto fragments that have no
        // arguments. When both or neither are set, nothing happens, so a stored Bundle is never
        // replaced here.
        when {
            savedArguments == null && fragment.arguments != null -> {
                savedArguments = fragment.arguments
            }
            savedArguments != null && fragment.arguments == null -> {
                fragment.arguments = savedArguments
            }
        }
    }

    fun setSavedArguments(bundle: Bundle?) {
        this.savedArguments = bundle
    }

    fun getSavedArguments() = this.savedArguments

    open fun setActive(active: Boolean) {
        this.isActive = active
    }

    fun isStarted() = this.isStarted

    override fun isActive(): Boolean {
        return this.isActive
    }

    override fun onEventsUpdated(map: Map<AppEventBus.EventKey, Any>) {
        //no-op
    }

    override fun getListenedEvents(): List<AppEventBus.AppEvent> {
        return listenedEvents
    }

    override fun onClear() {
        //no-op
    }

    /**
     * Bus events stop. Registration happens again in onScreenStarted.
     */
    override fun onScreenDetached() {
        super.onScreenDetached()
        AppEventBus.unregister(this)
    }

    override fun onScreenStarted() {
        super.onScreenStarted()
        // Set before registering. Nothing in this class sets it back to false.
        isStarted = true
        AppEventBus.register(this)
    }

    companion object
}
