package http

import okhttp3.OkHttpClient

/** The process-wide OkHttp client, built by the host once the model has loaded. */
object HttpHolder {
    @JvmField
    var httpClient: OkHttpClient? = null

    /** The shared client, or a plain one while the host has not built it yet. */
    @JvmStatic
    fun requireClient(): OkHttpClient = httpClient ?: OkHttpClient().also { httpClient = it }
}
