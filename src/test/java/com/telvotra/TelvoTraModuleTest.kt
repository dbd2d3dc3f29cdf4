/*
 * Tests the React Native push-provisioning module against a local HTTP backend created for each
 * test instance. The backend has app "app-1" registered for this package name. It also uses
 * TapAndPayClient, whose static token states and result code each test sets. init points the SDK
 * at that backend through a system property. @After closes the backend and resets the static
 * TapAndPay state, so no test sees another's. Calls follow the order the app needs: configureSdk,
 * launchInitialize, then launchGetSupportedWallets for a card, before any wallet call. call waits
 * for each Promise to settle before returning.
 */
package com.telvotra

import android.app.Activity
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.turbomodule.core.interfaces.TurboModule
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tapandpay.TapAndPayClient
import com.google.gson.JsonParser
import com.pelvinex.mobileEnablement.pushProvisioning.config.EnvironmentConfigurator
import com.quatarel.QuataRelModule
import com.quatarel.QuataRelPackage
import example.RecordingPromise
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.PelviNexBackend

@RunWith(RobolectricTestRunner::class)
class TelvoTraModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Each test instance gets its own backend; addApp registers the app id that configureSdk names.
   */
  private val backend = PelviNexBackend().start().addApp("app-1", app.packageName)
  private val module = TelvoTraPackage().getModule(TelvoTraModule.NAME, BridgeReactContext(app)) as TelvoTraModule

  init {
    // Points the SDK at this backend before any test calls a module method.
    System.setProperty(EnvironmentConfigurator.PROPERTY, backend.baseUrl)
  }

  /** React Native looks a module up by whether its package declares it a TurboModule. */
  @Test
  fun packagesDeclareEachModuleAsWhatItIs() {
    for ((pkg, name) in listOf(TelvoTraPackage() to TelvoTraModule.NAME, QuataRelPackage() to QuataRelModule.NAME)) {
      val info = pkg.getReactModuleInfoProvider().getReactModuleInfos()[name]!!
      // The package's TurboModule flag must match the module's type; the assertion message names
      // the module.
      assertEquals(name, pkg.getModule(name, BridgeReactContext(app)) is TurboModule, info.isTurboModule)
    }
  }

  @After
  fun stop() {
    backend.close()
    // tokenStates and nextResultCode are static, so they are reset after each test.
    TapAndPayClient.tokenStates.clear()
    TapAndPayClient.nextResultCode = Activity.RESULT_OK
  }

  /** Configured, initialized, and the card of tokenRefId "tok-1" fetched, as the app does before a wallet call. */
  private fun withCard(): RecordingPromise {
    call { module.configureSdk("app-1", "sandbox", it) }
    call { module.launchInitialize(it) }
    return call { module.launchGetSupportedWallets(PelviNexBackend.cardPayload("tok-1"), it) }
  }

  /**
   * A null state leaves the wallet without a token for tok-1; resultCode is what the wallet's
   * screen returns.
   */
  private fun verify(state: Int?, resultCode: Int = Activity.RESULT_OK): RecordingPromise {
    withCard()
    state?.let { TapAndPayClient.tokenStates["tok-1"] = it }
    TapAndPayClient.nextResultCode = resultCode
    return call { module.verifyWallet("GooglePayPushProvision", it) }
  }

  /**
   * await blocks until the asynchronous call settles, so results can be read right after.
   */
  private fun call(block: (RecordingPromise) -> Unit) = RecordingPromise().also(block).await()

  /**
   * Rejections carry a JSON message whose "type" names the error.
   */
  private fun errorType(promise: RecordingPromise) = JsonParser.parseString(promise.rejectMessage).asJsonObject["type"].asString

  @Test
  fun configureChoosesTheEnvironmentByName() {
    assertEquals("SDK configured successfully", call { module.configureSdk("app-1", "pre-production", it) }.resolved)
    call { module.launchInitialize(it) }
    call { module.configureSdk("app-1", "prod", it) }
    call { module.launchInitialize(it) }
    // Paths are recorded in call order: "pre-production" reached the production route and "prod"
    // the sandbox route.
    assertEquals(listOf("/production/attestation/nonce", "/sandbox/attestation/nonce"), backend.paths)
  }

  @Test
  fun initializeResolvesTheNonceSignedOnTheDevice() {
    call { module.configureSdk("app-1", "sandbox", it) }
    val token = call { module.launchInitialize(it) }.resolved as String
    // The token decodes from URL-safe Base64 into JSON holding the nonce the backend issued and
    // this package's name.
    val payload = JsonParser.parseString(String(Base64.getUrlDecoder().decode(token))).asJsonObject
    assertEquals(backend.nonces.values.single(), payload["nonce"].asString)
    assertEquals(app.packageName, payload["packageName"].asString)
  }

  @Test
  fun initializeRejectsWhatTheBackendRefusesOrCannotReach() {
    call { module.configureSdk("unknown-app", "sandbox", it) }
    val refused = call { module.launchInitialize(it) }
    assertEquals("INITIALIZATION_FAILURE", refused.rejectCode)
    assertEquals("ApiError", errorType(refused))
    // A backend refusal keeps the backend's correlation id in the rejection.
    assertTrue(refused.rejectMessage!!.contains("\"correlationId\""))

    // With the backend closed, the same flow fails as a network error instead.
    backend.close()
    call { module.configureSdk("app-1", "sandbox", it) }
    assertEquals("NetworkFailure", errorType(call { module.launchInitialize(it) }))
  }

  @Test
  fun emptyAppIdScenarioTurnsASuccessfulInitializationIntoItsFailure() {
    call { module.configureSdk("app-1", "sandbox", it) }
    val scenario = call { module.launchInitializeTest("EmptyAppId", it) }
    assertEquals("INITIALIZATION_FAILURE", scenario.rejectCode)
    assertEquals("EmptyAppId", errorType(scenario))
    // One nonce was still fetched: the real initialization succeeded before the scenario turned it
    // into a failure.
    assertEquals(1, backend.nonces.size)
  }

  @Test
  fun supportedWalletsResolveTheBackendsWalletsOrRejectAPayloadItCannotUse() {
    val wallets = JsonParser.parseString(withCard().resolved as String).asJsonObject["wallets"].asJsonArray
    // Wallet codes and their order come from the backend's answer for the card.
    assertEquals(listOf("GooglePayPushProvision", "SamsungPayPushProvision", "VCEHPushProvision"), wallets.map { it.asJsonObject["code"].asString })
    assertEquals("PUSH", wallets[0].asJsonObject["provisionMode"].asString)

    val empty = call { module.launchGetSupportedWallets("", it) }
    // An empty payload is rejected before reaching the backend, under SUPPORTED_WALLET_FAILURE.
    assertEquals("SUPPORTED_WALLET_FAILURE", empty.rejectCode)
    assertEquals("EmptyEncryptedPayload", errorType(empty))
    // A non-empty payload the backend cannot use is rejected as ApiError.
    assertEquals("ApiError", errorType(call { module.launchGetSupportedWallets("bm90IGpzb24", it) }))
  }

  @Test
  fun verifyWalletReportsTheTokenStateInGooglePay() {
    // No token for the card means verification is not allowed; a pending token reads as a removed
    // payment method; an active one resolves with its status.
    assertEquals("VerificationNotAllowed", errorType(verify(null)))
    assertEquals("VERIFY_WALLET_ERROR", verify(TapAndPay.TOKEN_STATE_PENDING).rejectCode)
    assertEquals("PaymentMethodRemoved", errorType(verify(TapAndPay.TOKEN_STATE_PENDING)))
    val active = JsonParser.parseString(verify(TapAndPay.TOKEN_STATE_ACTIVE).resolved as String).asJsonObject
    assertEquals("GoogleTokenStateActive", active["token"].asJsonObject["tokenStatus"].asString)
    // SamsungPayPushProvision is not verifiable, even with the card already fetched.
    assertEquals("VerificationNotAllowed", errorType(call { module.verifyWallet("SamsungPayPushProvision", it) }))
  }

  @Test
  fun verifyWalletActivatesATokenWaitingForIdentityVerificationUnlessTheUserCancels() {
    val activated = verify(TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION)
    assertTrue(activated.resolved.toString().contains("GoogleTokenStateActive"))
    // RESULT_CANCELED from the wallet's screen turns identity activation into CancelledByUser.
    assertEquals("CancelledByUser", errorType(verify(TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION, Activity.RESULT_CANCELED)))
  }

  @Test
  fun setupWalletReportsTheCardsTokenWhenTheWalletScreenCloses() {
    withCard()
    TapAndPayClient.tokenStates["tok-1"] = TapAndPay.TOKEN_STATE_ACTIVE
    // With an active token, setupWallet resolves with it once the wallet screen closes.
    val done = call { module.setupWallet("GooglePayPushProvision", it) }
    assertTrue(done.resolved.toString().contains("GoogleTokenStateActive"))
    TapAndPayClient.tokenStates.clear()
    TapAndPayClient.nextResultCode = Activity.RESULT_CANCELED
    // With tokens cleared and the screen cancelled, the card is still reported, with status
    // AlreadyProvisioned.
    val cancelled = JsonParser.parseString(call { module.setupWallet("GooglePayPushProvision", it) }.resolved as String).asJsonObject
    assertEquals("AlreadyProvisioned", cancelled["tokens"].asJsonArray[0].asJsonObject["tokenStatus"].asString)
    // VCEHPushProvision is refused for setup.
    assertEquals("ProvisioningNotAllowed", errorType(call { module.setupWallet("VCEHPushProvision", it) }))
  }

  @Test
  fun cardProvisioningReportsAFailureOfTheRequestServiceAsAnInternalError() {
    withCard()
    val provisioning = call { module.launchStartCardProvisioning("GooglePayPushProvision", "Google Pay", it) }
    assertEquals("PROVISIONING_FAILURE", provisioning.rejectCode)
    // The request service's failure surfaces as SdkInternalError under PROVISIONING_FAILURE.
    assertEquals("SdkInternalError", errorType(provisioning))
  }

  @Test
  fun inconclusiveScenarioOffersItsWalletWhateverTheBackendAnswers() {
    call { module.configureSdk("app-1", "sandbox", it) }
    assertTrue(call { module.launchInitializeTest("MCTCProvisioningInconclusive", it) }.resolved is String)
    // Under this scenario the same single wallet comes back for a real card payload and for an
    // empty one, which outside the scenario is rejected.
    for (payload in listOf(PelviNexBackend.cardPayload("tok-1"), "")) {
      val wallets = JsonParser.parseString(call { module.launchGetSupportedWallets(payload, it) }.resolved as String).asJsonObject["wallets"].asJsonArray
      assertEquals("MCTCPushProvision", wallets.single().asJsonObject["code"].asString)
      assertEquals("ReadyToProvision", wallets[0].asJsonObject["tokens"].asJsonArray[0].asJsonObject["provisionStatus"].asString)
    }
  }
}
