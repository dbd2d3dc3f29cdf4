/*
 * Carries a merchant's login configuration between Android components by flattening it into a
 * Parcel and rebuilding it field by field. writeToParcel writes the fields in a fixed sequence,
 * and Creator.createFromParcel must read them back in exactly that sequence, so adding or
 * reordering a field means changing both methods together. Nullable lists and the map are written
 * as an int presence flag (0 or 1), then a size, then the elements, while plain string lists rely
 * on Parcel's own null handling. The toUi extensions at the end convert data-layer models into the
 * UI types held here.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.os.Parcel
import android.os.Parcelable
import io.torbetia.scribeupsdk.data.models.AuthCheck
import io.torbetia.scribeupsdk.data.models.CookiePredicate
import io.torbetia.scribeupsdk.data.models.Merchant
import io.torbetia.scribeupsdk.data.models.MerchantInterceptor
import io.torbetia.scribeupsdk.data.models.SDKLoggedInCheck

/**
 * Merchant login configuration, parcelable so it can be handed between Android components.
 *
 * @property jobId Job identifier.
 * @property token Token sent alongside the job ID.
 * @property env Environment name.
 * @property merchantId Merchant identifier.
 * @property merchantUrl Merchant URL.
 * @property authCheck Authentication check configuration.
 * @property interceptors Data interceptors.
 * @property interceptorBlocks Block interceptors.
 * @property sdkRemoveElements Selectors of elements to remove.
 * @property sdkDisableLinks Selectors of links to disable.
 * @property sdkLoggedInChecks Logged-in checks.
 * @property userAgent Primary user-agent string.
 * @property logUploadURL URL for uploading logs.
 * @property htmlUploadURL URL for uploading page HTML.
 * @property interceptUploadURL URL for uploading intercept data.
 * @property altUserAgents Alternate user-agent strings, keyed by string.
 * @property cookieCollectUrls URLs whose cookies are collected.
 */
data class MerchantLoginData(
    val jobId: String,
    val token: String,
    val env: String,
    val merchantId: String,
    val merchantUrl: String,
    val authCheck: AuthCheckUi,
    val interceptors: List<MerchantInterceptorUi> = emptyList(),
    val interceptorBlocks: List<MerchantInterceptorUi>? = emptyList(),
    val sdkRemoveElements: List<String>? = emptyList(),
    val sdkDisableLinks: List<String>? = emptyList(),
    val sdkLoggedInChecks: List<SDKLoggedInCheckUi>? = emptyList(),
    val userAgent: String,
    val logUploadURL: String = "",
    val htmlUploadURL: String = "",
    val interceptUploadURL: String = "",
    val altUserAgents: Map<String, String>? = emptyMap(),
    val cookieCollectUrls: List<String>? = null,
) : Parcelable {

    companion object {
        /** Parcelable creator for Android Intent extras. */
        @JvmField
        val CREATOR: Parcelable.Creator<MerchantLoginData> = Creator()
    }

    class Creator : Parcelable.Creator<MerchantLoginData> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): MerchantLoginData {
            // writeToParcel always writes non-null strings here, so a parcel it produced never
            // yields null; any other parcel with null at this position throws
            // NullPointerException.
            val jobId = parcel.readString()!!
            val token = parcel.readString()!!
            val env = parcel.readString()!!
            val merchantId = parcel.readString()!!
            val merchantUrl = parcel.readString()!!
            // AuthCheckUi's creator consumes its own record from the current parcel position,
            // matching the inline authCheck.writeToParcel call on the writer side.
            val authCheck = AuthCheckUi.CREATOR.createFromParcel(parcel)

            // interceptors is non-nullable, so it has no presence flag and only a count prefix;
            // two interceptors are read back as int 2 followed by two records.
            val interceptorCount = parcel.readInt()
            val interceptors = ArrayList<MerchantInterceptorUi>(interceptorCount)
            for (i in 0 until interceptorCount) {
                interceptors.add(MerchantInterceptorUi.CREATOR.createFromParcel(parcel))
            }

            // The flag keeps null and empty apart: null is written as [0], and an empty list as
            // [1, 0], which reads back as an empty list.
            val hasInterceptorBlocks = parcel.readInt() != 0
            val interceptorBlocks: ArrayList<MerchantInterceptorUi>? = if (hasInterceptorBlocks) {
                val size = parcel.readInt()
                ArrayList<MerchantInterceptorUi>(size).apply {
                    for (i in 0 until size) {
                        add(MerchantInterceptorUi.CREATOR.createFromParcel(parcel))
                    }
                }
            } else {
                null
            }

            // createStringArrayList pairs with writeStringList, and a list written as null reads
            // back as null.
            val sdkRemoveElements = parcel.createStringArrayList()
            val sdkDisableLinks = parcel.createStringArrayList()

            val hasSdkLoggedInChecks = parcel.readInt() != 0
            val sdkLoggedInChecks: ArrayList<SDKLoggedInCheckUi>? = if (hasSdkLoggedInChecks) {
                val size = parcel.readInt()
                ArrayList<SDKLoggedInCheckUi>(size).apply {
                    for (i in 0 until size) {
                        add(SDKLoggedInCheckUi.CREATOR.createFromParcel(parcel))
                    }
                }
            } else {
                null
            }

            val userAgent = parcel.readString()!!
            val logUploadURL = parcel.readString()!!
            val htmlUploadURL = parcel.readString()!!
            val interceptUploadURL = parcel.readString()!!

            val hasAltUserAgents = parcel.readInt() != 0
            // Keys and values are read as nullable strings and only cast to the declared non-null
            // map type when the object is built.
            val altUserAgents: LinkedHashMap<String?, String?>? = if (hasAltUserAgents) {
                val size = parcel.readInt()
                LinkedHashMap<String?, String?>(size).apply {
                    for (i in 0 until size) {
                        put(parcel.readString(), parcel.readString())
                    }
                }
            } else {
                null
            }

            // This must stay the final read because writeToParcel writes cookieCollectUrls last.
            val cookieCollectUrls = parcel.createStringArrayList()

            // The altUserAgents cast is not checked at runtime because of generic erasure, which
            // is why the unchecked-cast warning is suppressed on this method.
            return MerchantLoginData(
                jobId = jobId,
                token = token,
                env = env,
                merchantId = merchantId,
                merchantUrl = merchantUrl,
                authCheck = authCheck,
                interceptors = interceptors,
                interceptorBlocks = interceptorBlocks,
                sdkRemoveElements = sdkRemoveElements,
                sdkDisableLinks = sdkDisableLinks,
                sdkLoggedInChecks = sdkLoggedInChecks,
                userAgent = userAgent,
                logUploadURL = logUploadURL,
                htmlUploadURL = htmlUploadURL,
                interceptUploadURL = interceptUploadURL,
                altUserAgents = altUserAgents as Map<String, String>?,
                cookieCollectUrls = cookieCollectUrls,
            )
        }

        /**
         * Returns an all-null array of the requested size, as Parcelable.Creator requires.
         */
        override fun newArray(size: Int): Array<MerchantLoginData?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Returns 0 because no special object kinds such as file descriptors are flagged.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(jobId)
        dest.writeString(token)
        dest.writeString(env)
        dest.writeString(merchantId)
        dest.writeString(merchantUrl)
        // Written inline with no presence flag, since authCheck is non-nullable and the reader
        // always expects it.
        authCheck.writeToParcel(dest, flags)

        dest.writeInt(interceptors.size)
        interceptors.forEach { it.writeToParcel(dest, flags) }

        // Writes the 0 or 1 flag that createFromParcel reads before deciding whether a size and
        // elements follow.
        if (interceptorBlocks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(interceptorBlocks.size)
            interceptorBlocks.forEach { it.writeToParcel(dest, flags) }
        }

        dest.writeStringList(sdkRemoveElements)
        dest.writeStringList(sdkDisableLinks)

        if (sdkLoggedInChecks == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(sdkLoggedInChecks.size)
            sdkLoggedInChecks.forEach { it.writeToParcel(dest, flags) }
        }

        dest.writeString(userAgent)
        dest.writeString(logUploadURL)
        dest.writeString(htmlUploadURL)
        dest.writeString(interceptUploadURL)

        if (altUserAgents == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(altUserAgents.size)
            // Pairs are written as key then value, in the map's iteration order; the reader
            // rebuilds them into a LinkedHashMap, which keeps the order in which they were
            // written.
            altUserAgents.forEach { (key, value) ->
                dest.writeString(key)
                dest.writeString(value)
            }
        }

        // Last write, matching the final createStringArrayList call in the reader.
        dest.writeStringList(cookieCollectUrls)
    }

}

/**
 * Arguments are passed positionally, so they depend on the parameter order of AuthCheckUi's
 * constructor.
 */
fun AuthCheck.toUi() = AuthCheckUi(
    method,
    headers,
    url,
    data,
    cookieUrl,
    context,
    useCurl,
    skipCookies,
    skipOnDevice
)

/**
 * Positional as well, so the order url, urlRegex, pattern, key, transformer, matchType, method,
 * subKey has to match MerchantInterceptorUi's constructor.
 */
fun MerchantInterceptor.toUi() = MerchantInterceptorUi(
    url, urlRegex, pattern, key, transformer, matchType, method, subKey
)

fun CookiePredicate.toUi() = CookiePredicateUi(
    name = name,
    value = value,
)

/**
 * Each nullable cookie predicate list is converted element by element, and a null list stays null.
 */
fun SDKLoggedInCheck.toUi() = SDKLoggedInCheckUi(
    key,
    type,
    value,
    cookies = cookies?.map { it.toUi() },
    pattern
)

/**
 * A null userAgent becomes "DefaultUserAgent". A null sdkUploads map, or a missing "sdk_logs",
 * "sdk_html" or "sdk_interceptions" key, gives an empty string. For example, a map holding only
 * "sdk_logs" fills logUploadURL and leaves the other two URLs as "". A null altUserAgents becomes
 * an empty map, so it is parcelled as flag 1 and size 0, not as absent.
 */
fun Merchant.toUi(
    token: String,
    jobId: String,
    env: String,
    sdkUploads: Map<String, String>?
) = MerchantLoginData(
    token = token,
    jobId = jobId,
    env = env,
    merchantId = id,
    merchantUrl = sdkLoginUrl,
    authCheck = sdkAuthCheck.toUi(),
    interceptors = interceptors.map { it.toUi() },
    interceptorBlocks = interceptorBlocks?.map { it.toUi() },
    sdkRemoveElements = sdkRemoveElements,
    sdkDisableLinks = sdkDisableLinks,
    sdkLoggedInChecks = sdkLoggedInChecks?.map { it.toUi() },
    userAgent = userAgent ?: "DefaultUserAgent",
    logUploadURL = sdkUploads?.getOrDefault("sdk_logs", "") ?: "",
    htmlUploadURL = sdkUploads?.getOrDefault("sdk_html", "") ?: "",
    interceptUploadURL = sdkUploads?.getOrDefault("sdk_interceptions", "") ?: "",
    altUserAgents = altUserAgents ?: mapOf(),
    cookieCollectUrls = sdkCookieCollectUrls
)
