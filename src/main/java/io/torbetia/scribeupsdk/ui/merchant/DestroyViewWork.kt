/*
 * Releases the fragment's view-bound resources in order and, through finally, stops the cleanup
 * watchdog even when one of the cleanup steps throws.
 */
package io.torbetia.scribeupsdk.ui.merchant

import io.torbetia.scribeupsdk.util.TorbeTiaLog

internal fun destroyViewWork(fragment: MerchantLoginFragment) {
    try {
        if (fragment.cookieCheckJob?.isActive == true) {
            TorbeTiaLog.log("Timer deinit without explicit cancel", TorbeTiaLog.Level.WARN, mapOf("identifier" to "cookieCheckJob", "evt_id" to "THX_030"))
        }
        fragment.cookieCheckJob?.cancel()
        fragment.cookieCheckJob = null
        fragment.backPressCallback?.remove()
        fragment.backPressCallback = null
        fragment.cleanupWebView(fragment.binding.webView)
        fragment.cleanupWebView(fragment.oauthWebView)
        fragment.interceptor = null
        // Cleared last because the webView cleanup above reads through binding.
        fragment._binding = null
    } finally {
        fragment.stopCleanupWatchdog()
    }
}
