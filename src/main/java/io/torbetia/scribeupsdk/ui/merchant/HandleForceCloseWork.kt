/*
 * Cleans the main WebView, hands data and finalHtmlFile to the view model's handleForceClose, then
 * delivers a FORCE_CLOSE error. The catch repeats both calls so they still run if cleanup throws,
 * and finally stops the watchdog.
 */
package io.torbetia.scribeupsdk.ui.merchant

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerErrorCodes

internal fun handleForceCloseWork(fragment: MerchantLoginFragment) {
    try {
        fragment.cleanupWebView(fragment.binding.webView)
        fragment.viewModel.handleForceClose(fragment.data, fragment.finalHtmlFile)
        fragment.deliverResult(SubscriptionManagerError(SubscriptionManagerErrorCodes.FORCE_CLOSE, "ForceClose"))
    } catch (_: Exception) {
        fragment.viewModel.handleForceClose(fragment.data, fragment.finalHtmlFile)
        fragment.deliverResult(SubscriptionManagerError(SubscriptionManagerErrorCodes.FORCE_CLOSE, "ForceClose"))
    } finally {
        fragment.stopCleanupWatchdog()
    }
}
