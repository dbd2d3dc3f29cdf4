package io.torbetia.scribeupsdk.di.modules

import io.torbetia.scribeupsdk.data.api.S3Api
import io.torbetia.scribeupsdk.data.api.TorbeTiaApi
import io.torbetia.scribeupsdk.data.repository.JobRepository
import io.torbetia.scribeupsdk.data.repository.LoggingRepository
import io.torbetia.scribeupsdk.data.repository.SessionRepository
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance

/**
 * Binds the repositories used by the SDK.
 */
val repositoryModule: DI.Module = DI.Module("module.repository") {

    bindSingleton {
        JobRepository(instance<TorbeTiaApi>())
    }

    // This shares the single TorbeTiaApi instance with JobRepository, so both use the "main"
    // client.
    bindSingleton {
        SessionRepository(instance<TorbeTiaApi>())
    }

    // Its calls go through S3Api and therefore use the "s3" client.
    bindSingleton {
        LoggingRepository(instance<S3Api>())
    }

}
