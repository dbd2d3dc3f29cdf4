/*
 * Turns the parameters of an openIris URL into a screen state. getJob checks the env value, asks
 * JobRepository for the job status on an IO coroutine, and on success publishes a MerchantLogin
 * state built from the response's merchant data. State lives in _events and is exposed read-only
 * as events; it starts at Idle and clear() puts it back. Every rejection or null response only
 * logs and leaves the current state as it was.
 */
package io.torbetia.scribeupsdk.ui

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.GsonBuilder
import io.torbetia.scribeupsdk.data.repository.JobRepository
import io.torbetia.scribeupsdk.ui.merchant.toUi
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * SubscriptionManagerViewModel
 *
 * ViewModel that processes openIris URL parameters and fetches the job status.
 */
internal class SubscriptionManagerViewModel(
    savedStateHandle: SavedStateHandle,
    private val jobRepository: JobRepository
) : ViewModel() {

    private val _events = MutableStateFlow<UiState>(UiState.Idle)
    /**
     * Being a StateFlow, a new collector gets the current value at once, and an assignment equal
     * to the current value is not emitted again.
     */
    val events: StateFlow<UiState> = _events.asStateFlow()

    /**
     * Extract parameters from the openIris URL and fetch the job status
     */
    fun getJob(params: Map<String, String>) {
        // Runs in viewModelScope, so the fetch is cancelled when the ViewModel is cleared;
        // MutableStateFlow accepts the later value update from this background thread.
        viewModelScope.launch(Dispatchers.IO) {
            // Extract parameters
            val token = params["token"].orEmpty()
            // A missing key becomes an empty string rather than null, so an absent token or job_id
            // is still passed on to the repository; only env is validated.
            val jobId = params["job_id"].orEmpty()
            val env = params["env"].orEmpty()
            
            // Only whether a token is present is logged, never the token itself.
            TorbeTiaLog.log("Processing openIris URL", attrs = mapOf(
                "jobId" to jobId,
                "env" to env,
                "hasToken" to token.isNotEmpty().toString(),
                "evt_id" to "SMC_130"
            ))
            
            // Validate environment
            val allowedEnvs = listOf("dev", "alpha", "staging", "demo", "production")
            // The check is exact and case-sensitive: an empty, "prod" or "Production" env ends the
            // coroutine here with no state change.
            if (env !in allowedEnvs) {
                TorbeTiaLog.log("Invalid Environment in openIris URL", TorbeTiaLog.Level.ERROR, mapOf(
                    "env" to env,
                    "allowedEnvs" to allowedEnvs.joinToString(", "),
                    "evt_id" to "SMC_140"
                ))
                return@launch
            }
            
            // Check for development environment in production
            if (env == "dev") {
                // "dev" passes the allowlist but stops here, so only alpha, staging, demo and
                // production reach the request.
                TorbeTiaLog.log("Development environment attempted in production build", TorbeTiaLog.Level.ERROR, mapOf(
                    "evt_id" to "SMC_150"
                ))
                return@launch
            }
            
            // Construct base URL
            val baseURLString = when (env) {
                "dev" -> {
                    TorbeTiaLog.log("Failed to construct base URL", TorbeTiaLog.Level.ERROR, mapOf(
                        "baseURLString" to "dev not allowed in production",
                        "env" to env,
                        "evt_id" to "SMC_160"
                    ))
                    return@launch
                }
                else -> "https://$env.api.torbetia.co/api/v1/iris"
            }
            
            // The base URL built above is only logged; the repository call below receives env
            // rather than this string.
            TorbeTiaLog.log("Initializing API controller", attrs = mapOf(
                "baseURL" to baseURLString,
                "evt_id" to "SMC_170"
            ))
            
            // Get job status
            TorbeTiaLog.log("Fetching job status", attrs = mapOf(
                "jobId" to jobId,
                "evt_id" to "SMC_180"
            ))
            
            // A null result is the only failure handled here; an exception thrown by this call is
            // not caught in this method.
            val jobStatusResponse = jobRepository.getJobStatus(token, jobId, env)
            
            // Process response
            if (jobStatusResponse != null) {
                TorbeTiaLog.log("Successfully retrieved job status", attrs = mapOf(
                    "jobId" to jobId,
                    "merchantId" to jobStatusResponse.merchant.id,
                    "evt_id" to "SMC_190"
                ))
                
                val jsonEncoder = GsonBuilder().create()
                jsonEncoder.toJson(jobStatusResponse.merchant)
                
                val instructions = jobStatusResponse.merchant
                // interceptors is read without a null check, while the three sdk lists, userAgent
                // and sdkUploads are null-safe and count as 0 or false when absent.
                val interceptorsCount = instructions.interceptors.size
                val removeElementsCount = instructions.sdkRemoveElements?.size ?: 0
                val disableLinksCount = instructions.sdkDisableLinks?.size ?: 0
                val loggedInChecksCount = instructions.sdkLoggedInChecks?.size ?: 0
                val hasUserAgent = !instructions.userAgent.isNullOrEmpty()
                val uploadUrlsCount = jobStatusResponse.sdkUploads?.size ?: 0
                
                // These counts only feed the log; the state set next gets the whole merchant
                // object through toUi, together with token, jobId, env and the upload list.
                TorbeTiaLog.log("Preparing merchant login view", attrs = mapOf(
                    "merchantUrl" to instructions.sdkLoginUrl,
                    "interceptorsCount" to interceptorsCount.toString(),
                    "removeElementsCount" to removeElementsCount.toString(),
                    "disableLinksCount" to disableLinksCount.toString(),
                    "loggedInChecksCount" to loggedInChecksCount.toString(),
                    "hasUserAgent" to hasUserAgent.toString(),
                    "uploadUrlsCount" to uploadUrlsCount.toString(),
                    "evt_id" to "SMC_200"
                ))
                
                // Hand the merchant data to the UI
                _events.value = UiState.MerchantLogin(jobStatusResponse.merchant.toUi(token, jobId, env, jobStatusResponse.sdkUploads))

            } else {
                // No Error state is published, so collectors see no change on this path.
                TorbeTiaLog.log("Failed to get job status", TorbeTiaLog.Level.ERROR, mapOf(
                    "jobId" to jobId,
                    "error" to "Job status response was null",
                    "evt_id" to "SMC_220"
                ))
            }
        }
    }

    /**
     * Resetting matters because StateFlow drops equal values: the same MerchantLogin set twice
     * without a reset in between reaches collectors only once.
     */
    fun clear() {
        _events.value = UiState.Idle
    }
}
