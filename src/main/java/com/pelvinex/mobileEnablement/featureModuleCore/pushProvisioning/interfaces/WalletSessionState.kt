/*
 * Holds the process-wide push provisioning session as a singleton. It stores card, billing and
 * wallet data set by callers, the client identity, and a registry of wallet handlers keyed by
 * wallet code. initialize resets the card information, wallets and session id, replaces the
 * identity, and configures environment and HTTP settings. getSdkSession creates an identity lazily
 * if none exists, and provisioningConfig combines the stored wallet request's params with that
 * identity's device id.
 */
package com.pelvinex.mobileEnablement.featureModuleCore.pushProvisioning.interfaces

import com.pelvinex.mobileEnablement.inAppCore.VisaInAppConfigInterface
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWallet
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletRequest
import com.pelvinex.mobileEnablement.pushProvisioning.cardCallbacks.ProvisionInfo
import com.pelvinex.mobileEnablement.pushProvisioning.config.EnvironmentConfigurator
import com.pelvinex.mobileEnablement.pushProvisioning.session.ClientIdentity
import com.pelvinex.mobileEnablement.pushProvisioning.session.SessionFactory
import com.pelvinex.mobileEnablement.pushProvisioning.wallet.WalletHandler
import com.pelvinex.mobileEnablement.pushProvisioningService.model.PushProvisioningModels
import com.pelvinex.mobileFoundation.dataProvider.Logger

import java.util.ArrayList
import java.util.HashMap

/**
 * Shared mutable push provisioning state.
 */
object WalletSessionState {

    /**
     * Only this object can assign it, through initialize and applyProvisionMode.
     */
    var supportedWallets: List<VPSupportedWallet> = ArrayList()
        private set

    var walletRequest: VPSupportedWalletRequest? = null

    var cardInformation: PushProvisioningModels.CardInformation? = null

    var billingAddress: PushProvisioningModels.BillingAddress? = null

    var sessionId: String = ""

    var cardList: List<PushProvisioningModels.WalletCard> = ArrayList()

    /**
     * Registering a code that is already present replaces its handler; an unregistered code looks
     * up as null.
     */
    private val walletHandlers: MutableMap<VPSupportedWalletCode, WalletHandler> = HashMap()

    /**
     * Stays null until initialize or the first getSdkSession call creates an identity.
     */
    private var sessionConfig: ClientIdentity? = null

    var channelSessions: List<PushProvisioningModels.ChannelSession> = ArrayList()

    var requestId: String = ""

    fun cardInformation() = cardInformation

    fun supportedWallets() = supportedWallets

    fun channelSessions() = channelSessions

    fun requestId() = requestId

    /** The Samsung Pay settings the host sent with the supported-wallets request. */
    fun provisioningConfig(): PushProvisioningModels.ProvisioningConfig {
        // With no stored request, the lookups run against empty params instead of failing.
        val params = walletRequest?.params.orEmpty()
        val info = ProvisionInfo(params[ProvisionInfo.SERVICE_ID], params[ProvisionInfo.ISSUER_NAME])
        // Goes through getSdkSession, so an identity is created first if none exists yet.
        return PushProvisioningModels.ProvisioningConfig(info, getSdkSession().clientDeviceId())
    }

    /**
     * Clears the card information, supported wallets and session id, creates a new
     * client identity and configures the environment.
     */
    fun initialize(visaClientConfig: VisaInAppConfigInterface) {
        // Leaves walletRequest, billingAddress, cardList, channelSessions, requestId and
        // registered handlers unchanged.
        cardInformation = null
        supportedWallets = ArrayList()
        sessionId = ""
        sessionConfig = SessionFactory.createClientIdentity()

        EnvironmentConfigurator.configure(
            visaClientConfig.getEnvironmentConfiguration(),
            visaClientConfig.getHttpConfiguration()
        )
    }

    fun applyProvisionMode(
        supportedWallets: List<VPSupportedWallet>,
        createGoogleProvisionMode: String
    ) {
        // Builds a new list and leaves the caller's list untouched; only wallets with code
        // GooglePayPushProvision get a copy with the new provisionMode, and all others are added
        // as they are.
        val wallets: MutableList<VPSupportedWallet> = ArrayList<VPSupportedWallet>(10)
        for (wallet in supportedWallets) {
            var updatedWallet = wallet
            if (updatedWallet.code == VPSupportedWalletCode.GooglePayPushProvision) {
                Logger.log("GUPP : setting provisionMode as " + createGoogleProvisionMode)
                updatedWallet = wallet.copy(provisionMode = createGoogleProvisionMode)
            }
            wallets.add(updatedWallet)
        }
        this.supportedWallets = wallets
    }

    fun getSdkSession(): ClientIdentity {
        // After a new identity is assigned, the recursive call takes this branch, so recursion
        // goes at most one level deep.
        if (sessionConfig != null) return sessionConfig as ClientIdentity
        sessionConfig = SessionFactory.createClientIdentity()
        return getSdkSession()
    }

    // --- WalletHandler registry ---

    fun getWalletHandler(code: VPSupportedWalletCode): WalletHandler? {
        return walletHandlers[code]
    }

    fun registerWalletHandler(code: VPSupportedWalletCode, handler: WalletHandler) {
        // Overwrites any handler already registered for the same code.
        walletHandlers[code] = handler
    }

    fun resetSession(sessionId: String) {
        // no-op
    }
}
