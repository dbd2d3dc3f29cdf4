package io.torbetia.scribeupsdk.ui.merchant

import io.torbetia.scribeupsdk.data.models.AuthCheck
import io.torbetia.scribeupsdk.data.models.CookiePredicate
import io.torbetia.scribeupsdk.data.models.Merchant
import io.torbetia.scribeupsdk.data.models.MerchantInterceptor
import io.torbetia.scribeupsdk.data.models.SDKLoggedInCheck

/**
 * Arguments are positional, so they must follow AuthCheckUi's parameter order.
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

fun MerchantInterceptor.toUi() = MerchantInterceptorUi(
    url, urlRegex, pattern, key, transformer, matchType, method, subKey
)

fun CookiePredicate.toUi() = CookiePredicateUi(
    name = name,
    value = value,
)

/**
 * Null cookies stay null rather than becoming an empty list.
 */
fun SDKLoggedInCheck.toUi() = SDKLoggedInCheckUi(
    key,
    type,
    value,
    cookies = cookies?.map { it.toUi() },
    pattern
)

/**
 * A null sdkUploads map and a missing key both give "" for each upload filename. A missing
 * userAgent falls back to "DefaultUserAgent", and a missing altUserAgents to an empty map.
 */
fun Merchant.toUi(
    token: String,
    jobId: String,
    env: String,
    sdkUploads: Map<String, String>?
) = MerchantLoginData(
    torbetiaToken = token,
    currentJobId = jobId,
    currentJobEnv = env,
    merchantId = id,
    loginUrl = sdkLoginUrl,
    authCheck = sdkAuthCheck.toUi(),
    interceptors = interceptors.map { it.toUi() },
    interceptorBlocks = interceptorBlocks?.map { it.toUi() },
    sdkRemoveElements = sdkRemoveElements,
    sdkDisableLinks = sdkDisableLinks,
    sdkLoggedInChecks = sdkLoggedInChecks?.map { it.toUi() },
    userAgent = userAgent ?: "DefaultUserAgent",
    sdkLogsFilename = sdkUploads?.getOrDefault("sdk_logs", "") ?: "",
    sdkHtmlFilename = sdkUploads?.getOrDefault("sdk_html", "") ?: "",
    sdkInterceptionsFilename = sdkUploads?.getOrDefault("sdk_interceptions", "") ?: "",
    altUserAgents = altUserAgents ?: mapOf(),
    sdkCookieCollectUrls = sdkCookieCollectUrls
)
