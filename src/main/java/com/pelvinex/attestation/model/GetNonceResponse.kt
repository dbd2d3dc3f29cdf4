/*
 * Response body holding the nonce string Gson reads from the nonce key.
 */
package com.pelvinex.attestation.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

internal data class GetNonceResponse(
    @SerializedName("nonce")
    val nonce: String,
) : Serializable
