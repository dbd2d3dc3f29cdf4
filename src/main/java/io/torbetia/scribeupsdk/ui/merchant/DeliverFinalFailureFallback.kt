/*
 * Fallback that hands deliverResult a null result, with no error code or message.
 */
package io.torbetia.scribeupsdk.ui.merchant

internal fun deliverFinalFailureFallback(fragment: MerchantLoginFragment) {
    fragment.deliverResult(null)
}
