/*
 * Holds a success flag plus a recurrence id, serializable with kotlinx.serialization.
 */
package io.torbetia.scribeupsdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SimpleSuccessResponse(
    val success: Boolean,
    val recurrenceId: String
)
