package app.report

/** Whether users can report the current weather from the HUD (the host or a test turns it off). */
object ReportWeatherSupport {
    @JvmField
    var enabled = true

    @JvmStatic
    fun isEnabled() = enabled
}
