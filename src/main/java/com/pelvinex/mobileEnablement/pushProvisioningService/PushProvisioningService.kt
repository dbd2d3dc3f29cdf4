/*
 * Wraps the backend's supported-wallets and provisioning-confirmation endpoints as JSON posts
 * through the given NetworkClient. Each call returns the client's NetworkResult, typed with the
 * matching response model.
 */
package com.pelvinex.mobileEnablement.pushProvisioningService

import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels
import com.pelvinex.mobileFoundation.dataProvider.NetworkClient

/** The backend's push-provisioning calls. */
class PushProvisioningService(private val client: NetworkClient) {
    suspend fun supportedWallets(request: PushProvisioningModels.SupportedWalletsRequest) =
        client.post("wallets", request, PushProvisioningModels.SupportedWalletsResponse::class.java)

    suspend fun send(request: PushProvisioningModels.ConfirmationRequest) =
        client.post("provisioning/confirmation", request, PushProvisioningModels.ConfirmationResponse::class.java)
}
