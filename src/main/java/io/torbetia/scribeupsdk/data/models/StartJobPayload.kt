/*
 * Bundles job id, session id and token; Gson writes sessionId as session_id, kotlinx.serialization
 * keeps sessionId.
 */
package io.torbetia.scribeupsdk.data.models

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.Serializable

@Serializable
data class StartJobPayload(
    val jobId: String,
    @SerializedName("session_id") val sessionId: String,
    val token: String
)
