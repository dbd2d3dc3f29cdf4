/*
 * Maps the result of a wallet check on a token to the verify-wallet listener of the given
 * interface object. After construction, invokeSuspend reads only the token's status. A
 * Google-active status leads to a success that carries a rebuilt token. Any other status, or a
 * missing token, leads to a payment-method-removed error.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceDetail
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceType
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletResponse
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory

internal class WalletVerifyResultHandler(
    private val vpToken: VPToken?,
    private val impl: VisaVCEHPushProvisioningInterfaceImpl
) {

    // Reports an active token as a verified wallet, anything else as a removed payment method.
    // Returns null when no verify-wallet listener is set.
    fun invokeSuspend(): Unit? {
        // A null token makes the comparison false, so it goes to the failure branch. The else
        // branch therefore covers both a null token and a non-active status.
        return if (vpToken?.tokenStatus == VPTokenStatus.GoogleTokenStateActive) {
            // The rebuilt token keeps the status, provision status and reason. Its device type is
            // always the current device, and its device detail is always fresh.
            impl.verifyWalletListener?.verifyWalletSuccess(
                impl,
                VPVerifyWalletResponse(
                    VPToken(
                        VPDeviceType.CurrentDevice,
                        VPDeviceDetail(),
                        vpToken.tokenStatus,
                        vpToken.provisionStatus,
                        vpToken.reason
                    )
                )
            )
        } else {
            // The token's own reason is not carried into this error.
            val error = VPErrorFactory.createError(
                VPErrorType.PaymentMethodRemoved
            )
            // With no listener set, the error is built but never reported.
            impl.verifyWalletListener?.verifyWalletFailure(impl, error)
        }
    }
}
