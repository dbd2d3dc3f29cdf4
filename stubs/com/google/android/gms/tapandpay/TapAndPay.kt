// Stand-in for Google Pay's TapAndPay client (play-services-tapandpay is not served; the wallet is a
// device service). It holds the tokens the host gives it, as the device's wallet would, and its
// screens end with the result code the host chooses; activating a token with OK makes it active.
// See the README.
package com.google.android.gms.tapandpay

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.ConcurrentHashMap

object TapAndPay {
    const val TOKEN_STATE_PENDING = 2
    const val TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION = 3
    const val TOKEN_STATE_ACTIVE = 5

    fun getClient(context: Context) = TapAndPayClient
}

object TapAndPayClient {
    /** The wallet's tokens: each one's state, by issuer token id. */
    val tokenStates = ConcurrentHashMap<String, Int>()

    /** How the wallet's next screen ends: Activity.RESULT_OK or Activity.RESULT_CANCELED. */
    @Volatile var nextResultCode = Activity.RESULT_OK

    fun getTokenStatus(issuerTokenId: String): Task<Int> =
        tokenStates[issuerTokenId]?.let { Tasks.forResult(it) } ?: Tasks.forException(IllegalStateException("Token not found"))

    /** The screen that activates a token waiting for identity verification. */
    fun tokenize(issuerTokenId: String, onResult: (Int) -> Unit) {
        val resultCode = nextResultCode
        if (resultCode == Activity.RESULT_OK) tokenStates.computeIfPresent(issuerTokenId) { _, _ -> TapAndPay.TOKEN_STATE_ACTIVE }
        onResult(resultCode)
    }

    /** The screen that sets up the wallet on this device. */
    fun createWallet(onResult: (Int) -> Unit) = onResult(nextResultCode)
}
