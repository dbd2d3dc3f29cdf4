package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus
import com.pelvinex.mobileEnablement.pushProvisioning.token.PendingTokenSource
import com.pelvinex.mobileFoundation.dataProvider.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class HandleResultOkCoroutine(
    private val impl: VisaVCEHPushProvisioningInterfaceImpl,
    private val activatePendingToken: Boolean,
    private val fpan: VPToken,
) {

    /**
     * Loads the pending token (if a source is available), logs its status and
     * continues the result handling on the main thread.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        val pendingTokenSource: PendingTokenSource? = impl.pendingTokenSource
        val token: VPToken? = if (pendingTokenSource != null) {
            pendingTokenSource.fetchToken()
        } else {
            null
        }
        val tokenStatus: VPTokenStatus? = if (token != null) token.tokenStatus else null
        Logger.log("" + tokenStatus)
        withContext(Dispatchers.Main, HandleResultOkInner(token, activatePendingToken, impl, fpan))
    }
}
