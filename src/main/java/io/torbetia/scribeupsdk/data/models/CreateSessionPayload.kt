/*
 * Body for a create-session call, carrying cookies, job and merchant IDs, an attempt count, string
 * context and a token.
 */
package io.torbetia.scribeupsdk.data.models

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionPayload(
    val cookies: List<Map<String, @Contextual Any>>,
    val jobId: String,
    @SerializedName("merchant_id")
    val merchantId: String,
    val attempt: Int,
    val context: Map<String, String>,
    val token: String,
)
