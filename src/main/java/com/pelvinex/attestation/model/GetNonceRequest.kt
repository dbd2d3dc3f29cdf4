/*
 * Request body naming the app, package and device when asking for a nonce; Gson writes each field
 * under its SerializedName key.
 */
package com.pelvinex.attestation.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

internal data class GetNonceRequest(
    @SerializedName("appId")
    private val appId: String,

    @SerializedName("packageName")
    val packageName: String,

    @SerializedName("deviceId")
    private val deviceId: String,
) : Serializable
