/*
 * Keeps one shared set of listeners. post sends a one-entry map, EVENT mapped to the posted event,
 * to each listener that is active and listens to that event. All three methods lock on the object,
 * so callbacks run on the posting thread while the lock is held.
 */
package com.dorsatix.android.layers

/** A posted event goes to every registered, active listener that listens to it. */
object AppEventBus {
    enum class AppEvent { PROFILE_SUBSCRIPTION_CHANGED }

    enum class EventKey { EVENT }

    /**
     * A set, so registering the same listener twice still gives it one delivery per post.
     */
    private val listeners = mutableSetOf<AnalyticsListener>()

    @Synchronized
    fun register(listener: AnalyticsListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun unregister(listener: AnalyticsListener) {
        listeners.remove(listener)
    }

    @Synchronized
    fun post(event: AppEvent) {
        // filter builds a new list before delivery, so a listener can unregister itself inside
        // onEventsUpdated. The lock is reentrant, which lets that call go through.
        listeners.filter { it.isActive() && event in it.getListenedEvents() }
            .forEach { it.onEventsUpdated(mapOf(EventKey.EVENT to event)) }
    }
}
