package deskclock

/** The content authority under which the in-app alarm clock publishes its alarms. */
object DeskClockProvider {
    @JvmStatic
    var authority: String? = null
        private set

    @JvmStatic
    fun init(authority: String) {
        this.authority = authority
    }
}
