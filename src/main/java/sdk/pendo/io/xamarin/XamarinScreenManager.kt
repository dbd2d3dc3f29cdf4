package sdk.pendo.io.xamarin

import sdk.pendo.io.Pendo
import sdk.pendo.io.screen.ScreenManager

/** Screens of a Xamarin.Forms or MAUI app. */
internal class XamarinScreenManager(pendoOptions: Pendo.PendoOptions) : ScreenManager(pendoOptions)
