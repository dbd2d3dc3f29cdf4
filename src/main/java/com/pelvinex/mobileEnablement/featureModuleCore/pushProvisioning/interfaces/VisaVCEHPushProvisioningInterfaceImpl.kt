/*
 * Implements the push-provisioning interface. initialize attests the device and hands back a
 * signed nonce. getSupportedWallets fetches wallets and stores card and session data in
 * WalletSessionState. The provisioning, set-up and verify calls hand off to wallet flows. Work is
 * launched on an IO scope, and listener callbacks switch to Dispatchers.Main. The Context stored
 * by startCardProvisioning or verifyWallet is shared with later calls through getContext, and
 * wallet screens report back through onWalletResult.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import android.app.Activity
import android.content.Context
import com.google.android.gms.tapandpay.TapAndPay
import com.pelvinex.attestation.PlayIntegrityAttestation
import com.pelvinex.attestation.model.PlayIntegrityRequestConfig
import com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.requestservice.PushProvisionRequestService
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCoreInterfaceFactory
import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse
import com.pelvinex.mobileEnablement.pushProvisioning.callback.ProvisionCallback
import com.pelvinex.mobileEnablement.pushProvisioning.event.ProvisionEvent
import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningRequest
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.VPInitResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletRequest
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPError
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletListener
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletRequest
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterface
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningListener
import com.pelvinex.mobileEnablement.pushProvisioning.analytics.EventLogger
import com.pelvinex.mobileEnablement.pushProvisioning.config.EnvironmentConfigurator
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import com.pelvinex.mobileEnablement.pushProvisioning.tracking.TokenSourceProvider
import com.pelvinex.mobileEnablement.pushProvisioningService.PushProvisioningService
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels
import com.pelvinex.mobileFoundation.dataProvider.Logger
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The push-provisioning feature. Each call runs its body off the main thread and reports to
 * [listener] (or the verify-wallet listener) on the main thread. The wallet's screens report their
 * result codes to [onWalletResult].
 */
class VisaVCEHPushProvisioningInterfaceImpl(val listener: VisaPushProvisioningListener) : VisaPushProvisioningInterface {
    /**
     * The SupervisorJob means one failed launch does not cancel the scope, so later calls can
     * still launch work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The context most recently passed to startCardProvisioning or verifyWallet. While it is null,
     * getContext uses the application context.
     */
    private var context: Context? = null
    internal var verifyWalletListener: VPVerifyWalletListener? = null
    /**
     * Set by getSupportedWallets; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var supportedWalletRequest: VPSupportedWalletRequest
    /**
     * These three are computed properties that are re-read on every access, so each read of
     * provisioningService builds a new PushProvisioningService around the configured client.
     */
    internal val pendingTokenSource get() = TokenSourceProvider.pendingTokenSource()
    internal val provisioningService get() = PushProvisioningService(EnvironmentConfigurator.client)
    internal val clientIdentity get() = WalletSessionState.getSdkSession()

    override fun initialize() {
        scope.launch {
            val config = VisaInAppCoreInterfaceFactory.getVisaInAppSdkConfigInterface()
            // The session state is set up from the config before the next line reads the device id
            // through clientIdentity.
            WalletSessionState.initialize(config)
            val requestConfig = PlayIntegrityRequestConfig(config.appId, clientIdentity.clientDeviceId(), config.getApplicationContext().packageName)
            try {
                // Both the nonce fetch and the Play Integrity call run inside this try. Only
                // Failed is caught, so any other exception ends the launch without calling the
                // listener.
                val signedNonce = PlayIntegrityAttestation(getContext(this@VisaVCEHPushProvisioningInterfaceImpl), EnvironmentConfigurator.client).signedNonce(requestConfig)
                // Listener callbacks are made on the main thread.
                withContext(Dispatchers.Main) { listener.initializationSuccess(this@VisaVCEHPushProvisioningInterfaceImpl, VPInitResponse(signedNonce)) }
            } catch (e: PlayIntegrityAttestation.Failed) {
                withContext(Dispatchers.Main) { InitializationFailureAction(this@VisaVCEHPushProvisioningInterfaceImpl, e.error).invoke() }
            }
        }
    }

    override fun getSupportedWallets(request: VPSupportedWalletRequest) {
        // Stored before the branch, so it is set whichever path runs.
        supportedWalletRequest = request
        // An empty encrypted payload skips the network: FetchSupportedWalletsTask runs on the main
        // thread with a null first argument. Any other payload runs SupportedWalletsSuspendLambda
        // on the IO scope.
        if (request.encPayload.isEmpty()) {
            scope.launch(Dispatchers.Main) { FetchSupportedWalletsTask(null, this@VisaVCEHPushProvisioningInterfaceImpl).run() }
        } else {
            scope.launch(block = SupportedWalletsSuspendLambda(request, this))
        }
    }

    /**
     * Logs only the keys of params, never their values; a null params map logs "null".
     */
    internal fun logWalletRequest(request: VPSupportedWalletRequest) = Logger.log("getSupportedWallets params: ${request.params?.keys}")

    /**
     * Posts the encrypted payload, params and device id from IO, then handles the result on the
     * main thread. This way the session state is written and the listener is called on that one
     * thread.
     */
    internal suspend fun fetchSupportedWallets(request: VPSupportedWalletRequest) {
        val body = PushProvisioningModels.SupportedWalletsRequest(request.encPayload, request.params, clientIdentity.clientDeviceId())
        val result = provisioningService.supportedWallets(body)
        withContext(Dispatchers.Main) {
            when (result) {
                is NetworkResult.Success -> {
                    val wallets = result.result.wallets
                    // On success the session fields are replaced before the listener is called, so
                    // the response it receives reflects the new state.
                    WalletSessionState.walletRequest = request
                    // The stored card information takes the request's encrypted payload in place
                    // of whatever the response carried in that field.
                    WalletSessionState.cardInformation = result.result.cardInformation.copy(encPayload = request.encPayload)
                    // A missing sessions value or request id is stored as an empty value rather
                    // than null.
                    WalletSessionState.channelSessions = result.result.channelSessions.orEmpty()
                    WalletSessionState.requestId = result.result.requestId.orEmpty()
                    // The provision mode comes from the Google Pay push-provision wallet's
                    // backendProvisionMode. It is "" when that wallet is not in the list or has no
                    // mode.
                    WalletSessionState.applyProvisionMode(wallets, wallets.firstOrNull { it.code == VPSupportedWalletCode.GooglePayPushProvision }?.backendProvisionMode ?: "")
                    // The response is built from WalletSessionState.supportedWallets, not from the
                    // raw wallets list.
                    listener.supportedWalletSuccess(this@VisaVCEHPushProvisioningInterfaceImpl, VPSupportedWalletResponse(WalletSessionState.supportedWallets))
                }
                is NetworkResult.Failure -> {
                    // A failure without a status code is a NetworkFailure; one with any status
                    // code, for example 500, is an ApiError.
                    val type = if (result.error.statusCode == null) VPErrorType.NetworkFailure else VPErrorType.ApiError
                    SendGetWalletsFailureCallback(null, type, result.error, this@VisaVCEHPushProvisioningInterfaceImpl).send()
                }
            }
        }
    }

    /** The request service routes the request to the wallet's flow; a failure it throws is an internal error. */
    override fun startCardProvisioning(context: Context, request: VPCardProvisioningRequest) {
        // Stores the context first, so getContext in the later provisioning steps returns it.
        updateContext(this, context)
        // The callback calls the listener directly, on whatever thread the request service invokes
        // it from.
        val callback = object : ProvisionCallback {
            override fun onResponse(response: VPCardProvisioningResponse) = listener.cardProvisioningSuccess(this@VisaVCEHPushProvisioningInterfaceImpl, response)
            override fun onError(error: VPError) = listener.cardProvisioningFailure(this@VisaVCEHPushProvisioningInterfaceImpl, error)
        }
        scope.launch {
            try {
                PushProvisionRequestService().process(ProvisionEvent(request, callback))
            } catch (e: Exception) {
                // On this path only the failure listener is called, with the exception wrapped by
                // createInternalError; the callback is not used.
                withContext(Dispatchers.Main) { listener.cardProvisioningFailure(this@VisaVCEHPushProvisioningInterfaceImpl, createInternalError(e)) }
            }
        }
    }

    /** Google Pay's set-up screen; its result is reported as the set-up handlers say. */
    override fun setupWallet(walletCode: VPSupportedWalletCode) {
        // Any wallet other than Google Pay push provisioning is refused with
        // ProvisioningNotAllowed, reported on the main thread, and nothing else happens.
        if (walletCode != VPSupportedWalletCode.GooglePayPushProvision) {
            scope.launch(Dispatchers.Main) { listener.cardProvisioningFailure(this@VisaVCEHPushProvisioningInterfaceImpl, VPErrorFactory.createError(VPErrorType.ProvisioningNotAllowed)) }
            return
        }
        // Called on the caller's thread; with no stored context, getContext supplies the
        // application context. The result code comes back as a set-up result that activates no
        // pending token.
        TapAndPay.getClient(getContext(this)).createWallet { onWalletResult(it, activatePendingToken = false, setup = true) }
    }

    override fun verifyWallet(request: VPVerifyWalletRequest, listener: VPVerifyWalletListener) {
        // Stores the request's context, then runs the verification body on the IO scope with the
        // listener passed to this call.
        updateContext(this, request.context)
        scope.launch { verifyPendingTokenBody(request.walletCode, this@VisaVCEHPushProvisioningInterfaceImpl, listener) }
    }

    /** A wallet screen has closed with [resultCode]. */
    internal fun onWalletResult(resultCode: Int, activatePendingToken: Boolean, setup: Boolean) {
        scope.launch {
            // RESULT_OK always goes to the OK handler, whatever setup says. Any other code goes to
            // the canceled set-up handler when setup is true, or else to the canceled handler with
            // WALLET_CANCELLED. Example: createWallet ending with RESULT_CANCELED takes the setup
            // branch.
            when {
                resultCode == Activity.RESULT_OK -> HandleResultOkCoroutine(this@VisaVCEHPushProvisioningInterfaceImpl, activatePendingToken, null).invoke(this)
                setup -> {
                    // For a canceled set-up, the pending token is awaited first, on IO. It is null
                    // when there is no token source.
                    val token = pendingTokenSource?.awaitToken()
                    // The handler is cast to a suspend lambda so it can run as withContext's block
                    // on the main thread.
                    @Suppress("UNCHECKED_CAST")
                    val body = HandleResultCanceledSetupCoroutine(activatePendingToken, this@VisaVCEHPushProvisioningInterfaceImpl, token, null, null) as suspend CoroutineScope.() -> Any?
                    withContext(Dispatchers.Main, body)
                }
                else -> HandleOnActivityResultForResultCanceledCoroutine(this@VisaVCEHPushProvisioningInterfaceImpl, activatePendingToken, PushProvisioningModels.EventType.WALLET_CANCELLED, null).invoke(this)
            }
        }
    }

    internal suspend fun handleIdentityVerificationRequired(activatePendingToken: Boolean, vpToken: VPToken, fpan: VPToken?) =
        ResultCanceledCoroutine(activatePendingToken, this, vpToken, fpan).run()

    internal fun handleSuccessCallBack(vpToken: VPToken?) = WalletVerifyResultHandler(vpToken, this).invokeSuspend()

    internal fun handleCallResponse(fpan: VPToken?, vpError: VPError) = CardProvisioningResultHandler(fpan, this, vpError).invokeSuspend()

    /** Tells the backend how the wallet's screen ended. */
    internal suspend fun reportEvent(eventType: PushProvisioningModels.EventType, eventMessage: String, encPayload: String?) =
        ProvisioningConfirmation(null, this, eventType, encPayload, eventMessage).confirmProvisioning()

    /**
     * These helpers take the instance as a parameter. Because they live in the companion, they can
     * read and write its private context.
     */
    companion object {
        // Falls back to the application context from the in-app SDK config when no call has stored
        // a context.
        fun getContext(impl: VisaVCEHPushProvisioningInterfaceImpl): Context =
            impl.context ?: VisaInAppCoreInterfaceFactory.getVisaInAppSdkConfigInterface().getApplicationContext()

        // Overwrites any earlier context, so the last caller's context wins.
        fun updateContext(impl: VisaVCEHPushProvisioningInterfaceImpl, context: Context) {
            impl.context = context
        }

        fun getVerifyWalletListener(impl: VisaVCEHPushProvisioningInterfaceImpl) = impl.verifyWalletListener

        fun verifyWalletListenerOf(impl: VisaVCEHPushProvisioningInterfaceImpl) = impl.verifyWalletListener

        fun setVerifyWalletListener(impl: VisaVCEHPushProvisioningInterfaceImpl, listener: VPVerifyWalletListener) {
            impl.verifyWalletListener = listener
        }

        /**
         * Google Pay holds no token for the card: verification is not allowed. A token waiting for
         * identity verification is activated on the wallet's screen; any other is reported as it is.
         */
        suspend fun verifyTokenInGooglePay(impl: VisaVCEHPushProvisioningInterfaceImpl, walletCode: VPSupportedWalletCode) {
            // A missing token source, a null token and a token without a status all take the first
            // branch below.
            val token = impl.pendingTokenSource?.fetchToken()
            when (token?.tokenStatus) {
                null -> withContext(Dispatchers.Main) { verifyTokenInGooglePayBody(impl) }
                VPTokenStatus.GoogleTokenStateNeedsIdentityVerification ->
                    TapAndPay.getClient(getContext(impl)).tokenize(WalletSessionState.cardInformation!!.tokenRefId!!) {
                        impl.onWalletResult(it, activatePendingToken = true, setup = false)
                    }
                else -> withContext(Dispatchers.Main) { impl.handleSuccessCallBack(token) }
            }
        }

        // Writes a fixed log line when the backend accepts a provisioning confirmation.
        fun onSuccess(impl: VisaVCEHPushProvisioningInterfaceImpl) = Logger.log("provisioning confirmation accepted")

        /** A confirmation the backend did not take: args are the interface, message, status code and error. */
        fun trackEvent(id: Int, uid: Int, key: Int, memory: Int, time: Int, callerUid: Int, args: Array<Any?>) =
            EventLogger.logger.log("ProvisioningConfirmation", args[1].toString(), args[3].toString(), args[2].toString(), "")
    }
}
