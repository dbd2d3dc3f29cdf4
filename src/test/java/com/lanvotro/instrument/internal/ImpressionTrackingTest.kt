/*
 * Tests impression tracking on the small view hierarchy from smallScreen. Zone rules map views to
 * zone names. ElementNamer numbers wildcard names, and ElementRegistry indexes tracked elements
 * both by object and by name. ImpressionTracker checks visibility on the main looper and reports
 * dwell times to a ReportSink, here a Sink that records every batch and log event. Each tracker
 * test configures the tracker, feeds a NodeSource snapshot through onTreeUpdated, then advances
 * the looper clock; the tracker acts only through posted work, so nothing is reported until the
 * clock moves. Smaller tests cover scroll-tracker selection, text-search depth and SdkLog
 * reporting.
 */
package com.lanvotro.instrument.internal

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import example.smallScreen
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ImpressionTrackingTest {
  private class Sink : ReportSink {
    val impressions = mutableListOf<List<TrackedElement>>()
    val events = mutableListOf<LogEvent>()
    /**
     * toList copies the batch, so later changes to the list passed in do not alter what was
     * recorded.
     */
    override fun send(elements: List<TrackedElement>) { impressions += elements.toList() }
    override fun send(event: LogEvent) { events += event }
  }

  private fun config(json: String) = ConfigJson(JSONObject(json))

  /**
   * Rules match by view id, by class with a text pattern and a child path, by tag, or by name with
   * text; a "#" in the zone asks for numbering.
   */
  private val rules = config("""{"zone_rules":[
    {"id":"title","zone":"header"},
    {"class":"android.widget.LinearLayout","pattern":"Month*","path":[0],"zone":"plan#"},
    {"tag":"promo","zone":"promo"},
    {"name":"banner","pattern":"9.99","zone":"price"},
    {"id":"text1","path":[-1,5],"zone":"nowhere"}]}""")

  /**
   * A fresh resolver on each call, configured with the rules above.
   */
  private fun resolver() = ImpressionZoneResolver(NodeSource(), ZoneConfig("promo", "banner"), TextSearcher()).apply { configure(rules) }

  /**
   * Keys each resolved node by its id, else its text for a text node, else its class name, so
   * tests can look zones up by readable keys.
   */
  private fun zonesOf(tree: ViewNode): Map<String, String> =
    resolver().resolveZones(tree).entries.associate { (node, state) ->
      (node.id ?: (node as? ViewNodes.TextNode)?.text ?: node.className) to state.action.value
    }

  @Test
  fun zonesResolveByIdClassTextPathTagAndName() {
    val root = smallScreen()
    root.getChildAt(1).tag = "promo"
    val zones = zonesOf(NodeSource().snapshot(root))
    assertEquals("header", zones["title"])
    assertEquals("plan#", zones["text1"])
    // hint gets "promo" from the tag set on it above.
    assertEquals("promo", zones["hint"])
    assertEquals("price", zones["9.99"])
    // Nodes that match no rule are still returned, with an empty zone.
    assertEquals("", zones["content"])
    assertEquals("", zones["widget_frame"])
    // A null tree resolves to no zones.
    assertTrue(resolver().resolveZones(null).isEmpty())
  }

  @Test
  fun trackerReportsElementsThatDwelt() {
    val root = smallScreen()
    val sink = Sink()
    val bus = EventBus()
    val thresholds = mutableListOf<Double>()
    val checker = object : ImpressionChecker {
      // Delegates to the views checker but records every threshold it is asked with.
      override fun accepts(`object`: Any) = ImpressionChecker.VIEWS.accepts(`object`)
      override fun isVisible(`object`: Any, threshold: Double): Boolean {
        thresholds += threshold
        return ImpressionChecker.VIEWS.isVisible(`object`, threshold)
      }
    }
    val tracker = ImpressionTracker(resolver(), ElementNamer(), ElementRegistry(), TaskScheduler.mainThread(), listOf(checker), Clock.SYSTEM, sink, bus)
    tracker.configure(config("""{"zone_mapping":{"tracking_interval":1000,"visibility_threshold":0.1}}"""))
    // The threshold 1.5 from this second config is not applied: the first visibility check still
    // uses 0.1.
    tracker.configure(config("""{"zone_mapping":{"tracking_interval":999,"visibility_threshold":1.5}}"""))
    tracker.start()
    tracker.onTreeUpdated(NodeSource().snapshot(root))
    val looper = shadowOf(Looper.getMainLooper())
    // 3.5 s of looper time at a 1000 ms interval; the header then reports 2000 ms of dwell.
    looper.idleFor(Duration.ofMillis(3500))
    // Pausing the SDK sends the collected elements as one batch, which single() below relies on.
    bus.publish(EventBus.Event.SDK_PAUSE)
    looper.idle()

    assertEquals(0.1, thresholds.first(), 0.0)
    val reported = sink.impressions.single().associate { it.name to it.dwellMs }
    // Without a tag set in this test the hint has no zone to report; the "plan#" zone comes out
    // numbered as "plan1".
    assertEquals(setOf("header", "plan1", "price"), reported.keys)
    assertEquals(2000L, reported["header"])

    val title = root.getChildAt(0)
    // An event named from the title view's name plus "/tap" gives back only the header zone.
    val names = tracker.getVisibleNames(TrackingEvent(ViewNamer.nameOf(title) + "/tap"))
    assertEquals(setOf("header"), names)
  }

  @Test
  fun trackerKeepsNumberedNamesAndReleasesRelabelledElements() {
    val root = smallScreen()
    val (title, hint) = root.getChildAt(0) to root.getChildAt(1)
    hint.tag = "promo"
    // A second LinearLayout holding "Monthly" also matches the class-and-pattern rule, so two plan
    // elements get numbered.
    val plans = listOf(root.getChildAt(3) as ViewGroup, LinearLayout(root.context).apply {
      addView(TextView(root.context).apply { text = "Monthly" })
      root.addView(this)
    })
    val looper = shadowOf(Looper.getMainLooper())
    // Drains what addView posted to the main looper before the tree is snapshotted.
    looper.idle()
    val registry = ElementRegistry()
    val tracker = ImpressionTracker(resolver(), ElementNamer(), registry, TaskScheduler.mainThread(), listOf(ImpressionChecker.VIEWS), Clock.SYSTEM, Sink(), EventBus())
    tracker.configure(config("""{"zone_mapping":{"tracking_interval":1000}}"""))
    tracker.onTreeUpdated(NodeSource().snapshot(root))
    looper.idleFor(Duration.ofMillis(2500))
    // Each numbered name resolves to the first child of one plan layout, the view reached by path
    // [0].
    val numbered = listOf("plan1", "plan2").map { registry.findByName(it)!!.key.`object` }
    assertEquals(plans.map { it.getChildAt(0) }.toSet(), numbered.toSet())
    // A second snapshot of the same tree keeps each name on its element and numbers no third plan.
    tracker.onTreeUpdated(NodeSource().snapshot(root))
    looper.idle()
    assertEquals(numbered, listOf("plan1", "plan2").map { registry.findByName(it)!!.key.`object` })
    assertNull(registry.findByName("plan3"))

    // The title takes the name of the orphaned promo element: its header element lets go of it
    root.removeView(hint)
    // Clearing the id takes the title out of the header rule, and the promo tag gives it the
    // removed hint's zone.
    title.id = View.NO_ID
    title.tag = "promo"
    tracker.onTreeUpdated(NodeSource().snapshot(root))
    looper.idle()
    assertEquals("promo", registry.findByObject(title)!!.name)
    // The header element stays registered by name but no longer holds a view.
    assertNull(registry.findByName("header")!!.key.`object`)
    assertNull(registry.findByObject(hint))
    // An event under no tracked view yields no names.
    assertTrue(tracker.getVisibleNames(TrackingEvent("elsewhere/tap")).isEmpty())
  }

  @Test
  fun namerNumbersWildcardLabelsAndRegistryIndexesElements() {
    val views = List(3) { View(org.robolectric.RuntimeEnvironment.getApplication()) }
    val namer = ElementNamer()
    // Registrations with a "#" label are numbered 1, 2 in order; lastNameFor gives the latest, and
    // after reset it gives "".
    val first = namer.register(views[0], "item#")
    val second = namer.register(views[1], "item#")
    assertEquals(listOf("item1", "item2"), listOf(first.name, second.name))
    assertEquals("item2", namer.lastNameFor("item#"))
    namer.reset()
    assertEquals("", namer.lastNameFor("item#"))
    // A key's signature is the class's simple name with an index in brackets.
    assertEquals("View[0]", ElementNamer.toKey(views[0]).signature)

    val registry = ElementRegistry()
    registry.add(first)
    // An element whose key holds no object is not indexed, so even its name cannot be found.
    registry.add(TrackedElement(ElementKey(null, ""), "ghost", false))
    assertSame(first, registry.findByObject(views[0]))
    assertNull(registry.findByName("ghost"))

    // rebind moves item1 to another view and unindexes the old one; repeating the same rebind
    // changes nothing.
    registry.rebind("item1", ElementKey(views[2], "sig"))
    assertNull(registry.findByObject(views[0]))
    assertSame(first, registry.findByObject(views[2]))
    registry.rebind("item1", ElementKey(views[2], "sig"))
    assertSame(first, registry.findByObject(views[2]))

    // detach unbinds the view and blanks the signature but keeps the name entry; remove then
    // empties the registry.
    registry.detach(first)
    assertNull(registry.findByObject(views[2]))
    assertSame(first, registry.findByName("item1"))
    assertEquals("", first.key.signature)
    registry.remove(first)
    assertTrue(registry.isEmpty)
  }

  @Test
  fun scrollTrackerFollowsTheStateKind() {
    val context = TrackingContext()
    val states = listOf<Any>(
      androidx.compose.foundation.lazy.LazyListState(3, 0),
      androidx.compose.foundation.ScrollState(40),
      object : androidx.compose.ui.input.nestedscroll.NestedScrollConnection {},
      androidx.compose.foundation.lazy.grid.LazyGridState(2, 0),
      "not a scroll state",
    )
    // Each state kind picks its own tracker; the plain string attaches none, so four trackers are
    // listed, in the order attached.
    states.forEach { state -> ScrollTrackerFactory.attach(context, ScrollSource { state }) }
    assertEquals(
      listOf(LazyListTracker::class, ScrollStateTracker::class, NestedScrollTracker::class, LazyGridTracker::class),
      context.trackers.map { it::class },
    )
  }

  @Test
  fun textSearchGoesAsDeepAsAsked() {
    val root = NodeSource().snapshot(smallScreen())
    // Depth 1 finds no text at the root, depth 2 reaches "Plans", and from the fourth child depth
    // 2 reaches "Monthly".
    assertEquals("", TextSearcher().findText(root, 1))
    assertEquals("Plans", TextSearcher().findText(root, 2))
    assertEquals("Monthly", TextSearcher().findText(root.children[3], 2))
  }

  @Test
  fun sdkLogReportsOnlyOnceTheSdkIsInitialized() {
    val sink = Sink()
    // Reported before initialize, so it is not sent: the sink ends with only the three later
    // events.
    SdkLog.reportInfo("before")
    Sdk.getInstance().initialize(sink)
    SdkLog.reportInfo("started")
    SdkLog.reportError("failed", IllegalStateException("boom"))
    SdkLog.reportError("no throwable", null)
    assertEquals(3, sink.events.size)
    assertEquals("LogEvent{sdk_inf=started}", sink.events[0].toString())
    val error = sink.events[1].toString()
    // An error with a throwable adds its message as mes and a stack trace as tr.
    assertTrue(error.startsWith("LogEvent{sdk_err=failed, mes=boom, tr="))
    assertTrue(error.lines().filter { it.isNotEmpty() }.size <= 6) // five frames, then the closing brace
    // Without a throwable only the text is kept.
    assertEquals("LogEvent{sdk_err=no throwable}", sink.events[2].toString())
    // format joins its arguments with " | ", writing null as "null".
    assertEquals("x | null | 3 | a", LogFormatter.format("x", null, 3, "a"))
  }
}
