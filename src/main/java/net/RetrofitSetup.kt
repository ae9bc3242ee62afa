/*
 * Holds one lazily built OkHttp client shared by every create() call. It has a 10 s connect
 * timeout and a 20 s read timeout, and it rewrites each request's URL through
 * ServerSettings.resolve.
 */
package net

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import yo.lib.mp.model.server.ServerSettings

/** The HTTP client of the program's web APIs. */
object RetrofitSetup {
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
            .addInterceptor { it.proceed(it.request().newBuilder().url(ServerSettings.resolve(it.request().url.toString())).build()) }
            .build()
    }

    @JvmStatic
    fun create(): OkHttpClient = client
}
