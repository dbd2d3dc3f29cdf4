package sdk.pendo.io.screen

import android.view.View

/** A fragment shown on the screen: its name and its root view. */
internal class FragmentInfo(val name: String, val view: View?)
