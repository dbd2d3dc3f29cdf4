/*
 * Uploads local files to a URL given by the caller through the injected S3Api, one method for JSON
 * logs and one for HTML pages. Both follow the same steps: log the file's size and name, stream
 * the file as the request body, log the response size on success, and on any exception log the
 * error details and rethrow it.
 */
package io.torbetia.scribeupsdk.data.repository

import io.torbetia.scribeupsdk.data.api.S3Api
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Repository for handling log file uploads to S3
 */
class LoggingRepository(private val torbeTiaApi: S3Api) {

    /**
     * Uploads a log file to S3
     */
    suspend fun uploadLogFile(file: File, url: String) {
        // This entry is logged before any network work, so it appears even when the upload fails.
        // File.length() reports 0 for a file that does not exist.
        TorbeTiaLog.log("Starting log file upload", attrs = mapOf(
            "evt_id" to "LGR_010_a",
            "fileSize" to file.length().toString(),
            "fileName" to file.name
        ))
        
        try {
            // The body streams the file from disk rather than loading it into memory. The same
            // media type string is also passed to upload as its content-type argument.
            val requestBody = file.asRequestBody("application/json".toMediaTypeOrNull())
            val response = torbeTiaApi.upload("application/json", url, requestBody)
            
            TorbeTiaLog.log("Log file upload completed successfully", attrs = mapOf(
                "evt_id" to "LGR_020_a",
                "responseSize" to response.contentLength().toString()
            ))
        } catch (e: Exception) {
            TorbeTiaLog.log("Log file upload failed: ${e.message}", TorbeTiaLog.Level.ERROR, mapOf(
                "evt_id" to "LGR_030_a",
                "error" to (e.message ?: "Unknown error"),
                "errorType" to e::class.simpleName,
                "fileName" to file.name
            ))
            // Rethrowing lets the caller handle the failure; this method only adds the log entry.
            // A CancellationException is also an Exception, so it is logged as a failure and then
            // propagated.
            throw e
        }
    }

    /**
     * Uploads an HTML file to S3
     */
    suspend fun uploadHtmlFile(file: File, url: String) {
        TorbeTiaLog.log("Starting HTML file upload", attrs = mapOf(
            "evt_id" to "LGR_040_a",
            "fileSize" to file.length().toString(),
            "fileName" to file.name
        ))
        
        try {
            // This follows the same flow as uploadLogFile, but sends the file as text/html with
            // its own event ids.
            val requestBody = file.asRequestBody("text/html".toMediaTypeOrNull())
            val response = torbeTiaApi.upload("text/html", url, requestBody)
            
            TorbeTiaLog.log("HTML file upload completed successfully", attrs = mapOf(
                "evt_id" to "LGR_050_a",
                "responseSize" to response.contentLength().toString()
            ))
        } catch (e: Exception) {
            TorbeTiaLog.log("HTML file upload failed: ${e.message}", TorbeTiaLog.Level.ERROR, mapOf(
                "evt_id" to "LGR_060_a",
                "error" to (e.message ?: "Unknown error"),
                "errorType" to e::class.simpleName,
                "fileName" to file.name
            ))
            throw e
        }
    }
}
