/*
 * Wraps one optional detail string describing an error.
 */
package io.torbetia.scribeupsdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(
    val detail: String?,
)
