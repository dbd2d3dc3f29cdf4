/*
 * Performs one queued HTML upload in the background and reports the outcome to WorkManager. doWork
 * reads the URL and file path that UploadManager wrote, uploads the file through the logging
 * repository, and then deletes the local copy. A missing URL, path or file ends the run as a
 * success with nothing sent. A thrown error becomes a retry until the attempt limit, after which
 * the work fails. getForegroundInfo supplies the notification needed when the request runs
 * expedited as a foreground service.
 */
package io.torbetia.scribeupsdk.data.upload

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import io.torbetia.scribeupsdk.data.repository.LoggingRepository
import io.torbetia.scribeupsdk.di.kodein
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.kodein.di.direct
import org.kodein.di.instance

class UploadWorker(
    ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {
    /**
     * Resolved from the kodein container each time WorkManager constructs the worker, before
     * doWork runs.
     */
    private val repo: LoggingRepository = kodein.direct.instance()

    /**
     * The file checks, the upload and the deletion all run on the IO dispatcher rather than the
     * default one.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        TorbeTiaLog.log("Starting background upload worker", attrs = mapOf(
            "evt_id" to "UPL_010_a",
            "workerId" to id.toString()
        ))

        // Any exception thrown in this block, including from the upload, becomes Result.retry(),
        // until MAX_RETRIES retries have failed; then the work fails.
        runCatching {
            val urlHtml = inputData.getString(KEY_URL_HTML)
            val htmlPath = inputData.getString(KEY_HTML_PATH)
            
            TorbeTiaLog.log("Processing upload job", attrs = mapOf(
                "evt_id" to "UPL_020_a",
                "hasHtmlUrl" to (urlHtml != null).toString(),
                "hasHtmlPath" to (!htmlPath.isNullOrBlank()).toString()
            ))

            // Returning from runCatching here yields a successful Result, so incomplete input is
            // dropped rather than retried.
            if (urlHtml == null || htmlPath.isNullOrBlank()) {
                TorbeTiaLog.log("Skipping upload - missing URL or path", level = TorbeTiaLog.Level.WARN, attrs = mapOf(
                    "evt_id" to "UPL_060_a"
                ))
                return@runCatching
            }
            val file = File(htmlPath)
            if (!file.exists()) {
                TorbeTiaLog.log("HTML file not found for upload", level = TorbeTiaLog.Level.WARN, attrs = mapOf(
                    "evt_id" to "UPL_050_a",
                    "filePath" to htmlPath
                ))
                return@runCatching
            }
            TorbeTiaLog.log("Starting HTML file upload", attrs = mapOf(
                "evt_id" to "UPL_030_a",
                "filePath" to htmlPath,
                "fileSize" to file.length().toString()
            ))
            repo.uploadHtmlFile(file, urlHtml)
            TorbeTiaLog.log("HTML file upload completed, deleting local file", attrs = mapOf(
                "evt_id" to "UPL_040_a",
                "filePath" to htmlPath
            ))
            // Deletion happens only after uploadHtmlFile returns without throwing, so a failed
            // upload keeps the file for the next retry.
            file.delete()
        }.fold(
            onSuccess = {
                TorbeTiaLog.log("Upload worker completed successfully", attrs = mapOf("evt_id" to "UPL_070_a"))
                Result.success()
            },
            onFailure = {
                TorbeTiaLog.log("Upload worker failed: ${it.message}", level = TorbeTiaLog.Level.ERROR, attrs = mapOf(
                    "evt_id" to "UPL_080_a",
                    "error" to (it.message ?: "Unknown error"),
                    "errorType" to it::class.simpleName
                ))
                if (runAttemptCount < MAX_RETRIES) Result.retry() else Result.failure()
            }
        )
    }

    /** Expedited work runs as a foreground service before Android 12, which shows this notification. */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // Notification channels exist only from Android 8.0 (API 26); on older versions
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.getSystemService(NotificationManager::class.java)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "Uploads", NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Uploading")
            .build()
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    companion object {
        /**
         * These keys must match the ones UploadManager writes into the input data.
         */
        const val KEY_URL_HTML = "url_html"
        const val KEY_HTML_PATH = "html_path"
        const val KEY_URL_JSON = "url_json"
        const val KEY_URL_EVT = "url_evt"
        const val MAX_RETRIES = 4
        private const val CHANNEL_ID = "torbetia-sdk-uploads"
        private const val NOTIFICATION_ID = 7301
    }
}
