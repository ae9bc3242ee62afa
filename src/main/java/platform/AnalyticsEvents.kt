package platform

/** Names of analytics events logged from several places. */
object AnalyticsEvents {
    const val RATE = "rate"
}
