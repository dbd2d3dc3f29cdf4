package example

import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.tasks.Task
import java.lang.reflect.Proxy

/** The host's fused location client, as Google Play services would hand it in: answers lastLocation with the given task. */
fun fusedClient(lastLocation: () -> Task<Location>): FusedLocationProviderClient =
  Proxy.newProxyInstance(FusedLocationProviderClient::class.java.classLoader, arrayOf(FusedLocationProviderClient::class.java)) { _, method, _ ->
    if (method.name == "getLastLocation") lastLocation() else throw UnsupportedOperationException(method.name)
  } as FusedLocationProviderClient
