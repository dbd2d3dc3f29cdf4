/*
 * Numeric error code plus message, made Parcelable by @Parcelize to pass between Android
 * components.
 */
package io.torbetia.scribeupsdk.data.models

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
data class SubscriptionManagerError(val code: Int, val message: String) : Parcelable
