package io.torbetia.scribeupsdk.data.repository

import com.google.gson.JsonParseException
import com.google.gson.JsonSyntaxException
import kotlin.coroutines.cancellation.CancellationException
import io.torbetia.scribeupsdk.data.api.Result
import io.torbetia.scribeupsdk.data.api.TorbeTiaApi
import io.torbetia.scribeupsdk.data.models.JobResponse
import io.torbetia.scribeupsdk.data.models.JobStatusPayload
import io.torbetia.scribeupsdk.data.models.SimpleSuccessResponse
import io.torbetia.scribeupsdk.data.models.StartJobPayload
import io.torbetia.scribeupsdk.isValidURL
import io.torbetia.scribeupsdk.util.ApiEndpoint
import io.torbetia.scribeupsdk.util.TorbeTiaLog

/**
 * Wraps TorbeTiaApi job calls. Each method logs its outcome with an evt_id and turns any caught
 * exception but a cancellation into a return value instead of rethrowing.
 */
internal class JobRepository(
    private val torbeTiaApi: TorbeTiaApi
) {
    
    /**
     * Get job status from TorbeTia API
     * 
     * @param token JWT token for authentication
     * @param jobId The job ID
     * @param env The API environment subdomain
     * @return the job status, or null on any failure
     */
    suspend fun getJobStatus(
        token: String,
        jobId: String,
        env: String
    ): JobResponse? {
        TorbeTiaLog.log(
            "Getting job status",
            TorbeTiaLog.Level.INFO,
            mapOf("evt_id" to "SUA_020"),
            jobId
        )
        
        // Construct the endpoint URL
        val endpoint = "${ApiEndpoint.base("https://${env}.api.service.example")}/api/v1/iris/jobs/${jobId}?sdk=true"
        
        // Validate the URL
        if (!endpoint.isValidURL()) {
            TorbeTiaLog.log(
                "Failed to construct URL for job status",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "evt_id" to "SUA_030",
                    "error" to "Invalid URL constructed: $endpoint"
                ),
                jobId
            )
            // Returns before any network call is made when the built URL fails isValidURL.
            return null
        }
        
        // From here on no exception but a cancellation leaves the method, so the caller only ever
        // sees a response or null.
        try {
            val authHeader = "Bearer $token"
            
            // Make the GET request
            val response = torbeTiaApi.getJobStatus(
                authorization = authHeader,
                url = endpoint
            )
            
            // Process the response
            if (response != null) {
                TorbeTiaLog.log(
                    "Successfully retrieved job status",
                    TorbeTiaLog.Level.INFO,
                    mapOf("evt_id" to "SUA_060"),
                    jobId
                )
                return response
            } else {
                TorbeTiaLog.log(
                    "Invalid server response while getting job status",
                    TorbeTiaLog.Level.ERROR,
                    mapOf(
                        "evt_id" to "SUA_050",
                        "error" to "Null response from server"
                    ),
                    jobId
                )
                // A null response is reported like any other failure, so callers cannot tell it
                // apart from a network or decode error.
                return null
            }
            
        } catch (e: JsonSyntaxException) {
            // The server returned a body that is not valid JSON
            TorbeTiaLog.log(
                "Failed to decode job status response",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "evt_id" to "SUA_070",
                    "error" to (e.message ?: "JSON decode error")
                ),
                jobId
            )
            // JsonSyntaxException is a subclass of JsonParseException, so this handler has to stay
            // first to be reached.
            return null
        } catch (e: JsonParseException) {
            // Handle other JSON parsing exceptions
            TorbeTiaLog.log(
                "Failed to decode job status response",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "evt_id" to "SUA_070",
                    "error" to (e.message ?: "JSON parse error")
                ),
                jobId
            )
            return null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Check if it's a JSON-related error that we can identify more specifically
            val isJsonError = e.message?.contains("JSON", ignoreCase = true) == true ||
                             e.message?.contains("parse", ignoreCase = true) == true ||
                             e.message?.contains("deserialize", ignoreCase = true) == true
            
            // Other exceptions are sorted by their message text. A message containing "JSON",
            // "parse" or "deserialize" (in any case) is logged as a decode failure (SUA_070).
            // Anything else, including a null message, is logged as a network error (SUA_040).
            // Either way the caller gets null.
            if (isJsonError) {
                TorbeTiaLog.log(
                    "Failed to decode job status response",
                    TorbeTiaLog.Level.ERROR,
                    mapOf(
                        "evt_id" to "SUA_070",
                        "error" to (e.message ?: "JSON decode error")
                    ),
                    jobId
                )
            } else {
                // General network error
                TorbeTiaLog.log(
                    "Network error while getting job status",
                    TorbeTiaLog.Level.ERROR,
                    mapOf(
                        "evt_id" to "SUA_040",
                        "error" to (e.message ?: "Unknown network error")
                    ),
                    jobId
                )
            }
            return null
        }
    }
    
    /**
     * Start a job via TorbeTia API
     * 
     * @param token JWT token for authentication
     * @param jobId The job ID
     * @param sessionId The session ID
     * @param env The API environment subdomain
     * @return Result with the server response or an error
     */
    suspend fun startJob(
        token: String,
        jobId: String,
        sessionId: String,
        env: String
    ): Result<SimpleSuccessResponse> {
        // Validate jobId
        if (jobId.isBlank()) {
            TorbeTiaLog.log(
                "Missing or invalid jobId in job start request",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "evt_id" to "SUA_210",
                    "error" to "jobId is blank or missing"
                )
            )
            // A statusCode of 0 marks failures that never produced an HTTP response, as in the
            // catch blocks below. Real codes come only from apiResponse.code().
            return Result.Error(
                statusCode = 0,
                errorMessage = "jobId is required"
            )
        }
        
        TorbeTiaLog.log(
            "Starting job",
            TorbeTiaLog.Level.INFO,
            mapOf("evt_id" to "SUA_220"),
            jobId
        )
        
        val endpoint = "${ApiEndpoint.base("https://${env}.api.service.example")}/api/v1/iris/update/${jobId}?sdk=true"
        
        try {
           // The token is sent both inside the payload and in the Authorization header.
           val startJobPayload = StartJobPayload(
               jobId = jobId,
               sessionId = sessionId,
               token = token
           )
           
           val authHeader = "Bearer $token"
           val apiResponse = torbeTiaApi.startJob(authHeader, endpoint, startJobPayload)
           
           // Process the response
           if (apiResponse.isSuccessful) {
               val responseBody = apiResponse.body()
               // A 2xx response with an empty body still becomes an Error, but it keeps the
               // success status code.
               if (responseBody != null) {
                   TorbeTiaLog.log(
                       "Successfully started job",
                       TorbeTiaLog.Level.INFO,
                       mapOf("evt_id" to "SUA_260"),
                       jobId
                   )
                   return Result.Success(
                       body = responseBody,
                       statusCode = apiResponse.code()
                   )
               } else {
                   TorbeTiaLog.log(
                       "No data returned from job start request",
                       TorbeTiaLog.Level.ERROR,
                       mapOf(
                           "evt_id" to "SUA_250",
                           "error" to "Response body is null"
                       ),
                       jobId
                   )
                   return Result.Error(
                       statusCode = apiResponse.code(),
                       errorMessage = "No data returned from server"
                   )
               }
           } else {
               // The error body can be consumed only once. Its text is used both as the logged
               // error and as the returned message, and it is null when the server sent no body.
               val errorMessage = apiResponse.errorBody()?.string()
               TorbeTiaLog.log(
                   "Failed to decode job start response",
                   TorbeTiaLog.Level.ERROR,
                   mapOf(
                       "evt_id" to "SUA_270",
                       "error" to (errorMessage ?: "HTTP ${apiResponse.code()}")
                   ),
                   jobId
               )
               return Result.Error(
                   statusCode = apiResponse.code(),
                   errorMessage = errorMessage
               )
           }
            
        } catch (e: IllegalArgumentException) {
            // This must stay ahead of the general Exception handler. Otherwise it would be logged
            // as a network error and return the raw message instead of the fixed one.
            TorbeTiaLog.log(
                "Failed to serialize job start request",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "evt_id" to "SUA_230",
                    "error" to (e.message ?: "JSON serialization error")
                ),
                jobId
            )
            return Result.Error(
                statusCode = 0,
                errorMessage = "Failed to serialize request"
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            TorbeTiaLog.log(
                "Network error while starting job",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "evt_id" to "SUA_240",
                    "error" to (e.message ?: "Unknown network error")
                ),
                jobId
            )
            // The exception message is passed through as is and may be null.
            return Result.Error(
                statusCode = 0,
                errorMessage = e.message
            )
        }
    }
    
    /**
     * Update job status via TorbeTia API
     * 
     * @param token JWT token for authentication
     * @param jobId The job ID
     * @param status The new status
     * @param env The API environment subdomain
     * @return null if successful, otherwise return string with error message or empty
     */
    suspend fun updateJobStatus(
        token: String,
        jobId: String,
        status: String,
        env: String
    ): String? {
        TorbeTiaLog.log(
            "Updating job status",
            TorbeTiaLog.Level.INFO,
            mapOf(
                "evt_id" to "SUA_080",
                "status" to status
            ),
            jobId
        )
        
        val endpoint = "${ApiEndpoint.base("https://${env}.api.service.example")}/api/v1/iris/update/${jobId}?sdk=true"
        
        try {
            // Create the update payload
            val updatePayload = JobStatusPayload(
                status = status
            )
            
            // Create the authorization header
            val authHeader = "Bearer $token"
            
            // Make the API call to update job status
            val response = torbeTiaApi.updateJobStatus(
                authorization = authHeader,
                jobUrl = endpoint,
                operation = updatePayload
            )
            
            // Handle the response
            if (response != null) {
                if (response.success) {
                    TorbeTiaLog.log(
                        "Successfully updated job status",
                        TorbeTiaLog.Level.INFO,
                        mapOf("evt_id" to "SUA_120"),
                        jobId
                    )
                    // Return contract: null means success, "" means the server answered without
                    // success, and any other value is an exception's message.
                    return null // Success - no error message
                } else {
                    val errorMessage = "Server returned success=false"
                    TorbeTiaLog.log(
                        "Failed to decode job status update response",
                        TorbeTiaLog.Level.ERROR,
                        mapOf(
                            "evt_id" to "SUA_130",
                            "error" to errorMessage
                        ),
                        jobId
                    )
                    // An empty string signals a failure reported by the server with no message to
                    // pass on.
                    return ""
                }
            } else {
                val errorMessage = "Response is null"
                TorbeTiaLog.log(
                    "No data returned when updating job status",
                    TorbeTiaLog.Level.ERROR,
                    mapOf(
                        "evt_id" to "SUA_110",
                        "error" to errorMessage
                    ),
                    jobId
                )
                // A missing response is reported the same way as success=false, so the caller
                // cannot tell the two apart.
                return ""
            }
            
        } catch (e: IllegalArgumentException) {
            // This can happen if the payload cannot be serialized to JSON
            TorbeTiaLog.log(
                "Failed to serialize job status update request",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "evt_id" to "SUA_090",
                    "error" to (e.message ?: "JSON serialization error")
                ),
                jobId
            )
            // Both handlers return e.message, or an empty string when it is null, since null means
            // success.
            return e.message ?: ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            TorbeTiaLog.log(
                "Network error while updating job status",
                TorbeTiaLog.Level.ERROR,
                mapOf(
                    "evt_id" to "SUA_100",
                    "error" to (e.message ?: "Unknown network error")
                ),
                jobId
            )
            return e.message ?: ""
        }
    }
}
