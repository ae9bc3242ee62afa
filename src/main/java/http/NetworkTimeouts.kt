package http

/** Timeouts of the shared HTTP client, in milliseconds. */
object NetworkTimeouts {
    @JvmField
    var connectTimeoutMs = 15000L
    @JvmField
    var readTimeoutMs = 30000L
    @JvmField
    var writeTimeoutMs = 30000L
}
