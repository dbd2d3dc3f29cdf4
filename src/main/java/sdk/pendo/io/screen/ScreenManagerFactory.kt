/*
 * Chooses the ScreenManager for the host app from its platform state and logs the framework first.
 * A track-event-only setup comes first and a Jetpack Compose app second. Only when neither applies
 * does the declared framework pick the manager.
 */
package sdk.pendo.io.screen

import sdk.pendo.io.Pendo
import sdk.pendo.io.compose.ComposeScreenManager
import sdk.pendo.io.logging.PendoLogger
import sdk.pendo.io.sdk.flutter.FlutterScreenManager
import sdk.pendo.io.sdk.flutter.IFlutterBridge
import sdk.pendo.io.sdk.react.PlatformStateManager
import sdk.pendo.io.sdk.react.ReactNativeScreenManager
import sdk.pendo.io.xamarin.XamarinScreenManager

internal object ScreenManagerFactory {

    fun createScreenManager(
        platformStateManager: PlatformStateManager,
        pendoOptions: Pendo.PendoOptions
    ): ScreenManager {
        PendoLogger.i("ScreenManagerFactory getScreenManagerByFramework -> framework: ${platformStateManager.framework}")

        return when {
            platformStateManager.isTrackEventSolutionOnly -> TrackEventScreenManager()
            platformStateManager.isJetpackComposeApp -> ComposeScreenManager(pendoOptions)
            else -> {
                when (platformStateManager.framework) {
                    Pendo.PendoOptions.Framework.NATIVE -> NativeScreenManager(pendoOptions)
                    Pendo.PendoOptions.Framework.FLUTTER -> {
                        // The bridge is read from additionalOptions under "flutterBridge"; a
                        // missing entry or one of another type gives null through the safe cast.
                        val bridge = pendoOptions.additionalOptions?.get("flutterBridge") as? IFlutterBridge
                        FlutterScreenManager(pendoOptions, bridge)
                    }
                    // Xamarin.Forms and MAUI share one manager.
                    Pendo.PendoOptions.Framework.XAMARIN_FORMS,
                    Pendo.PendoOptions.Framework.MAUI -> XamarinScreenManager(pendoOptions)
                    Pendo.PendoOptions.Framework.REACT_NATIVE -> ReactNativeScreenManager(pendoOptions)
                }
            }
        }
    }
}
