/*
 * Holds a session id and its validity flag, decoded via kotlinx.serialization.
 */
package io.torbetia.scribeupsdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SessionResponse(
    val id: String,
    val valid: Boolean
)
