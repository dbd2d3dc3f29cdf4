/*
 * Calls deliverResult with null right away, with no state check or cleanup first.
 */
package io.torbetia.scribeupsdk.ui.merchant

internal fun deliverTentativeLoginSuccess(fragment: MerchantLoginFragment) {
    fragment.deliverResult(null)
}
