/*
 * Routes collected UiState values to the fragment: Finished triggers handleFinalSuccess,
 * FinishedWithError passes its error to handleFinalFailure, and any other state does nothing.
 */
package io.torbetia.scribeupsdk.ui.merchant

import kotlinx.coroutines.flow.FlowCollector

internal class UiStateCollector(private val fragment: MerchantLoginFragment) : FlowCollector<UiState> {
    override suspend fun emit(value: UiState) {
        when (value) {
            is UiState.Finished -> fragment.handleFinalSuccess()
            is UiState.FinishedWithError -> fragment.handleFinalFailure(value.error)
            else -> {}
        }
    }
}
