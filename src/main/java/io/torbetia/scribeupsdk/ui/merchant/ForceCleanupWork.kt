/*
 * Cleans both WebViews, cancels the cookie check job and delivers a null result; if an earlier
 * step throws, the catch block still delivers null.
 */
package io.torbetia.scribeupsdk.ui.merchant

import io.torbetia.scribeupsdk.util.TorbeTiaLog

internal fun forceCleanupWork(fragment: MerchantLoginFragment) {
    try {
        fragment.cleanupWebView(fragment.binding.webView)
        fragment.cleanupWebView(fragment.oauthWebView)
        fragment.cookieCheckJob?.cancel()
        TorbeTiaLog.log("Timer cancelled", attrs = mapOf("identifier" to "cookieCheckJob", "evt_id" to "THX_020"))
        fragment.cookieCheckJob = null
        fragment.deliverResult(null)
    } catch (_: Exception) {
        fragment.deliverResult(null)
    }
}
