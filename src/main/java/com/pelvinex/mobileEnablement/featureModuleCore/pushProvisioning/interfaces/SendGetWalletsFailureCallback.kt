/*
 * Turns a wallet-fetch failure into a built error for the interface's listener, after first
 * alerting an optional fetch listener.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.listeners.WalletFetchListener
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import com.pelvinex.mobileFoundation.dataProvider.NetworkError

internal class SendGetWalletsFailureCallback(
    private val fetchWalletListener: WalletFetchListener?,
    private val vpErrorType: VPErrorType,
    private val networkError: NetworkError,
    private val impl: VisaVCEHPushProvisioningInterfaceImpl
) {

    // Notifies the fetch listener, then reports the mapped error to the interface listener.
    fun send() {
        // Skipped when no fetch listener was given; the interface listener is still notified.
        fetchWalletListener?.onFetchFailed()
        val error =
            VPErrorFactory.errorFactory.create(vpErrorType, networkError)
        // The impl goes back as the first argument along with the error.
        impl.listener
            .supportedWalletFailure(impl, error)
    }

}
