package io.torbetia.scribeupsdk.ui.merchant

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError

/**
 * Reports the same ForceClose error as handleForceCloseWork, but skips WebView cleanup.
 */
internal fun forceCloseFallback(fragment: MerchantLoginFragment) {
    fragment.deliverResult(SubscriptionManagerError(9999, "ForceClose"))
    fragment.stopCleanupWatchdog()
}
