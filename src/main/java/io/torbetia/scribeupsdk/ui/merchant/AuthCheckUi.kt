/*
 * Carries a nullable auth-check configuration across an Android Parcel. writeToParcel writes the
 * fields in a fixed order, and Creator reads them back in that same order. The nullable map and
 * Boolean fields start with a presence int (0 for null, 1 for present), so null survives the round
 * trip. CREATOR exposes Creator to the platform.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.os.Parcel
import android.os.Parcelable
import java.util.LinkedHashMap

/**
 * Parcelable auth-check configuration passed into [MerchantLoginActivity].
 */
data class AuthCheckUi(
    val method: String?,
    val headers: Map<String, String>?,
    val url: String?,
    val data: String?,
    val cookieUrl: String?,
    val context: String?,
    val useCurl: Boolean?,
    val skipCookies: Boolean?,
    val skipOnDevice: Boolean?,
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(method)
        // Headers are written as a presence flag, then the entry count, then key and value strings
        // for each entry in map iteration order.
        if (headers == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(headers.size)
            headers.forEach { (k, v) ->
                dest.writeString(k)
                dest.writeString(v)
            }
        }
        dest.writeString(url)
        dest.writeString(data)
        dest.writeString(cookieUrl)
        dest.writeString(context)
        // A present Boolean takes two ints: flag 1, then 1 or 0. For example, useCurl=false writes
        // 1,0, and null writes a single 0.
        if (useCurl == null) dest.writeInt(0) else { dest.writeInt(1); dest.writeInt(if (useCurl) 1 else 0) }
        if (skipCookies == null) dest.writeInt(0) else { dest.writeInt(1); dest.writeInt(if (skipCookies) 1 else 0) }
        if (skipOnDevice == null) dest.writeInt(0) else { dest.writeInt(1); dest.writeInt(if (skipOnDevice) 1 else 0) }
    }

    class Creator : Parcelable.Creator<AuthCheckUi> {
        override fun createFromParcel(parcel: Parcel): AuthCheckUi {
            val method = parcel.readString()
            // Reads must mirror the write order exactly, because moving one read shifts every
            // later field.
            val headers = if (parcel.readInt() == 0) null else {
                val size = parcel.readInt()
                // LinkedHashMap keeps the entries in the order they were written, so the map's
                // iteration order is the same after the round trip.
                val map = LinkedHashMap<String?, String?>(size)
                repeat(size) { map[parcel.readString()] = parcel.readString() }
                @Suppress("UNCHECKED_CAST")
                map as Map<String, String>
            }
            val url = parcel.readString()
            val data = parcel.readString()
            val cookieUrl = parcel.readString()
            val context = parcel.readString()
            val useCurl = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            val skipCookies = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            val skipOnDevice = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            return AuthCheckUi(method, headers, url, data, cookieUrl, context, useCurl, skipCookies, skipOnDevice)
        }

        override fun newArray(size: Int): Array<AuthCheckUi?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AuthCheckUi> = Creator()
    }
}
