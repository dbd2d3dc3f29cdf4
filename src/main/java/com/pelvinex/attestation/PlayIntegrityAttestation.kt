/*
 * Gets a device attestation token in two steps. It first posts the app id, package name and device
 * id to the backend's nonce endpoint, then asks Play Integrity on the device for a token bound to
 * that nonce. Each expected failure becomes a Failed exception carrying a VICError, so callers
 * catch a single exception type.
 */
package com.pelvinex.attestation

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.pelvinex.attestation.model.GetNonceRequest
import com.pelvinex.attestation.model.GetNonceResponse
import com.pelvinex.attestation.model.PlayIntegrityRequestConfig
import com.pelvinex.mobileEnablement.inAppCore.VICError
import com.pelvinex.mobileEnablement.inAppCore.VICErrorType
import com.pelvinex.mobileFoundation.dataProvider.NetworkClient
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Attests this device for the app: the backend issues a nonce for the app id, and Play Integrity
 * signs it on the device. The signed nonce is what initialization hands back.
 */
internal class PlayIntegrityAttestation(private val context: Context, private val client: NetworkClient) {
    /**
     * Carries the VICError, so a caller can report it without looking at a cause.
     */
    class Failed(val error: VICError) : Exception()

    suspend fun signedNonce(config: PlayIntegrityRequestConfig): String {
        /**
         * A backend failure stops here as DeviceRegistrationFailed, with the network error
         * attached, before Play Integrity is contacted.
         */
        val nonce = when (val result = client.post("attestation/nonce", GetNonceRequest(config.appId, config.packageName, config.deviceId), GetNonceResponse::class.java)) {
            is NetworkResult.Success -> result.result.nonce
            is NetworkResult.Failure -> throw Failed(VICError(VICErrorType.DeviceRegistrationFailed, result.error))
        }
        /**
         * Tasks.await blocks its thread, so the integrity request runs on the IO dispatcher rather
         * than the caller's thread.
         */
        return withContext(Dispatchers.IO) {
            try {
                val request = IntegrityTokenRequest.builder().setNonce(nonce).build()
                Tasks.await(IntegrityManagerFactory.create(context).requestIntegrityToken(request)).token()
            } catch (e: ExecutionException) {
                throw Failed(VICError(VICErrorType.PlayIntegrityCheckFailed))
            }
        }
    }
}
