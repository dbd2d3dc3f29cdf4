/*
 * Only stops the fragment's cleanup watchdog; nothing else is released here.
 */
package io.torbetia.scribeupsdk.ui.merchant

internal fun stopWatchdogAfterDestroy(fragment: MerchantLoginFragment) {
    fragment.stopCleanupWatchdog()
}
