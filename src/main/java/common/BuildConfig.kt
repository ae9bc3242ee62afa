package common

/**
 * Build and debug flags of the program, all writable (tests and the host set them). Release values:
 * every debug, test and special mode is off.
 */
object BuildConfig {
    @JvmField var DEBUG = false
    @JvmField var debug = false
    @JvmField var isDebug = false
    @JvmField var STRICT = false
    @JvmField var strictChecks = false
    @JvmField var TESTING = false
    @JvmField var isTesting = false
    @JvmField var isTest = false
    @JvmField var isUnitTest = false
    @JvmField var isAutoTest = false
    @JvmField var isBeta = false
    @JvmField var isDeveloper = false
    @JvmField var isDevelopment = false
    @JvmField var isStoreShotMode = false
    @JvmField var isScreenshotMode = false
    @JvmField var isVideoCaptureMode = false
    @JvmField var isReviewMode = false
    @JvmField var isTv = false
    @JvmField var verboseLogs = false
    @JvmField var debugLogging = false
    @JvmField var debugToasts = false
    @JvmField var debugGl = false
    @JvmField var debugLayout = false
    @JvmField var disableAnimation = false
    @JvmField var disableDayOutline = false
    @JvmField var IMMERSIVE = true
    @JvmField var CHECK_DATA_LOSS = false
    @JvmField var BACK_HIDES_PANEL = true
    @JvmField var SKIP_EDITION_CHECK = false
    @JvmField var isSignInSupported = false
    @JvmField var skipRewardedVideo = false
    @JvmField var settingsFlag = false
    @JvmField var subscriptionFlag = false
    @JvmField var quickScaleAllowed = true
    @JvmField var embedded = false
    @JvmField var restricted = false
    @JvmField var focusDisabled = false
    @JvmField var isUgcDisabled = false
    @JvmField var isUgcHidden = false
    /** Version code of the first install, set by the host. */
    @JvmField var installVersion = 0
    /** Surface size forced for screenshots; -1 = the view's own (match parent). */
    @JvmField var surfaceWidth = -1
    @JvmField var surfaceHeight = -1
    /** Number of landscape texture loads running now. */
    @JvmField var activeLoadCount = 0
}
