/*
 * Turns the outcome of a card provisioning step into a callback on the listener of the given
 * interface object. A handler is built with an optional funding token and an error, and then
 * invokeSuspend picks the branch. A present token leads to a success response. A missing token
 * leads to a failure that carries the stored error.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceDetail
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceType
import com.pelvinex.mobileEnablement.pushProvisioning.VPError
import com.pelvinex.mobileEnablement.pushProvisioning.VPProvisionStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus

internal class CardProvisioningResultHandler(
    private val fpan: VPToken?,
    private val impl: VisaVCEHPushProvisioningInterfaceImpl,
    private val vpError: VPError
) {

    // With a funding token, reports success with a ready-to-provision token for this device;
    // without one, reports the error as a provisioning failure.
    fun invokeSuspend() {
        fpan?.let {
            // The response holds two tokens: first a new current-device token whose reason is the
            // error type's description, then the supplied token.
            val list = listOf(
                VPToken(
                    VPDeviceType.CurrentDevice,
                    VPDeviceDetail(),
                    VPTokenStatus.ReadyToProvision,
                    VPProvisionStatus.ReadyToProvision,
                    vpError.type.description
                ),
                it
            )
            // The interface object itself is passed as the callback's source.
            impl.listener.cardProvisioningSuccess(
                impl,
                VPCardProvisioningResponse(list)
            )
        } ?: impl.listener.cardProvisioningFailure(impl, vpError)
    }
}
