/*
 * Fallback that calls the fragment's deliverResult with null and does nothing else.
 */
package io.torbetia.scribeupsdk.ui.merchant

internal fun deliverFinalSuccessFallback(fragment: MerchantLoginFragment) {
    fragment.deliverResult(null)
}
