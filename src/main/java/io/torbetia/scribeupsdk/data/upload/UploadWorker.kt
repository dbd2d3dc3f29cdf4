package io.torbetia.scribeupsdk.data.upload

import android.content.Context
import androidx.work.CoroutineWorker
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
     * Resolved from the Kodein container each time WorkManager constructs the worker.
     */
    private val repo: LoggingRepository = kodein.direct.instance()

    /**
     * File access and the upload block, so the whole job runs on the IO dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        TorbeTiaLog.log("Starting background upload worker", attrs = mapOf(
            "evt_id" to "UPL_010_a",
            "workerId" to id.toString()
        ))

        // Any exception thrown in this block, including from the upload, becomes Result.retry();
        // no attempt limit is set here.
        runCatching {
            val urlHtml = inputData.getString(KEY_URL_HTML)
            val htmlPath = inputData.getString(KEY_HTML_PATH)
            
            TorbeTiaLog.log("Processing upload job", attrs = mapOf(
                "evt_id" to "UPL_020_a",
                "hasHtmlUrl" to (urlHtml != null).toString(),
                "hasHtmlPath" to (!htmlPath.isNullOrBlank()).toString()
            ))

            // Missing input returns success, because rerunning with the same input data cannot
            // change the outcome.
            if (urlHtml == null || htmlPath.isNullOrBlank()) {
                TorbeTiaLog.log("Skipping upload - missing URL or path", level = TorbeTiaLog.Level.WARN, attrs = mapOf(
                    "evt_id" to "UPL_060_a"
                ))
                return@runCatching
            }
            val file = File(htmlPath)
            // A file that no longer exists also ends as success rather than retry.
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
            // Runs only after uploadHtmlFile returns; if it throws, the file stays for the retried
            // run. The delete result is not checked.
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
                Result.retry()
            }
        )
    }

    companion object {
        const val KEY_URL_HTML = "url_html"
        const val KEY_HTML_PATH = "html_path"
        const val KEY_URL_JSON = "url_json"
        const val KEY_URL_EVT = "url_evt"
    }
}
