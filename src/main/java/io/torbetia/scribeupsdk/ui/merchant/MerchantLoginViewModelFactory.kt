/*
 * Supplies MerchantLoginViewModel from the Kodein container, passing in the SavedStateHandle that
 * AbstractSavedStateViewModelFactory creates for the fragment.
 */
package io.torbetia.scribeupsdk.ui.merchant

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import io.torbetia.scribeupsdk.di.kodein
import org.kodein.di.DIAware
import org.kodein.di.direct
import org.kodein.type.generic

internal class MerchantLoginViewModelFactory(
    fragment: Fragment,
    private val tag: Any?,
    bundle: Bundle?,
) : AbstractSavedStateViewModelFactory(fragment, bundle) {
    /**
     * Resolves the tagged SavedStateHandle-to-MerchantLoginViewModel factory binding and invokes
     * it with handle; key and modelClass are not used, so the cast to T holds only for
     * MerchantLoginViewModel requests.
     */
    override fun <T : ViewModel> create(
        key: String,
        modelClass: Class<T>,
        handle: SavedStateHandle
    ): T =
        (kodein as DIAware).direct.Factory<SavedStateHandle, MerchantLoginViewModel>(
            generic<SavedStateHandle>(),
            generic<MerchantLoginViewModel>(),
            tag,
        ).invoke(handle) as T
}
