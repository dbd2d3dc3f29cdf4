/*
 * Lets a DI-aware activity or fragment lazily get a view model that the shared DI container builds
 * from a SavedStateHandle. Each function hands a saved-state factory to a ViewModelLazy bound to
 * the owner's viewModelStore. The factory runs on first access, and later accesses reuse the
 * stored instance. Intent extras or fragment arguments seed the handle.
 */
@file:JvmName("ExtensionsKt")

package io.torbetia.scribeupsdk.di

import androidx.activity.ComponentActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import org.kodein.di.DIAware
import org.kodein.di.direct
import org.kodein.di.factory

inline fun <A, reified VM : ViewModel> A.viewModelWithSavedStateHandle(
    tag: Any? = null
) : Lazy<VM> where  A : ComponentActivity, A : DIAware {
    val factoryProducer = {
        object : AbstractSavedStateViewModelFactory(this, intent.extras) {
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
                // Ignores key and modelClass: the view model always comes from the top-level
                // kodein container under tag, not from the receiver's own DI.
                return (kodein.direct.factory<SavedStateHandle, VM>(tag)(handle)) as T
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    return ViewModelLazy(VM::class, { viewModelStore }, factoryProducer) as Lazy<VM>
}


inline fun <F, reified VM : ViewModel> F.viewModelWithSavedStateHandle(
    tag: Any? = null
): Lazy<VM> where F : Fragment, F : DIAware {
    val factoryProducer = {
        object : AbstractSavedStateViewModelFactory(this, arguments) {
            override fun <T : ViewModel> create(
                key: String,
                modelClass: Class<T>,
                handle: SavedStateHandle
            ): T {
                return (kodein.direct.factory<SavedStateHandle, VM>(tag)(handle)) as T
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    return ViewModelLazy(VM::class, { viewModelStore }, factoryProducer) as Lazy<VM>
}
