/*
 * Builds two OkHttp clients, each a singleton under its own tag, and two Retrofit APIs that each
 * fetch one of those clients by tag. A TorbeTiaApi call goes through the "main" client and
 * ContentTypeInterceptor, while an S3Api call goes through the "s3" client and
 * S3UploadInterceptor. Each binding is built once, when first requested, and then shared.
 */
package io.torbetia.scribeupsdk.di.modules

import com.google.gson.Gson
import io.torbetia.scribeupsdk.data.api.S3Api
import io.torbetia.scribeupsdk.data.api.TorbeTiaApi
import io.torbetia.scribeupsdk.data.api.interceptors.ContentTypeInterceptor
import io.torbetia.scribeupsdk.data.api.interceptors.S3UploadInterceptor
import io.torbetia.scribeupsdk.util.ApiEndpoint
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.kodein.di.DI
import org.kodein.di.bindSingleton
import org.kodein.di.instance
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Binds the HTTP clients and Retrofit APIs used by the SDK.
 */
val networkModule: DI.Module = DI.Module("module.network") {

    // This tag must match the instance(tag = "main") lookup below, or resolving TorbeTiaApi fails
    // at runtime.
    bindSingleton(tag = "main") {
        val logging = HttpLoggingInterceptor()
        val contentTypeInterceptor = ContentTypeInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY

        OkHttpClient.Builder().run {
            addInterceptor(contentTypeInterceptor)
            build()
        }
    }

    bindSingleton(tag = "s3") {
        val logging = HttpLoggingInterceptor()
        val s3UploadInterceptor = S3UploadInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY

        OkHttpClient.Builder().run {
            // S3UploadInterceptor is the only interceptor on this client, so S3Api requests skip
            // ContentTypeInterceptor.
            addInterceptor(s3UploadInterceptor)
            build()
        }
    }

    // Each API uses the client bound under its own tag
    bindSingleton {
        Retrofit.Builder()
            .baseUrl(ApiEndpoint.base("https://api.sdk-backend.example"))
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .client(instance(tag = "main"))
            .build()
            .create(TorbeTiaApi::class.java)
    }

    // The base URL matches TorbeTiaApi's. Only the client differs between them.
    bindSingleton {
        // GsonConverterFactory.create() with no argument builds its own default Gson instance.
        Retrofit.Builder()
            .baseUrl(ApiEndpoint.base("https://api.sdk-backend.example"))
            .addConverterFactory(GsonConverterFactory.create())
            .client(instance(tag = "s3"))
            .build()
            .create(S3Api::class.java)
    }
}
