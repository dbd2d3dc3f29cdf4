/*
 * Calls the fragment's deliverResult with null, passing no error object.
 */
package io.torbetia.scribeupsdk.ui.merchant

internal fun deliverFinalFailure(fragment: MerchantLoginFragment) {
    fragment.deliverResult(null)
}
