/*
 * Holds the settings for one auth check: HTTP method, headers, URL, body, cookie URL and context,
 * plus three optional Boolean flags.
 */
package io.torbetia.scribeupsdk.data.models

import com.google.gson.annotations.SerializedName

import kotlinx.serialization.Serializable

/**
 * Every property is nullable; Gson maps the annotated ones to snake_case keys such as cookie_url
 * and skip_on_device.
 */
@Serializable
data class AuthCheck(
    val method: String?,
    val headers: Map<String, String>?,
    val url: String?,
    val data: String?,
    @SerializedName("cookie_url")
    val cookieUrl: String?,
    val context: String?,
    @SerializedName("use_curl")
    val useCurl: Boolean?,
    @SerializedName("skip_cookies")
    val skipCookies: Boolean?,
    @SerializedName("skip_on_device")
    val skipOnDevice: Boolean?,
)
