package reporting

/** Where error reports and their keys go (the crash reporting service). */
interface CrashLogger {
    fun log(message: String)
    fun setLong(key: String, value: Long)
    fun setBoolean(key: String, value: Boolean)
    fun setInt(key: String, value: Int)
    fun setFloat(key: String, value: Float)
    fun setString(key: String, value: String?)
    fun recordException(exception: Throwable)
}
