/*
 * Creates SubscriptionManagerViewModel for a fragment. AbstractSavedStateViewModelFactory builds a
 * SavedStateHandle from the owner and the default arguments, and that handle is passed to the
 * Kodein factory binding picked by factoryId.
 */
package io.torbetia.scribeupsdk.ui

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

import io.torbetia.scribeupsdk.di.kodein

import org.kodein.di.direct
import org.kodein.type.generic

/**
 * Factory for creating the SubscriptionManagerViewModel with a SavedStateHandle.
 * 
 * The ViewModel is resolved from the SDK's DI container.
 */
internal class SubscriptionManagerViewModelFactory(
    owner: Fragment,
    private val factoryId: Any?,
    arguments: Bundle?
) : AbstractSavedStateViewModelFactory(owner, arguments) {

    /**
     * The result is always the Kodein-resolved SubscriptionManagerViewModel, whatever key or
     * modelClass is requested.
     */
    override fun <T : ViewModel> create(
        key: String,
        modelClass: Class<T>,
        handle: SavedStateHandle
    ): T = kodein.direct.Factory(generic<SavedStateHandle>(), generic<SubscriptionManagerViewModel>(), factoryId).invoke(handle) as T
}
