package net

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The HTTP client of the program's web APIs. */
object RetrofitSetup {
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    }

    @JvmStatic
    fun create(): OkHttpClient = client
}
