/*
 * Models a job status reply, with the same fields as JobStartResponse.
 */
package io.torbetia.scribeupsdk.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JobStatusResponse(
    val id: String,
    val status: String,
    val type: String,
    @SerialName("failed_reason")
    val failedReason: String?,
    @SerialName("failed_reason_factor")
    val failedReasonFactor: String?,
    val created: String,
    val modified: String,
    @SerialName("external_user_id")
    val externalUserId: String,
    val merchant: Merchant
)
