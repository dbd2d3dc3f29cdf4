package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceDetail
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceType
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory

/**
 * Result Code for Canceled
 */
internal class ResultCanceledCoroutine(private val activatePendingToken: Boolean,
                                       private val owner: VisaVCEHPushProvisioningInterfaceImpl,
                                       private val vpToken: VPToken,
                                       private val fpan: VPToken?
) {
    suspend fun run() {
        if (activatePendingToken) {
            // If this was activate token and the user terminated the flow, return Activate Error
            val error = VPErrorFactory.createError(VPErrorType.CancelledByUser)
            owner.verifyWalletListener?.verifyWalletFailure(owner, error)
        } else {
            // Report the current device token, plus the FPAN token when there is one.
            val tokens = mutableListOf(VPToken(
                    VPDeviceType.CurrentDevice,
                    VPDeviceDetail(),
                    vpToken.tokenStatus,
                    vpToken.provisionStatus,
                    vpToken.reason))
            fpan?.let { tokens.add(it) }
            owner.listener.cardProvisioningSuccess(owner, VPCardProvisioningResponse(tokens))
        }
    }
}
