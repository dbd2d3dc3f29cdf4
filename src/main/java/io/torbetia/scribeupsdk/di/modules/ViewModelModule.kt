/*
 * Registers Kodein factories that build each view model from a caller-supplied SavedStateHandle,
 * resolving other constructor arguments from the container.
 */
package io.torbetia.scribeupsdk.di.modules

import androidx.lifecycle.SavedStateHandle
import io.torbetia.scribeupsdk.ui.SubscriptionManagerViewModel
import io.torbetia.scribeupsdk.ui.merchant.MerchantLoginViewModel
import org.kodein.di.DI
import org.kodein.di.bindFactory
import org.kodein.di.instance

val viewModelModule = DI.Module("module.viewmodel") {
    bindFactory<SavedStateHandle, SubscriptionManagerViewModel> {
        SubscriptionManagerViewModel(it, instance())
    }
    bindFactory<SavedStateHandle, MerchantLoginViewModel> {
        // Each instance() resolves by parameter type at creation time, so every such type must be
        // bound in the same DI graph.
        MerchantLoginViewModel(it, instance(), instance(), instance())
    }
}
