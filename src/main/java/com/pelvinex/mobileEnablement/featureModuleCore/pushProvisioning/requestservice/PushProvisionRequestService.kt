/*
 * Receives provisioning events, keeps the event's callback, and sends the card request down one of
 * five paths chosen by its wallet code. The GooglePayPushProvision, VCEHPushProvision and
 * MCTCPushProvision paths read the card from WalletSessionState, pick a wallet entry or mode and
 * hand off to EnvironmentConfigurator.launch. The SwooPayPushProvision path starts an activity
 * from an intent built for a matching channel session. The SamsungPayPushProvision path builds a
 * ProvisionTask, gets wallet details, asks a remote service to encrypt the payload and pushes the
 * result through the task. Failures become VPError values that are logged through EventLogger and
 * delivered to the stored callback on Dispatchers.Main. The two companion functions rebuild the
 * text values used as keys, labels and comparison targets.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.requestservice

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces.WalletSessionState
import com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.swoopay.navigation.SwooPayIntentFactory
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCoreInterfaceFactory
import com.pelvinex.mobileEnablement.pushProvisioning.MethodResolver
import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningRequest
import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceDetail
import com.pelvinex.mobileEnablement.pushProvisioning.VPDeviceType
import com.pelvinex.mobileEnablement.pushProvisioning.VPErrorType
import com.pelvinex.mobileEnablement.pushProvisioning.VPProvisionStatus
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWallet
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VPToken
import com.pelvinex.mobileEnablement.pushProvisioning.VPTokenStatus
import com.pelvinex.mobileEnablement.pushProvisioning.callback.ProvisionCallback
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeCursor
import com.pelvinex.mobileEnablement.pushProvisioning.decoding.DecodeState
import com.pelvinex.mobileEnablement.pushProvisioning.errors.VPErrorFactory
import com.pelvinex.mobileEnablement.pushProvisioning.event.ProvisionEvent
import com.pelvinex.mobileEnablement.pushProvisioning.handler.EventHandler
import com.pelvinex.mobileEnablement.pushProvisioning.config.EnvironmentConfigurator
import com.pelvinex.mobileEnablement.pushProvisioning.notification.ProvisionNotifier
import com.pelvinex.mobileEnablement.pushProvisioning.session.ClientIdentity
import com.pelvinex.mobileEnablement.pushProvisioning.samsungPay.ProvisionTask
import com.pelvinex.mobileEnablement.pushProvisioning.service.EncryptionService
import com.pelvinex.mobileEnablement.pushProvisioning.service.EnvironmentConfiguratorRef
import com.pelvinex.mobileEnablement.pushProvisioning.service.ServiceType
import com.pelvinex.mobileEnablement.pushProvisioning.analytics.EventLogger
import com.pelvinex.mobileEnablement.pushProvisioning.tracking.TokenSourceProvider
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels
import com.pelvinex.mobileFoundation.dataProvider.Logger
import com.pelvinex.mobileFoundation.dataProvider.NetworkResult
import com.pelvinex.mobileFoundation.dataProvider.getStatusCode
import java.lang.reflect.Method
import java.nio.charset.Charset
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles push provisioning requests and routes each one to the flow of the requested wallet
 * (Google Pay, Samsung Pay, VCEH, MCTC or SwooPay).
 */
class PushProvisionRequestService : EventHandler<ProvisionCallback, ProvisionEvent> {

    /**
     * Callback for the current request, replaced by each call to process. Every success and error
     * is delivered through it on the main dispatcher with a safe call, so while it is null,
     * results are dropped without notice.
     */
    private var responseCallback: ProvisionCallback? = null
    /**
     * Task from the most recent Samsung Pay attempt. provisionSamsungPay assigns it, and
     * handleTokenResult reads it once encryption succeeds.
     */
    private var provisioner: ProvisionTask? = null

    /**
     * Stores the callback before starting provisioning, because every path below reports through
     * the field and not through the event. A second event that arrives while an earlier one is
     * still running redirects the earlier one's results to the new callback.
     */
    override suspend fun process(event: ProvisionEvent) {
        Logger.log("${event.request.walletCode.name}")
        responseCallback = event.callback
        provision(event.request)
    }

    private suspend fun provision(request: VPCardProvisioningRequest) {
        // otherInfo is a nullable map, so the value is null when the map is missing or has no
        // entry for the rebuilt key. The value is only logged.
        val otherInfoValue = request.otherInfo?.get(
            decodeTableString(
                (41 - (ViewConfiguration.getPressedStateDuration() shr 16)).toByte(),
                "",
                ExpandableListView.getPackedPositionChild(0L) + 18,
            ).intern(),
        )
        Logger.log("$otherInfoValue")
        // Rebuilt label that is passed to the GooglePayPushProvision branch as its second
        // argument.
        val requestLabel = decodeTableString(
            (ImageFormat.getBitsPerPixel(0) + 50).toByte(),
            "",
            5 - View.MeasureSpec.getMode(0),
        ).intern()
        Logger.log("$requestLabel")
        Logger.log("${request.walletCode}")
        // Each branch passes an empty string as the extra data. Any other wallet code matches else
        // and returns without calling the callback, so the caller gets neither a response nor an
        // error.
        when (request.walletCode) {
            VPSupportedWalletCode.GooglePayPushProvision -> provisionForWallet("", requestLabel)
            VPSupportedWalletCode.SamsungPayPushProvision -> provisionSamsungPay("")
            VPSupportedWalletCode.VCEHPushProvision -> provisionWithWallet(request.walletName, "")
            VPSupportedWalletCode.MCTCPushProvision -> provisionMctc(request, "")
            VPSupportedWalletCode.SwooPayPushProvision -> provisionSwooPay(request, "")
            else -> Unit
        }
    }

    /**
     * Opens the SwooPay flow for the channel session that matches SwooPay.
     */
    private suspend fun provisionSwooPay(request: VPCardProvisioningRequest, extraData: String) {
        // Logs a rebuilt message when the flow starts, before any state is read.
        Logger.log(
            decodeBlockString("", java.lang.Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) + 38).intern(),
        )
        // A null card makes outcome null, and the check at the end of the method then reports
        // ProvisioningNotAllowed.
        val information = WalletSessionState.cardInformation()
        val outcome = if (information != null) {
            try {
                // Takes the first session whose channel equals the rebuilt name, ignoring case.
                // Both sides are lowercased with Locale.ROOT, so the match does not change with
                // the device language.
                val walletSession = WalletSessionState.channelSessions().firstOrNull { session ->
                    val channel = session.channel.lowercase(Locale.ROOT)
                    val minVolume = AudioTrack.getMinVolume()
                    channel == decodeBlockString(
                        "",
                        (if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 4,
                    ).intern().lowercase(Locale.ROOT)
                }
                // No matching session reports ProvisioningNotAllowed and returns at once, which
                // skips the outcome check below so only one error is sent.
                if (walletSession == null) {
                    Logger.log(
                        decodeTableString(
                            (ExpandableListView.getPackedPositionType(0L) + 9).toByte(),
                            "",
                            39 - View.combineMeasuredStates(0, 0),
                        ).intern(),
                    )
                    val error = VPErrorFactory.create(VPErrorType.ProvisioningNotAllowed)
                    withContext(Dispatchers.Main) { responseCallback?.onError(error) }
                    return
                }
                // A missing session id or deeplink is passed to the intent factory as an empty
                // string rather than failing the request.
                val sessionId = walletSession.sessionId ?: ""
                val deeplinkUrl = walletSession.walletProviderDeeplinkUrl ?: ""
                val cardBrand = information.cardBrand.name.lowercase(Locale.ROOT)
                val intent = SwooPayIntentFactory.create(
                    VisaInAppCoreInterfaceFactory.getVisaInAppSdkConfigInterface().getApplicationContext(),
                    information,
                    sessionId,
                    cardBrand,
                    deeplinkUrl,
                )
                // Starts the intent with the application context from the in-app SDK config
                // interface, the same context given to the intent factory.
                VisaInAppCoreInterfaceFactory.getVisaInAppSdkConfigInterface().getApplicationContext()
                    .startActivity(intent)
                // Gives the try branch a non-null value, so a launched activity does not also
                // trigger the ProvisioningNotAllowed check below.
                Unit
            } catch (e: Exception) {
                // Any exception from the session lookup, the intent factory or startActivity is
                // logged and reported as UnknownErrorOccured.
                Logger.log("${e.message}")
                val error = VPErrorFactory.create(VPErrorType.UnknownErrorOccured)
                withContext(Dispatchers.Main) { responseCallback?.onError(error) }
            }
        } else {
            null
        }
        if (outcome == null) {
            val error = VPErrorFactory.create(VPErrorType.ProvisioningNotAllowed)
            withContext(Dispatchers.Main) { responseCallback?.onError(error) }
        }
    }

    /**
     * Launches the wallet flow for the given card and wallet data.
     */
    private fun launchWalletFlow(
        information: PushProvisioningModels.CardInformation,
        walletType: String? = null,
        walletName: String? = null,
        walletId: String? = null,
        walletCategory: String? = null,
        extraData: String? = "",
        provisionMode: String? = decodeTableString(
            (java.lang.Long.signum(ExpandableListView.getPackedPositionForGroup(0)) + 49).toByte(),
            "",
            5 - ExpandableListView.getPackedPositionType(0L),
        ).intern(),
        returnUrl: String? = null,
    ) {
        // Forwards every argument unchanged, adding the application context. provisionMode is
        // passed by name because it follows extraData and comes before returnUrl in this method's
        // parameters. When a caller leaves provisionMode out, the rebuilt default from the
        // parameter list is used.
        EnvironmentConfigurator.launch(
            VisaInAppCoreInterfaceFactory.getVisaInAppSdkConfigInterface().getApplicationContext(),
            information,
            walletType,
            walletName,
            walletId,
            walletCategory,
            extraData,
            returnUrl,
            provisionMode = provisionMode,
        )
    }

    /**
     * Returns the mode to use for the backend mode, or null when the mode is not supported.
     */
    private fun resolveProvisionMode(backendMode: String?, selectedMode: String?): String? {
        // First accepted backend mode: the caller's selected mode is returned unchanged, whatever
        // it is.
        if (backendMode == decodeBlockString("", ((Process.getThreadPriority(0) + 20) shr 6) + 4).intern()) {
            return selectedMode
        }
        // Second accepted backend mode: the selected mode is accepted only when it equals one
        // further rebuilt value. Any other selection gives null.
        if (backendMode == decodeTableString(
                (49 - KeyEvent.getDeadChar(0, 0)).toByte(),
                "",
                5 - View.getDefaultSize(0, 0),
            ).intern()
        ) {
            if (selectedMode != decodeTableString(
                    (50 - java.lang.Long.signum(SystemClock.elapsedRealtimeNanos())).toByte(),
                    "",
                    6 - java.lang.Long.signum(SystemClock.elapsedRealtimeNanos()),
                ).intern()
            ) {
                return null
            }
            return selectedMode
        }
        // Any other backend mode, including null, gives null, which the caller reports as
        // ProvisioningModeNotAllowed.
        return null
    }

    /**
     * Google Pay flow: resolves the provisioning mode of the wallet and launches the wallet flow.
     */
    private suspend fun provisionForWallet(extraData: String, requestLabel: String) {
        val fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f)
        // Step label that is sent as both the step and the sub-step argument of every failure
        // logged in this method.
        val eventStep = decodeTableString(
            (63 - ExpandableListView.getPackedPositionGroup(0L)).toByte(),
            "",
            9 - (if (fraction > 0.0f) 1 else if (fraction == 0.0f) 0 else -1),
        ).intern()
        val information = WalletSessionState.cardInformation()
        val outcome = if (information != null) {
            // Uses the first supported wallet with the GooglePayPushProvision code. When there is
            // no such wallet, or its backendProvisionMode is null, a rebuilt default mode is used
            // instead.
            val wallet = WalletSessionState.supportedWallets()
                .firstOrNull { it.code == VPSupportedWalletCode.GooglePayPushProvision }
            val backendProvisionMode = wallet?.backendProvisionMode ?: decodeTableString(
                (48 - KeyEvent.getModifierMetaStateMask().toByte()).toByte(),
                "",
                53 - AndroidCharacter.getMirror('0').code,
            ).intern()
            // Passes the same value as both the backend mode and the selection. In the second
            // branch of resolveProvisionMode the result is therefore non-null only if that value
            // also equals the extra accepted value.
            val provisionMode = resolveProvisionMode(backendProvisionMode, backendProvisionMode)
            Logger.log("$backendProvisionMode$backendProvisionMode$provisionMode")
            // With no pending token source, or no token, token is null. Its status then counts as
            // not provisioned, so the token-required mode is refused.
            val token = TokenSourceProvider.pendingTokenSource()?.fetchToken()
            val tokenRequiredMode = decodeBlockString("", 2 - TextUtils.lastIndexOf("", '0', 0)).intern()
            // This mode is only allowed once the card already has a token on the device.
            if (provisionMode == tokenRequiredMode &&
                token?.provisionStatus != VPProvisionStatus.AlreadyProvisioned &&
                token?.provisionStatus != VPProvisionStatus.AlreadyProvisionedAndSetAsDefault
            ) {
                // Logs ProvisioningModeNotAllowedBeforeDPAN with the step label and returns, so no
                // wallet flow is launched.
                val error = VPErrorFactory.create(VPErrorType.ProvisioningModeNotAllowedBeforeDPAN)
                EventLogger.logFailure(
                    decodeTableString(
                        (MotionEvent.axisFromString("") + 55).toByte(),
                        "",
                        21 - Color.blue(0),
                    ).intern(),
                    eventStep,
                    error.type.description,
                    eventStep,
                    error.type.code,
                )
                withContext(Dispatchers.Main) { responseCallback?.onError(error) }
                return
            }
            // An accepted mode launches the wallet flow with a rebuilt wallet type, and the Unit
            // value keeps outcome non-null.
            if (provisionMode != null) {
                launchWalletFlow(
                    information,
                    decodeBlockString("", (ViewConfiguration.getFadingEdgeLength() shr 16) + 22).intern(),
                    extraData = extraData,
                    provisionMode = provisionMode,
                )
                Unit
            } else {
                // A refused mode is logged and reported as ProvisioningModeNotAllowed. outcome
                // then takes the value of withContext.
                val error = VPErrorFactory.create(VPErrorType.ProvisioningModeNotAllowed)
                EventLogger.logFailure(
                    decodeTableString(
                        (53 - TextUtils.lastIndexOf("", '0')).toByte(),
                        "",
                        22 - java.lang.Long.signum(Process.getElapsedCpuTime()),
                    ).intern(),
                    eventStep,
                    error.type.description,
                    eventStep,
                    error.type.code,
                )
                withContext(Dispatchers.Main) { responseCallback?.onError(error) }
            }
        } else {
            null
        }
        // Reached when the card is missing. The card brand is read again here and is an empty
        // string when the card is still absent.
        if (outcome == null) {
            val error = VPErrorFactory.create(VPErrorType.ProvisioningNotAllowed)
            EventLogger.logFailure(
                decodeTableString(
                    (54 - ExpandableListView.getPackedPositionGroup(0L)).toByte(),
                    "",
                    21 - (ViewConfiguration.getMinimumFlingVelocity() shr 16),
                ).intern(),
                eventStep,
                error.type.description,
                eventStep,
                error.type.code,
                WalletSessionState.cardInformation()?.cardBrand?.name ?: "",
            )
            withContext(Dispatchers.Main) { responseCallback?.onError(error) }
        }
    }

    /**
     * Samsung Pay flow: reads the wallet information, encrypts the card payload and pushes it to the wallet.
     */
    suspend fun provisionSamsungPay(extraData: String) {
        // The task is built only when card data exists. Its inputs are the application context,
        // the card, provisionInfo from the provisioning config, and a ClientIdentity built from
        // that same config.
        val information = WalletSessionState.cardInformation()
        val task = if (information != null) {
            val applicationContext =
                VisaInAppCoreInterfaceFactory.getVisaInAppSdkConfigInterface().getApplicationContext()
            val provisionInfo = WalletSessionState.provisioningConfig().provisionInfo
            val config = WalletSessionState.provisioningConfig()
            ProvisionTask(applicationContext, information, provisionInfo, ClientIdentity(config))
        } else {
            null
        }
        // Assigned even when the task is null, so a failed attempt also clears the task left by an
        // earlier one.
        provisioner = task
        if (task == null) {
            withContext(Dispatchers.Main) { responseCallback?.onError(VPErrorFactory.create(VPErrorType.ProvisioningNotAllowed)) }
            return
        }
        // A null wallet info ends the flow without calling the callback.
        val walletInfo = task.fetchWalletInfo() ?: return
        // An empty wallet user id means the wallet cannot accept the card. Error code -21 maps to
        // NetworkFailure, and every other code maps to ProvisioningNotAllowed. The failure is
        // logged with rebuilt step labels and the card brand.
        if (walletInfo.walletUserId.isNullOrEmpty()) {
            val error = if (walletInfo.errorCode == -21) {
                VPErrorFactory.create(VPErrorType.NetworkFailure)
            } else {
                VPErrorFactory.create(VPErrorType.ProvisioningNotAllowed)
            }
            val minVolume = AudioTrack.getMinVolume()
            EventLogger.logFailure(
                decodeTableString(
                    (ImageFormat.getBitsPerPixel(0) + 55).toByte(),
                    "",
                    Drawable.resolveOpacity(0, 0) + 21,
                ).intern(),
                decodeTableString(
                    ((ViewConfiguration.getScrollBarFadeDuration() shr 16) + 120).toByte(),
                    "",
                    10 - ExpandableListView.getPackedPositionGroup(0L),
                ).intern(),
                error.type.description,
                decodeTableString(
                    ((if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 63).toByte(),
                    "",
                    9 - Color.alpha(0),
                ).intern(),
                error.type.code,
                WalletSessionState.cardInformation()?.cardBrand?.name ?: "",
            )
            withContext(Dispatchers.Main) { responseCallback?.onError(error) }
            return
        }
        // A missing device id, wallet user id or card ends the flow without calling the callback.
        // The card is read again because the session state may have changed during
        // fetchWalletInfo.
        val deviceId = walletInfo.deviceId ?: return
        val walletUserId = walletInfo.walletUserId ?: return
        val cardInformation = WalletSessionState.cardInformation() ?: return
        // The encrypt request combines the card's encrypted payload with the wallet's device id
        // and user id and the caller's extra data, in that order.
        val encryptRequest = PushProvisioningModels.EncryptPayloadRequest(
            cardInformation.encPayload,
            deviceId,
            walletUserId,
            extraData,
        )
        // Suspends on the service returned by encryptionService. Only the Success branch goes on
        // to push the card.
        when (val result = encryptionService().encryptPayload(encryptRequest)) {
            is NetworkResult.Success -> {
                // Logs success of the encryption step, then passes the result and the stored task
                // to handleTokenResult.
                EventLogger.logSuccess(
                    decodeTableString(
                        (53 - ImageFormat.getBitsPerPixel(0)).toByte(),
                        "",
                        22 - java.lang.Long.signum(SystemClock.uptimeMillis()),
                    ).intern(),
                    decodeTableString(
                        ((Process.myPid() shr 22) + 101).toByte(),
                        "",
                        TextUtils.getOffsetBefore("", 0) + 27,
                    ).intern(),
                    WalletSessionState.cardInformation()?.cardBrand?.name ?: "",
                )
                handleTokenResult(result, provisioner)
            }
            is NetworkResult.Failure -> {
                // The failure is logged, then wrapped as ApiError. The status code taken from the
                // network error is logged as the detail field.
                Logger.log("${result.error}")
                val error = VPErrorFactory.create(VPErrorType.ApiError, result.error)
                EventLogger.logFailure(
                    decodeTableString(
                        (KeyEvent.getDeadChar(0, 0) + 54).toByte(),
                        "",
                        java.lang.Long.signum(SystemClock.elapsedRealtime()) + 20,
                    ).intern(),
                    decodeTableString(
                        (ExpandableListView.getPackedPositionGroup(0L) + 101).toByte(),
                        "",
                        ExpandableListView.getPackedPositionType(0L) + 27,
                    ).intern(),
                    error.type.description,
                    getStatusCode(result.error).toString(),
                    error.type.code,
                    WalletSessionState.cardInformation()?.cardBrand?.name ?: "",
                )
                withContext(Dispatchers.Main) { responseCallback?.onError(error) }
            }
            else -> {
                // Any other result type only logs a rebuilt message, and the callback is never
                // called.
                val length = PointF.length(0.0f, 0.0f)
                Logger.log(
                    decodeTableString(
                        (89 - (ViewConfiguration.getPressedStateDuration() shr 16)).toByte(),
                        "",
                        51 - (if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1),
                    ).intern(),
                )
            }
        }
    }

    /**
     * Pushes the encrypted payload to Samsung Pay and reports the outcome to the callback.
     */
    private suspend fun handleTokenResult(
        response: NetworkResult.Success<PushProvisioningModels.EncryptPayloadResponse>,
        task: ProvisionTask?,
    ) {
        // The token is decoded with flag 0, which is Base64.DEFAULT. Malformed input throws
        // IllegalArgumentException, which is logged and reported as UnknownErrorOccured.
        val payloadBytes = try {
            Base64.decode(response.result.token, 0)
        } catch (e: IllegalArgumentException) {
            val error = VPErrorFactory.create(VPErrorType.UnknownErrorOccured)
            EventLogger.logFailure(
                decodeTableString(
                    (View.MeasureSpec.getMode(0) + 54).toByte(),
                    "",
                    21 - KeyEvent.keyCodeFromString(""),
                ).intern(),
                decodeTableString(
                    (Color.argb(0, 0, 0, 0) + 120).toByte(),
                    "",
                    Color.blue(0) + 10,
                ).intern(),
                error.type.description,
                decodeTableString(
                    (62 - KeyEvent.getModifierMetaStateMask().toByte()).toByte(),
                    "",
                    8 - TextUtils.lastIndexOf("", '0'),
                ).intern(),
                error.type.code,
                WalletSessionState.cardInformation()?.cardBrand?.name ?: "",
            )
            withContext(Dispatchers.Main) { responseCallback?.onError(error) }
            return
        }
        // With no task the payload cannot be pushed, and the method returns without calling the
        // callback.
        if (task == null) return
        // The decoded bytes become a string using the platform default charset, which is UTF-8 on
        // Android.
        val payload = String(payloadBytes, Charset.defaultCharset())
        // The card type and brand come from the encrypt response, not from the session card.
        val pushResult = task.pushCard(payload, response.result.cardType, response.result.cardBrand)
        val referenceId = pushResult.referenceId
        // An empty or null reference id means the push failed. The failure is reported to
        // ProvisionNotifier before the cause is checked. A null error message is sent as the text
        // "null", because toString is called on a nullable value.
        if (referenceId.isNullOrEmpty()) {
            Logger.log("${pushResult.errorMessage}")
            ProvisionNotifier().report(
                event = PushProvisioningModels.ProvisioningEventType.SDK_PUSH_SAMSUNG_FAIL,
                reason = pushResult.errorMessage.toString(),
                requestId = WalletSessionState.requestId(),
            )
            val errorMessage = pushResult.errorMessage
            // A message containing the rebuilt marker is treated as the user cancelling, and gives
            // CancelledByUser. Every other failure, including a null or empty message, gives
            // UnknownErrorOccured.
            if (!errorMessage.isNullOrEmpty() &&
                errorMessage.contains(decodeBlockString("", Color.blue(0) + 19).intern())
            ) {
                val error = VPErrorFactory.create(VPErrorType.CancelledByUser)
                EventLogger.logFailure(
                    decodeTableString(
                        (54 - (ViewConfiguration.getMaximumFlingVelocity() shr 16)).toByte(),
                        "",
                        java.lang.Long.signum(ExpandableListView.getPackedPositionForGroup(0)) + 21,
                    ).intern(),
                    decodeTableString(
                        (120 - TextUtils.indexOf("", "")).toByte(),
                        "",
                        10 - Color.red(0),
                    ).intern(),
                    error.type.description,
                    decodeTableString(
                        (64 - java.lang.Long.signum(SystemClock.elapsedRealtimeNanos())).toByte(),
                        "",
                        9 - (ViewConfiguration.getScrollBarSize() shr 8),
                    ).intern(),
                    error.type.code,
                    WalletSessionState.cardInformation()?.cardBrand?.name ?: "",
                )
                withContext(Dispatchers.Main) { responseCallback?.onError(error) }
                return
            }
            val error = VPErrorFactory.create(VPErrorType.UnknownErrorOccured)
            EventLogger.logFailure(
                decodeTableString(
                    (KeyEvent.keyCodeFromString("") + 54).toByte(),
                    "",
                    (Process.myPid() shr 22) + 21,
                ).intern(),
                decodeTableString(
                    (120 - (ViewConfiguration.getEdgeSlop() shr 16)).toByte(),
                    "",
                    10 - (ViewConfiguration.getTouchSlop() shr 8),
                ).intern(),
                error.type.description,
                decodeTableString(
                    (Color.red(0) + 63).toByte(),
                    "",
                    9 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                ).intern(),
                error.type.code,
                WalletSessionState.cardInformation()?.cardBrand?.name ?: "",
            )
            withContext(Dispatchers.Main) { responseCallback?.onError(error) }
            return
        }
        // On success the reference id goes to the notifier with SDK_PUSH_SAMSUNG_COMPLETE, then a
        // success event is logged.
        ProvisionNotifier().report(
            referenceId,
            PushProvisioningModels.ProvisioningEventType.SDK_PUSH_SAMSUNG_COMPLETE,
            requestId = WalletSessionState.requestId(),
        )
        EventLogger.logSuccess(
            decodeTableString(
                (102 - AndroidCharacter.getMirror('0').code).toByte(),
                "",
                KeyEvent.keyCodeFromString("") + 21,
            ).intern(),
            decodeTableString(
                (120 - (ViewConfiguration.getTouchSlop() shr 8)).toByte(),
                "",
                10 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
            ).intern(),
            WalletSessionState.cardInformation()?.cardBrand?.name ?: "",
        )
        // The response has one token for the current device, with both token status and provision
        // status set to AlreadyProvisioned.
        withContext(Dispatchers.Main) {
            responseCallback?.onResponse(
                VPCardProvisioningResponse(
                    listOf(
                        VPToken(
                            VPDeviceType.CurrentDevice,
                            VPDeviceDetail(),
                            VPTokenStatus.AlreadyProvisioned,
                            VPProvisionStatus.AlreadyProvisioned,
                        ),
                    ),
                ),
            )
        }
    }

    /**
     * VCEH flow: finds the single supported wallet with the given name and launches the wallet flow.
     */
    private suspend fun provisionWithWallet(walletName: String?, extraData: String) {
        Logger.log(
            decodeTableString(
                ((ViewConfiguration.getScrollDefaultDelay() shr 16) + 9).toByte(),
                "",
                AndroidCharacter.getMirror('0').code - 20,
            ).intern(),
        )
        // Requires exactly one wallet whose name equals walletName and whose code text equals the
        // rebuilt value. A second match throws IllegalArgumentException, and no match throws
        // NoSuchElementException. The catch below turns both into ProvisioningNotAllowed. For
        // example, two entries with the same name and code fail on the second entry.
        try {
            var match: VPSupportedWallet? = null
            var found = false
            for (wallet in WalletSessionState.supportedWallets()) {
                if (wallet.name == walletName &&
                    wallet.code.toString() == decodeTableString(
                        (27 - TextUtils.lastIndexOf("", '0', 0, 0)).toByte(),
                        "",
                        Color.blue(0) + 17,
                    ).intern()
                ) {
                    if (found) {
                        throw IllegalArgumentException(
                            decodeTableString(
                                (41 - (KeyEvent.getMaxKeyCode() shr 16)).toByte(),
                                "",
                                51 - View.combineMeasuredStates(0, 0),
                            ).intern(),
                        )
                    }
                    match = wallet
                    found = true
                }
            }
            if (!found) {
                throw NoSuchElementException(
                    decodeTableString(
                        (TextUtils.lastIndexOf("", '0') + 41).toByte(),
                        "",
                        54 - Color.green(0),
                    ).intern(),
                )
            }
            // found is set only together with match, so match is non-null here and the cast
            // succeeds.
            val wallet = match as VPSupportedWallet
            // With no card data nothing is launched and the callback is not called.
            val information = WalletSessionState.cardInformation()
            if (information != null) {
                // Passes a rebuilt wallet type, the caller's wallet name, and the id and category
                // of the matched entry. provisionMode and returnUrl keep their defaults.
                launchWalletFlow(
                    information,
                    decodeTableString(
                        (28 - TextUtils.getCapsMode("", 0, 0)).toByte(),
                        "",
                        (ViewConfiguration.getTapTimeout() shr 16) + 17,
                    ).intern(),
                    walletName,
                    wallet.id,
                    wallet.category,
                    extraData,
                )
            }
        } catch (e: Exception) {
            // Also catches exceptions thrown by launchWalletFlow, so a failed launch is reported
            // as ProvisioningNotAllowed too.
            Logger.log("${e.message}")
            val error = VPErrorFactory.create(VPErrorType.ProvisioningNotAllowed)
            EventLogger.logFailure(
                decodeTableString(
                    (Gravity.getAbsoluteGravity(0, 0) + 54).toByte(),
                    "",
                    TextUtils.indexOf("", "") + 21,
                ).intern(),
                decodeTableString(
                    (28 - java.lang.Long.signum(ExpandableListView.getPackedPositionForGroup(0))).toByte(),
                    "",
                    TextUtils.getOffsetBefore("", 0) + 17,
                ).intern(),
                error.type.description,
                decodeTableString(
                    (63 - Color.blue(0)).toByte(),
                    "",
                    9 - Drawable.resolveOpacity(0, 0),
                ).intern(),
                error.type.code,
                WalletSessionState.cardInformation()?.cardBrand?.name ?: "",
            )
            withContext(Dispatchers.Main) { responseCallback?.onError(error) }
        }
    }

    /**
     * MCTC flow: finds the single supported wallet named in the request and launches the wallet flow.
     */
    private suspend fun provisionMctc(request: VPCardProvisioningRequest, extraData: String) {
        Logger.log(
            decodeTableString(
                (MotionEvent.axisFromString("") + 27).toByte(),
                "",
                View.MeasureSpec.makeMeasureSpec(0, 0) + 35,
            ).intern(),
        )
        // Same single-match rule as provisionWithWallet, but the name comes from the request and
        // the code is compared with its own rebuilt value.
        try {
            var match: VPSupportedWallet? = null
            var found = false
            for (wallet in WalletSessionState.supportedWallets()) {
                if (wallet.name == request.walletName &&
                    wallet.code.toString() == decodeTableString(
                        (Color.blue(0) + 62).toByte(),
                        "",
                        ExpandableListView.getPackedPositionType(0L) + 17,
                    ).intern()
                ) {
                    if (found) {
                        throw IllegalArgumentException(
                            decodeTableString(
                                ((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 41).toByte(),
                                "",
                                (ViewConfiguration.getScrollBarSize() shr 8) + 51,
                            ).intern(),
                        )
                    }
                    match = wallet
                    found = true
                }
            }
            if (!found) {
                throw NoSuchElementException(
                    decodeTableString(
                        (java.lang.Long.signum(SystemClock.elapsedRealtime()) + 39).toByte(),
                        "",
                        (ViewConfiguration.getScrollBarSize() shr 8) + 54,
                    ).intern(),
                )
            }
            // match is non-null whenever found is true, so the cast holds.
            val wallet = match as VPSupportedWallet
            val information = WalletSessionState.cardInformation()
            if (information != null) {
                // Unlike the VCEH path, the request's returnUrl is forwarded. It is passed by name
                // because provisionMode is left at its default.
                launchWalletFlow(
                    information,
                    decodeTableString(
                        (62 - ExpandableListView.getPackedPositionType(0L)).toByte(),
                        "",
                        TextUtils.indexOf("", '0', 0, 0) + 18,
                    ).intern(),
                    request.walletName,
                    wallet.id,
                    wallet.category,
                    extraData,
                    returnUrl = request.returnUrl,
                )
            }
        } catch (e: Exception) {
            // Logged the same way as the VCEH failure, except that the card brand is not included.
            Logger.log("${e.message}")
            val error = VPErrorFactory.create(VPErrorType.ProvisioningNotAllowed)
            val minVolume = AudioTrack.getMinVolume()
            EventLogger.logFailure(
                decodeTableString(
                    (55 - java.lang.Long.signum(Process.getElapsedCpuTime())).toByte(),
                    "",
                    java.lang.Long.signum(ViewConfiguration.getZoomControlsTimeout()) + 20,
                ).intern(),
                decodeTableString(
                    ((ViewConfiguration.getScrollDefaultDelay() shr 16) + 63).toByte(),
                    "",
                    9 - (ViewConfiguration.getKeyRepeatDelay() shr 16),
                ).intern(),
                error.type.description,
                decodeTableString(
                    ((if (minVolume > 0.0f) 1 else if (minVolume == 0.0f) 0 else -1) + 63).toByte(),
                    "",
                    9 - (ViewConfiguration.getMinimumFlingVelocity() shr 16),
                ).intern(),
                error.type.code,
            )
            withContext(Dispatchers.Main) { responseCallback?.onError(error) }
        }
    }

    /**
     * Looks up the service registered for SAMSUNG_ENCRYPT_PAYLOAD on every call and casts it. A
     * service of any other type raises ClassCastException inside provisionSamsungPay, which has no
     * catch for it.
     */
    fun encryptionService(): EncryptionService {
        return EnvironmentConfiguratorRef.service(ServiceType.SAMSUNG_ENCRYPT_PAYLOAD) as EncryptionService
    }

    companion object {
        /**
         * Source table for decodeTableString. Each call maps its characters into a new array, so
         * the shared array is never changed.
         */
        private val decodeTable = charArrayOf()
        /**
         * Run through the same single-int mapping method to get the row width of the table.
         */
        private val tableWidthKey = '\u4429'
        /**
         * Key and mask for the second half-step of each decodeBlockString round. The key is
         * combined with a long constant before use.
         */
        private val secondRoundKey = '\u0b79'
        private val secondRoundMask = '\ue051'
        /**
         * Key and mask for the first half-step of each round.
         */
        private val firstRoundKey = '\u1d8d'
        private val firstRoundMask = '\u35df'

        /**
         * Decodes a string stored as 16-round block pairs; the round steps are resolved by reflection.
         */
        private fun decodeBlockString(encoded: String, length: Int): String {
            // The input is read two characters at a time, and each pair goes through sixteen
            // rounds before being written back to the same two positions.
            val source = encoded.toCharArray()
            val cursor = DecodeCursor()
            val decoded = CharArray(source.size)
            cursor.position = 0
            val block = CharArray(2)
            while (cursor.position < source.size) {
                block[0] = source[cursor.position]
                block[1] = source[cursor.position + 1]
                // sum starts at 58224 and drops by 40503 after each round, so the second round
                // uses 17721 and the last uses 58224 - 15 * 40503 = -549321.
                var sum = 58224
                for (round in 0 until 16) {
                    val right = block[1]
                    val left = block[0]
                    // Mixes the left character with the round sum and with itself shifted left by
                    // four plus the first key. The key is xored with the long constant and cut to
                    // its low 16 bits by the Int and Char conversions.
                    val leftMix = (left.code + sum) xor
                        ((left.code shl 4) + (firstRoundKey.code.toLong() xor 0x291c7b603951e730L).toInt().toChar().code)
                    val leftShift = left.code ushr 5
                    // The mixing step is a static method fetched by id from MethodResolver and
                    // resolved only on a cache miss. It takes four ints: the right character, both
                    // mixes and the mask.
                    val mixedRight = try {
                        var method: Any? = MethodResolver.lookup(-742424349)
                        if (method == null) {
                            method = MethodResolver.resolve(
                                Color.alpha(0).toChar(),
                                (ViewConfiguration.getTouchSlop() shr 8) + 50,
                                ViewConfiguration.getScrollBarFadeDuration() shr 16,
                                -1978645501,
                                false,
                                "",
                                arrayOf<Class<*>>(Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE),
                            )
                        }
                        (method as Method).invoke(null, right.code, leftMix, leftShift, firstRoundMask.code) as Char
                    } catch (e: Throwable) {
                        // Method.invoke wraps errors in InvocationTargetException, so the cause is
                        // rethrown to surface the original exception.
                        throw e.cause ?: e
                    }
                    // The right half is replaced first, so the second half-step mixes from the new
                    // right value and not the old one.
                    block[1] = mixedRight
                    val leftValue = block[0]
                    // Same mixing as the first half-step, applied to the new right character with
                    // the second key.
                    val rightMix = (mixedRight.code + sum) xor
                        ((mixedRight.code shl 4) + (secondRoundKey.code.toLong() xor 0x291c7b603951e730L).toInt().toChar().code)
                    val rightShift = mixedRight.code ushr 5
                    val mixedLeft = try {
                        var method: Any? = MethodResolver.lookup(-742424349)
                        if (method == null) {
                            val length = PointF.length(0.0f, 0.0f)
                            method = MethodResolver.resolve(
                                TextUtils.indexOf("", "", 0, 0).toChar(),
                                49 - ImageFormat.getBitsPerPixel(0),
                                if (length > 0.0f) 1 else if (length == 0.0f) 0 else -1,
                                -1978645501,
                                false,
                                "",
                                arrayOf<Class<*>>(Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE),
                            )
                        }
                        (method as Method).invoke(null, leftValue.code, rightMix, rightShift, secondRoundMask.code) as Char
                    } catch (e: Throwable) {
                        throw e.cause ?: e
                    }
                    block[0] = mixedLeft
                    // Changes the sum after both half-steps, so both halves of a round use the
                    // same sum.
                    sum -= 40503
                }
                decoded[cursor.position] = block[0]
                decoded[cursor.position + 1] = block[1]
                // A resolved method receives the cursor twice and must advance its position. The
                // while loop has no other step that moves it.
                try {
                    var method: Any? = MethodResolver.lookup(1814259842)
                    if (method == null) {
                        method = MethodResolver.resolve(
                            KeyEvent.keyCodeFromString("").toChar(),
                            MotionEvent.axisFromString("") + 51,
                            ViewConfiguration.getMaximumDrawingCacheSize() shr 24,
                            898411618,
                            false,
                            "",
                            arrayOf<Class<*>>(Any::class.java, Any::class.java),
                        )
                    }
                    (method as Method).invoke(null, cursor, cursor)
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            // Keeps only the first length characters. A length larger than the input throws
            // IndexOutOfBoundsException.
            return String(decoded, 0, length)
        }

        /**
         * Decodes a string stored as letter pairs over a character table; table steps are resolved by reflection.
         */
        private fun decodeTableString(offset: Byte, encoded: String, length: Int): String {
            val source = encoded.toCharArray()
            val state = DecodeState()
            // Every table character goes through the same resolved single-int method before any
            // lookups, and the result replaces the local reference only.
            var table = decodeTable
            val mappedTable = CharArray(table.size)
            for (index in table.indices) {
                mappedTable[index] = try {
                    var method: Any? = MethodResolver.lookup(-1633442786)
                    if (method == null) {
                        method = MethodResolver.resolve(
                            TextUtils.getTrimmedLength("").toChar(),
                            50 - (ViewConfiguration.getKeyRepeatTimeout() shr 16),
                            Color.argb(0, 0, 0, 0),
                            -955490050,
                            false,
                            "",
                            arrayOf<Class<*>>(Integer.TYPE),
                        )
                    }
                    (method as Method).invoke(null, table[index].code) as Char
                } catch (e: Throwable) {
                    throw e.cause ?: e
                }
            }
            table = mappedTable
            // Row width for turning a row and column into a table index.
            val width = try {
                var method: Any? = MethodResolver.lookup(-1633442786)
                if (method == null) {
                    method = MethodResolver.resolve(
                        View.MeasureSpec.getMode(0).toChar(),
                        ExpandableListView.getPackedPositionChild(0L) + 51,
                        ImageFormat.getBitsPerPixel(0) + 1,
                        -955490050,
                        false,
                        "",
                        arrayOf<Class<*>>(Integer.TYPE),
                    )
                }
                ((method as Method).invoke(null, tableWidthKey.code) as Char).code
            } catch (e: Throwable) {
                throw e.cause ?: e
            }
            // The output is sized by length and not by the input size, so any input characters
            // past length are ignored.
            val decoded = CharArray(length)
            val pairedLength: Int
            // For an odd length, the last character has no partner and is only shifted down by
            // offset. For example, length 5 gives four paired positions, and index 4 is handled
            // alone. offset is a signed byte, so the subtraction happens in Int before the Char
            // conversion.
            if (length % 2 != 0) {
                pairedLength = length - 1
                decoded[pairedLength] = (source[pairedLength].code - offset).toChar()
            } else {
                pairedLength = length
            }
            // Pairs are decoded left to right. state holds the index, both characters and their
            // rows and columns for the pair being decoded.
            if (pairedLength > 1) {
                state.index = 0
                while (state.index < pairedLength) {
                    state.first = source[state.index]
                    state.second = source[state.index + 1]
                    // A pair of identical characters is only shifted by offset and skips the
                    // table.
                    if (state.first == state.second) {
                        decoded[state.index] = (state.first.code - offset).toChar()
                        decoded[state.index + 1] = (state.second.code - offset).toChar()
                    } else {
                        // A resolved method receives state and the width four times each, and its
                        // int result is compared with state.secondColumn. The row and column
                        // fields of state are read from here on.
                        val firstColumnIndex = try {
                            var method: Any? = MethodResolver.lookup(-1474329639)
                            if (method == null) {
                                val maxVolume = AudioTrack.getMaxVolume()
                                method = MethodResolver.resolve(
                                    (TextUtils.indexOf("", '0') + 1).toChar(),
                                    (if (maxVolume > 0.0f) 1 else if (maxVolume == 0.0f) 0 else -1) + 49,
                                    TextUtils.getOffsetBefore("", 0),
                                    -240105671,
                                    false,
                                    "",
                                    arrayOf<Class<*>>(
                                        Any::class.java, Any::class.java, Integer.TYPE, Any::class.java,
                                        Any::class.java, Integer.TYPE, Any::class.java, Any::class.java,
                                        Integer.TYPE, Any::class.java, Any::class.java, Integer.TYPE,
                                        Any::class.java,
                                    ),
                                )
                            }
                            (method as Method).invoke(
                                null,
                                state, state, width, state, state, width, state, state, width, state, state, width, state,
                            ) as Int
                        } catch (e: Throwable) {
                            throw e.cause ?: e
                        }
                        // Equal columns: the first output comes from the table at an index
                        // returned by another resolved method. The second uses the row-major index
                        // row * width + column, for example row 2, column 3, width 5 gives 13.
                        if (firstColumnIndex == state.secondColumn) {
                            val shiftedIndex = try {
                                var method: Any? = MethodResolver.lookup(-943010245)
                                if (method == null) {
                                    method = MethodResolver.resolve(
                                        (Process.myPid() shr 22).toChar(),
                                        50 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                                        ViewConfiguration.getFadingEdgeLength() shr 16,
                                        -1637545253,
                                        false,
                                        "",
                                        arrayOf<Class<*>>(
                                            Any::class.java, Any::class.java, Integer.TYPE, Integer.TYPE,
                                            Any::class.java, Any::class.java, Integer.TYPE, Integer.TYPE,
                                            Any::class.java, Integer.TYPE, Any::class.java,
                                        ),
                                    )
                                }
                                (method as Method).invoke(
                                    null,
                                    state, state, width, width, state, state, width, width, state, width, state,
                                ) as Int
                            } catch (e: Throwable) {
                                throw e.cause ?: e
                            }
                            val secondIndex = state.secondRow * width + state.secondColumn
                            decoded[state.index] = table[shiftedIndex]
                            decoded[state.index + 1] = table[secondIndex]
                        } else if (state.firstRow == state.secondRow) {
                            state.firstColumn = (state.firstColumn + width - 1) % width
                            state.secondColumn = (state.secondColumn + width - 1) % width
                            val firstIndex = state.firstRow * width + state.firstColumn
                            val secondIndex = state.secondRow * width + state.secondColumn
                            decoded[state.index] = table[firstIndex]
                            decoded[state.index + 1] = table[secondIndex]
                        } else {
                            val firstIndex = state.firstRow * width + state.secondColumn
                            val secondIndex = state.secondRow * width + state.firstColumn
                            decoded[state.index] = table[firstIndex]
                            decoded[state.index + 1] = table[secondIndex]
                        }
                    }
                    // Moves to the next pair. pairedLength is even, so index + 1 never passes the
                    // paired range.
                    state.index += 2
                }
            }
            // Every output position is xored with the same constant, including the unpaired last
            // character and the identical pairs.
            for (index in 0 until length) {
                decoded[index] = (decoded[index].code xor 0x359a).toChar()
            }
            return String(decoded)
        }
    }
}
