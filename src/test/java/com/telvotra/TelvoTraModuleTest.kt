package com.telvotra

import com.facebook.react.bridge.BridgeReactContext
import com.google.gson.JsonParser
import com.pelvinex.mobileEnablement.pushProvisioning.config.EnvironmentConfigurator
import example.RecordingPromise
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.PelviNexBackend

@RunWith(RobolectricTestRunner::class)
class TelvoTraModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val backend = PelviNexBackend().start().addApp("app-1", app.packageName)
  private val module = TelvoTraPackage().getModule(TelvoTraModule.NAME, BridgeReactContext(app)) as TelvoTraModule

  init {
    System.setProperty(EnvironmentConfigurator.PROPERTY, backend.baseUrl)
  }

  @After
  fun stop() = backend.close()

  private fun call(block: (RecordingPromise) -> Unit) = RecordingPromise().also(block).await()

  private fun errorType(promise: RecordingPromise) = JsonParser.parseString(promise.rejectMessage).asJsonObject["type"].asString

  @Test
  fun configureChoosesTheEnvironmentByName() {
    assertEquals("SDK configured successfully", call { module.configureSdk("app-1", "pre-production", it) }.resolved)
    call { module.launchInitialize(it) }
    call { module.configureSdk("app-1", "prod", it) }
    call { module.launchInitialize(it) }
    assertEquals(listOf("/production/attestation/nonce", "/sandbox/attestation/nonce"), backend.paths)
  }

  @Test
  fun initializeResolvesTheNonceSignedOnTheDevice() {
    call { module.configureSdk("app-1", "sandbox", it) }
    val token = call { module.launchInitialize(it) }.resolved as String
    val payload = JsonParser.parseString(String(Base64.getUrlDecoder().decode(token))).asJsonObject
    assertEquals(backend.nonces.values.single(), payload["nonce"].asString)
    assertEquals(app.packageName, payload["packageName"].asString)
  }

  @Test
  fun initializeRejectsWhatTheBackendRefusesOrCannotReach() {
    call { module.configureSdk("unknown-app", "sandbox", it) }
    val refused = call { module.launchInitialize(it) }
    assertEquals("INITIALIZATION_FAILURE", refused.rejectCode)
    assertEquals("ApiError", errorType(refused))
    assertTrue(refused.rejectMessage!!.contains("\"correlationId\""))

    backend.close()
    call { module.configureSdk("app-1", "sandbox", it) }
    assertEquals("NetworkFailure", errorType(call { module.launchInitialize(it) }))
  }

  @Test
  fun emptyAppIdScenarioTurnsASuccessfulInitializationIntoItsFailure() {
    call { module.configureSdk("app-1", "sandbox", it) }
    val scenario = call { module.launchInitializeTest("EmptyAppId", it) }
    assertEquals("INITIALIZATION_FAILURE", scenario.rejectCode)
    assertEquals("EmptyAppId", errorType(scenario))
    assertEquals(1, backend.nonces.size)
  }
}
