package io.torbetia.scribeupsdk

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError

/**
 * Both callbacks default to no-ops, so implementers override only what they need. onExit is the
 * last call of a session, and the listener is released after it.
 */
interface SubscriptionManagerListener {

    /**
     * Callback for when an event is received from the SubscriptionManager.
     *
     * @param data A Map<String, Any?> object containing the event data returned from the SubscriptionManager.
     * The data is derived from JSON conversion of the event payload.
     */
    fun onEvent(data: Map<String, Any?>) {}

    /**
     * Callback for when the SubscriptionManager session exits.
     *
     * @param error The error for this session, or null. A force close (code 9999) is reported as null.
     * @param data A Map<String, Any?> object containing the exit event data, or null.
     */
    fun onExit(error: SubscriptionManagerError?, data: Map<String, Any?>?) {}
}
