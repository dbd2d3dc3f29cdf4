/*
 * Runs each SDK's app-side flow under Robolectric and prints what every call returns instead of
 * asserting on it. Each test is self-contained. It builds the module, helper or view tree it
 * needs, opens any local backend with use so the server closes when the block ends, and drives the
 * main looper, the sensor listeners or WorkManager by hand wherever results are posted rather than
 * returned. Calls within a test keep the order the SDKs need: init before setup before continue,
 * configure before initialize before wallet calls, present before links are raised. Later calls
 * rely on state the earlier ones leave.
 */
package example

import android.app.Application
import com.facebook.react.bridge.BridgeReactContext
import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.dalratix.docv.capturesdk.common.network.model.stepup.modules.ModuleSubmissionRequest
import com.dalratix.docv.capturesdk.common.network.model.stepup.modules.NativeLabels
import com.dalratix.idplus.device.internal.viewModel.location.AccuracyMetric
import com.dalratix.idplus.device.internal.viewModel.location.LocationHelper
import com.google.android.gms.tasks.Tasks
import com.squareup.moshi.Moshi
import com.lanvotro.instrument.internal.Clock
import com.lanvotro.instrument.internal.ConfigJson
import com.lanvotro.instrument.internal.ElementNamer
import com.lanvotro.instrument.internal.ElementRegistry
import com.lanvotro.instrument.internal.EventBus
import com.lanvotro.instrument.internal.ImpressionChecker
import com.lanvotro.instrument.internal.ImpressionTracker
import com.lanvotro.instrument.internal.ImpressionZoneResolver
import com.lanvotro.instrument.internal.JsonPaths
import com.lanvotro.instrument.internal.NodeSource
import com.lanvotro.instrument.internal.ReportSink
import com.lanvotro.instrument.internal.Sdk
import com.lanvotro.instrument.internal.TaskScheduler
import com.lanvotro.instrument.internal.TextSearcher
import com.lanvotro.instrument.internal.ZoneConfig
import com.quatarel.QuataRelModule
import io.torbetia.scribeupsdk.SubscriptionManager
import io.torbetia.scribeupsdk.ui.merchant.toUi
import io.torbetia.scribeupsdk.data.repository.JobRepository
import io.torbetia.scribeupsdk.data.repository.SessionRepository
import io.torbetia.scribeupsdk.di.kodein
import org.kodein.di.direct
import org.kodein.di.instance
import io.castle.highwind.android.DeviceFingerprintCollector
import io.castle.highwind.android.DeviceInfoProvider
import io.castle.highwind.android.DeviceTokenGenerator
import io.castle.highwind.android.MotionSensorHub
import io.castle.highwind.android.SensorOutputType
import io.castle.highwind.android.SensorSource
import io.castle.highwind.android.TimeSource
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration
import org.json.JSONObject
import org.robolectric.shadows.ShadowLog
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import sdk.pendo.io.Pendo
import sdk.pendo.io.screen.ScreenCapturer
import sdk.pendo.io.screen.ScreenManagerFactory
import sdk.pendo.io.sdk.react.PlatformStateManager
import com.quatarel.QuataRelPackage
import com.pelvinex.mobileEnablement.pushProvisioning.config.EnvironmentConfigurator
import com.telvotra.TelvoTraModule
import android.app.Activity
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tapandpay.TapAndPayClient
import com.telvotra.TelvoTraPackage
import standin.PelviNexBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The example host: does the app's part for each part of the project, under Robolectric, and prints
 * what each call gives back. Run it with `mvn -B test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  /**
   * A getter, so every use reads the application of the test currently running rather than one
   * captured at construction.
   */
  private val app: Application get() = RuntimeEnvironment.getApplication()

  @Test
  fun threeDSecure() {
    // React Native hands the module out through its package, then JavaScript calls it with Promises.
    val module = QuataRelPackage().getModule(QuataRelModule.NAME, BridgeReactContext(app)) as QuataRelModule
    // The label names the call; the module settles the promise before returning.
    module.multiply(6.0, 7.0, RecordingPromise("multiply(6, 7)"))
    val init = RecordingPromise("cardinalInit")
    module.cardinalInit(false, true, init)
    // Index 0 of the resolved list is the session id that every later 3DS call in this test
    // reuses.
    val id = (init.resolved as List<*>)[0] as String
    val jwt = "eyJhbGciOiJIUzI1NiJ9.eyJqdGkiOiJvcmRlci0xIn0.c2ln"
    // Setup must precede continue on the same id; continue then resolves a JWT for "tx-1".
    module.cardinalSetup(id, jwt, RecordingPromise("cardinalSetup"))
    module.cardinalContinue(id, "tx-1", "{\"actionCode\":\"SUCCESS\"}", RecordingPromise("cardinalContinue"))
    // Setup again on the same id with a malformed JWT, to show the rejection it produces.
    module.cardinalSetup(id, "not-a-jwt", RecordingPromise("cardinalSetup with a bad JWT"))
    // A CANCEL action with an error number and description, to show how a non-success continue is
    // rejected.
    module.cardinalContinue(
      id, "tx-2", "{\"actionCode\":\"CANCEL\",\"errorNumber\":1002,\"errorDescription\":\"User cancelled\"}",
      RecordingPromise("cardinalContinue cancelled"),
    )
    // A 15-digit id unrelated to the session above, to show the rejection for an unknown
    // transaction id.
    module.cardinalSetup("000000000000000", jwt, RecordingPromise("cardinalSetup with an unknown id"))
  }

  @Test
  fun pushProvisioning() = PelviNexBackend().start().addApp("example-app", app.packageName).use { backend ->
    // The SDK's backend is the stand-in on this machine; the device's Play Integrity is a stand-in too.
    System.setProperty(EnvironmentConfigurator.PROPERTY, backend.baseUrl)
    val module = TelvoTraPackage().getModule(TelvoTraModule.NAME, BridgeReactContext(app)) as TelvoTraModule
    // Each call blocks until its Promise settles, so the next call sees the state this one left.
    fun call(label: String, block: (RecordingPromise) -> Unit) = RecordingPromise(label).also(block).await()
    call("configureSdk(example-app, sandbox)") { module.configureSdk("example-app", "sandbox", it) }
    call("launchInitialize") { module.launchInitialize(it) }
    // Runs after a real initialize, so the scenario's failure takes the place of a success.
    call("launchInitializeTest(EmptyAppId)") { module.launchInitializeTest("EmptyAppId", it) }
    call("launchGetSupportedWallets(card tok-1)") { module.launchGetSupportedWallets(PelviNexBackend.cardPayload("tok-1"), it) }
    // An empty payload, to show the rejection before any backend call.
    call("launchGetSupportedWallets(empty payload)") { module.launchGetSupportedWallets("", it) }
    // Google Pay on the device (a stand-in): first no token for the card, then one waiting for identity verification.
    call("verifyWallet(GooglePay) with no token in the wallet") { module.verifyWallet("GooglePayPushProvision", it) }
    // Static TapAndPay state: the card's token waits for identity verification, and the wallet
    // screen will return cancelled.
    TapAndPayClient.tokenStates["tok-1"] = TapAndPay.TOKEN_STATE_NEEDS_IDENTITY_VERIFICATION
    TapAndPayClient.nextResultCode = Activity.RESULT_CANCELED
    call("verifyWallet(GooglePay), the user cancels the wallet's screen") { module.verifyWallet("GooglePayPushProvision", it) }
    // Same token state; the screen now returns OK, so verification can activate the token.
    TapAndPayClient.nextResultCode = Activity.RESULT_OK
    call("verifyWallet(GooglePay), the user verifies") { module.verifyWallet("GooglePayPushProvision", it) }
    // setupWallet reports the card's token once the wallet screen closes.
    call("setupWallet(GooglePay)") { module.setupWallet("GooglePayPushProvision", it) }
    // Cleared so the calls below find no token in the wallet.
    TapAndPayClient.tokenStates.clear()
    // The request service stops at its first hidden string, so the wallet routes end as internal errors.
    call("launchStartCardProvisioning(GooglePay)") { module.launchStartCardProvisioning("GooglePayPushProvision", "Google Pay", it) }
    // A second scenario run after the wallet calls, before the scenario's wallet lookup.
    call("launchInitializeTest(SamsungPayProvisioningInconclusive)") { module.launchInitializeTest("SamsungPayProvisioningInconclusive", it) }
    call("launchGetSupportedWallets under the Samsung Pay scenario") { module.launchGetSupportedWallets(PelviNexBackend.cardPayload("tok-1"), it) }
    // An app id the backend does not know, so the next initialize is refused with its correlation
    // id.
    call("configureSdk(unknown-app, production)") { module.configureSdk("unknown-app", "production", it) }
    call("launchInitialize with an app id the backend refuses") { module.launchInitialize(it) }
    // The backend routes hit during this test, in call order.
    println("backend calls: ${backend.paths}")
  }

  @Test
  fun documentCaptureModelsAndLocation() {
    val moshi = Moshi.Builder().build()
    val requests = moshi.adapter(ModuleSubmissionRequest::class.java)
    // A full model with module data, serialized and then parsed back through the same adapter.
    val json = requests.toJson(ModuleSubmissionRequest("document", "1.2", "front", mapOf("side" to "front")))
    println("ModuleSubmissionRequest to JSON: $json")
    println("and back: ${requests.fromJson(json)}")
    // Without the optional module data the three required fields still parse.
    println("without module data: ${requests.fromJson("""{"moduleType":"selfie","moduleVersion":"1","moduleId":"s1"}""")}")
    // A partial object with only one label present.
    println("NativeLabels: ${moshi.adapter(NativeLabels::class.java).fromJson("""{"pleaseWait":"Please wait"}""")}")
    // A missing required moduleId throws; runCatching turns the throw into its message for
    // printing.
    println("missing moduleId: ${runCatching { requests.fromJson("""{"moduleType":"selfie","moduleVersion":"1"}""") }.exceptionOrNull()?.message}")

    // Seeded as the GPS provider's last known fix, which the fused-failure call below falls back
    // to.
    val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.1; accuracy = 12f }
    shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)
    println("horizontal accuracy: ${LocationHelper.getAccuracy(gps, AccuracyMetric.HORIZONTAL)} m")
    // Before permission is granted the callback gets null.
    LocationHelper.requestLastLocation(app, fusedClient { Tasks.forResult(gps) }) { println("last location without permission: $it") }
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // With fine location granted and a failing fused task, the callback gets the seeded GPS fix
    // instead.
    LocationHelper.requestLastLocation(app, fusedClient { Tasks.forException(IllegalStateException("fused provider off")) }) {
      println("last location when the fused provider fails (GPS): $it")
    }
    // Runs the callbacks posted to the main looper, so the second println happens here.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun screenCapture() {
    for (framework in listOf(Pendo.PendoOptions.Framework.NATIVE, Pendo.PendoOptions.Framework.REACT_NATIVE)) {
      // The factory picks the manager class from the platform's framework; its simple name is
      // printed for each.
      val manager = ScreenManagerFactory.createScreenManager(PlatformStateManager(framework), Pendo.PendoOptions())
      println("screen manager for $framework: ${manager.javaClass.simpleName}")
    }
    val texts = JSONArray()
    val ids = JSONArray()
    val elements = JSONArray()
    runBlocking {
      // captureScreen suspends, so runBlocking waits for it to fill the three arrays from the
      // smallScreen hierarchy.
      ScreenCapturer(arrayListOf(), null, false, true, true, true).captureScreen(setOf(smallScreen()), texts, ids, elements, "plans")
    }
    println("texts: $texts")
    println("ids: $ids")
    println("elements: $elements")
  }

  @Test
  fun impressionTracking() {
    val root = smallScreen()
    ShadowLog.stream = System.out // the SDK's default report sink writes to its log
    // The tracker below reports through this sink, so initialization must come first.
    Sdk.getInstance().initialize(ReportSink.LOG)
    val nodes = NodeSource()
    // The resolver reads nodes from the same NodeSource that snapshots the tree below.
    val resolver = ImpressionZoneResolver(nodes, ZoneConfig("zone", "zone_alt"), TextSearcher())
    val config = ConfigJson(JSONObject("""{
      "zone_mapping": {"tracking_interval": 1000, "visibility_threshold": 0.5},
      "zone_rules": [{"id": "title", "zone": "header"}, {"id": "text1", "path": [-1], "zone": "plan"}]}"""))
    // The same config both supplies the zone rules here and sets the tracker's interval and
    // threshold below.
    resolver.configure(config)
    val bus = EventBus()
    val tracker = ImpressionTracker(
      resolver, ElementNamer(), ElementRegistry(), TaskScheduler.mainThread(), listOf(ImpressionChecker.VIEWS),
      Clock.SYSTEM, Sdk.getInstance().reportSink, bus,
    )
    tracker.configure(config)
    // The tracker must be started and configured before it receives the tree.
    tracker.start()
    tracker.onTreeUpdated(nodes.snapshot(root))
    // Five seconds of looper time at a 1000 ms interval lets visible elements build up dwell.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    // Publishes APP_SUSPEND, then idles so whatever report it triggers is logged before the stream
    // is unset.
    bus.publish(EventBus.Event.APP_SUSPEND)
    shadowOf(Looper.getMainLooper()).idle()
    // Stops copying the log to stdout.
    ShadowLog.stream = null
    val body = """{"order": {"items": [{"sku": "a"}, {"id": 7}], "total": 9.99}}"""
    // The last path goes past the number 9.99 into a key it cannot have, to show the null result.
    for (path in listOf("order.total", "order.items.*.id", "order.items.0.sku", "order.total.amount")) {
      println("extractPath($path) = ${JsonPaths.extractPath(path, body, true)}")
    }
  }

  @Test
  fun deviceFingerprint() {
    val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as android.hardware.SensorManager)
    // Registers both sensor types with the shadow SensorManager so the hub can find them.
    listOf(android.hardware.Sensor.TYPE_ACCELEROMETER, android.hardware.Sensor.TYPE_GYROSCOPE).forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
    val hub = MotionSensorHub(app)
    // The hub must be listening to a sensor before its readings are kept.
    hub.startListening(hub.accelerometer)
    hub.startListening(hub.gyroscope)
    // The device's sensors report through the hub's listener.
    for ((sensor, values) in listOf(hub.accelerometer to floatArrayOf(0.1f, 9.8f, 0.3f), hub.gyroscope to floatArrayOf(0.01f, 0.02f, 0f))) {
      // Calls the hub's listener directly with a built event stamped with TimeSource's current
      // time.
      hub.listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(TimeSource.now()).setValues(values).build())
    }
    println("accelerometer: ${hub.readingsFor(SensorOutputType.ACCELEROMETER)}")
    // Stops listening before the collector reads the hub, so the readouts use only the events
    // above.
    hub.stopListening()
    // The collector reads sensor data through a SensorSource over this hub.
    val readouts = DeviceFingerprintCollector(app, "example-app", SensorSource(hub, null), 0).collectReadouts()
    println("fingerprint readouts: ${readouts.count} entries, ${readouts.payload}")
    val provider = DeviceInfoProvider(app)
    println("device type ${provider.deviceType()}, debuggable ${provider.isDebuggable()}, ABI ${provider.primaryAbi()}, locales ${provider.localeList(app)}")
    // One generator per mode, 0 and 1, with the same app identifiers.
    val generators = listOf(0, 1).map { DeviceTokenGenerator(app, "0123e456-7890-4bcd-a123-456789abcdef", "example-secret", "pk_" + "x".repeat(32), it) }
    // The sensors report to the generators' hubs before the tokens are asked for.
    for ((sensor, values) in listOf(hub.accelerometer to floatArrayOf(0.2f, 9.7f, 0.1f), hub.gyroscope to floatArrayOf(0.03f, 0f, 0.01f))) {
      // sendSensorEventToListeners delivers each event to every listener registered with the
      // SensorManager, the generators' hubs included.
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(TimeSource.now()).setValues(values).build())
    }
    for ((mode, generator) in generators.withIndex()) {
      val token = generator.generateToken()
      // Prints the token with its length for each mode.
      println("token (mode $mode, ${token.length} characters): $token")
    }
    // A short id and a key with another prefix, to show the exception the constructor throws.
    println("bad key: ${runCatching { DeviceTokenGenerator(app, "0123e456-7890", "s", "sk_test") }.exceptionOrNull()}")
  }

  @Test
  fun subscriptionManagerApi() = runBlocking {
    startBackend(app).use { backend ->
      backend.addJob("job-42", "jwt-42", "merchant-7")
      // The SDK's repositories, as Kodein wires them.
      val jobs: JobRepository = kodein.direct.instance()
      val sessions: SessionRepository = kodein.direct.instance()
      // Looks up the job seeded above with its matching token.
      val job = jobs.getJobStatus("jwt-42", "job-42", "prod")
      println("job: ${job?.id} ${job?.status}, merchant ${job?.merchant?.name}, login ${job?.merchant?.sdkLoginUrl}")
      // The backend's login cookie is a name=value pair; only the value is passed to createSession
      // as the "session" cookie.
      val cookie = backend.loginCookie("merchant-7").substringAfter("=")
      val session = sessions.createSession(listOf(mapOf("name" to "session", "value" to cookie)), "merchant-7", "job-42", 1, emptyMap(), "jwt-42", "prod")
      println("session: $session")
      // An empty id when session creation did not succeed, so startJob still runs and shows its
      // failure.
      val sessionId = (session as? io.torbetia.scribeupsdk.data.api.Result.Success)?.body?.id ?: ""
      println("start job: ${jobs.startJob("jwt-42", "job-42", sessionId, "prod")}")
      // A null return means the update succeeded; the backend's stored status shows what it kept.
      println("update status (null is success): ${jobs.updateJobStatus("jwt-42", "job-42", "close", "prod")}, kept: ${backend.jobs["job-42"]?.status}")
      // A token that does not match the job, to show the failure result.
      println("job with a wrong token: ${jobs.getJobStatus("wrong", "job-42", "prod")}")
      println("session with a wrong token: ${sessions.createSession(emptyList(), "merchant-7", "job-42", 1, emptyMap(), "wrong", "prod")}")
    }
  }

  @Test
  fun subscriptionManagerScreen() {
    startBackend(app).use { backend ->
      val host = hostActivity()
      val listener = PrintingListener()
      SubscriptionManager.initialize(host)
      // The widget page is served by the local backend; the listener receives the screen's events.
      SubscriptionManager.present(host, "${backend.baseUrl}/widget", "Premium", listener)
      idle()
      val screen = shownScreen(host)!!
      println("screen shown: ${screen.javaClass.simpleName}, page ${shadowOf(screen.requireView().findViewById<android.webkit.WebView>(io.torbetia.scribeupsdk.R.id.webView)).lastLoadedUrl}")
      // URL-safe Base64 without line wraps, as the event link's payload parameter expects.
      val payload = android.util.Base64.encodeToString("{\"data\":{\"step\":\"plans\"}}".toByteArray(), android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP)
      raiseLink(host, "torbetia-event://event?v=1&payload=$payload")
      raiseLink(host, "x-safari-https://merchant.example/help")
      println("external browser opened: ${shadowOf(host).nextStartedActivity}")
      raiseLink(host, "x-inapp-https://merchant.example/terms")
      println("custom tab launcher: ${shadowOf(host).nextStartedActivity?.component?.className}")
      // Seeded before the login link that names this job and token.
      backend.addJob("job-77", "jwt-77", "merchant-3")
      raiseLink(host, "torbetia://login?token=jwt-77&job_id=job-77&env=production")
      var login: android.content.Intent? = null
      // Polls up to 50 times, 100 ms apart, draining the looper each time, until an activity has
      // been started.
      repeat(50) { if (login == null) { Thread.sleep(100); idle(); login = shadowOf(host).nextStartedActivity } }
      @Suppress("DEPRECATION")
      println("merchant login started: ${login?.component?.shortClassName} for ${login?.getParcelableExtra<io.torbetia.scribeupsdk.ui.merchant.MerchantLoginData>("arg_data")?.merchantUrl}")
      raiseLink(host, "x-secure-https://merchant.example/pay")
      raiseLink(host, "torbetia://closeSafari")
      // Shows whether closing the custom tab left the SDK's screen in place.
      println("custom tab closed by the page; screen still shown: ${shownScreen(host) != null}")
      raiseLink(host, "torbetia-event://close?v=1")
      println("screen after close: ${shownScreen(host)}")
      // Presented again so the confirmClose link has a screen to close.
      SubscriptionManager.present(host, "${backend.baseUrl}/widget", "Premium", listener)
      idle()
      raiseLink(host, "https://confirmClose")
      println("screen after confirmClose: ${shownScreen(host)}")
      // An invalid URL, to show whether a screen is shown for it.
      SubscriptionManager.present(host, "not a url", "Premium", listener)
      idle()
      println("screen after an invalid URL: ${shownScreen(host)}")
    }
  }

  @Test
  fun merchantLogin() {
    startBackend(app).use { backend ->
      backend.addJob("job-9", "jwt-9", "shop")
      // Starts the login flow for the job seeded above with its matching token.
      val login = startMerchantLogin(app, backend, "job-9", "jwt-9")
      println("login page loaded: ${shadowOf(login.webView).lastLoadedUrl}")
      // The page's part: the user logs in, so the page sets its cookie; later it hands over its HTML.
      android.webkit.CookieManager.getInstance().setCookie(login.data.merchantUrl, backend.loginCookie("shop"))
      login.playPage("<html><body>Account</body></html>")
      // Shows whether the login activity finished, its result code and any error it returned.
      println("login finished: ${login.activity.isFinishing}, result ${shadowOf(login.activity).resultCode}, error ${shadowOf(login.activity).resultIntent?.extras?.get("error")}")
      // Shows what the login left on the backend: the job's status, its session id and any
      // uploads.
      println("job status: ${backend.jobs["job-9"]?.status}, session ${backend.jobs["job-9"]?.sessionId}, uploaded ${backend.uploads}")
    }
  }

  @Test
  fun cleanupAndUpload() {
    startBackend(app).use { backend ->
      // Android starts the SDK's providers before the app: MerchantProcessInit, then androidx.startup's.
      org.robolectric.Robolectric.setupContentProvider(io.torbetia.scribeupsdk.MerchantProcessInit::class.java, "io.torbetia.scribeupsdk.merchantprocessinit")
      // The SynchronousExecutor runs each piece of work on the thread that starts it, so the
      // upload needs no extra worker thread.
      androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app, androidx.work.Configuration.Builder().setExecutor(androidx.work.testing.SynchronousExecutor()).build())
      // A file in the app's files directory that the cleanup is given to handle.
      val leftover = java.io.File(app.filesDir, "leftover.html").apply { writeText("<html>from an earlier run</html>") }
      // Queues cleanup for the leftover file together with an upload target on the backend.
      io.torbetia.scribeupsdk.util.SDKCleanupManager.queueCleanup(mapOf("sdk_html" to "${backend.baseUrl}/uploads/job-0/page.html"), leftover)
      val workManager = androidx.work.WorkManager.getInstance(app)
      var works = emptyList<androidx.work.WorkInfo>()
      // Polls up to five seconds for the unique upload work to be enqueued.
      repeat(50) { if (works.isEmpty()) { Thread.sleep(100); works = workManager.getWorkInfosForUniqueWork("torbetia-sdk-uploads").get() } }
      println("queued upload: ${works.map { it.state }}")
      // The test driver marks the work's constraints met, which lets it run.
      androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(works.last().id) // the network is there
      // Waits up to five seconds for the upload to reach the backend.
      repeat(50) { if (!backend.uploads.containsKey("job-0/page.html")) Thread.sleep(100) }
      // A short extra wait so the work can finish before its state and the file are read.
      Thread.sleep(200)
      println("uploaded: ${backend.uploads["job-0/page.html"]}, local file left: ${leftover.exists()}, work ${workManager.getWorkInfoById(works.last().id).get()?.state}")
    }
  }
}
