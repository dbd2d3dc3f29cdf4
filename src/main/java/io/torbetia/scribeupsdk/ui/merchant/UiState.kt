/*
 * Three states: idle, finished, or finished with an optional SubscriptionManagerError.
 */
package io.torbetia.scribeupsdk.ui.merchant

import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError

sealed interface UiState {
    object Idle : UiState
    object Finished : UiState
    data class FinishedWithError(val error: SubscriptionManagerError? = null) : UiState
}
