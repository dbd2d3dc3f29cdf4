/*
 * Registers TelvoTraModule with React Native. getModule builds the module when asked for by name,
 * and the info provider lists it under that same name.
 */
package com.telvotra

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import java.util.HashMap

class TelvoTraPackage : BaseReactPackage() {
  /**
   * Hands out the module only for its own NAME. Requests for any other name get null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == TelvoTraModule.NAME) {
      TelvoTraModule(reactContext)
    } else null

  /**
   * The four false flags are, in order, canOverrideExistingModule, needsEagerInit, isCxxModule and
   * isTurboModule. The module is therefore registered as a lazily created module that is not a
   * TurboModule.
   */
  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    HashMap<String, ReactModuleInfo>().apply {
      put(
        TelvoTraModule.NAME, ReactModuleInfo(
          name = TelvoTraModule.NAME,
          className = TelvoTraModule.NAME,
          false,
          false,
          false,
          false
        )
      )
    }
  }
}
