/*
 * Fallback that only delivers a null result and does no WebView or job cleanup.
 */
package io.torbetia.scribeupsdk.ui.merchant

internal fun forceCleanupFallback(fragment: MerchantLoginFragment) {
    fragment.deliverResult(null)
}
