/*
 * Carries a nullable cookie name/value pair across a Parcel. writeToParcel writes name then value,
 * and Creator reads them back in that order. CREATOR is the static field the Parcelable machinery
 * looks up.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.os.Parcel
import android.os.Parcelable

/**
 * Parcelable cookie name/value predicate passed into [MerchantLoginActivity].
 */
data class CookiePredicateUi(
    val name: String?,
    val value: String?,
) : Parcelable {

    override fun describeContents(): Int = 0

    /**
     * A null name or value goes through writeString and comes back from readString as null.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(value)
    }

    class Creator : Parcelable.Creator<CookiePredicateUi> {
        override fun createFromParcel(parcel: Parcel): CookiePredicateUi =
            CookiePredicateUi(
                name = parcel.readString(),
                value = parcel.readString(),
            )

        override fun newArray(size: Int): Array<CookiePredicateUi?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CookiePredicateUi> = Creator()
    }
}
