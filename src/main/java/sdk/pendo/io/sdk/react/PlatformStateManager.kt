package sdk.pendo.io.sdk.react

import sdk.pendo.io.Pendo

/** What the SDK knows of the app's platform. */
class PlatformStateManager(
    val framework: Pendo.PendoOptions.Framework = Pendo.PendoOptions.Framework.NATIVE,
    val isTrackEventSolutionOnly: Boolean = false,
    val isJetpackComposeApp: Boolean = false,
)
