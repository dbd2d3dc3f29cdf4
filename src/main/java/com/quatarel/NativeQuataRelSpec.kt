package com.quatarel

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.turbomodule.core.interfaces.TurboModule

/**
 * The module's spec, as React Native's codegen makes it from the JavaScript spec: the methods that
 * JavaScript calls, each settling a Promise.
 */
abstract class NativeQuataRelSpec(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), TurboModule {

  abstract fun multiply(a: Double, b: Double, promise: Promise)

  abstract fun cardinalInit(useProductionEnvironment: Boolean, enableCardinalLogging: Boolean, promise: Promise)

  abstract fun cardinalSetup(merchantTransactionId: String, jwt: String, promise: Promise)

  abstract fun cardinalContinue(
    merchantTransactionId: String,
    processorTransactionId: String,
    payload: String,
    promise: Promise,
  )
}
