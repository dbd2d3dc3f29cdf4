/*
 * Shows a web page in a WebView and turns its navigations into SDK actions. onViewCreated reads
 * the arguments set by newInstance, configures the WebView, loads the URL and starts collecting
 * view model states. shouldOverrideUrlLoading then routes special prefixes to a Custom Tab or an
 * external browser, sends torbetia links to the view model, and sends torbetia-event links to
 * deliverEvent or deliverResult on SubscriptionManager. Every closing path delivers a result and
 * then pops the back stack. The companion holds the live instance and a Custom Tab flag that all
 * instances share, so callers outside the fragment can clear the flag and reload the page.
 */
package io.torbetia.scribeupsdk.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope

import io.torbetia.scribeupsdk.SubscriptionManager
import io.torbetia.scribeupsdk.isValidURL
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerError
import io.torbetia.scribeupsdk.data.models.SubscriptionManagerErrorCodes
import io.torbetia.scribeupsdk.di.kodein
import io.torbetia.scribeupsdk.ui.merchant.MerchantLoginActivity
import io.torbetia.scribeupsdk.util.TorbeTiaLog

import kotlin.text.Charsets

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject
import org.kodein.di.DIAware

/**
 * SubscriptionManagerFragment - WebView container for the subscription manager.
 * Manages the UI presentation and WebView interaction.
 */
internal class SubscriptionManagerFragment : Fragment(), DIAware {

    /**
     * The companion state lives as long as the process, not the fragment, so it outlives any
     * single view.
     */
    companion object {
        private const val ARG_URL = "arg_url"
        private const val ARG_PRODUCT_NAME = "arg_product_name"
        private const val ARG_ENABLE_BACK_BUTTON = "arg_enable_back_button"

        /**
         * Set in onCreateView and cleared in onDestroyView. Volatile makes a write from one thread
         * visible to readers on another.
         */
        @Volatile
        private var currentInstance: SubscriptionManagerFragment? = null

        /**
         * True from openInCustomTab until a closeSafari link or one of the reset functions clears
         * it. It is a single flag shared by every instance, not one per fragment.
         */
        @Volatile
        private var isCustomTabActive: Boolean = false

        /**
         * The values go into the arguments Bundle rather than fields, so the platform can restore
         * them when it recreates the fragment. The same Bundle is also passed to the view model
         * factory.
         */
        fun newInstance(url: String, productName: String = "", enableBackButton: Boolean = true): SubscriptionManagerFragment {
            return SubscriptionManagerFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_URL, url)
                    putString(ARG_PRODUCT_NAME, productName)
                    putBoolean(ARG_ENABLE_BACK_BUTTON, enableBackButton)
                }
            }
        }

        fun resetCustomTabActiveFlag() {
            isCustomTabActive = false
        }

        /**
         * Does nothing beyond clearing the flag when no view is alive. reloadWebView also checks
         * _binding, so a stale instance is ignored.
         */
        fun resetCustomTabActiveFlagAndReload() {
            isCustomTabActive = false
            currentInstance?.reloadWebView()
        }
    }

    /**
     * Resolved lazily, so the kodein container is only read the first time di is used.
     */
    override val di by lazy { kodein }

    private var _binding: io.torbetia.scribeupsdk.databinding.FragmentSubscriptionManagerBinding? = null
    /**
     * Throws if read outside the window from onCreateView to onDestroyView. reloadWebView checks
     * _binding first for that reason.
     */
    private val binding get() = _binding!!
    private lateinit var url: String
    private lateinit var productName: String
    
    /**
     * The factory gets this fragment's arguments as the defaults for the SavedStateHandle, and
     * null as the Kodein factory tag.
     */
    internal val viewModel: SubscriptionManagerViewModel by viewModels {
        SubscriptionManagerViewModelFactory(this, factoryId = null, arguments)
    }

    private var eventCollectionJob: Job? = null
    private var enableBackButton: Boolean = true

    // Thread-safe state management
    private val stateLock = Any()
    /**
     * Guards against launching MerchantLoginActivity twice while one is already showing. The
     * launcher callback resets it so a later MerchantLogin state can launch again.
     */
    private var isMerchantLoginShown = false
    
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment reaches the CREATED state.
     */
    private val merchantLoginLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            isMerchantLoginShown = false
            
            // Check if MerchantLoginActivity returned an error
            val error = result.data?.getParcelableExtra<SubscriptionManagerError>("error")
            // FORCE_CLOSE is the same code this fragment delivers for ForceClose. Results carrying
            // it show no toast; any other error shows its message.
            if (error != null && error.code != SubscriptionManagerErrorCodes.FORCE_CLOSE) {
                // Uses requireContext, so the fragment must still be attached when the result
                // arrives.
                android.widget.Toast.makeText(
                    requireContext(),
                    error.message,
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        }
    
    /**
     * Both accessors lock on stateLock, so the check and the set in the event collector see a
     * consistent value.
     */
    private fun setMerchantLoginShown(value: Boolean) {
        synchronized(stateLock) {
            isMerchantLoginShown = value
        }
    }
    
    private fun getMerchantLoginShown(): Boolean {
        synchronized(stateLock) {
            return isMerchantLoginShown
        }
    }
    
    /**
     * Tears down in order: stop the load, blank the page, clear history and the cache (true
     * includes disk files), swap in plain clients so the fragment's callbacks no longer fire, and
     * detach. runCatching means an exception at any step skips the remaining steps but never
     * escapes onDestroyView.
     */
    private fun cleanupWebView(webView: WebView?) {
        webView ?: return
        
        runCatching {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            webView.clearHistory()
            webView.clearCache(true)
            webView.webViewClient = android.webkit.WebViewClient()
            webView.webChromeClient = android.webkit.WebChromeClient()
            webView.removeAllViews()
            (webView.parent as? android.view.ViewGroup)?.removeView(webView)
            // destroy is posted so it runs after the WebView has been detached from its parent. It
            // goes to the main thread's handler, since a detached view never runs its own posts.
            Handler(Looper.getMainLooper()).post { runCatching { webView.destroy() } }
        }
    }

    /**
     * JavaScript is switched on in onViewCreated, and this annotation silences the lint warning
     * for that.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = io.torbetia.scribeupsdk.databinding.FragmentSubscriptionManagerBinding.inflate(inflater, container, false)
        
        // Store reference to current instance
        currentInstance = this
        
        return binding.root
    }

    /**
     * Shared by the close button and the back callback. On a widget page it only posts a message
     * to the page and leaves the fragment open. On any other page it delivers FORCE_CLOSE and pops
     * at once.
     */
    private fun handleExitPress() {
        TorbeTiaLog.log(
            "Close/Back triggered in SubscriptionManagerFragment",
            attrs = mapOf("evt_id" to "SMC_020")
        )
        
        // Used only for logging. A page that has not loaded yet is logged as "unknown".
        val currentURL: String = binding.webView.url?.toString() ?: "unknown"
        
        // Check if this is a widget page before sending the message
        if (isTorbeTiaWidget()) {
            // Send the SHOW_EXIT_CONFIRMATION message to the WebView only if it's a widget page
            val script = "window.postMessage('SHOW_EXIT_CONFIRMATION', '*');"
            binding.webView.evaluateJavascript(script, null)
            
            TorbeTiaLog.log(
                "Sent exit confirmation message to WebView",
                attrs = mapOf("currentURL" to currentURL, "evt_id" to "SMC_026")
            )
        } else {
            // If not a widget page, close the subscription manager directly
            TorbeTiaLog.log(
                "Closing directly for non-Example widget page",
                attrs = mapOf("currentURL" to currentURL, "evt_id" to "SMC_027")
            )
            // The result is delivered before the pop, so the caller hears about the close even if
            // the pop is deferred.
            SubscriptionManager.getInstance().deliverResult(SubscriptionManagerError(SubscriptionManagerErrorCodes.FORCE_CLOSE, "ForceClose"), null)
            parentFragmentManager.popBackStack()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument becomes an empty string, which then goes through the isValidURL check
        // at the end of this method.
        url = requireArguments().getString(ARG_URL) ?: ""
        productName = requireArguments().getString(ARG_PRODUCT_NAME) ?: ""
        enableBackButton = requireArguments().getBoolean(ARG_ENABLE_BACK_BUTTON, true)
        
        TorbeTiaLog.log(
            "SubscriptionManagerFragment viewDidLoad",
            attrs = mapOf(
                "productName" to productName,
                "enableBackButton" to enableBackButton.toString(),
                "evt_id" to "SMC_010"
            )
        )
        
        // Configure header
        binding.titleTextView.text = productName
        
        // Reloads the current page, not the original argument URL, so in-page navigation is kept.
        binding.refreshButton.setOnClickListener {
            TorbeTiaLog.log(
                "Refresh button tapped in SubscriptionManagerFragment",
                attrs = mapOf("evt_id" to "SMC_030")
            )
            binding.webView.reload()
        }
        
        binding.closeButton.setOnClickListener {
            handleExitPress()
        }
        
        // Set up back button handling based on enableBackButton flag
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (enableBackButton) {
                    handleExitPress()
                }
            }
        })

        // Returning here skips WebView setup, loading and event observation.
        if (binding.titleTextView == null || binding.refreshButton == null || binding.closeButton == null) {
            TorbeTiaLog.log(
                "Header view not initialized",
                TorbeTiaLog.Level.ERROR,
                mapOf("evt_id" to "SMC_070")
            )
            return
        }

        binding.webView.settings.javaScriptEnabled = true
        binding.webView.settings.domStorageEnabled = true
        // Without multiple-window support the WebView never calls onCreateWindow, so window.open
        // would not reach the chrome client below.
        binding.webView.settings.setSupportMultipleWindows(true)
        
        // Append the host package and SDK identifier to the user agent
        try {
            val originalUA = binding.webView.settings.userAgentString
            val hostPackage = requireContext().packageName
            // The host package name and an SDK tag are added to the stock user agent, so the page
            // can tell which app embeds it.
            val newUA = originalUA + " Host-$hostPackage ExampleIrisSDK-0.10.2"
            binding.webView.settings.userAgentString = newUA
            TorbeTiaLog.log(
                "WebView user agent set",
                attrs = mapOf(
                    "userAgent" to binding.webView.settings.userAgentString,
                    "packageName" to hostPackage,
                    "evt_id" to "SMC_060"
                )
            )
        } catch (e: Exception) {
            TorbeTiaLog.log(
                "Failed to get default user agent",
                TorbeTiaLog.Level.ERROR,
                mapOf("evt_id" to "SMC_050")
            )
            // Continue with default user agent if there's an error
        }

        // An exception while installing the clients is only logged. The URL check and loading
        // below still run.
        try {
            binding.webView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: android.webkit.WebResourceRequest?
                ): Boolean {
                    // Returning true means this code handled the URL and the WebView must not load
                    // it. The prefix checks run before the scheme checks, so an x- prefixed link
                    // never reaches the torbetia branches.
                    val uri = request?.url ?: return super.shouldOverrideUrlLoading(view, request)
                    
                    // Handle x-safari- URLs to open in external browser
                    if (uri.toString().startsWith("x-safari-")) {
                        TorbeTiaLog.log("Processing x-safari- URL", attrs = mapOf("url" to uri.toString(), "evt_id" to "SMC_250"))
                        // For example, "x-safari-" followed by a target URL becomes just the
                        // target URL, which is opened outside the app.
                        val url = uri.toString().removePrefix("x-safari-")
                        openInExternalBrowser(url)
                        return true
                    }
                    
                    // Handle x-secure- URLs to open in Custom Tab (secure)
                    if (uri.toString().startsWith("x-secure-")) {
                        TorbeTiaLog.log("Processing x-secure- URL", attrs = mapOf("url" to uri.toString(), "evt_id" to "SMC_252"))
                        val url = uri.toString().removePrefix("x-secure-")
                        // x-secure- and x-inapp- links are handled the same way here: both open in
                        // a Custom Tab.
                        openInCustomTab(url)
                        return true
                    }
                    
                    // Handle x-inapp- URLs to open in Custom Tab (in-app)
                    if (uri.toString().startsWith("x-inapp-")) {
                        TorbeTiaLog.log("Processing x-inapp- URL", attrs = mapOf("url" to uri.toString(), "evt_id" to "SMC_253"))
                        val url = uri.toString().removePrefix("x-inapp-")
                        openInCustomTab(url)
                        return true
                    }

                    // Handle confirmClose links to always close the subscription manager
                    if (uri.host == "confirmClose") {
                        TorbeTiaLog.log("Processing confirmClose URL", attrs = mapOf("evt_id" to "SMC_230"))
                        // For non-widget pages, deliver a ForceClose error
                        if (!isTorbeTiaWidget()) {
                            TorbeTiaLog.log("Closing directly for non-Example widget page via confirmClose", attrs = mapOf("evt_id" to "SMC_231"))
                            SubscriptionManager.getInstance().deliverResult(SubscriptionManagerError(SubscriptionManagerErrorCodes.FORCE_CLOSE, "ForceClose"), null)
                        } else {
                            SubscriptionManager.getInstance().deliverResult(null, null)
                        }
                        parentFragmentManager.popBackStack()
                        return true
                    }

                    // Handle torbetia closeSafari deep links to close Custom Tab
                    if (isCloseSafariDeepLink(uri)) {
                        // Must be checked before the generic torbetia branch below, which would
                        // otherwise swallow it.
                        TorbeTiaLog.log("Processing closeSafari URL", attrs = mapOf("evt_id" to "SMC_240", "url" to uri.toString()))
                        
                        // Close Custom Tab if active
                        CustomTabLauncherActivity.closeIfActive()
                        
                        // Reopen the host activity
                        val activity = requireActivity()
                        // Starts the host's own activity class with these flags, so the existing
                        // instance comes to the front instead of a new copy being stacked, and the
                        // Custom Tab is left behind.
                        val reopen = Intent(activity, activity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        activity.startActivity(reopen)
                        
                        // Clear the Custom Tab flag if one was active
                        if (isCustomTabActive) {
                            TorbeTiaLog.log("Closed active Custom Tab via closeSafari URL", attrs = mapOf("evt_id" to "SMC_241"))
                            // Only the flag is cleared here. The page is not reloaded, unlike
                            // resetCustomTabActiveFlagAndReload.
                            isCustomTabActive = false
                        } else {
                            TorbeTiaLog.log("No active Custom Tab to close", attrs = mapOf("evt_id" to "SMC_242"))
                        }
                        return true
                    }

                    // Handle torbetia nav jobs via deep link
                    if (uri.scheme == "torbetia") {
                        TorbeTiaLog.log("Intercepted torbetia scheme URL", attrs = mapOf("url" to uri.toString(), "evt_id" to "SMC_110"))
                        // Every query parameter becomes one map entry, and the map is handed to
                        // the view model's getJob. No navigation happens in the WebView.
                        val params = mutableMapOf<String, String>()
                        uri.queryParameterNames.forEach { name ->
                            params[name] = uri.getQueryParameter(name).toString()
                        }
                        // Post to VM
                        viewModel.getJob(params)
                        return true
                    }

                    // Handle SDK event links
                    if (uri.scheme == "torbetia-event") {
                        // handleSdkUri ignores anything without v=1, but the URL is still
                        // consumed, so the WebView never tries to load the custom scheme.
                        handleSdkUri(uri)
                        return true
                    }
                    
                    return super.shouldOverrideUrlLoading(view, request)
                }
            }
            
            // Set up WebChromeClient to handle window.open() calls
            binding.webView.webChromeClient = object : WebChromeClient() {
                // The popup WebView is never attached to the screen. It exists only to catch the
                // first navigation of a window.open call and send that URL elsewhere.
                override fun onCreateWindow(
                    view: WebView,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: android.os.Message
                ): Boolean {
                    // view.context is assumed non-null here, and the !! throws if it is null.
                    val newWebView = WebView(view.context!!)
                    
                    // Set up the new WebView to handle special URLs
                    newWebView.webViewClient = object : android.webkit.WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView?, request: android.webkit.WebResourceRequest?): Boolean {
                            // A request without a URL returns false, so the popup loads it itself.
                            val url = request?.url ?: return false
                            // Every branch below routes the URL elsewhere, so the popup is done
                            // with once this call returns.
                            Handler(Looper.getMainLooper()).post { view?.destroy() }
                            
                            // Handle x-safari- URLs to open in external browser
                            if (url.toString().startsWith("x-safari-")) {
                                TorbeTiaLog.log("Processing x-safari- URL from onCreateWindow", attrs = mapOf("url" to url.toString(), "evt_id" to "SMC_251"))
                                val urlString = url.toString().removePrefix("x-safari-")
                                openInExternalBrowser(urlString)
                                return true
                            }
                            
                            // Handle x-secure- URLs to open in Custom Tab (secure)
                            if (url.toString().startsWith("x-secure-")) {
                                TorbeTiaLog.log("Processing x-secure- URL from onCreateWindow", attrs = mapOf("url" to url.toString(), "evt_id" to "SMC_254"))
                                val urlString = url.toString().removePrefix("x-secure-")
                                openInCustomTab(urlString)
                                return true
                            }
                            
                            // Handle x-inapp- URLs to open in Custom Tab (in-app)
                            if (url.toString().startsWith("x-inapp-")) {
                                TorbeTiaLog.log("Processing x-inapp- URL from onCreateWindow", attrs = mapOf("url" to url.toString(), "evt_id" to "SMC_255"))
                                val urlString = url.toString().removePrefix("x-inapp-")
                                openInCustomTab(urlString)
                                return true
                            }
                            
                            // For all other URLs from window.open, open in external browser
                            TorbeTiaLog.log("Opening URL in external browser", attrs = mapOf("url" to url.toString(), "evt_id" to "SMC_120"))
                            // Non-prefixed popup URLs are handed to any app that can view them,
                            // without a Custom Tab.
                            val intent = Intent(Intent.ACTION_VIEW, url)
                            try {
                                view?.context?.startActivity(intent)
                            } catch (e: ActivityNotFoundException) {
                                // Only ActivityNotFoundException is caught here, unlike
                                // openInExternalBrowser, which catches every Exception.
                                TorbeTiaLog.log("Failed to open URL in external browser", TorbeTiaLog.Level.ERROR, mapOf("url" to url.toString(), "error" to (e.message ?: ""), "evt_id" to "SMC_262"))
                            }
                            
                            return true
                        }
                    }
                    
                    // Create a transport to communicate with the new WebView
                    val transport = resultMsg.obj as WebView.WebViewTransport
                    // Handing the new WebView back through the transport and sending the message
                    // is how WebView expects onCreateWindow to deliver the window. Returning true
                    // confirms that a window was created.
                    transport.webView = newWebView
                    resultMsg.sendToTarget()
                    
                    return true
                }
            }
            
            TorbeTiaLog.log("WebView setup completed", attrs = mapOf("evt_id" to "SMC_080"))
        } catch (e: Exception) {
            TorbeTiaLog.log("Failed to initialize WebView", TorbeTiaLog.Level.ERROR, mapOf("evt_id" to "SMC_040"))
            // Continue despite error
        }

        // An invalid URL delivers INVALID_URL and pops, but observeUiEvents below still runs for
        // the view that is being removed.
        if (url.isValidURL()) {
            TorbeTiaLog.log("Loading URL in WebView", attrs = mapOf("url" to url, "evt_id" to "SMC_100"))
            binding.webView.loadUrl(url)
        } else {
            val error = SubscriptionManagerError(SubscriptionManagerErrorCodes.INVALID_URL, "Invalid URL: $url")
            TorbeTiaLog.log(
                "Invalid URL provided",
                TorbeTiaLog.Level.ERROR,
                mapOf("url" to url, "error" to error.message, "evt_id" to "SMC_090")
            )
            SubscriptionManager.getInstance().deliverResult(error, null)
            parentFragmentManager.popBackStack()
        }
        
        // Observe UI events
        observeUiEvents()
    }
    
    /**
     * The flag is set before the launch. If startActivity throws, the flag stays true.
     */
    private fun openInCustomTab(url: String) {
        TorbeTiaLog.log("Opening URL in Chrome Custom Tab", attrs = mapOf("url" to url, "evt_id" to "SMC_260"))
        
        // Set the flag to indicate Custom Tab is active
        isCustomTabActive = true
        
        // CustomTabLauncherActivity receives the target under the "url" extra.
        val intent = Intent(requireContext(), CustomTabLauncherActivity::class.java).apply {
            putExtra("url", url)
        }
        startActivity(intent)
    }
    
    /**
     * Any failure, whether no app handles the intent or the URL does not parse, is only logged.
     * The fragment stays as it is.
     */
    private fun openInExternalBrowser(url: String) {
        TorbeTiaLog.log("Opening URL in external browser", attrs = mapOf("url" to url, "evt_id" to "SMC_261"))
        
        try {
            val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
            requireContext().startActivity(intent)
        } catch (e: Exception) {
            TorbeTiaLog.log("Failed to open URL in external browser", TorbeTiaLog.Level.ERROR, mapOf("url" to url, "error" to (e.message ?: ""), "evt_id" to "SMC_262"))
        }
    }
    
    private fun isCloseSafariDeepLink(uri: Uri): Boolean {
        // Check if it's a torbetia scheme
        if (uri.scheme != "torbetia") return false
    
        // Case 1: torbetia://closeSafari
        if (uri.host == "closeSafari" && uri.path.isNullOrEmpty()) {
            return true
        }
    
        // Case 2: torbetia:///closeSafari
        if (uri.path == "/closeSafari") {
            return true
        }
    
        // Otherwise, not a closeSafari deep link
        return false
    }

    /**
     * Cancelling first leaves at most one collector running. The new job runs in the view
     * lifecycle scope, so it stops when the view is destroyed.
     */
    private fun observeUiEvents() {
        eventCollectionJob?.cancel()
        TorbeTiaLog.log(
            "Timer cancelled",
            attrs = mapOf("identifier" to "eventCollectionJob", "evt_id" to "THX_020")
        )
        eventCollectionJob = viewLifecycleOwner.lifecycleScope.launch {
            TorbeTiaLog.log(
                "Timer initialized",
                attrs = mapOf("identifier" to "eventCollectionJob", "interval" to "continuous", "evt_id" to "THX_010")
            )
            viewModel.events.collect(object : kotlinx.coroutines.flow.FlowCollector<UiState> {
                override suspend fun emit(value: UiState) {
                    when (value) {
                        is UiState.MerchantLogin -> {
                            // While a login is shown, further MerchantLogin states are dropped
                            // instead of queued.
                            if (!getMerchantLoginShown()) {
                                setMerchantLoginShown(true)
                                val intent = Intent(requireContext(), MerchantLoginActivity::class.java)
                                    .putExtra("arg_data", value.data)
                                merchantLoginLauncher.launch(intent)
                                TorbeTiaLog.log("Presented merchant login view controller", attrs = mapOf("evt_id" to "SMC_210"))
                                // clear is called on the view model only after the launch. All
                                // other state types are ignored by this collector.
                                viewModel.clear()
                            }
                        }
                        else -> {}
                    }
                }
            })
        }
    }

    /**
     * The version must parse to exactly 1. A missing, non-numeric or different v drops the link
     * silently. The host is compared in lowercase, so "Event" and "event" both reach handleEvent.
     */
    private fun handleSdkUri(uri: Uri) {
        val v = uri.getQueryParameter("v")?.toIntOrNull()
        if (v != 1) return

        when (uri.host?.lowercase()) {
            "event" -> handleEvent(uri)
            "close" -> handleClose(uri)
            else -> { /* ignore */ }
        }
    }

    /**
     * Only a payload that decodes to a JSON object with a "data" object is delivered. An array,
     * plain text or a missing field stops here without any error.
     */
    private fun handleEvent(uri: Uri) {
        val b64 = uri.getQueryParameter("payload") ?: return
        val obj = decodeBase64UrlJson(b64) as? JSONObject ?: return
        val data = obj.opt("data") as? JSONObject ?: return
        SubscriptionManager.getInstance().deliverEvent(data)
    }

    /**
     * The fragment closes even when there is no payload. In that case err and data are null, so
     * deliverResult(null, null) is sent.
     */
    private fun handleClose(uri: Uri) {
        // Optional app-facing close payload with data and/or error
        val b64 = uri.getQueryParameter("payload")
        val extras = b64?.let { decodeBase64UrlJson(it) } as? JSONObject

        // An "error" key that is absent or JSON null gives no error. An "error" that is not an
        // object gives code -1 and "Unknown error". An object with no code gets -1, and one with a
        // missing or null message gets "Unknown error".
        val err: SubscriptionManagerError? = (extras?.opt("error")?.takeIf { it != JSONObject.NULL })?.let {
            val e = it as? JSONObject
            val code = e?.optInt("code", -1) ?: -1
            val message = if (e != null && e.has("message") && !e.isNull("message")) e.optString("message") else null
            SubscriptionManagerError(code, message ?: "Unknown error")
        }
        // data is kept only if it is a JSON object. An array or a string is dropped.
        val data = (extras?.opt("data") as? JSONObject)

        SubscriptionManager.getInstance().deliverResult(err, data)
        // Always close widget on any close, error or not
        parentFragmentManager.popBackStack()
    }

    /**
     * Decodes URL-safe Base64 whose padding was stripped. A 10-character input has length % 4 ==
     * 2, so "==" is added to make 12. A length divisible by 4 gets nothing. Bad input or bad UTF-8
     * returns null instead of throwing.
     */
    private fun decodeBase64UrlJson(b64url: String): Any? {
        // Add missing padding if needed
        val pad = when (b64url.length % 4) { 2 -> "==" ; 3 -> "="; else -> "" }
        val flags = Base64.NO_WRAP or Base64.URL_SAFE
        return runCatching {
            val bytes = Base64.decode(b64url + pad, flags)
            val text = String(bytes, Charsets.UTF_8)
            parseJson(text)
        }.getOrNull()
    }
    
    /**
     * Tries a JSON object, then a JSON array, and otherwise returns the raw text. Callers that
     * need an object must check the type.
     */
    private fun parseJson(text: String): Any {
        return runCatching { JSONObject(text) }
            .getOrElse { runCatching { JSONArray(text) }.getOrElse { text } }
    }

    /**
     * A page counts as a widget only once it has a URL, a non-blank title that is not the
     * WebView's error title, and a URL containing one of the two listed strings. While a widget
     * page is still loading, the title can be blank, so exits take the force-close path.
     */
    private fun isTorbeTiaWidget(): Boolean {
        val currentURL = binding.webView.url ?: return false
        val urlString = currentURL.toString()
        
        // Require a loaded page title and a widget URL
        val pageTitle = binding.webView.title
        return !pageTitle.isNullOrBlank() &&
            pageTitle != "Webpage not available" &&
            (urlString.contains("widget.example", ignoreCase = true) ||
             urlString.contains("localhost:3005"))
    }
    
    /**
     * Reached through the companion's static reference, so the view may already be gone. The
     * _binding check and the catch cover that.
     */
    private fun reloadWebView() {
        try {
            if (_binding != null) {
                TorbeTiaLog.log("SubscriptionManagerFragment: Reloading WebView after Custom Tab close", attrs = mapOf("evt_id" to "SMC_270"))
                binding.webView.reload()
            }
        } catch (e: Exception) {
            TorbeTiaLog.log("SubscriptionManagerFragment: Error reloading WebView", TorbeTiaLog.Level.ERROR, mapOf("error" to (e.message ?: ""), "evt_id" to "SMC_271"))
        }
    }

    /**
     * The WebView is cleaned up through binding before _binding is set to null. Swapping those two
     * steps would make the binding getter throw.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        
        // Cancel the event collection job
        eventCollectionJob?.run {
            // isActive here is the Job's own property, because this block runs inside run on the
            // job.
            if (isActive) {
                TorbeTiaLog.log(
                    "Timer deinit without explicit cancel",
                    TorbeTiaLog.Level.WARN,
                    mapOf("identifier" to "eventCollectionJob", "evt_id" to "THX_030")
                )
            }
            cancel()
        }
        TorbeTiaLog.log(
            "Timer cancelled",
            attrs = mapOf("identifier" to "eventCollectionJob", "evt_id" to "THX_020")
        )
        eventCollectionJob = null
        
        // Clean up WebView
        cleanupWebView(binding.webView)
        
        // Clear static reference
        if (currentInstance == this) {
            currentInstance = null
        }

        _binding = null
    }

}
