package example

import android.app.Application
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
  fun run() {
    println("host: ${app.packageName}")
  }
}
