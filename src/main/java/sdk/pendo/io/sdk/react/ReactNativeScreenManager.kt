package sdk.pendo.io.sdk.react

import sdk.pendo.io.Pendo
import sdk.pendo.io.screen.ScreenManager

/** Screens of a React Native app. */
internal class ReactNativeScreenManager(pendoOptions: Pendo.PendoOptions) : ScreenManager(pendoOptions)
