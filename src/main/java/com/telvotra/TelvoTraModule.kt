/*
 * Bridges a card push provisioning SDK to React Native JavaScript, returning each result through a
 * Promise. Most methods store their promise in one shared field and then call the SDK. A single
 * listener, built when the module is constructed, settles that field's promise when the SDK calls
 * back, so each callback answers the most recent call. configureSdk comes first, then
 * launchInitialize or launchInitializeTest must create the provisioning interface before any
 * wallet or provisioning method runs. verifyWallet is the exception: it settles its own promise
 * through a listener made for that call.
 */
package com.telvotra

import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.google.gson.Gson
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppConfig
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCore
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppCoreApplicationObserver
import com.pelvinex.mobileEnablement.inAppCore.VisaInAppEnvironment
import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningRequest
import com.pelvinex.mobileEnablement.pushProvisioning.VPCardProvisioningResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPError
import com.pelvinex.mobileEnablement.pushProvisioning.VPInitResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletCode
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletRequest
import com.pelvinex.mobileEnablement.pushProvisioning.VPSupportedWalletResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VPTestScenario
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletListener
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletRequest
import com.pelvinex.mobileEnablement.pushProvisioning.VPVerifyWalletResponse
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterface
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningInterfaceFactory
import com.pelvinex.mobileEnablement.pushProvisioning.VisaPushProvisioningListener

class TelvoTraModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Assigned only by launchInitialize and launchInitializeTest; any wallet or provisioning method
   * called before them throws UninitializedPropertyAccessException.
   */
  private lateinit var visaPushProvisioningInterface: VisaPushProvisioningInterface
  /**
   * Built once in init and handed to every interface the factory creates, so each interface
   * reports back through the same callbacks.
   */
  private lateinit var visaPushProvisioningListener: VisaPushProvisioningListener
  lateinit var gson: Gson
  /**
   * Replaced by every call except verifyWallet; the listener reads it when a callback fires, not
   * when the request was made.
   */
  private lateinit var promise: Promise;

    /**
     * Runs before any React method can be called, so the listener and gson already exist when the
     * factory and callbacks need them.
     */
    init {
        initializeListener()
    }

  override fun getName(): String {
    return NAME
  }

  /**
   * Case-insensitive substring match: "PRODUCTION_EU" gives Production, while null, "" or
   * "staging" fall through to Sandbox.
   */
  private fun getEnvironment(env: String?): VisaInAppEnvironment {
    if (env?.lowercase()?.contains("production") == true) {
      return VisaInAppEnvironment.Production
    }
    return VisaInAppEnvironment.Sandbox
  }

  @ReactMethod
  fun configureSdk(appId: String, environment: String, promise: Promise) {
    this.promise = promise
    val visaInAppConfig = VisaInAppConfig(getEnvironment(environment), appId)
    VisaInAppCore.configure(reactApplicationContext.applicationContext, visaInAppConfig)
    // androidx Lifecycle requires addObserver on the main thread, so registration is posted there;
    // the promise below may resolve before the observer is added.
    UiThreadUtil.runOnUiThread {
        ProcessLifecycleOwner.get()
            .lifecycle
            .addObserver(VisaInAppCoreApplicationObserver())
    }
    // Resolves once configure has returned; no SDK callback is involved.
    promise.resolve("SDK configured successfully")
  }

  @ReactMethod
  fun launchInitializeTest(testScenario: String, promise: Promise) {
    this.promise = promise
    visaPushProvisioningInterface =
      VisaPushProvisioningInterfaceFactory.createPushProvisioningInterface(
        visaPushProvisioningListener,
        VPTestScenario.valueOf(testScenario)
      )
    // The outcome arrives in initializationSuccess or initializationFailure, which settle the
    // promise stored above.
    visaPushProvisioningInterface.initialize()
  }

  @ReactMethod
  fun launchInitialize( promise: Promise) {
    this.promise = promise
    // Each call replaces the previous interface; later calls act on the newest one.
    visaPushProvisioningInterface =
      VisaPushProvisioningInterfaceFactory.createPushProvisioningInterface(
        visaPushProvisioningListener
      )
    visaPushProvisioningInterface.initialize()
  }

  @ReactMethod
  fun launchGetSupportedWallets(encryptedPayload: String, promise: Promise) {
    this.promise = promise
    // Both entries come from the ProvisioningExtras constants, so every request sends the same two
    // values whatever the payload.
    val paramsMap = mapOf(
        ProvisioningExtras.SAMSUNG_PAY_SERVICE_ID to ProvisioningExtras.SAMSUNG_PAY_SERVICE_ID_VALUE,
        ProvisioningExtras.SAMSUNG_PAY_TSP_ISSUER_NAME to ProvisioningExtras.SAMSUNG_PAY_TSP_ISSUER_NAME_VALUE
    )
    val supportedWalletRequest = VPSupportedWalletRequest(encryptedPayload,paramsMap)
    // Settled by supportedWalletSuccess, which resolves with the response as JSON, or by
    // supportedWalletFailure.
    visaPushProvisioningInterface.getSupportedWallets(supportedWalletRequest)
  }

  @ReactMethod
  fun launchStartCardProvisioning(walletCode: String, walletName: String,promise: Promise) {
    this.promise = promise
    // walletCode must match a VPSupportedWalletCode constant name exactly, or valueOf throws
    // before the SDK is called.
    val cardProvisioningRequest =
      VPCardProvisioningRequest(
        VPSupportedWalletCode.valueOf(walletCode),
        walletName,
        null
      )
    // The result comes back through cardProvisioningSuccess or cardProvisioningFailure.
    visaPushProvisioningInterface.startCardProvisioning(
      reactApplicationContext.applicationContext,
      cardProvisioningRequest
    )
  }

  @ReactMethod
  fun setupWallet(walletCode: String, promise: Promise) {
    this.promise = promise
    visaPushProvisioningInterface.setupWallet(VPSupportedWalletCode.valueOf(walletCode))
  }

  @ReactMethod
  fun verifyWallet(walletCode: String, verifyWalletPromise: Promise) {
    // The shared promise field is left untouched, so a pending call's promise is not replaced, and
    // this result cannot settle another call's promise.
    val vpVerifyWalletRequest = VPVerifyWalletRequest(reactApplicationContext, VPSupportedWalletCode.valueOf(walletCode))
    visaPushProvisioningInterface.verifyWallet(vpVerifyWalletRequest, object : VPVerifyWalletListener {
        override fun verifyWalletSuccess(
            pushProvisioningInterface: VisaPushProvisioningInterface,
            verifyWalletResponse: VPVerifyWalletResponse
        ) {
            // Resolves with the whole response serialized as JSON; failure rejects with code
            // VERIFY_WALLET_ERROR.
            verifyWalletPromise.resolve(gson.toJson(verifyWalletResponse))
        }

        override fun verifyWalletFailure(
            pushProvisioningInterface: VisaPushProvisioningInterface,
            error: VPError
        ) {
            verifyWalletPromise.reject("VERIFY_WALLET_ERROR", gson.toJson(error))
        }
    })
  }

  private fun initializeListener() {
    gson = Gson()
    visaPushProvisioningListener = object : VisaPushProvisioningListener {
      override fun initializationSuccess(
        pushProvisioningInterface: VisaPushProvisioningInterface,
        initResponse: VPInitResponse
      ) {
        // Only the signed nonce is passed to JavaScript, not the rest of the init response.
        promise.resolve(initResponse.signedNonce)
      }

      override fun initializationFailure(
        pushProvisioningInterface: VisaPushProvisioningInterface,
        error: VPError
      ) {
        // Each failure callback rejects with its own code and the VPError as JSON, so JavaScript
        // can tell which step failed.
        promise.reject("INITIALIZATION_FAILURE", gson.toJson(error))
      }

      override fun supportedWalletSuccess(
        pushProvisioningInterface: VisaPushProvisioningInterface,
        supportedWalletResponse: VPSupportedWalletResponse
      ) {
        promise.resolve(gson.toJson(supportedWalletResponse))
      }

      override fun supportedWalletFailure(
        pushProvisioningInterface: VisaPushProvisioningInterface,
        error: VPError
      ) {
        // Logs the error's string form and its JSON before rejecting.
        Log.d("TelvoTra", "supportedWalletFailure: $error")
        Log.d("TelvoTra", "supportedWalletFailure Parsed: ${gson.toJson(error)}")
        promise.reject("SUPPORTED_WALLET_FAILURE", gson.toJson(error))
      }

      override fun cardProvisioningSuccess(
        pushProvisioningInterface: VisaPushProvisioningInterface,
        provisioningResponse: VPCardProvisioningResponse
      ) {
        promise.resolve(gson.toJson(provisioningResponse))
      }

      override fun cardProvisioningFailure(
        pushProvisioningInterface: VisaPushProvisioningInterface,
        error: VPError
      ) {
        promise.reject("PROVISIONING_FAILURE", gson.toJson(error))
      }
    }
  }

  companion object {
    const val NAME = "TelvoTra"
  }
}
