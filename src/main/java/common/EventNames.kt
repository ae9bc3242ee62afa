/*
 * Analytics event names; GENERIC is base.AnalyticsEvents.GENERIC under this name.
 */
package common

object EventNames {
    const val GENERIC = base.AnalyticsEvents.GENERIC
}
