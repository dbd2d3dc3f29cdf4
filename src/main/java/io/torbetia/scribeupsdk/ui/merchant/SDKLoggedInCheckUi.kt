/*
 * Carries a logged-in check across Android Parcels: three optional strings, an optional list of
 * cookie predicates and an optional pattern. writeToParcel and CREATOR.createFromParcel must
 * handle fields in the same order: key, type and value, then a presence flag with the cookie list,
 * then pattern. Each cookie item is written and read by CookiePredicateUi's own parcel code.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.os.Parcel
import android.os.Parcelable

data class SDKLoggedInCheckUi(
    val key: String?,
    val type: String?,
    val value: String?,
    val cookies: List<CookiePredicateUi>?,
    val pattern: String?
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(type)
        dest.writeString(value)
        // Presence flag, then size and items for the nullable list
        if (cookies == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(cookies.size)
            for (c in cookies) c.writeToParcel(dest, flags)
        }
        dest.writeString(pattern)
    }

    companion object CREATOR : Parcelable.Creator<SDKLoggedInCheckUi> {
        override fun createFromParcel(parcel: Parcel): SDKLoggedInCheckUi {
            val key = parcel.readString()
            val type = parcel.readString()
            val value = parcel.readString()
            // A zero flag gives back null, while a list written as flag 1 with size 0 comes back
            // as an empty list rather than null.
            val cookies = if (parcel.readInt() == 0) null else {
                val n = parcel.readInt()
                ArrayList<CookiePredicateUi>(n).apply {
                    repeat(n) { add(CookiePredicateUi.CREATOR.createFromParcel(parcel)) }
                }
            }
            val pattern = parcel.readString()
            return SDKLoggedInCheckUi(key, type, value, cookies, pattern)
        }

        /**
         * arrayOfNulls fills every one of the size slots with null, as the Creator contract
         * expects.
         */
        override fun newArray(size: Int): Array<SDKLoggedInCheckUi?> = arrayOfNulls(size)
    }
}
