/*
 * A shared DI container joins the network, repository and view-model bindings and is built on
 * first use.
 */
@file:JvmName("KodeinKt")

package io.torbetia.scribeupsdk.di

import io.torbetia.scribeupsdk.di.modules.networkModule
import io.torbetia.scribeupsdk.di.modules.repositoryModule
import io.torbetia.scribeupsdk.di.modules.viewModelModule
import org.kodein.di.DI

/**
 * A binding repeated across modules fails instead of silently overriding.
 */
val kodein = DI.lazy(allowSilentOverride = false) {
    import(networkModule)
    import(repositoryModule)
    import(viewModelModule)
}
