/*
 * Describes one job: ID, status and merchant are required, while type, failure reason and factor,
 * timestamps, external user ID and SDK uploads may be null.
 */
package io.torbetia.scribeupsdk.data.models

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.Serializable

@Serializable
data class JobResponse(
    val id: String,
    val status: String,
    val type: String?,
    @SerializedName("failed_reason")
    val failedReason: String?,
    @SerializedName("failed_reason_factor")
    val failedReasonFactor: String?,
    val created: String?,
    val modified: String?,
    @SerializedName("external_user_id")
    val externalUserId: String?,
    val merchant: Merchant,
    @SerializedName("sdk_uploads")
    val sdkUploads: Map<String, String>?,
)
