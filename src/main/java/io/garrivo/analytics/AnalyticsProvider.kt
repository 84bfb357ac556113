/*
 * What an analytics backend offers the app: events with optional parameters, the user id and
 * properties sent with every later event.
 */
package io.garrivo.analytics

interface AnalyticsProvider {
    /** Records the event [name] with its [params] (nested maps and lists allowed), or none. */
    fun trackEvent(name: String, params: Map<String, Any?>?)

    /** Sets the user id of later events; null clears it. */
    fun setUserId(userId: String?)

    /** Sets a property sent with later events; a null [value] removes it. */
    fun setGlobalProperty(name: String, value: String?)
}
