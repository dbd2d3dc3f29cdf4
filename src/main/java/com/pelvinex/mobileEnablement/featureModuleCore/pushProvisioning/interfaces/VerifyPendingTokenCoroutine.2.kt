package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletListener
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import com.pelvinex.mobileFoundation.dataProvider.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun verifyPendingTokenBody(
    walletCode: VPSupportedWalletCode,
    paymentImpl: VisaVCEHPushProvisioningInterfaceImpl,
    walletVerificationListener: VPVerifyWalletListener
) {

    Logger.log("verifyPendingToken : $walletCode")
    VisaVCEHPushProvisioningInterfaceImpl.setVerifyWalletListener(paymentImpl,walletVerificationListener)
    when (walletCode) {
        VPSupportedWalletCode.GooglePayPushProvision -> {
            VisaVCEHPushProvisioningInterfaceImpl.verifyTokenInGooglePay(paymentImpl,walletCode)

        }
        else -> {
            withContext(Dispatchers.Main) {
                walletVerificationListener.verifyWalletFailure(
                    paymentImpl,
                    VPErrorFactory.createError(VPErrorType.VerificationNotAllowed)
                )
            }

        }
    }
}
