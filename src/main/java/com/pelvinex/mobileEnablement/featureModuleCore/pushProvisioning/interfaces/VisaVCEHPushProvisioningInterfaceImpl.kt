package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.content.Context
import com.pelvinex.attestation.PlayIntegrityAttestation
import com.pelvinex.attestation.model.PlayIntegrityRequestConfig
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCoreInterfaceFactory
import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningRequest
import com.pelvinex.mobileEnablement.pushProvisioning.VPInitResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletRequest
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletListener
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletRequest
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterface
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningListener
import com.pelvinex.mobileEnablement.pushProvisioning.config.EnvironmentConfigurator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The push-provisioning feature. Each call runs its body off the main thread and reports to
 * [listener] on the main thread.
 */
class VisaVCEHPushProvisioningInterfaceImpl(val listener: VisaPushProvisioningListener) : VisaPushProvisioningInterface {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var context: Context? = null

    override fun initialize() {
        scope.launch {
            val config = VisaInAppCoreInterfaceFactory.getVisaInAppSdkConfigInterface()
            WalletSessionState.initialize(config)
            val requestConfig = PlayIntegrityRequestConfig(config.appId, WalletSessionState.getSdkSession().clientDeviceId(), config.getApplicationContext().packageName)
            try {
                val signedNonce = PlayIntegrityAttestation(getContext(this@VisaVCEHPushProvisioningInterfaceImpl), EnvironmentConfigurator.client).signedNonce(requestConfig)
                withContext(Dispatchers.Main) { listener.initializationSuccess(this@VisaVCEHPushProvisioningInterfaceImpl, VPInitResponse(signedNonce)) }
            } catch (e: PlayIntegrityAttestation.Failed) {
                withContext(Dispatchers.Main) { InitializationFailureAction(this@VisaVCEHPushProvisioningInterfaceImpl, e.error).invoke() }
            }
        }
    }

    override fun getSupportedWallets(request: VPSupportedWalletRequest) = TODO("push provisioning, part 2")

    override fun startCardProvisioning(context: Context, request: VPCardProvisioningRequest) = TODO("push provisioning, part 2")

    override fun setupWallet(walletCode: VPSupportedWalletCode) = TODO("push provisioning, part 2")

    override fun verifyWallet(request: VPVerifyWalletRequest, listener: VPVerifyWalletListener) = TODO("push provisioning, part 2")

    companion object {
        fun getContext(impl: VisaVCEHPushProvisioningInterfaceImpl): Context =
            impl.context ?: VisaInAppCoreInterfaceFactory.getVisaInAppSdkConfigInterface().getApplicationContext()

        fun updateContext(impl: VisaVCEHPushProvisioningInterfaceImpl, context: Context) {
            impl.context = context
        }
    }
}
