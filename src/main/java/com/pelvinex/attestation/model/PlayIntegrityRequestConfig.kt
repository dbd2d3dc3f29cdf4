/*
 * Holds the app, device and package identifiers used to configure an integrity request.
 */
package com.pelvinex.attestation.model

internal data class PlayIntegrityRequestConfig(
    val appId: String,
    val deviceId: String,
    val packageName: String
)
