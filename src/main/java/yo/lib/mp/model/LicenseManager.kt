/*
 * Decides whether the app runs unlimited and how old its trial is, and fires onChange when the
 * unlimited flag flips or the trial restarts. start should run after billingModel is assigned: it
 * subscribes to subscription changes and computes the first value through updateUnlimited. The
 * trial start round-trips through readJson and writeJson as a GMT string, and isTrial measures its
 * age against TRIAL_DAYS.
 */
package yo.lib.mp.model

import kotlinx.serialization.json.JsonElement
import platform.Platform
import time.TimeUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventSignal
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.location.LocationInfoCollection

class LicenseManager {
    @JvmField
    var billingModel: IBillingModel? = null
    @JvmField
    var onChange = EventSignal<Any>()
    var isUnlimited = false
    var trialStartGmt: Long = 0

    fun isNoAdsPurchased(): Boolean {
        return isUnlimited
    }

    fun isFree(): Boolean {
        return !isUnlimited
    }

    fun allNativeLandscapesAllowed(): Boolean {
        // The answer follows the home location's own time zone, so the same instant can give
        // different results for different home locations.
        val locationInfo = LocationInfoCollection.get(YoModel.locationManager.resolveHomeId())
        val dateTime = TimeUtil.getLocalTime(locationInfo.getTimeZone())
        return locationInfo.isNotableDate(dateTime, 4)
    }

    fun getLimitedDaysCount(): Int {
        return -1
    }

    private fun findTrialAgeDays(): Long {
        // A NaN start means no trial was recorded; -1 makes isTrial return false.
        if (TimeUtil.isNaN(this.trialStartGmt)) {
            return -1
        }

        val now = TimeUtil.nowGmt()
        return TimeUtil.daysBetween(now, this.trialStartGmt)
    }

    fun isSubscriptionPowered(): Boolean {
        return (YoModel.edition == Edition.FREE)
            && ((YoModel.store == Store.PLAY_STORE) || (YoModel.store == Store.BETA) || YoModel.store == Store.HUAWEI)
    }

    val isTrial: Boolean
        get() {
            var ageDays = findTrialAgeDays()
            if (ageDays < 0) return false

            // Remaining days: with an age of 3 this gives 7 - 3 = 4 and a trial; an age of 7 gives
            // 0 and still counts; an age of 8 gives -1 and ends it.
            ageDays = TRIAL_DAYS - ageDays
            return (ageDays >= 0)
        }

    fun start() {
        val billingModel = this.billingModel
        billingModel?.onSubscriptionChange?.add(object: EventDispatcher<Event> {
            override fun onEvent(e: Event) {
                updateUnlimited()
            }
        })

        this.updateUnlimited()
    }

    fun updateUnlimited() {
        var unlimited = (YoModel.edition === Edition.UNLIMITED)
        if (!unlimited) {
            // The edition is checked first, so billingModel is only needed for non-UNLIMITED
            // editions; there checkNotNull throws if it was never set.
            unlimited = checkNotNull(billingModel).isUnlimitedSubscribed
        }

        // Returning on an unchanged value keeps repeated subscription events from dispatching
        // duplicate change events.
        if (this.isUnlimited === unlimited) {
            return
        }

        this.isUnlimited = unlimited

        this.onChange.dispatch(Event("change"))
    }

    fun readJson(json: JsonElement) {
        trialStartGmt = TimeUtil.parseGmt(JsonUtil.getString(json, "trialStartGmt"))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        // Serialisation is required to run off the UI thread.
        Platform.get().assertNotUiThread()
        JsonUtil.setString(map, "trialStartGmt", TimeUtil.formatGmt(trialStartGmt))
    }

    fun resetTrialStart() {
        trialStartGmt = TimeUtil.nowGmt()
        onChange.dispatch(Event("change"))
    }

    companion object {
        const val TRIAL_DAYS = 7
        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT = 3
    }
}
