package io.torbetia.scribeupsdk.util

/**
 * Configuration for Datadog integration
 */
data class TorbeTiaDDConfig(
    val clientToken: String,
    val site: DDSite = DDSite.US5,
    val environment: String = "production",
)
