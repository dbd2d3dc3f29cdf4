/*
 * Runs SDK setup inside the app process when the provider is created: it starts Datadog so
 * TorbeTiaLog has a backend, initializes SDKCleanupManager, then gives WebView a data directory
 * suffix for this process. The Datadog and cleanup steps share one try block, so a failure in
 * either stops the rest of that block but not the WebView step. Exceptions from each stage are
 * caught and logged instead of being thrown out of onCreate. The ContentProvider data methods hold
 * no data and answer with null or 0.
 */
package io.torbetia.scribeupsdk

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebView
import io.torbetia.scribeupsdk.util.DDSite
import io.torbetia.scribeupsdk.util.DatadogBootstrap
import io.torbetia.scribeupsdk.util.SDKCleanupManager
import io.torbetia.scribeupsdk.util.TorbeTiaDDConfig
import io.torbetia.scribeupsdk.util.TorbeTiaLog

/**
 * ContentProvider that runs during merchant apps startup in the merchant app's main execution thread.
 * ContentProvider.onCreate() always runs before Application.onCreate() ensuring it completes before the merchant app launches.
 */
class MerchantProcessInit : ContentProvider() {
    override fun onCreate(): Boolean {
        // With no context, the whole logging and cleanup setup is skipped with only a logcat
        // warning, but the WebView step below still runs.
        context?.let { ctx ->
            try {
                // Initialize DataDog first so cleanup logging works
                DatadogBootstrap.initialize(
                    ctx,
                    TorbeTiaDDConfig(
                        clientToken = "<DATADOG_CLIENT_TOKEN>",
                        site = DDSite.US5,
                        environment = "production"
                    )
                )
                TorbeTiaLog.log(
                    "Datadog initialized successfully in merchant process",
                    attrs = mapOf("evt_id" to "MPI_020_a")
                )

                // Now that DataDog is ready, log initialization
                TorbeTiaLog.log(
                    "Merchant process initialization starting",
                    attrs = mapOf(
                        "evt_id" to "MPI_010_a",
                        "androidVersion" to Build.VERSION.SDK_INT.toString(),
                        "processName" to "merchant"
                    )
                )
                SDKCleanupManager.init(ctx)
                TorbeTiaLog.log(
                    "SDK cleanup manager initialized successfully",
                    attrs = mapOf("evt_id" to "MPI_030_a")
                )
            } catch (exception: Exception) {
                // Uses android.util.Log because Datadog may be the part that failed, leaving
                // TorbeTiaLog without a backend.
                Log.e("MerchantProcessInit", "Failed to initialize logging/cleanup: ${exception.message}", exception)
            }
        } ?: Log.w("MerchantProcessInit", "Context is null during merchant process init")

        try {
            // WebView accepts a suffix only before it is first initialized in this process;
            // otherwise it throws IllegalStateException, handled below.
            WebView.setDataDirectorySuffix("merchant")
            TorbeTiaLog.log(
                "WebView data directory suffix set successfully",
                attrs = mapOf("evt_id" to "MPI_040_a", "suffix" to "merchant")
            )
        } catch (exception: IllegalStateException) {
            // A WebView already started in this process keeps its existing data directory, and
            // startup goes on with only a warning.
            TorbeTiaLog.log(
                "WebView already initialized, data directory suffix not applied: ${exception.message}",
                level = TorbeTiaLog.Level.WARN,
                attrs = mapOf(
                    "evt_id" to "MPI_050_a",
                    "error" to (exception.message ?: "Unknown error")
                )
            )
        } catch (exception: Exception) {
            // Any other exception is logged at ERROR with its class name and also does not stop
            // startup.
            TorbeTiaLog.log(
                "Unexpected error setting WebView data directory: ${exception.message}",
                level = TorbeTiaLog.Level.ERROR,
                attrs = mapOf(
                    "evt_id" to "MPI_060_a",
                    "error" to (exception.message ?: "Unknown error"),
                    "errorType" to exception::class.simpleName
                )
            )
        }

        // Logged on every path that reaches this point, including after a caught failure above.
        TorbeTiaLog.log(
            "Merchant process initialization completed successfully",
            attrs = mapOf("evt_id" to "MPI_080_a")
        )

        // True tells the framework the provider loaded, whatever happened in the steps above.
        return true
    }

    /**
     * This provider serves no content; each data method returns null or 0 and touches no storage.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
