/*
 * Carries an interceptor description made of eight nullable strings across a Parcel. writeToParcel
 * writes them in declaration order, and Creator reads them back in the same order, so both sides
 * must change together. CREATOR exposes Creator as the static field that Parcelable lookup uses.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.os.Parcel
import android.os.Parcelable

data class MerchantInterceptorUi(
    val url: String?,
    val urlRegex: String?,
    val pattern: String?,
    val key: String?,
    val transformer: String?,
    val matchType: String?,
    val method: String?,
    val subKey: String?,
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * This order is the wire format. If two writes are swapped without swapping the matching
     * reads, those fields quietly trade values on read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(urlRegex)
        dest.writeString(pattern)
        dest.writeString(key)
        dest.writeString(transformer)
        dest.writeString(matchType)
        dest.writeString(method)
        dest.writeString(subKey)
    }

    class Creator : Parcelable.Creator<MerchantInterceptorUi> {
        override fun createFromParcel(parcel: Parcel) = MerchantInterceptorUi(
            url = parcel.readString(),
            urlRegex = parcel.readString(),
            pattern = parcel.readString(),
            key = parcel.readString(),
            transformer = parcel.readString(),
            matchType = parcel.readString(),
            method = parcel.readString(),
            subKey = parcel.readString(),
        )

        /**
         * Returns an array filled with nulls, sized for the platform to fill when it unparcels
         * arrays.
         */
        override fun newArray(size: Int) = arrayOfNulls<MerchantInterceptorUi>(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MerchantInterceptorUi> = Creator()
    }
}
