/*
 * String constants naming analytics events; Category.ACTION is the same value.
 */
package base

/** Names of analytics events. */
object AnalyticsEvents {
    const val ACTION = "action"
    const val RATE = "rate"
    const val GENERIC = "generic"
}

object Category {
    const val ACTION = AnalyticsEvents.ACTION
}
