/*
 * Builds and shows the main screen's overflow popup menu and dispatches its clicks. open()
 * rebuilds the item list from build flags, remote config, the current location, license state and
 * wallpaper support. It hands that same list to an adapter inside a PopupWindow, and
 * handleItemClick later indexes into it by row position, so the list and the shown rows must stay
 * in step. Header buttons go through onClick instead. attach() must run before the debug or
 * surprise menus open and before video capture can be posted; it also starts tracking cloud cover
 * on the app's thread and publishes it to the main thread through setCloudy.
 */
package app.landscape.organizer

import android.annotation.SuppressLint
import android.app.WallpaperInfo
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.widget.Adapter
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast
import app.core.YoHost
import base.Category
import device.DeviceFlags
import platform.Logger
import common.Analytics
import common.BuildConfig
import m6.ErrorReporter
import platform.Platform
import locale.RtlConfig
import c6.IntentLauncher
import popup.PopupUtil
import promo.RadarPromo
import purchase.BuyHelper
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import settings.Prefs
import settings.DevFlags
import settings.StoreFlags
import rs.lib.mp.thread.ThreadController
import time.TimeUtil
import tracking.Profiler
import util.RandomUtil
import yo.activity.MainActivity
import yo.app.R
import yo.host.ui.alarm.AlarmListActivity
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationId

@SuppressLint("RtlHardcoded")
class OverflowMenuController(
    private val fragment: MainFragment,
) : View.OnClickListener {
    /**
     * Both are lateinit and created in attach(), so opening the debug item or the surprise button
     * before attach() throws UninitializedPropertyAccessException.
     */
    private lateinit var debugMenuController: DebugMenuController
    private lateinit var surpriseMenuController: SurpriseMenuController
    /**
     * App thread controller set by attach() and cleared by detach(); null means detached, and
     * posted work checks it before doing anything.
     */
    private var task: ThreadController? = null
    private var popupWindow: PopupWindow? = null
    /**
     * Last orientation seen by configListener; it starts at 0, so the first configuration event
     * always differs and is recorded.
     */
    private var orientation = 0
    /**
     * True only while storeListener is registered on the moment model.
     */
    private var listening = false
    private var cloudy = false
    /**
     * Shared with the adapter created in open(), so handleItemClick can map a row position
     * straight to an item.
     */
    private val items = ArrayList<OverflowMenuItem>()

    /**
     * Clears and refills items; the order of the adds is the order of the rows, and the ids given
     * here are the ones handleItemClick matches.
     */
    private fun buildItems() {
        val orientation = fragment.requireActivity().resources.configuration.orientation
        val remoteConfig = YoHost.getInstance().remoteConfig
        items.clear()
        // Developer rows carry an emoji in iconText and pass -1 where other rows pass a drawable.
        if (BuildConfig.isDebug || DevFlags.isEnabled()) {
            var testItem = OverflowMenuItem(101, -1, "Test")
            testItem.iconText = "🚀"
            items.add(testItem)
        }
        if (DevFlags.isEnabled() || BuildConfig.isDebug) {
            var item = OverflowMenuItem(102, -1, "Debug")
            item.iconText = "🍞"
            items.add(item)
        }
        // Store-shot and video capture rows each need a developer build plus their own mode flag.
        if (BuildConfig.isDeveloper) {
            if (BuildConfig.isStoreShotMode) {
                val item = OverflowMenuItem(
                    14, -1, RtlConfig.translate("Store shots")
                )
                items.add(item)
            }
            if (BuildConfig.isVideoCaptureMode) {
                val item = OverflowMenuItem(
                    15, -1, RtlConfig.translate("Video capture")
                )
                items.add(item)
            }
        }
        // Locations appear in this menu only in landscape and only when the device flag allows it.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && DeviceFlags.showLocationsInLandscape) {
            val locationsItem = OverflowMenuItem(
                21,
                R.drawable.ic_location_city_grey_24dp,
                RtlConfig.translate("Locations")
            )
            items.add(locationsItem)
        }
        if (remoteConfig.getBooleanParameter("show_landscape_menu_item")) {
            val thumbItem = OverflowMenuItem(
                17, R.drawable.ic_landscape_gray600_24dp, RtlConfig.translate("Landscape")
            )
            items.add(thumbItem)
        }
        val weatherItem = OverflowMenuItem(
            20, R.drawable.ic_cloud_queue_grey_24dp, RtlConfig.translate("Weather")
        )
        items.add(weatherItem)
        var isUsa = false
        val locationInfo = fragment.mainLocationInfo
        if (locationInfo != null) {
            isUsa = locationInfo.isUsa()
        }
        // The radar row is on for USA locations or when the remote flag is set, but the store
        // check below turns it off in every case. Example: a non-USA location with the flag on
        // gets the row, while an Amazon build never does.
        var isRadarEnabled = isUsa
        if (remoteConfig.getBooleanParameter("foreca_radar_enabled")) {
            isRadarEnabled = true
        }
        val store = YoModel.store
        if (store === Store.AMAZON) {
            isRadarEnabled = false
        }
        val mapItem: OverflowMenuItem
        var icon = R.drawable.ic_map_grey600_24dp
        var label = RtlConfig.translate("Map")
        // Icon and label switch to radar for a USA or radar-country location; otherwise the same
        // row reads Map. For example, a location outside the radar list with the remote flag on
        // shows Map.
        if (isUsa || locationInfo != null && LocationConstants.isForecaRadarCountry(locationInfo.countryId)) {
            icon = R.drawable.ic_radar_grey600_24dp
            label = RtlConfig.translate("Radar")
        }
        if (isRadarEnabled) {
            mapItem = OverflowMenuItem(12, icon, label)
            items.add(mapItem)
        }
        var title = RtlConfig.translate("Options")
        // If translation returns the key unchanged, the English label Settings is used instead of
        // Options.
        if ("Options" == title) {
          title = "Settings"
        }
        val settingsItem =
            OverflowMenuItem(1, R.drawable.ic_settings_vector_grey600_24dp, title)
        items.add(settingsItem)
        val shareItem = OverflowMenuItem(2, R.drawable.ic_share_grey600_24dp,
            RtlConfig.translate("Share"))
        items.add(shareItem)

        // wallpaper support
        var canSetWallpaper: Boolean
        var isActiveWallpaper = false
        // The wallpaper row is considered only on API 16 and up and outside the Amazon store.
        if (Build.VERSION.SDK_INT >= 16 && YoModel.store !== Store.AMAZON) {
            val manager = WallpaperManager.getInstance(fragment.lifecycleActivity)
            if (manager != null) {
                var wallpaperInfo: WallpaperInfo? = null
                try {
                    wallpaperInfo = manager.wallpaperInfo
                } catch (tr: Exception) {
                    // wallpaper info stays unknown
                }
                // The app's wallpaper counts as active only if the system reports its service and
                // the host also says it is running; an exception while reading wallpaperInfo
                // leaves it inactive.
                if (wallpaperInfo != null && "yo.wallpaper.Wallpaper" == wallpaperInfo.serviceName && YoHost.getInstance().isWallpaperRunning) {
                    isActiveWallpaper = true
                }

                val wallpaperComponent = ComponentName(
                    fragment.requireActivity().packageName, "yo.wallpaper.Wallpaper"
                )
                // Checks whether some activity can handle the live-wallpaper picker preset to this
                // app's wallpaper service.
                val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, wallpaperComponent)
                val canResolve = IntentLauncher.canResolve(
                    fragment.requireActivity(), intent
                )
                canSetWallpaper = !isActiveWallpaper && canResolve
                // These newer API checks can only turn the row off, and any exception they throw
                // also hides it.
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        val isSetWallpaperAllowed = manager.isSetWallpaperAllowed
                        if (!isSetWallpaperAllowed) {
                            canSetWallpaper = false
                        }
                    }
                    if (Build.VERSION.SDK_INT >= 23) {
                        val isWallpaperSupported = manager.isWallpaperSupported
                        if (!isWallpaperSupported) {
                            canSetWallpaper = false
                        }
                    }
                } catch (exception: Exception) {
                    canSetWallpaper = false
                }
                if (canSetWallpaper) {
                    items.add(
                        OverflowMenuItem(
                            5,
                            R.drawable.ic_now_wallpaper_grey600_24dp,
                            RtlConfig.translate("Set As Wallpaper")
                        )
                    )
                }
            }
        }
        if (!YoModel.avoidStoreLinking) {
            // The row stays until a tap calls markRated, unless the always-shown flag keeps it.
            if (StoreFlags.isRateAlwaysShown() || !Prefs.isRated()) {
                items.add(
                    OverflowMenuItem(
                        10, R.drawable.ic_heart_outline_grey600_24dp, RtlConfig.translate("Rate YoWindow")
                    )
                )
            }
        }
        items.add(
            OverflowMenuItem(
                11, R.drawable.ic_ambulance, RtlConfig.translate("Problem?")
            )
        )
        val licenseManager = YoModel.licenseManager
        // Only free users outside a trial see the buy row, and never in store-shot or video
        // capture mode.
        val isLicenseTypeLimited = licenseManager.isFree() && !licenseManager.isTrial && !BuildConfig.isStoreShotMode && !BuildConfig.isVideoCaptureMode
        if (isLicenseTypeLimited) {
            val labels = arrayOf("No limits!", "Remove limitations", "Remove ads", "Get Full Version")
            // One label is picked at random per rebuild. The untranslated text is kept as the
            // analytics label, so clicks group by source string across locales.
            val random = RandomUtil.randomIndex(labels)
            val label2 = labels[random]
            val buyItem = OverflowMenuItem(
                18, 2, R.drawable.ic_yowindow_circle_icon,
                RtlConfig.translate(label2)
            )
            buyItem.setAnalyticsLabel(label2)
            val salePercent = remoteConfig.salePercent
            // A nonzero sale percent adds a badge and highlight; for example, 30 gives the
            // translated form of Sale! 30% off, and the click then opens the sale screen.
            if (salePercent != 0L) {
                buyItem.badgeText = RtlConfig.translateFormat("Sale! {0}% off", "" + salePercent)
                buyItem.setBackgroundColor(4281313536L)
                buyItem.setTextColor(4294967295L)
                buyItem.isHighlighted = true
            }
            items.add(buyItem)
        }
        val overflowText = remoteConfig.getStringParameter("overflow_notification_text")
        // Empty or null text skips the row.
        if ("" != overflowText && overflowText != null) {
            val isAd = !remoteConfig.getBooleanParameter("overflow_notification_not_ad")
            // ads are offered to free users only
            if (!isAd || licenseManager.isFree()) {
                // Ads get type 2 and other notices type 0.
                val item =
                    OverflowMenuItem(
                        16,
                        if (isAd) 2 else 0,
                        R.drawable.ic_yowindow_24,
                        RtlConfig.translate(overflowText)
                    )
                items.add(item)
            }
        }
    }

    /**
     * Declared before init so it is already initialized when init registers it, because Kotlin
     * runs property initializers and init blocks in source order. A real orientation change closes
     * any open popup.
     */
    private val configListener = object : EventDispatcher<Configuration> {
        override fun onEvent(e: Configuration) {
            if (orientation != e.orientation) {
                orientation = e.orientation
                if (popupWindow != null) {
                    closePopup()
                }
            }
        }
    }

    /**
     * Registration happens at construction, while detach() is what removes it.
     */
    init {
        fragment.mainActivity.onConfigurationChanged.add(configListener)
    }

    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id -> handleItemClick(parent, view, position, id) }

    /**
     * Clearing popupWindow is what lets open() show a new popup. updateSystemUi runs on every
     * call, even when nothing was open, and this is also reached from the dismiss listener.
     */
    private fun closePopup() {
        popupWindow?.dismiss()
        popupWindow = null
        fragment.updateSystemUi()
    }

    /**
     * Resolves the home location to a city id, strips it, and returns a fixed chat link for three
     * ids; any other result, including null, gives null.
     */
    private fun getChatUrl(): String? {
        val app = fragment.appController
        val homeId = app.glModel.location.mainResolvedId
        val cityId = YoHost.getInstance().model.locationManager.resolveCityId(homeId)
        val locationId = LocationId.stripGnOrNull(cityId)
        if ("498817" == locationId) return "https://chat.example/join/group-one"
        if ("524901" == locationId) return "https://chat.example/join/group-two"
        if ("703448" == locationId) return "https://chat.example/join/group-three"
        return null
    }

    private fun handleItemClick(
        parent: AdapterView<*>?, view: View?, position: Int, rowId: Long
    ) {
        val remoteConfig = YoHost.getInstance().remoteConfig

        // items of type 1 are not clickable
        val item = items[position]
        if (item.type == 1) {
            return
        }
        val licenseManager = YoModel.licenseManager
        val id = item.id
        val app = fragment.appController
        // Unlimited, trial and developer builds open the radar at once; everyone else goes through
        // the promo with its day countdown.
        if (id == 12) {
            if (licenseManager.isUnlimited || licenseManager.isTrial || BuildConfig.isDeveloper) fragment.openRadar()
            else {
                val now = TimeUtil.now()
                var startTime = Prefs.getRadarPromoStartTime()
                if (BuildConfig.isDebug) {
                    Prefs.setRadarPromoDaysLeft(0)
                }
                var daysLeft = Prefs.getRadarPromoDaysLeft()
                // A day is taken off only when days remain, a start time is stored, and the day
                // count between it and now is nonzero. For example, 3 days left with a start time
                // yesterday stores 2. The start time itself is written only when the promo closes.
                if (daysLeft != 0 && TimeUtil.daysBetween(startTime, now) != 0L) {
                    if (startTime != 0L) {
                        daysLeft--
                        Prefs.setRadarPromoDaysLeft(daysLeft)
                    }
                }
                val promo = RadarPromo(
                    fragment,
                    RtlConfig.translate("Radar") + "/" + RtlConfig.translate("Map"),
                    RtlConfig.translate("See where rain and clouds are moving."), 3
                )
                promo.setImage(R.drawable.radar_preview)
                promo.setLink(
                    "http://images.example/img/forever/radar_preview", "ru"
                )
                promo.setCancelable(false)
                promo.setDaysLeft(daysLeft)
                // A negative count is reported with its value but still passed to the promo.
                if (daysLeft < 0) {
                    ErrorReporter.setCustomKey("daysLeft", daysLeft)
                    ErrorReporter.logException(Exception("daysLeft < 0"))
                }
                val isDebug = BuildConfig.isDebug
                if (isDebug) {
                    startTime = 0L
                }
                // The promo blocks while days remain outside debug, or when the start time is
                // invalid. A blocking promo is shown only if more than 30 minutes have passed: 2
                // days left and a start 10 minutes ago (600000 ms) shows nothing, while 0 days
                // with a valid start shows it at once.
                val isBlocking = daysLeft > 0 && !isDebug || !TimeUtil.isValidTime(startTime)
                // 1.8E6 ms is 30 minutes
                if (!isBlocking || now - startTime > 1.8E6) {
                    promo.show()
                }
                // Closing stores now as the new start time, which drives both the day count and
                // the 30-minute window on the next tap, then opens the radar.
                promo.setOnClose {
                    Prefs.setRadarPromoStartTime(now)
                    getFragment().openRadar()
                }
            }
        }
        if (id == 14) {
            app.requireDataController().openStoreShots()
        }
        if (id == 15) {
            // Runs only while attached and is posted to the app thread held in task.
            if (task != null) {
                task!!.post {
                    app.videoCapture.start()
                }
            }
        }
        if (id == 17) {
            val bundle = HashMap<String, String>()
            bundle["name"] = "menu_open_landscape"
            Analytics.logEvent(Category.ACTION, bundle)
            fragment.landscapeOrganizer.openLandscapeOrganizer(null, null)
        }
        if (id == 20) {
            fragment.openWeatherSettings()
        }
        if (id == 21) {
            fragment.openLocationSearch()
        }
        if (id == 22) {
            openChat()
        }
        if (id == 1) {
            fragment.openOptionsActivity()
        }
        if (id == 2) {
            shareApp()
        }
        if (id == 4) {
            updateWeather()
        }
        if (id == 5) {
            val bundle = HashMap<String, String>()
            bundle["name"] = "menu_open_wallpaper"
            Analytics.logEvent(Category.ACTION, bundle)
            fragment.showLiveWallpaperChooser()
        }
        if (id == 10) {
            val bundle = HashMap<String, String>()
            bundle["name"] = "menu_rate"
            Analytics.logEvent(Category.ACTION, bundle)
            // Marked rated before either path, so the next buildItems omits the row unless it is
            // always shown.
            Prefs.markRated()
            val canRate = remoteConfig.getBooleanParameter("five_star_trick")
            // This path closes the popup itself before it returns early.
            if (!canRate) {
                fragment.requestReview()
                closePopup()
                return
            } else fragment.ratingController.show()
        }
        if (id == 11) {
            fragment.reportProblem()
        }
        if (id == 101) {
            fragment.widgetBridge.runTest()
        }
        if (id == 102) {
            debugMenuController.open()
        }
        // With a sale running this opens the sale screen without the buy analytics event;
        // otherwise it logs the chosen label and opens the purchase screen.
        if (id == 18) {
            if (remoteConfig.salePercent != 0L) {
                BuyHelper.showSale(fragment.requireActivity(), false)
            } else {
                val map = HashMap<String, String>()
                map["label"] = item.getAnalyticsLabel() ?: ""
                Analytics.logEvent("menu_buy_unlimited_click", map)
                BuyHelper.showPurchase(fragment.requireActivity(), 0)
            }
        }
        // Opens the remotely configured link; if no app can handle it, a translated error toast is
        // shown. A null url only closes the popup.
        if (id == 16) {
            val url = remoteConfig.getStringParameter("overflow_notification_url")
            if (url != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                try {
                    getMainActivity().startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(getMainActivity(), RtlConfig.translate("Error"), Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Every branch except the early-return rate path reaches this close.
        closePopup()
    }

    /**
     * Sends plain text holding the app's store listing link, built from its package name, through
     * the system chooser.
     */
    private fun shareApp() {
        val bundle = HashMap<String, String>()
        bundle["name"] = "menu_share"
        Analytics.logEvent(Category.ACTION, bundle)

        val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + fragment.requireContext().packageName)
        fragment.startActivity(Intent.createChooser(intent, RtlConfig.translate("Share")))
    }

    /**
     * Must run after construction and before the debug or surprise menus are opened.
     */
    fun attach() {
        val app = fragment.appController
        debugMenuController = DebugMenuController(app)
        surpriseMenuController = SurpriseMenuController(this)
        val task = app.threadController
        // this.task is assigned before posting, so a null task in the block means detach() already
        // ran and the block does nothing. listening is set just before the weather listener is
        // added, so detach() removes only a listener that was actually added.
        this.task = task
        task.post {
            if (this.task?.isDisposed != false) return@post
            this.updateCloudCover()
            this.listening = true
            app.glModel.locationModel.momentModel.onChange.add(storeListener)
        }
    }

    /**
     * Removes the configuration listener added in init, and the weather listener only if it was
     * added.
     */
    fun detach() {
        fragment.mainActivity.onConfigurationChanged.remove(configListener)
        if (listening) {
            listening = false
            fragment.appController.glModel.locationModel.momentModel.onChange.remove(storeListener)
        }
        this.task = null
    }

    /**
     * Also used by the header refresh button; it logs, records analytics, and asks the app
     * controller to reload weather.
     */
    private fun updateWeather() {
        Logger.info("OverflowMenuController.onUpdateWeather()")
        val bundle: MutableMap<String, String> = HashMap()
        bundle["name"] = "menu_update_weather"
        Analytics.logEvent(Category.ACTION, bundle)
        val app = fragment.appController
        app.reloadWeather()
    }

    /**
     * Runs on any dismissal, including outside touches, so popupWindow is reset either way.
     */
    private fun onPopupDismissed() {
        closePopup()
    }

    /**
     * A missing link is reported as an exception and nothing opens.
     */
    private fun openChat() {
        val chatUrl = getChatUrl()
        if (chatUrl == null) {
            ErrorReporter.logException(IllegalStateException("chat url is null"))
            return
        }
        IntentLauncher.openUrl(chatUrl)
    }

    fun getMainActivity(): MainActivity {
        return fragment.mainActivity
    }

    fun isCloudy(): Boolean {
        return cloudy
    }

    /**
     * Handles the header buttons of the popup layout; each closes the popup before acting, and
     * other view ids are ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.refresh -> {
                closePopup()
                updateWeather()
            }
            R.id.alarm -> {
                closePopup()
                openAlarmSettings()
            }
            R.id.surprise -> {
                closePopup()
                surpriseMenuController.open()
            }
        }
    }

    fun openAlarmSettings() {
        Logger.info("OverflowMenuController.onAlarmSettings()")
        AlarmListActivity.open(getMainActivity())
    }

    fun getFragment(): MainFragment {
      return fragment
    }

    /**
     * items is rebuilt on every call, before the already-open check.
     */
    fun open() {
        Logger.info("OverflowMenuController.open()")
        buildItems()
        if (popupWindow != null) {
            Logger.warning("Popup menu is already open")
            return
        }
        // Opening the menu counts as user activity for the idle timer.
        fragment.appController.idleTimer.reset()
        val inflater = fragment.layoutInflater
        val contentView = inflater.inflate(R.layout.overflow_menu_layout, null)
        contentView.findViewById<View>(R.id.refresh).setOnClickListener(this)
        contentView.findViewById<View>(R.id.alarm).setOnClickListener(this)
        contentView.findViewById<View>(R.id.surprise).setOnClickListener(this)
        val listView = contentView.findViewById<ListView>(R.id.overflow_menu_list)
        val adapter = OverflowMenuAdapter(getMainActivity(), this.items)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener

        // popup width
        val maxWidth = measureMaxWidth(fragment.requireActivity(), adapter)
        val params = listView.layoutParams
        params.width = (maxWidth * 1.05f).toInt()

        val popup = PopupWindow(fragment.lifecycleActivity)
        popup.contentView = contentView
        popup.width = 500
        popup.height = 500
        popup.isFocusable = true
        popup.setBackgroundDrawable(fragment.requireActivity().resources.getDrawable(R.drawable.overflow_rect))
        popup.isOutsideTouchable = true
        PopupUtil.setElevation(popup, 8.0f)
        // -2 is WRAP_CONTENT for both sizes, letting the content size the window instead of the
        // fixed 500 set above.
        popup.setWindowLayoutMode(-2, -2)
        popup.setOnDismissListener { onPopupDismissed() }
        val anchorView = fragment.requireActivity().findViewById<View>(R.id.main_content)

        // 4 dp margin
        val margin = (4 * fragment.appController
            .view
            .stage
            .uiManager
            .density).toInt()
        popup.animationStyle = R.style.PopupAnimation

        // The popup sits at the top-right corner, or top-left for RTL. The margin is used as the x
        // and y offsets from that corner, so density 2.0 gives 8 px each way.
        val gravity = Gravity.TOP or if (RtlConfig.isRtl) Gravity.LEFT else Gravity.RIGHT
        try {
            popup.showAtLocation(anchorView, gravity, margin, margin)
            // Assigned only once showing succeeded, so a failed show lets a later open() try
            // again.
            popupWindow = popup
        } catch (throwable: Exception) {
            Logger.error(throwable)
        }
        Profiler.mark()
    }

    fun setCloudy(cloudy: Boolean) {
        this.cloudy = cloudy
    }

    /**
     * Does nothing once detached or once the thread controller is disposed; it reads the sky from
     * the moment model on the calling thread.
     */
    private fun updateCloudCover() {
        val task = task ?: return
        if (task.isDisposed) return
        val clouds = fragment.appController
            .glModel.locationModel.momentModel.weather.sky.clouds.value
        // Only these three sky values count as cloudy; any other value, including null, gives
        // false.
        val cloudy = "partlyCloudy" == clouds || "fair" == clouds || "mostlyCloudy" == clouds
        // The result is handed to the main thread, where isCloudy() reads it.
        Platform.getMainThread().post {
            setCloudy(cloudy)
        }
    }

    /**
     * Declared last but still initialized during construction, before attach() can add it; each
     * moment model change recomputes cloud cover.
     */
    private val storeListener = object : EventDispatcher<Event> {
        override fun onEvent(e: Event) {
            updateCloudCover()
        }
    }

    companion object {
        /**
         * Inflates every row into a throwaway FrameLayout parent to find the widest one.
         */
        fun measureMaxWidth(context: Context, adapter: Adapter): Int {
            val parent = FrameLayout(context)
            var maxWidth = 0
            var view: View? = null
            val count = adapter.count
            for (i in 0 until count) {
                // Reuses the previous row as the convert view, and UNSPECIFIED lets each row
                // report its natural width; an empty adapter returns 0.
                view = adapter.getView(i, view, parent)
                view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val w = view.measuredWidth
                if (w > maxWidth) maxWidth = w
            }
            return maxWidth
        }
    }
}
