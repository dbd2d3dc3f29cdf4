/*
 * Reads the device's last known position and its accuracy figures. requestLastLocation checks the
 * location permission first, then asks the fused provider and falls back to
 * getLastKnownGpsLocation only when that request fails; getAccuracy then picks one accuracy value
 * from a returned Location.
 */
package com.dalratix.idplus.device.internal.viewModel.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.dalratix.idplus.device.internal.logger.Logger
import com.dalratix.idplus.device.internal.permission.PermissionChecker
import com.dalratix.idplus.device.internal.permission.PermissionType

internal object LocationHelper {

    /**
     * Each metric maps to one Location getter; HORIZONTAL reads accuracy, the horizontal radius in
     * meters, while the vertical and speed getters need API level 26 or later.
     */
    fun getAccuracy(locationData: Location, metric: AccuracyMetric): Float = when(metric) {
        AccuracyMetric.VERTICAL -> locationData.verticalAccuracyMeters
        AccuracyMetric.HORIZONTAL -> locationData.accuracy
        AccuracyMetric.SPEED -> locationData.speedAccuracyMetersPerSecond
    }

    const val DEFAULT_INDEX = 0

    private val TAG = LocationHelper::class.java.simpleName

    /**
     * Returns null when no GPS fix is cached, or when a missing permission makes the lookup throw
     * SecurityException, which is only logged.
     */
    fun getLastKnownGpsLocation(context: Context): Location? {
        return try {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        } catch (e: SecurityException) {
            Logger.d(TAG, "Location permission not granted: ${e.message}")
            null
        }
    }

    fun requestLastLocation(
        context: Context,
        fusedLocationClient: FusedLocationProviderClient,
        response: (Location?) -> Unit
    ) {
        if (PermissionChecker.hasPermission(PermissionType.LOCATION, context)) {
            // A successful task can still deliver a null location. That null is passed through as
            // is, without trying GPS. On failure of the fused provider, fall back to the last known
            // GPS location
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location -> response(location) }
                .addOnFailureListener { response(getLastKnownGpsLocation(context)) }
        } else {
            // Without the permission the callback still runs, synchronously and with null.
            response(null)
        }
    }
}
