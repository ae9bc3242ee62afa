package options

import settings.Prefs

/**
 * When guides and promos (by name) are shown next: a next time (-1 = never), a repeat delay or interval,
 * a launch count they are due at, a counter, and whether the user dismissed them.
 */
object GuideOptions {
    private fun k(name: String, what: String) = "promo_${name}_$what"

    @JvmStatic fun getNextTime(name: String) = OptionValues.getLong(k(name, "next_time"))
    @JvmStatic fun setNextTime(name: String, t: Long) = OptionValues.putLong(k(name, "next_time"), t)
    @JvmStatic fun getRepeatDelay(name: String) = OptionValues.getLong(k(name, "delay"))
    @JvmStatic fun setRepeatDelay(name: String, ms: Long) = OptionValues.putLong(k(name, "delay"), ms)
    @JvmStatic fun getInterval(name: String) = getRepeatDelay(name)
    @JvmStatic fun setInterval(name: String, ms: Long) = setRepeatDelay(name, ms)
    @JvmStatic fun markShown(name: String) = OptionValues.putInt(k(name, "shown"), getShownCount(name) + 1)
    @JvmStatic fun getShownCount(name: String) = OptionValues.getInt(k(name, "shown"))
    @JvmStatic fun isShown(name: String) = getShownCount(name) > 0
    @JvmStatic fun isDismissed(name: String) = OptionValues.getBoolean(k(name, "dismissed"))
    @JvmStatic fun setDismissed(name: String, b: Boolean) = OptionValues.setBoolean(k(name, "dismissed"), b)

    /**
     * The launch count at which the promo is due (0 = now), or -1 while its next time is never (-1)
     * or still to come: a promo that was shown waits for the reminder it set.
     */
    @JvmStatic fun getDueLaunchCount(name: String): Int {
        val next = getNextTime(name)
        if (next == -1L || next > time.TimeUtil.now()) return -1
        return OptionValues.getInt(k(name, "due_launch"))
    }

    /** Due again [n] launches from now, whatever its next time was. */
    @JvmStatic fun setDueAfterLaunches(name: String, n: Int) {
        setNextTime(name, 0)
        OptionValues.putInt(k(name, "due_launch"), Prefs.getLaunchCount() + n)
    }
    @JvmStatic fun getCounter(name: String) = OptionValues.getInt(k(name, "counter"))
    @JvmStatic fun setCounter(name: String, n: Int) = OptionValues.putInt(k(name, "counter"), n)

    @JvmStatic fun getSaleCycleStart() = OptionValues.getLong("sale_cycle_start")
    @JvmStatic fun setSaleCycleStart(t: Long) = OptionValues.putLong("sale_cycle_start", t)
    @JvmStatic fun isStoreGuideEnabled() = OptionValues.getBoolean("store_guide", true)

    /** A landscape offer (by name) is not made again once offered. */
    @JvmStatic fun markLandscapeOffered(landscape: String) = setDismissed(landscape, true)
    @JvmStatic fun isLandscapeOffered(landscape: String) = isDismissed(landscape)
    @JvmStatic fun isOpenAnyLandscapeOfferShown() = OptionValues.getBoolean("open_any_landscape_offered")
    @JvmStatic fun setOpenAnyLandscapeOffered(b: Boolean) = OptionValues.setBoolean("open_any_landscape_offered", b)
}
