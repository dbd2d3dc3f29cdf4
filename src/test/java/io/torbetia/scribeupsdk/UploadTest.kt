/*
 * Checks the upload path on a test WorkManager. UploadManager and SDKCleanupManager queue a page
 * file under the unique work torbetia-sdk-uploads, the test driver marks the work's constraints
 * met so it runs, and the backend records what arrived. A successful upload deletes the file,
 * while a failing one is retried and keeps it. After its retries run out, the next upload still
 * succeeds. The work runs on a synchronous executor and a test clock, which the retry test moves
 * forward.
 */
package io.torbetia.scribeupsdk

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestClock
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import example.startBackend
import io.torbetia.scribeupsdk.data.upload.UploadManager
import io.torbetia.scribeupsdk.data.upload.UploadWorker
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UploadTest {
  private val app = RuntimeEnvironment.getApplication()
  private val backend = startBackend(app)

  /**
   * Starts at the real time; only the retry test moves it, a day at a time.
   */
  private val clock = TestClock(System.currentTimeMillis())

  init {
    // In init so the test WorkManager is in place before any test body; the synchronous executor
    // runs work on the calling thread.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).setClock(clock).build())
  }

  @After
  fun stop() = backend.close()

  @Test
  fun startUpSetsLoggingAndTheCleanupManagerGoing() {
    // Android starts MerchantProcessInit, the provider, before the app; Robolectric leaves it to the test.
    org.robolectric.Robolectric.setupContentProvider(MerchantProcessInit::class.java, "io.torbetia.scribeupsdk.merchantprocessinit")
    // The androidx.startup provider runs the initializers the app's manifest lists.
    org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "io.torbetia.scribeupsdk.androidx-startup")
    io.torbetia.scribeupsdk.util.DatadogBootstrap.logger()
    val file = File(app.filesDir, "left.html").apply { writeText("<html>left over</html>") }
    io.torbetia.scribeupsdk.util.SDKCleanupManager.queueCleanup(mapOf("sdk_html" to "${backend.baseUrl}/uploads/job-2/page.html"), file)
    var works = emptyList<WorkInfo>()
    // Polls up to 50 × 100 ms for the queued work to appear before marking its constraints met.
    repeat(50) { if (works.isEmpty()) { Thread.sleep(100); works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("torbetia-sdk-uploads").get() } }
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(works.last().id)
    repeat(50) { if (backend.uploads["job-2/page.html"] == null) Thread.sleep(100) }
    assertEquals("<html>left over</html>", backend.uploads["job-2/page.html"])
  }

  /** Runs the queued upload as WorkManager would once the network is there, and gives its state. */
  private fun runUpload(url: String, file: File): WorkInfo.State {
    UploadManager.enqueue(app, mapOf("sdk_html" to url), file)
    // The newest entry of the unique work is taken as the one just queued.
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("torbetia-sdk-uploads").get().last()
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
    var state = work.state
    // Waits up to 5 s while the work is queued or running, so a retrying upload comes back
    // ENQUEUED rather than failed.
    repeat(50) { if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING) { Thread.sleep(100); state = WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state } }
    return state
  }

  @Test
  fun queuedPageIsUploadedThenDeleted() {
    val file = File(app.filesDir, "page.html").apply { writeText("<html>kept</html>") }
    assertEquals(WorkInfo.State.SUCCEEDED, runUpload("${backend.baseUrl}/uploads/job-1/page.html", file))
    assertEquals("<html>kept</html>", backend.uploads["job-1/page.html"])
    assertFalse(file.exists())
  }

  @Test
  fun failedUploadIsRetriedAndKeepsTheFile() {
    val file = File(app.filesDir, "page2.html").apply { writeText("<html/>") }
    var state = runUpload("${backend.baseUrl}/nowhere", file)
    assertTrue(state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING)
    assertTrue(file.exists())
    // Past its retries the work fails, and the next upload still runs
    val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("torbetia-sdk-uploads").get().last()
    repeat(UploadWorker.MAX_RETRIES * 20) {
      if (state != WorkInfo.State.FAILED) {
        // A day, 86,400,000 ms, is past WorkManager's longest backoff of five hours, so each round
        // lets the next retry run; MAX_RETRIES × 20 rounds bound the loop.
        clock.timeMillis += 86_400_000
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        Thread.sleep(50)
        state = WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.state
      }
    }
    assertEquals(WorkInfo.State.FAILED, state)
    assertTrue(file.exists())
    val next = File(app.filesDir, "page3.html").apply { writeText("<html>next</html>") }
    assertEquals(WorkInfo.State.SUCCEEDED, runUpload("${backend.baseUrl}/uploads/job-3/page.html", next))
    // Before Android 12 expedited work runs in the foreground, under the worker's notification
    assertNotNull(runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).build().getForegroundInfo() }.notification)
  }
}
