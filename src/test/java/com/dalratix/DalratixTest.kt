/*
 * Checks two separate areas under Robolectric. First, Moshi adapters for the document-capture
 * request models: round trips, unknown keys, absent optional fields and a missing required one.
 * Second, LocationHelper's accuracy reading and its last-location lookup. The location test seeds
 * the shadow LocationManager with a GPS fix. It then calls requestLastLocation with fused clients
 * that succeed or fail, adding every callback result to one list, so the order of the calls
 * decides which index holds which answer.
 */
package com.dalratix

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.dalratix.docv.capturesdk.common.network.model.stepup.modules.ModuleSubmissionRequest
import com.dalratix.docv.capturesdk.common.network.model.stepup.modules.ModuleType
import com.dalratix.docv.capturesdk.common.network.model.stepup.modules.NativeLabels
import com.dalratix.idplus.device.internal.viewModel.location.AccuracyMetric
import com.dalratix.idplus.device.internal.viewModel.location.LocationHelper
import com.google.android.gms.tasks.Tasks
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import example.fusedClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DalratixTest {
  private val moshi = Moshi.Builder().build()
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun modelsGoToJsonAndBackThroughTheirAdapters() {
    val requests = moshi.adapter(ModuleSubmissionRequest::class.java)
    val full = ModuleSubmissionRequest("selfie", "2", "m1", mapOf("score" to 0.5))
    assertEquals(full, requests.fromJson(requests.toJson(full)))
    // The unknown "extra" key is dropped rather than rejected, and the absent fourth field falls
    // back, so the result equals the three-argument model.
    val bare = requests.fromJson("""{"moduleType":"selfie","moduleVersion":"2","moduleId":"m1","extra":[1]}""")
    assertEquals(ModuleSubmissionRequest("selfie", "2", "m1"), bare)
    val missing = assertThrows(JsonDataException::class.java) {
      requests.fromJson("""{"moduleType":"selfie","moduleVersion":"2"}""")
    }
    // Moshi names the missing property and the JSON path of the enclosing object; "$" is the
    // document root.
    assertEquals("Required value 'moduleId' missing at $", missing.message)

    val labels = NativeLabels("Wait", null, "Select", null, null, "Close", null, "Manual")
    assertEquals(labels, moshi.adapter(NativeLabels::class.java).fromJson(moshi.adapter(NativeLabels::class.java).toJson(labels)))
    // An empty object parses to a ModuleType whose only argument is null, so that field may be
    // left out.
    assertEquals(ModuleType(null), moshi.adapter(ModuleType::class.java).fromJson("{}"))
  }

  @Test
  fun accuracyReadsTheChosenMetric() {
    val location = Location("gps").apply { accuracy = 4f; verticalAccuracyMeters = 7f; speedAccuracyMetersPerSecond = 1f; bearingAccuracyDegrees = 90f }
    assertEquals(4f, LocationHelper.getAccuracy(location, AccuracyMetric.HORIZONTAL))
    assertEquals(7f, LocationHelper.getAccuracy(location, AccuracyMetric.VERTICAL))
    assertEquals(1f, LocationHelper.getAccuracy(location, AccuracyMetric.SPEED))
  }

  @Test
  fun lastLocationComesFromTheFusedProviderThenGpsAndNeedsPermission() {
    val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.1 }
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)
    val fused = Location("fused").apply { latitude = 52.5 }
    val results = mutableListOf<Location?>()

    LocationHelper.requestLastLocation(app, fusedClient { Tasks.forResult(fused) }) { results += it }
    // With no location permission the callback has already received null before the looper runs,
    // so a missing permission ends the lookup at once.
    assertEquals(listOf(null), results)

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    assertEquals(48.1, LocationHelper.getLastKnownGpsLocation(app)!!.latitude, 0.0)
    LocationHelper.requestLastLocation(app, fusedClient { Tasks.forResult(fused) }) { results += it }
    LocationHelper.requestLastLocation(app, fusedClient { Tasks.forException(IllegalStateException("no fix")) }) { results += it }
    // Runs what the two later calls posted to the main looper before their results are read.
    shadowOf(Looper.getMainLooper()).idle()
    // Index 0 holds the null from the call without permission; index 1 is the fused fix, passed on
    // as the very same object.
    assertSame(fused, results[1])
    // When the fused task fails, the GPS fix seeded above (latitude 48.1) is handed to the
    // callback instead.
    assertEquals(48.1, results[2]!!.latitude, 0.0)
    // No fourth entry: each call reported exactly once.
    assertNull(results.getOrNull(3))
  }
}
