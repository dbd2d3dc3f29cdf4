/*
 * Screen states the view model publishes: idle, merchant login ready, or error.
 */
package io.torbetia.scribeupsdk.ui

import io.torbetia.scribeupsdk.ui.merchant.MerchantLoginData

internal sealed interface UiState {
    object Idle : UiState
    data class MerchantLogin(val data: MerchantLoginData) : UiState
    data class Error(val throwable: Throwable? = null) : UiState
}
