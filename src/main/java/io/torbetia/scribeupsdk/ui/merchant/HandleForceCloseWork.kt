package io.torbetia.scribeupsdk.ui.merchant

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError

internal fun handleForceCloseWork(fragment: MerchantLoginFragment) {
    try {
        fragment.cleanupWebView(fragment.binding.webView)
        fragment.viewModel.handleForceClose(fragment.data, fragment.finalHtmlFile)
        fragment.deliverResult(SubscriptionManagerError(9999, "ForceClose"))
    } catch (_: Exception) {
        fragment.viewModel.handleForceClose(fragment.data, fragment.finalHtmlFile)
        fragment.deliverResult(SubscriptionManagerError(9999, "ForceClose"))
    } finally {
        fragment.stopCleanupWatchdog()
    }
}
