/*
 * Wraps a supported-wallets request as a suspending function of a coroutine scope, which logs the
 * request twice and then has the implementation fetch wallets for it.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletRequest
import com.pelvinex.mobileFoundation.dataProvider.Logger
import kotlinx.coroutines.CoroutineScope

internal class SupportedWalletsSuspendLambda internal constructor(private val request: VPSupportedWalletRequest, private val impl: VisaVCEHPushProvisioningInterfaceImpl) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Logger.log("getSupportedWallets : $request")
        impl.logWalletRequest(request)
        // Runs only after both logging calls return, so an exception thrown by either one stops
        // the fetch.
        impl.fetchSupportedWallets(request)
    }
}
