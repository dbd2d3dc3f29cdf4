/*
 * Reports whether the app holds a permission type; true when any one of its Android permissions is
 * granted, false for a type with no permissions.
 */
package com.dalratix.idplus.device.internal.permission

import android.content.Context
import android.content.pm.PackageManager

internal object PermissionChecker {
    fun hasPermission(type: PermissionType, context: Context): Boolean =
        type.permissions.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
