package sdk.pendo.io.sdk.flutter

import sdk.pendo.io.Pendo
import sdk.pendo.io.screen.ScreenManager

/** The Flutter side's bridge, handed in through PendoOptions.additionalOptions["flutterBridge"]. */
interface IFlutterBridge

/** Screens of a Flutter app, reached through its bridge when one is given. */
internal class FlutterScreenManager(
    pendoOptions: Pendo.PendoOptions,
    val flutterBridge: IFlutterBridge?,
) : ScreenManager(pendoOptions)
