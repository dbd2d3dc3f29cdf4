/*
 * Describes one logged-in check of a Merchant, with all five properties nullable.
 */
package io.torbetia.scribeupsdk.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SDKLoggedInCheck(
    val key: String?,
    val type: String?,
    val value: String?,
    val cookies: List<CookiePredicate>?,
    val pattern: String?
)
