/*
 * Reports a FORCE_CLOSE error to the fragment, then stops the cleanup watchdog, without touching
 * the WebViews.
 */
package io.torbetia.scribeupsdk.ui.merchant

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerErrorCodes

internal fun forceCloseFallback(fragment: MerchantLoginFragment) {
    fragment.deliverResult(SubscriptionManagerError(SubscriptionManagerErrorCodes.FORCE_CLOSE, "ForceClose"))
    fragment.stopCleanupWatchdog()
}
