package io.torbetia.scribeupsdk.util

import android.content.Context
import com.datadog.android.Datadog
import com.datadog.android.core.configuration.Configuration
import com.datadog.android.log.Logger
import com.datadog.android.log.Logs
import com.datadog.android.log.LogsConfiguration
import com.datadog.android.privacy.TrackingConsent

object DatadogBootstrap {

    private lateinit var logger: Logger
    private var initialized: Boolean = false

    /**
     * Initializes Datadog with default torbetia service tag. The package name is used as the variant.
     * @param context The application context
     * @param config The Datadog configuration containing client token, environment, and site
     */
    fun initialize(context: Context, config: TorbeTiaDDConfig) {
        if (initialized) return

        // Datadog configuration
        val configuration = Configuration.Builder(
            clientToken = config.clientToken,
            env = config.environment,
            variant = context.packageName
        ).useSite(config.site.toDatadogSite()).build()

        // Initialize Datadog
        Datadog.initialize(context, configuration, TrackingConsent.GRANTED)
        
        // Enable Logs
        Logs.enable(LogsConfiguration.Builder().apply {
            ApiEndpoint.configured()?.let { useCustomEndpoint("$it/api/v2/logs") }
        }.build())
        
        // Create logger for this bootstrap instance
        logger = Logger.Builder()
            .setNetworkInfoEnabled(true)
            .setLogcatLogsEnabled(false)
            .setService("torbetia-android-sdk")
            .build()
        
        initialized = true
    }

    /**
     * Get Datadog logger instance
     * @return Configured logger instance
     * @throws IllegalStateException if Datadog is not initialized
     */
    fun logger(): Logger {
        check(initialized) { "Datadog not initialized. Call DatadogBootstrap.initialize first." }
        return logger
    }
}
