package example

import android.content.Context
import io.torbetia.scribeupsdk.util.DatadogBootstrap
import io.torbetia.scribeupsdk.util.TorbeTiaDDConfig
import standin.TorbeTiaBackend

/**
 * Starts the backend's stand-in on this machine and points the SDK at it through its setting
 * ("torbetia.api.url"), then sets up logging as the SDK's start does.
 */
fun startBackend(context: Context): TorbeTiaBackend {
  val backend = TorbeTiaBackend().start()
  System.setProperty("torbetia.api.url", backend.baseUrl)
  DatadogBootstrap.initialize(context, TorbeTiaDDConfig(clientToken = "pub0123456789abcdef0123456789abcdef", environment = "test"))
  return backend
}
