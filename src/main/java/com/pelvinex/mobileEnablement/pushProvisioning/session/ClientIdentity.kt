package com.pelvinex.mobileEnablement.pushProvisioning.session

import java.util.UUID

/** This install's identity towards the backend. */
class ClientIdentity(private val deviceId: String) {
    fun clientDeviceId() = deviceId
}

object SessionFactory {
    fun createClientIdentity() = ClientIdentity(UUID.randomUUID().toString())
}
