/*
 * Models the reply to starting a job: identity, status, type, timestamps, external user id and
 * merchant.
 */
package io.torbetia.scribeupsdk.data.models

import com.google.gson.annotations.SerializedName
import kotlinx.serialization.Serializable

@Serializable
data class JobStartResponse(
    val id: String,
    val status: String,
    val type: String,
    @SerializedName("failed_reason")
    val failedReason: String?,
    @SerializedName("failed_reason_factor")
    val failedReasonFactor: String?,
    val created: String,
    val modified: String,
    @SerializedName("external_user_id")
    val externalUserId: String,
    val merchant: Merchant
)
