package sdk.pendo.io.screen

import sdk.pendo.io.Pendo

/** Tracks the app's screens; ScreenManagerFactory picks the kind for the app's framework. */
internal abstract class ScreenManager(val pendoOptions: Pendo.PendoOptions?)

/** Screens of a native (View-based) app. */
internal class NativeScreenManager(pendoOptions: Pendo.PendoOptions) : ScreenManager(pendoOptions)

/** Used when the app only tracks events: it captures no screens. */
internal class TrackEventScreenManager : ScreenManager(null)
