package example

import android.app.Application
import com.facebook.react.bridge.BridgeReactContext
import com.quatarel.QuataRelModule
import com.quatarel.QuataRelPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The example host: does the app's part for each part of the project, under Robolectric, and prints
 * what each call gives back. Run it with `mvn -B test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  private val app: Application get() = RuntimeEnvironment.getApplication()

  @Test
  fun threeDSecure() {
    // React Native hands the module out through its package, then JavaScript calls it with Promises.
    val module = QuataRelPackage().getModule(QuataRelModule.NAME, BridgeReactContext(app)) as QuataRelModule
    module.multiply(6.0, 7.0, RecordingPromise("multiply(6, 7)"))
    val init = RecordingPromise("cardinalInit")
    module.cardinalInit(false, true, init)
    val id = (init.resolved as List<*>)[0] as String
    val jwt = "eyJhbGciOiJIUzI1NiJ9.eyJqdGkiOiJvcmRlci0xIn0.c2ln"
    module.cardinalSetup(id, jwt, RecordingPromise("cardinalSetup"))
    module.cardinalContinue(id, "tx-1", "{\"actionCode\":\"SUCCESS\"}", RecordingPromise("cardinalContinue"))
    module.cardinalSetup(id, "not-a-jwt", RecordingPromise("cardinalSetup with a bad JWT"))
    module.cardinalContinue(
      id, "tx-2", "{\"actionCode\":\"CANCEL\",\"errorNumber\":1002,\"errorDescription\":\"User cancelled\"}",
      RecordingPromise("cardinalContinue cancelled"),
    )
    module.cardinalSetup("000000000000000", jwt, RecordingPromise("cardinalSetup with an unknown id"))
  }
}
