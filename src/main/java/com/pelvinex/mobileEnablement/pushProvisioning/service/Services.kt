/*
 * Maps service types to service objects. The single type, SAMSUNG_ENCRYPT_PAYLOAD, yields a new
 * EncryptionService that posts to the backend's samsung/encrypt path.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.service

import com.pelvinex.mobileEnablement.pushProvisioning.config.EnvironmentConfigurator
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels

enum class ServiceType { SAMSUNG_ENCRYPT_PAYLOAD }

/** Encrypts the card's payload for Samsung Pay, on the backend. */
class EncryptionService {
    suspend fun encryptPayload(request: PushProvisioningModels.EncryptPayloadRequest) =
        EnvironmentConfigurator.client.post("samsung/encrypt", request, PushProvisioningModels.EncryptPayloadResponse::class.java)
}

object EnvironmentConfiguratorRef {
    /**
     * The result is typed Any, so callers must cast it to the service they asked for.
     */
    fun service(type: ServiceType): Any = when (type) {
        ServiceType.SAMSUNG_ENCRYPT_PAYLOAD -> EncryptionService()
    }
}
