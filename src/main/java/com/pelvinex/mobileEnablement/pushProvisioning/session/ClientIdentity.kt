/*
 * Holds the client device id sent to the backend. The id comes from a provisioning config, or from
 * SessionFactory, which makes a new random UUID on each call.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.session

import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels
import java.util.UUID

/** This install's identity towards the backend. */
class ClientIdentity(private val deviceId: String) {
    constructor(config: PushProvisioningModels.ProvisioningConfig) : this(config.clientDeviceId)

    fun clientDeviceId() = deviceId
}

object SessionFactory {
    fun createClientIdentity() = ClientIdentity(UUID.randomUUID().toString())
}
