/*
 * Pins the behaviour of small engine utilities: JsonPaths path extraction, order-free JSON
 * comparison and hashing, the main-thread Debouncer, RollingAverage and MultiMap. Each test builds
 * its input inline and asserts on return values. The Debouncer test moves Robolectric's
 * main-looper clock by hand, so the time passed decides which posted task has run.
 */
package com.lanvotro.instrument.internal

import android.os.Handler
import android.os.Looper
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineHelpersTest {
  @Test
  fun extractPathFollowsKeysIndexesAndWildcards() {
    val body = """{"order":{"items":[{"x":1},{"id":7}],"note":"abc"},"list":[{"name":"n0"}]}"""
    // A "*" segment tries every array element, so the first item, which lacks "id", is skipped and
    // the second gives "7"; numbers come back as strings.
    assertEquals("7", JsonPaths.extractPath("order.items.*.id", body, true))
    assertEquals("1", JsonPaths.extractPath("order.items.0.x", body, true))
    // With the flag false, "note" is still found although it sits under "order", not at the root.
    assertEquals("abc", JsonPaths.extractPath("note", body, false))
    // A leading numeric segment indexes into a top-level array.
    assertEquals("n0", JsonPaths.extractPath("0.name", """[{"name":"n0"}]""", true))
    assertNull(JsonPaths.extractPath("order.missing", body, true))
    assertNull(JsonPaths.extractPath("", body, true))
    // A path that runs into a string value ("abc") yields null in both modes.
    assertNull(JsonPaths.extractPath("a.b", """{"a":"abc","b":1}""", true))
    assertNull(JsonPaths.extractPath("a.b", """{"a":"abc","b":1}""", false))
  }

  @Test
  fun objectsCompareAndHashIgnoringKeyOrder() {
    val a = JSONObject("""{"x":1,"y":{"z":[1,2]}}""")
    val b = JSONObject("""{"y":{"z":[1,2]},"x":1}""")
    assertTrue(JsonPaths.objectsEqual(a, b))
    assertEquals(JsonPaths.hashOfObject(a), JsonPaths.hashOfObject(b))
    // Arrays stay order-sensitive: [2,1] does not match [1,2].
    assertFalse(JsonPaths.objectsEqual(a, JSONObject("""{"x":1,"y":{"z":[2,1]}}""")))
    assertFalse(JsonPaths.objectsEqual(a, null))
  }

  @Test
  fun debouncerRunsOnlyTheLastTaskAndCancels() {
    val runs = mutableListOf<String>()
    val debouncer = Debouncer(Handler(Looper.getMainLooper()), 300)
    debouncer.post { runs += "first" }
    debouncer.post { runs += "second" }
    // The second post within the 300 ms window replaces the first, so only "second" runs when the
    // clock reaches 300 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    debouncer.post { runs += "third" }
    // cancel drops the pending "third", so idling another 300 ms runs nothing.
    debouncer.cancel()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    assertEquals(listOf("second"), runs)
  }

  @Test
  fun rollingAverageKeepsTheLast20SamplesAndMultiMapDropsNulls() {
    val average = RollingAverage()
    assertEquals(0, average.average())
    average.add(1)
    average.add(2)
    // Samples 1 and 2 read back as 2, not 1.
    assertEquals(2, average.average())
    average.clear()
    (1..21).forEach { average.add(if (it == 1) 1000 else 10) }
    assertEquals(10, average.average())

    val map = MultiMap<String, Int>()
    // The null value is not stored, and the repeated 1 is kept once, since values form a set.
    map.put("a", null)
    map.put("a", 1)
    map.put("a", 1)
    assertEquals(setOf("a"), map.keys())
    assertEquals(setOf(1), map.valuesOf("a"))
    assertTrue(map.valuesOf("b").isEmpty())
  }
}
