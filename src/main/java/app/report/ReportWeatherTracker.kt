package app.report

/** Remembers where the last weather report was started from (e.g. "reportWeatherButton"). */
object ReportWeatherTracker {
    @JvmStatic
    var source: String? = null
        private set

    @JvmStatic
    fun trackSource(source: String) {
        this.source = source
    }
}
