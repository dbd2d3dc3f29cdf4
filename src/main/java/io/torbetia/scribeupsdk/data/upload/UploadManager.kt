/*
 * Hands an HTML upload to WorkManager so that it runs in the background once a network connection
 * exists. enqueue packs the target URL and the local file path into the work input data. It then
 * builds a one-time request for UploadWorker and adds it to a single named queue that all uploads
 * share. If enqueueing throws, the error is logged and swallowed, so the caller gets no signal.
 */
package io.torbetia.scribeupsdk.data.upload

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import java.io.File

object UploadManager {
    fun enqueue(
        context: Context,
        urls: Map<String, String>,
        htmlFile: File?
    ) {
        TorbeTiaLog.log("Queueing background upload job", attrs = mapOf(
            "evt_id" to "UPM_010_a",
            "hasHtmlUrl" to urls.containsKey("sdk_html").toString(),
            "hasHtmlFile" to (htmlFile?.exists() == true).toString(),
            "htmlFileSize" to (htmlFile?.length()?.toString() ?: "0")
        ))

        // These keys must match the ones UploadWorker reads. A missing sdk_html entry stores a
        // null URL, and a null file stores an empty path. The worker treats either case as nothing
        // to upload and finishes without retrying.
        val data = Data.Builder()
            .putAll(
                mapOf(
                    UploadWorker.KEY_URL_HTML to urls["sdk_html"],
                    UploadWorker.KEY_HTML_PATH to (htmlFile?.absolutePath ?: "")
                )
            )
            .build()

        val req = OneTimeWorkRequestBuilder<UploadWorker>()
            .setInputData(data)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .build()

        try {
            // One shared name with APPEND_OR_REPLACE queues each upload behind pending ones, so
            // uploads run one at a time, and starts a new chain once the last one has failed.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "torbetia-sdk-uploads",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                req
            )
            TorbeTiaLog.log("Upload job successfully queued", attrs = mapOf(
                "evt_id" to "UPM_020_a",
                "workId" to req.id.toString()
            ))
        } catch (e: Exception) {
            TorbeTiaLog.log("Failed to queue upload job: ${e.message}", level = TorbeTiaLog.Level.ERROR, attrs = mapOf(
                "evt_id" to "UPM_030_a",
                "error" to (e.message ?: "Unknown error"),
                "errorType" to e::class.simpleName
            ))
        }
    }
}
