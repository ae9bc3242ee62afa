package device

import android.content.Context
import android.content.res.Configuration
import display.DisplayInfo
import platform.Platform

/**
 * What kind of device this is (phone, tablet, TV; screen size class), read from the resources when the
 * class is first used and again by [init]. Fields are plain so Java and Kotlin read them alike.
 */
object DeviceFlags {
    @JvmField var isPhone = true
    @JvmField var isTablet = false
    @JvmField var isMobile = true
    @JvmField var isTv = false
    @JvmField var isSmallScreen = false
    @JvmField var isLargeScreen = false
    @JvmField var isXLargeScreen = false
    /** Density class of the screen, see [DisplayInfo.getLevel]. */
    @JvmField var dpiIndex = 1
    /** Running under instrumentation or a unit test runner. */
    @JvmField var isTestRun = false
    /** Background work through WorkManager (else alarms). */
    @JvmField var useWorkManager = true
    @JvmField var hasDayOutline = true
    @JvmField var showLocationsInLandscape = false
    /** Padding around glyphs in the font atlas, in dp. */
    @JvmField var glyphPadding = 2f

    init {
        try {
            update(Platform.getContext())
        } catch (e: Exception) {
            // no application yet: the defaults stand until init()
        }
    }

    /** Reads the flags again; [testRun] marks a test run. */
    @JvmStatic
    fun init(testRun: Boolean) {
        isTestRun = testRun || isTestRun
        update(Platform.getContext())
    }

    private fun update(context: Context) {
        val config = context.resources.configuration
        val size = config.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        isSmallScreen = size == Configuration.SCREENLAYOUT_SIZE_SMALL
        isLargeScreen = size >= Configuration.SCREENLAYOUT_SIZE_LARGE
        isXLargeScreen = size == Configuration.SCREENLAYOUT_SIZE_XLARGE
        isTv = (config.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION
        isTablet = !isTv && config.smallestScreenWidthDp >= 600
        isPhone = !isTv && !isTablet
        isMobile = !isTv
        showLocationsInLandscape = isTablet
        dpiIndex = DisplayInfo.levelOf(context.resources.displayMetrics.density)
        isTestRun = isTestRun || "robolectric" == android.os.Build.FINGERPRINT
        DeviceInfo.isPhone = isPhone
        DeviceInfo.isTablet = isTablet
        DeviceInfo.isNarrow = config.screenWidthDp < 400
        DeviceInfo.showInfoFlow = !isSmallScreen
    }

    /** Screen size in px. */
    @JvmStatic
    val screenWidth: Int
        get() = Platform.getContext().resources.displayMetrics.widthPixels
    @JvmStatic
    val screenHeight: Int
        get() = Platform.getContext().resources.displayMetrics.heightPixels

    @JvmStatic fun screenWidth() = screenWidth
    @JvmStatic fun screenHeight() = screenHeight
}

/** The device and its system; the screen fields are set with [DeviceFlags]. */
object DeviceInfo {
    @JvmField val osName = "Android " + android.os.Build.VERSION.RELEASE
    @JvmField val sdkVersion = android.os.Build.VERSION.SDK_INT
    @JvmField var isPhone = true
    @JvmField var isTablet = false
    /** A narrow screen: a phone held upright. */
    @JvmField var isNarrow = true
    /** The info flow panel has room (not on small screens). */
    @JvmField var showInfoFlow = true
}
