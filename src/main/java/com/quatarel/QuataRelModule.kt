/*
 * Exposes the Cardinal 3-D Secure SDK to JavaScript as a React Native module whose methods answer
 * through promises. cardinalInit configures the SDK and stores it under a fresh merchant
 * transaction id. The caller must pass that id to cardinalSetup and then to cardinalContinue,
 * which look the instance up in cardinalSessions and reject when the id is unknown. SessionError
 * turns SDK validation failures into readable rejection messages.
 */
package com.quatarel

import com.cardinalcommerce.cardinalmobilesdk.Cardinal
import com.cardinalcommerce.cardinalmobilesdk.enums.CardinalEnvironment
import com.cardinalcommerce.cardinalmobilesdk.models.CardinalActionCode
import com.cardinalcommerce.cardinalmobilesdk.models.CardinalConfigurationParameters
import com.cardinalcommerce.cardinalmobilesdk.models.ValidateResponse
import com.cardinalcommerce.cardinalmobilesdk.services.CardinalInitService
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.module.annotations.ReactModule
import java.util.UUID

@ReactModule(name = QuataRelModule.NAME)
class QuataRelModule(reactContext: ReactApplicationContext) :
  NativeQuataRelSpec(reactContext) {

  /**
   * Keyed by the ids cardinalInit hands out; this code only adds entries and never removes them.
   */
  private val cardinalSessions: MutableMap<String, Cardinal> = mutableMapOf()
  private val sdkVersion: String = "1.0.0"

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  override fun multiply(a: Double, b: Double, promise: Promise) {
    promise.resolve(a * b)
  }

  @ReactMethod
  override fun cardinalInit(useProductionEnvironment: Boolean, enableCardinalLogging: Boolean, promise: Promise) {
    // A UUID without its dashes is 32 hex characters, and the first 15 become the id, e.g.
    // 123e4567-e89b-12d3-... gives 123e4567e89b12d.
    val merchantTransactionId = UUID
      .randomUUID()
      .toString()
      .replace("-", "")
      .substring(0, 15);
    val instance = Cardinal.getInstance();
    val config = CardinalConfigurationParameters()
      .also {
        it.environment = if (useProductionEnvironment) CardinalEnvironment.PRODUCTION
        else CardinalEnvironment.STAGING
        it.enableLogging = enableCardinalLogging
        it.setEnableDFSync(true)
      };
    // currentActivity may be null; it is passed on as it is.
    instance.configure(reactApplicationContext.currentActivity, config);
    cardinalSessions[merchantTransactionId] = instance;
    // Resolves with a two-element array: the session id, then sdkVersion.
    promise.resolve(WritableNativeArray().also {
      it.pushString(merchantTransactionId)
      it.pushString(sdkVersion)
    })
  }

  @ReactMethod
  override fun cardinalSetup(
    merchantTransactionId: String,
    jwt: String,
    promise: Promise,
  ) {
    val cardinal = cardinalSessions[merchantTransactionId];
    if (cardinal == null) {
      promise.reject("cardinalSetup error", "invalid merchantTransactionId");
      return;
    }
    // Resolves with the consumer session id when setup completes, or rejects with the SessionError
    // text when the SDK reports a validation result instead.
    cardinal.init(jwt, object : CardinalInitService {
      override fun onSetupCompleted(consumerSessionId: String) {
        promise.resolve(consumerSessionId)
      }

      override fun onValidated(response: ValidateResponse, ignored: String) {
        promise.reject(
          "cardinalSetup error",
          SessionError(response).message
        )
      }
    })
  }

  @ReactMethod
  override fun cardinalContinue(
    merchantTransactionId: String,
    processorTransactionId: String,
    payload: String,
    promise: Promise,
  ) {
    val cardinal = cardinalSessions[merchantTransactionId];
    if (cardinal == null) {
      promise.reject("cardinalContinue error", "invalid merchantTransactionId");
      return;
    }

    // Runs the continue step on the current activity; any action code other than SUCCESS rejects,
    // so only a successful validation resolves with the returned JWT.
    cardinal.cca_continue(
      processorTransactionId,
      payload,
      reactApplicationContext.currentActivity,
    ) { _, validateResponse, jwt ->
      if (validateResponse.actionCode != CardinalActionCode.SUCCESS) {
        promise.reject(
          "cardinalContinueHandler error",
          SessionError(validateResponse).message
        );
        return@cca_continue
      }
      promise.resolve(jwt);
    }
  }

  /**
   * The message is built from the SDK response, e.g. error number 42, description Bad input and
   * action code FAILURE give "3DS cardinal error 42: Bad input" followed by a line "Status:
   * failure".
   */
  private class SessionError(
    response: ValidateResponse
  ) : Error(
    buildString {
      append("3DS cardinal error ")
      append(response.errorNumber)
      append(": ")
      append(response.errorDescription)
      append("\nStatus: ")
      append(getDescription(response.actionCode))
    }
  ) {
    companion object {
      /**
       * Returns human-readable description for given [actionCode]
       */
      @Suppress("Deprecation")
      private fun getDescription(actionCode: CardinalActionCode): String {
        return when (actionCode) {
          CardinalActionCode.SUCCESS -> "success"
          CardinalActionCode.NOACTION -> "noAction"
          CardinalActionCode.FAILURE -> "failure"
          CardinalActionCode.ERROR -> "error"
          CardinalActionCode.CANCEL -> "cancelled"
          CardinalActionCode.TIMEOUT -> "timeout"
          else -> "unknown (${actionCode.name})"
        }
      }
    }
  }

  companion object {
    /**
     * JavaScript finds the module by this name, and QuataRelPackage matches on it as well.
     */
    const val NAME = "Tabapay3dsSdk"
  }
}
