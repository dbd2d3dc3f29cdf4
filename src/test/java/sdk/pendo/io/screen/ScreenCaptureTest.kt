/*
 * Checks which screen manager ScreenManagerFactory builds for each platform state and options. It
 * also checks what ScreenCapturer writes for the small view tree smallScreen builds: texts and ids
 * in tree order, and elements either flat or as one nested root.
 */
package sdk.pendo.io.screen

import example.smallScreen
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.pendo.io.Pendo
import sdk.pendo.io.Pendo.PendoOptions.Framework
import sdk.pendo.io.compose.ComposeScreenManager
import sdk.pendo.io.sdk.flutter.FlutterScreenManager
import sdk.pendo.io.sdk.flutter.IFlutterBridge
import sdk.pendo.io.sdk.react.PlatformStateManager
import sdk.pendo.io.sdk.react.ReactNativeScreenManager
import sdk.pendo.io.xamarin.XamarinScreenManager

@RunWith(RobolectricTestRunner::class)
class ScreenCaptureTest {
  private fun manager(state: PlatformStateManager, options: Pendo.PendoOptions = Pendo.PendoOptions()) =
    ScreenManagerFactory.createScreenManager(state, options)

  @Test
  fun factoryPicksTheManagerForTheApp() {
    // Flutter with both flags set gives the track event manager, not the Flutter one.
    assertEquals(TrackEventScreenManager::class, manager(PlatformStateManager(Framework.FLUTTER, true, true))::class)
    // The Compose flag takes precedence over React Native.
    assertEquals(ComposeScreenManager::class, manager(PlatformStateManager(Framework.REACT_NATIVE, isJetpackComposeApp = true))::class)
    assertEquals(NativeScreenManager::class, manager(PlatformStateManager(Framework.NATIVE))::class)
    assertEquals(XamarinScreenManager::class, manager(PlatformStateManager(Framework.MAUI))::class)
    assertEquals(ReactNativeScreenManager::class, manager(PlatformStateManager(Framework.REACT_NATIVE))::class)
    val bridge = object : IFlutterBridge {}
    val flutter = manager(PlatformStateManager(Framework.FLUTTER), Pendo.PendoOptions(mapOf("flutterBridge" to bridge)))
    assertSame(bridge, (flutter as FlutterScreenManager).flutterBridge)
    val wrongType = manager(PlatformStateManager(Framework.FLUTTER), Pendo.PendoOptions(mapOf("flutterBridge" to "bridge")))
    // The flutterBridge option is used only when it is an IFlutterBridge; a string leaves the
    // bridge null.
    assertNull((wrongType as FlutterScreenManager).flutterBridge)
  }

  @Test
  fun captureWritesTextsIdsAndElementsOfTheShownViews() {
    val root = smallScreen()
    val texts = JSONArray()
    val ids = JSONArray()
    val elements = JSONArray()
    runBlocking {
      ScreenCapturer(arrayListOf(), null, false, true, true, false).captureScreen(setOf(root), texts, ids, elements, "home")
    }
    assertEquals(listOf("Plans", "Monthly", "9.99"), (0 until texts.length()).map { texts.getString(it) })
    // Ids carry the screen name as a prefix and come parent first, the reverse of the element
    // order below.
    assertEquals(listOf("home/content", "home/title", "home/widget_frame", "home/text1"), (0 until ids.length()).map { ids.getString(it) })
    // Flat: children come before their parent; the hidden view was pruned and the gone one skipped.
    val kinds = (0 until elements.length()).map { elements.getJSONObject(it).optString("id", elements.getJSONObject(it).optString("text")) }
    // 9.99 has no id, so its text names it.
    assertEquals(listOf("title", "text1", "9.99", "widget_frame", "content"), kinds)
    // Element 3, widget_frame, joins the texts below it with a space: Monthly and 9.99 give
    // Monthly 9.99.
    assertEquals("Monthly 9.99", elements.getJSONObject(3).getString("nestedText"))

    val nested = JSONArray()
    // Other flags give nested elements: a single top object holding two children.
    runBlocking { ScreenCapturer(arrayListOf(), null, false, false, false, true).captureScreen(setOf(root), JSONArray(), JSONArray(), nested, "home") }
    val top: JSONObject = nested.getJSONObject(0)
    assertEquals(1, nested.length())
    assertEquals(2, top.getJSONArray("children").length())
  }
}
