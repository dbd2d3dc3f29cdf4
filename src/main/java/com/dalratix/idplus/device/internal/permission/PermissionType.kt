package com.dalratix.idplus.device.internal.permission

import android.Manifest

/** A permission the SDK asks about, held when any of its Android permissions is granted. */
enum class PermissionType(vararg val permissions: String) {
    LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
}
