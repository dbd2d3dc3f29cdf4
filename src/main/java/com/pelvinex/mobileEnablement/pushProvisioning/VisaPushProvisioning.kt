/*
 * Defines the public push-provisioning API: the interface a host calls, the listeners it reports
 * to, and the request, response and error models. The interface's methods return nothing, and each
 * outcome arrives as a success or failure callback. The factory always builds a
 * VisaVCEHPushProvisioningInterfaceImpl. When it is given a test scenario, it first wraps the
 * host's listener in a listener that the scenario selects.
 */
package com.pelvinex.mobileEnablement.pushProvisioning

import android.content.Context
import com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces.VisaVCEHPushProvisioningInterfaceImpl
import com.pelvinex.mobileEnablement.pushProvisioning.clickToPay.ClickToPayWalletListener
import com.pelvinex.mobileEnablement.pushProvisioning.clickToPay.ListenerDelegate
import com.pelvinex.mobileEnablement.pushProvisioning.clickToPay.ProvisioningFlow
import com.pelvinex.mobileEnablement.pushProvisioning.clickToPay.TestScenarioProvisioningListener

/** The push-provisioning feature: each call reports to the listener the interface was created with. */
interface VisaPushProvisioningInterface {
    fun initialize()
    fun getSupportedWallets(request: VPSupportedWalletRequest)
    fun startCardProvisioning(context: Context, request: VPCardProvisioningRequest)
    fun setupWallet(walletCode: VPSupportedWalletCode)
    /**
     * Unlike the other calls, this one takes its own listener as a parameter instead of only the
     * factory's.
     */
    fun verifyWallet(request: VPVerifyWalletRequest, listener: VPVerifyWalletListener)
}

/**
 * Each success and failure pair matches one call of the interface, and every callback gets that
 * interface as its first argument.
 */
interface VisaPushProvisioningListener {
    fun initializationSuccess(vppInterface: VisaPushProvisioningInterface, initResponse: VPInitResponse)
    fun initializationFailure(vppInterface: VisaPushProvisioningInterface, error: VPError)
    fun supportedWalletSuccess(vppInterface: VisaPushProvisioningInterface, supportedWalletResponse: VPSupportedWalletResponse)
    fun supportedWalletFailure(vppInterface: VisaPushProvisioningInterface, error: VPError)
    fun cardProvisioningSuccess(vppInterface: VisaPushProvisioningInterface, provisioningResponse: VPCardProvisioningResponse)
    fun cardProvisioningFailure(vppInterface: VisaPushProvisioningInterface, error: VPError)
}

interface VPVerifyWalletListener {
    fun verifyWalletSuccess(pushProvisioningInterface: VisaPushProvisioningInterface, verifyWalletResponse: VPVerifyWalletResponse)
    fun verifyWalletFailure(pushProvisioningInterface: VisaPushProvisioningInterface, error: VPError)
}

/**
 * Outcomes a host can rehearse: the listener is wrapped so that it gets the scenario's answers.
 * ReadyToProvision: the wallet is offered and provisioning succeeds; ProvisioningInconclusive: the
 * wallet is offered and provisioning ends inconclusive.
 */
enum class VPTestScenario(val walletCode: VPSupportedWalletCode? = null, val inconclusive: Boolean = false) {
    /**
     * This scenario and ClickToPayProvisioningError leave walletCode null and inconclusive false,
     * so the factory must route them before it reads walletCode.
     */
    EmptyAppId,
    ClickToPayProvisioningError,
    GooglePayReadyToProvision(VPSupportedWalletCode.GooglePayPushProvision),
    SamsungPayReadyToProvision(VPSupportedWalletCode.SamsungPayPushProvision),
    VCEHReadyToProvision(VPSupportedWalletCode.VCEHPushProvision),
    MCTCReadyToProvision(VPSupportedWalletCode.MCTCPushProvision),
    SwooPayReadyToProvision(VPSupportedWalletCode.SwooPayPushProvision),
    GooglePayProvisioningInconclusive(VPSupportedWalletCode.GooglePayPushProvision, true),
    SamsungPayProvisioningInconclusive(VPSupportedWalletCode.SamsungPayPushProvision, true),
    VCEHProvisioningInconclusive(VPSupportedWalletCode.VCEHPushProvision, true),
    MCTCProvisioningInconclusive(VPSupportedWalletCode.MCTCPushProvision, true),
    SwooPayProvisioningInconclusive(VPSupportedWalletCode.SwooPayPushProvision, true),
}

object VisaPushProvisioningInterfaceFactory {
    fun createPushProvisioningInterface(listener: VisaPushProvisioningListener): VisaPushProvisioningInterface =
        VisaVCEHPushProvisioningInterfaceImpl(listener)

    /**
     * Scenarios pick their wrapper through their fields, apart from the two named ones, so a new
     * scenario with a wallet code needs no factory change.
     */
    fun createPushProvisioningInterface(listener: VisaPushProvisioningListener, testScenario: VPTestScenario): VisaPushProvisioningInterface =
        VisaVCEHPushProvisioningInterfaceImpl(
            when {
                // These two checks come first because they are the only scenarios with a null
                // walletCode. The !! below then never fails for the declared entries.
                testScenario == VPTestScenario.EmptyAppId -> ListenerDelegate(listener)
                testScenario == VPTestScenario.ClickToPayProvisioningError -> ClickToPayWalletListener(listener)
                // For example, SwooPayProvisioningInconclusive has inconclusive set to true, so it
                // becomes ProvisioningFlow(listener, SwooPayPushProvision).
                // GooglePayReadyToProvision falls through to the else branch.
                testScenario.inconclusive -> ProvisioningFlow(listener, testScenario.walletCode!!)
                else -> TestScenarioProvisioningListener(listener, testScenario.walletCode!!)
            }
        )
}

/**
 * Codes run from PP-1001 to PP-1014 in declaration order. VPError holds its own code and
 * description strings apart from the type.
 */
enum class VPErrorType(val code: String, val description: String) {
    WalletProvisioningError("PP-1001", "The wallet could not provision the card"),
    UnknownErrorOccured("PP-1002", "An unknown error occurred"),
    ProvisioningNotAllowed("PP-1003", "Provisioning is not allowed for this card"),
    EmptyAppId("PP-1004", "The app id is empty"),
    VerificationNotAllowed("PP-1005", "Verification is not allowed for this wallet"),
    CancelledByUser("PP-1006", "The user cancelled"),
    WalletProvisioningInconclusive("PP-1007", "The wallet gave no conclusive result"),
    SdkInternalError("PP-1008", "Internal SDK error"),
    ApiError("PP-1009", "The backend refused the request"),
    ProvisioningModeNotAllowedBeforeDPAN("PP-1010", "This provisioning mode needs a device token first"),
    ProvisioningModeNotAllowed("PP-1011", "This provisioning mode is not allowed"),
    PaymentMethodRemoved("PP-1012", "The payment method was removed from the wallet"),
    NetworkFailure("PP-1013", "The backend could not be reached"),
    EmptyEncryptedPayload("PP-1014", "The encrypted payload is empty"),
}

/** An error as the listener gets it; [cause] stays out of the JSON. */
data class VPError(
    val type: VPErrorType,
    val code: String,
    val description: String,
    val correlationId: String,
    @Transient val cause: Throwable? = null,
)

/**
 * The only field initialization returns to the listener.
 */
data class VPInitResponse(val signedNonce: String)

enum class VPSupportedWalletCode {
    GooglePayPushProvision,
    SamsungPayPushProvision,
    VCEHPushProvision,
    MCTCPushProvision,
    SwooPayPushProvision,
}

enum class VPDeviceType { CurrentDevice, Web, PairedDevice }

/**
 * Token status is reported apart from VPProvisionStatus, and a VPToken carries one of each.
 */
enum class VPTokenStatus { AlreadyProvisioned, ReadyToProvision, Unknown, GoogleTokenStateNeedsIdentityVerification, GoogleTokenStateActive }

enum class VPProvisionStatus { ReadyToProvision, AlreadyProvisioned, AlreadyProvisionedAndSetAsDefault, NotAvailable }

/**
 * Holds no state, so any two instances differ only by identity.
 */
class VPDeviceDetail

/**
 * The reason is optional and defaults to null.
 */
data class VPToken(
    val deviceType: VPDeviceType,
    val deviceDetail: VPDeviceDetail?,
    val tokenStatus: VPTokenStatus,
    val provisionStatus: VPProvisionStatus,
    val reason: String? = null,
)

/**
 * The params map may be null. The encrypted payload is required.
 */
data class VPSupportedWalletRequest(val encPayload: String, val params: Map<String, String>?)

/**
 * The backend's provision mode is required. The other provisionMode defaults to an empty string
 * when omitted.
 */
data class VPSupportedWallet(
    val code: VPSupportedWalletCode,
    val name: String,
    val id: String,
    val category: String,
    val backendProvisionMode: String,
    val packageName: String,
    val tokens: List<VPToken>,
    val provisionMode: String = "",
)

data class VPSupportedWalletResponse(val wallets: List<VPSupportedWallet>)

/**
 * walletName and otherInfo must be passed explicitly, even as null. Only returnUrl has a default.
 */
data class VPCardProvisioningRequest(
    val walletCode: VPSupportedWalletCode,
    val walletName: String?,
    val otherInfo: Map<String, String>?,
    val returnUrl: String? = null,
)

data class VPCardProvisioningResponse(val tokens: List<VPToken>)

/**
 * A plain class rather than a data class, so equality is by identity. It also holds a Context for
 * as long as it lives.
 */
class VPVerifyWalletRequest(val context: Context, val walletCode: VPSupportedWalletCode)

/**
 * A verification answers with exactly one token.
 */
data class VPVerifyWalletResponse(val token: VPToken)
