/*
 * Asks Google Pay's TapAndPay client for the state of the token named by the issuer token id, and
 * wraps that state as a current-device VPToken marked already provisioned. awaitToken just runs
 * the same query again.
 */
package com.pelvinex.mobileEnablement.pushProvisioning.token

import android.content.Context
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tasks.Tasks
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceDetail
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceType
import com.pelvinex.mobileEnablement.pushProvisioning.VPProvisionStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The card's token in Google Pay on this device, as the wallet reports it; null when it holds none. */
class PendingTokenSource(private val context: Context, private val issuerTokenId: String) {
    suspend fun fetchToken(): VPToken? = withContext(Dispatchers.IO) {
        val state = try {
            // Tasks.await blocks the thread until the task ends, which is why this runs on the IO
            // dispatcher. A failed task surfaces as ExecutionException, and the result is then
            // null.
            Tasks.await(TapAndPay.getClient(context).getTokenStatus(issuerTokenId))
        } catch (e: ExecutionException) {
            return@withContext null
        }
        // Only the active and needs-identity-verification states get their own status; every other
        // state maps to Unknown.
        val status = when (state) {
            TapAndPay.TOKEN_STATE_ACTIVE -> VPTokenStatus.GoogleTokenStateActive
            TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION -> VPTokenStatus.GoogleTokenStateNeedsIdentityVerification
            else -> VPTokenStatus.Unknown
        }
        VPToken(VPDeviceType.CurrentDevice, VPDeviceDetail(), status, VPProvisionStatus.AlreadyProvisioned)
    }

    /** The token once the wallet's screen has closed. */
    suspend fun awaitToken(): VPToken? = fetchToken()
}
