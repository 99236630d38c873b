package com.dorsatix.android.layers

/** A screen that receives AppEventBus events while it is active. */
interface AnalyticsListener {
    fun isActive(): Boolean
    fun onEventsUpdated(map: Map<AppEventBus.EventKey, Any>)
    fun getListenedEvents(): List<AppEventBus.AppEvent>
    fun onClear()
}
