/*
 * Reports how a wallet push ended to the backend's confirmation endpoint. The request is filled
 * from the session and wallet request held in WalletSessionState.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.notification

import com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces.WalletSessionState
import com.pelvinex.mobileEnablement.pushProvisioning.config.EnvironmentConfigurator
import com.pelvinex.mobileEnablement.pushProvisioningService.PushProvisioningService
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels

/** Tells the backend how a push to a wallet ended. */
class ProvisionNotifier {
    /**
     * The event goes as its enum name, and a reason, when given, is wrapped as a
     * ProvisioningError. Each call builds a new PushProvisioningService on the configured client.
     */
    suspend fun report(referenceId: String? = null, event: PushProvisioningModels.ProvisioningEventType, reason: String? = null, requestId: String) {
        PushProvisioningService(EnvironmentConfigurator.client).send(
            PushProvisioningModels.ConfirmationRequest(
                tokenRefId = referenceId,
                eventType = event.name,
                clientDevId = WalletSessionState.getSdkSession().clientDeviceId(),
                encPayload = WalletSessionState.walletRequest?.encPayload,
                error = reason?.let { PushProvisioningModels.ProvisioningError(it) },
                requestId = requestId,
            )
        )
    }
}
