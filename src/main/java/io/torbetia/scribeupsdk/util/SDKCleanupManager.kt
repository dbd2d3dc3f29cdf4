package io.torbetia.scribeupsdk.util

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import io.torbetia.scribeupsdk.data.upload.UploadManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * SDKCleanupManager queues the upload of pending SDK files when the app moves to the background,
 * when the process lifecycle is destroyed, or when the app crashes.
 * This class is Android-specific and uses ProcessLifecycleOwner to monitor app lifecycle.
 * It also installs an uncaught exception handler to catch crashes.
 */
internal object SDKCleanupManager : DefaultLifecycleObserver {
    private var cleanupJob: Job? = null
    private var scope: CoroutineScope? = null
    private lateinit var appContext: Context

    /**
     * Initialize the cleanup manager with the application context.
     */
    fun init(context: Context) {
        // The application context is kept rather than the caller's, so no Activity is held by this
        // singleton.
        appContext = context.applicationContext
        // SupervisorJob keeps one failed cleanup from cancelling the scope, so later launches
        // still run on the IO dispatcher.
        scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // Register for process lifecycle events
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // Install uncaught exception handler to catch crashes
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured first and called last, so the app's usual crash
        // handling still runs after cleanup is launched.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Trigger cleanup before the app crashes
            cleanupJob?.cancel()
            // Before init, or after onDestroy has nulled the scope, nothing is launched here.
            scope?.launch {
                cleanup()
            }
            // Call the previous handler to maintain normal crash behavior
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        // A cleanup that queueCleanup launched and that has not finished carries the files to
        // upload, so it is left to run.
        if (cleanupJob?.isActive == true) return
        // App moved to background - trigger cleanup
        cleanupJob?.cancel()
        TorbeTiaLog.log(
            message = "Timer cancelled",
            attrs = mapOf(
                "identifier" to "cleanupJob",
                "evt_id" to "THX_020"
            )
        )

        // A null scope makes cleanupJob null, so the next cancel is a no-op.
        cleanupJob = scope?.launch {
            TorbeTiaLog.log(
                message = "Timer initialized",
                attrs = mapOf(
                    "identifier" to "cleanupJob",
                    "interval" to "one-shot",
                    "evt_id" to "THX_010"
                )
            )
            // Called with no arguments, urls is empty, so only the "No items to upload" warning is
            // logged.
            cleanup()
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Warn if the cleanup job is still running when destroyed
        if (cleanupJob?.isActive == true) {
            TorbeTiaLog.log(
                message = "Timer deinit without explicit cancel",
                level = TorbeTiaLog.Level.WARN,
                attrs = mapOf(
                    "identifier" to "cleanupJob",
                    "evt_id" to "THX_030"
                )
            )
        }
        cleanupJob?.cancel()
        TorbeTiaLog.log(
            message = "Timer cancelled",
            attrs = mapOf(
                "identifier" to "cleanupJob",
                "evt_id" to "THX_020"
            )
        )
        // With the scope cancelled and nulled, later queueCleanup or onStop calls launch nothing
        // until init runs again.
        scope?.cancel()
        scope = null
        ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
    }

    /**
     * Cancel any pending cleanup and launch a new one for the given files.
     * @param uploadUrls Map of upload URLs for different types of files
     * @param htmlFile The HTML file to upload, if any
     */
    fun queueCleanup(uploadUrls: Map<String, String>, htmlFile: File?) {
        TorbeTiaLog.log(
            message = "Starting cleanup process",
            attrs = mapOf(
                "hasHtmlFile" to (htmlFile != null).toString(),
                "uploadUrls" to uploadUrls.keys.joinToString(", "),
                "evt_id" to "SDK_010"
            )
        )
        // Cancelling first keeps at most one cleanupJob, and only the latest urls and file are
        // queued.
        cleanupJob?.cancel()
        TorbeTiaLog.log(
            message = "Timer cancelled",
            attrs = mapOf(
                "identifier" to "cleanupJob",
                "evt_id" to "THX_020"
            )
        )
        cleanupJob = scope?.launch {
            TorbeTiaLog.log(
                message = "Timer initialized",
                attrs = mapOf(
                    "identifier" to "cleanupJob",
                    "interval" to "one-shot",
                    "evt_id" to "THX_010"
                )
            )
            cleanup(uploadUrls, htmlFile)
        }
    }

    /**
     * Perform cleanup operations.
     * @param urls Map of upload URLs for different types of files
     * @param htmlFile The HTML file to upload, if any
     */
    private suspend fun cleanup(
        urls: Map<String, String> = emptyMap(),
        htmlFile: File? = null
    ) {
        // Any exception, including one from enqueue, ends cleanup silently, with no failure log.
        try {
            var hasItems = false
            var htmlFileQueued = false

            // Handle HTML file upload
            urls["sdk_html"]?.let { htmlURL ->
                htmlFile?.let { file ->
                    if (file.exists()) {
                        // Use UploadManager for HTML file
                        UploadManager.enqueue(
                            context = appContext,
                            urls = mapOf("sdk_html" to htmlURL),
                            htmlFile = file
                        )

                        hasItems = true
                        htmlFileQueued = true

                        TorbeTiaLog.log(
                            message = "Queued HTML file for upload",
                            attrs = mapOf(
                                "localPath" to file.path,
                                "remoteURL" to htmlURL,
                                "evt_id" to "SDK_020"
                            )
                        )
                    } else {
                        TorbeTiaLog.log(
                            message = "HTML file not found at path: ${file.path}",
                            level = TorbeTiaLog.Level.WARN,
                            attrs = mapOf(
                                "evt_id" to "SDK_040"
                            )
                        )
                    }
                }
            }

            if (hasItems) {
                // Only the HTML file can be queued, so the count is 0 or 1.
                val itemCount = if (htmlFileQueued) 1 else 0
                TorbeTiaLog.log(
                    message = "Starting background uploads",
                    attrs = mapOf(
                        "itemCount" to itemCount.toString(),
                        "evt_id" to "SDK_050"
                    )
                )
            } else {
                TorbeTiaLog.log(
                    message = "No items to upload",
                    level = TorbeTiaLog.Level.WARN,
                    attrs = mapOf("evt_id" to "SDK_060")
                )
            }

        } catch (error: Exception) {
            // Errors during cleanup are ignored
        }
    }
}
