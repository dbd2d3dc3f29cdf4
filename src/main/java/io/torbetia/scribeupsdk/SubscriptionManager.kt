package io.torbetia.scribeupsdk

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerErrorCodes
import io.torbetia.scribeupsdk.ui.SubscriptionManagerFragment
import io.torbetia.scribeupsdk.util.DDSite
import io.torbetia.scribeupsdk.util.DatadogBootstrap
import io.torbetia.scribeupsdk.util.TorbeTiaDDConfig
import io.torbetia.scribeupsdk.util.TorbeTiaLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide singleton. It holds one listener at a time, and each start replaces the previous
 * one.
 */
class SubscriptionManager private constructor() {

    companion object {
        @Volatile
        private var mInstance: SubscriptionManager? = null

        fun getInstance(): SubscriptionManager {
            synchronized(SubscriptionManager::class.java) {
                if (mInstance == null) {
                    mInstance = SubscriptionManager()
                }
            }
            return mInstance as SubscriptionManager
        }

        /**
         * Presents the subscription manager for a FragmentActivity host.
         *
         * @param host The host FragmentActivity
         * @param url The URL to load
         * @param productName The product name (default: "")
         * @param listener Optional listener for SDK events and completion (default: null)
         * @param backStackTag Fragment transaction tag (default: "subscriptionManager")
         * @param enableBackButton Whether to enable the back button (default: true)
         */
        @JvmStatic
        fun present(
            host: FragmentActivity,
            url: String,
            productName: String = "",
            listener: SubscriptionManagerListener? = null,
            backStackTag: String = "subscriptionManager",
            enableBackButton: Boolean = true
        ) {
            getInstance().start(host, url, productName, listener, backStackTag, enableBackButton)
        }

        /**
         * Presents the subscription manager for a Fragment host.
         *
         * @param host The host Fragment
         * @param url The URL to load
         * @param productName The product name (default: "")
         * @param listener Optional listener for SDK events and completion (default: null)
         * @param backStackTag Fragment transaction tag (default: "subscriptionManager")
         * @param enableBackButton Whether to enable the back button (default: true)
         */
        @JvmStatic
        fun present(
            host: Fragment,
            url: String,
            productName: String = "",
            listener: SubscriptionManagerListener? = null,
            backStackTag: String = "subscriptionManager",
            enableBackButton: Boolean = true
        ) {
            getInstance().start(host, url, productName, listener, backStackTag, enableBackButton)
        }

        /**
         * Initializes the SDK. This method is idempotent.
         */
        @JvmStatic
        fun initialize(context: Context) {
            getInstance().ensureInitialized(context)
        }
    }

    private var listener: SubscriptionManagerListener? = null
    private var initialized = false

    /**
     * Ensures the SDK is initialized. This method is idempotent and can be safely
     * called multiple times.
     */
    private fun ensureInitialized(context: Context) {
        // Once set, later calls do nothing, even after a failed attempt, so a failed Datadog setup
        // is never retried.
        if (!initialized) {
            try {
                // Initialize DataDog
                DatadogBootstrap.initialize(
                    context.applicationContext,
                    TorbeTiaDDConfig(
                        clientToken = "<DATADOG_CLIENT_TOKEN>",
                        site = DDSite.US5,
                        environment = "production"
                    )
                )

                // Now we can use TorbeTiaLog
                TorbeTiaLog.log(
                    "TorbeTiaAPIController initialized with baseURL: https://api.service.example",
                    level = TorbeTiaLog.Level.INFO,
                    attrs = mapOf("evt_id" to "SUA_010")
                )

                initialized = true
            } catch (exception: Exception) {
                TorbeTiaLog.logException(
                    exception,
                    "Failed to initialize SDK",
                    attrs = mapOf("evt_id" to "SUB_040_a")
                )
                // Mark as initialized anyway to prevent repeated attempts
                initialized = true
            }
        }
    }

    fun start(
        host: FragmentActivity,
        url: String,
        productName: String = "",
        listener: SubscriptionManagerListener? = null,
        backStackTag: String = "subscriptionManager",
        enableBackButton: Boolean = true
    ) {
        // Initializes first so the start log below can reach Datadog.
        ensureInitialized(host)
        TorbeTiaLog.log(
            "Starting SubscriptionManager with FragmentActivity",
            attrs = mapOf(
                "evt_id" to "SUB_050_a",
                "url" to url,
                "productName" to productName,
                "backStackTag" to backStackTag,
                "hasListener" to (listener != null).toString(),
                "enableBackButton" to enableBackButton.toString()
            )
        )

        try {
            // Replaces any earlier listener, so only the latest session receives events and the
            // result.
            this.listener = listener
            val fragment = SubscriptionManagerFragment.newInstance(url, productName, enableBackButton)

            host.supportFragmentManager
                .beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(backStackTag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit()

            TorbeTiaLog.log(
                "SubscriptionManagerFragment transaction committed successfully",
                attrs = mapOf("evt_id" to "SUB_060_a")
            )
        } catch (exception: Exception) {
            TorbeTiaLog.logException(
                exception,
                "Failed to start SubscriptionManager with FragmentActivity",
                attrs = mapOf("evt_id" to "SUB_070_a", "url" to url)
            )
            // The screen never opened, so the listener ends the session here.
            deliverResult(SubscriptionManagerError(SubscriptionManagerErrorCodes.UNEXPECTED_ERROR, "Unexpected Error"), null)
        }
    }

    fun start(
        host: Fragment,
        url: String,
        productName: String = "",
        listener: SubscriptionManagerListener? = null,
        backStackTag: String = "subscriptionManager",
        enableBackButton: Boolean = true
    ) {
        // requireContext() throws if the host is not attached, before anything is logged.
        ensureInitialized(host.requireContext())
        TorbeTiaLog.log(
            "Starting SubscriptionManager with Fragment",
            attrs = mapOf(
                "evt_id" to "SUB_080_a",
                "url" to url,
                "productName" to productName,
                "backStackTag" to backStackTag,
                "hasListener" to (listener != null).toString(),
                "hostFragmentId" to host.id.toString(),
                "enableBackButton" to enableBackButton.toString()
            )
        )

        // The new fragment replaces the host inside the host's own container, which needs a real
        // ID. Unlike later failures, this one is thrown to the caller.
        if (host.id == View.NO_ID || host.id == 0) {
            val exception = IllegalStateException(
                "Host fragment must have a valid ID in order to embed SubscriptionManagerFragment"
            )
            TorbeTiaLog.logException(
                exception,
                "Host fragment has invalid ID",
                attrs = mapOf("evt_id" to "SUB_090_a")
            )
            throw exception
        }

        try {
            this.listener = listener
            val fragment = SubscriptionManagerFragment.newInstance(url, productName, enableBackButton)

            host.parentFragmentManager
                .beginTransaction()
                .replace(host.id, fragment)
                .addToBackStack(backStackTag)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit()

            TorbeTiaLog.log(
                "SubscriptionManagerFragment transaction committed successfully",
                attrs = mapOf("evt_id" to "SUB_100_a")
            )
        } catch (exception: Exception) {
            TorbeTiaLog.logException(
                exception,
                "Failed to start SubscriptionManager with Fragment",
                attrs = mapOf("evt_id" to "SUB_110_a", "url" to url)
            )
            // The screen never opened, so the listener ends the session here.
            deliverResult(SubscriptionManagerError(SubscriptionManagerErrorCodes.UNEXPECTED_ERROR, "Unexpected Error"), null)
        }
    }

    /**
     * Events go only to the current listener. Arrays, null and other types are dropped without
     * notice.
     */
    internal fun deliverEvent(data: Any?) {
        val dataMap = when (data) {
            is JSONObject -> data.toMap()
            is JSONArray -> null  // Arrays can't be mapped to Map<String, Any?>
            is Map<*, *> -> {
                // Safe cast since we know it's a Map
                @Suppress("UNCHECKED_CAST")
                data as Map<String, Any?>
            }
            else -> null
        }
        dataMap?.let {
            listener?.onEvent(it)
        }
    }

    internal fun deliverResult(error: SubscriptionManagerError?, data: Any?) {
        TorbeTiaLog.log(
            "Delivering SubscriptionManager result",
            attrs = mapOf(
                "evt_id" to "SUB_120_a",
                "hasError" to (error != null).toString(),
                "errorCode" to (error?.code?.toString() ?: "none"),
                "isForceClose" to (error?.code == SubscriptionManagerErrorCodes.FORCE_CLOSE).toString()
            )
        )

        // Code 9999 marks a force close. The listener receives it as a clean exit with a null
        // error.
        val finalError = if (error?.code == SubscriptionManagerErrorCodes.FORCE_CLOSE) {
            // Treat force close as no error
            null
        } else {
            error
        }

        // Same conversion as deliverEvent. A result whose data is an array reaches onExit as null.
        val dataMap = when (data) {
            is JSONObject -> data.toMap()
            is JSONArray -> null  // Arrays can't be mapped to Map<String, Any?>
            is Map<*, *> -> {
                @Suppress("UNCHECKED_CAST")
                data as Map<String, Any?>
            }
            else -> null
        }

        // Clearing the listener ends the session. Events and results arriving before the next
        // start are dropped. It is cleared before onExit, so a session that onExit starts keeps
        // its listener.
        val exitingListener = listener
        listener = null
        exitingListener?.onExit(finalError, dataMap)

        TorbeTiaLog.log(
            "SubscriptionManager result delivered and listener cleared",
            attrs = mapOf("evt_id" to "SUB_130_a")
        )
    }
}
