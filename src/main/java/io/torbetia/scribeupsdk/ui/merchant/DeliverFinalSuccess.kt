/*
 * Reports completion by calling deliverResult with null; no payload goes with the result.
 */
package io.torbetia.scribeupsdk.ui.merchant

internal fun deliverFinalSuccess(fragment: MerchantLoginFragment) {
    fragment.deliverResult(null)
}
