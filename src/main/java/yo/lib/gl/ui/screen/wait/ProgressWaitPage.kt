/*
 * A waiting page that shows a location title, the current temperature and weather icon, a fixed
 * caption, and a progress bar with the running task's label. The listeners are built once in init.
 * doAttach hooks them to the moment model, the location and the screen task, and doDetach unhooks
 * them. doTaskChange moves the two task listeners to a new task. Each handler refreshes one piece
 * of the page, and invalidate leads to doLayout, which stacks the title and weather from the
 * middle upward and places the bar, task label and caption up from the bottom edge.
 */
package yo.lib.gl.ui.screen.wait

import m6.Action
import core.DebugLog
import device.DeviceFlags
import display.DisplayInfo as Dimensions
import kotlin.math.floor
import kotlin.math.max
import locale.RtlConfig
import rs.lib.gl.ui.ProgressIndicator
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.getFrames
import rs.lib.mp.task.Task2
import app.font.TextLabel
import yo.lib.gl.ui.weather.WeatherIconControl
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil

class ProgressWaitPage(screen: WaitScreen, locationManager: LocationManager) : WaitScreenPage(screen) {
    private var counter = 0

    /**
     * Created on the first reflectWeather call that has a selected location. It is null until
     * then, and doLayout skips it while it is null.
     */
    private var weatherIcon: WeatherIconControl? = null

    /**
     * Message shown while location info is unavailable.
     */
    var defaultMessage: String = ""
    /**
     * The page owns this location and disposes it in doDispose.
     */
    private var location: Location = Location(locationManager, "progressWaitPage")
    /**
     * Enabled only between doAttach and doDetach, so it works only while the page is on screen.
     */
    private var momentModel: MomentModel = MomentModel(location, "WaitScreen")
    private val titleTxt: TextLabel
    private val weatherContainer: Container
    private val temperatureTxt: TextLabel
    private val yowindowTxt: TextLabel
    private val taskLabelTxt: TextLabel
    private val progressIndicator: ProgressIndicator
    private val onMomentModelChange: EventDispatcher<DataEvent<*>>
    private val onLocationChange: EventDispatcher<Event>
    private val onTaskProgress: EventDispatcher<Event>
    private val onTaskLabelChange: EventDispatcher<Event>

    init {
        titleTxt = TextLabel(screen.mediumFontStyle).apply {
            maxWidth = Dimensions.getScale() * 250
        }
        addChild(titleTxt)
        weatherContainer = Container()
        addChild(weatherContainer)
        temperatureTxt = TextLabel(screen.temperatureFontStyle).apply {
            text = "?"
        }
        weatherContainer.addChild(temperatureTxt)
        yowindowTxt = TextLabel(screen.mediumFontStyle).apply {
            text = RtlConfig.rtl("YoWindow Weather")
            alpha = 0.7f
        }
        addChild(yowindowTxt)
        taskLabelTxt = TextLabel(screen.mediumFontStyle).apply {
            alpha = 0.7f
        }
        addChild(taskLabelTxt)
        progressIndicator = ProgressIndicator().apply {
            color = 0x498cc9
            backgroundColor = 0x1f5d94
            value = 0f
        }
        addChild(progressIndicator)
        interactive = true
        // Runs during construction, and reflectTaskLabel uses checkNotNull on screen.task. The
        // screen must therefore already hold a task when this page is built.
        reflectTaskLabel()

        onMomentModelChange = object : EventDispatcher<DataEvent<*>> {
            override fun onEvent(value: DataEvent<*>) {
                reflectWeather()
            }
        }
        onLocationChange = object : EventDispatcher<Event> {
            override fun onEvent(value: Event) {
                updateTitle()
            }
        }
        onTaskProgress = object : EventDispatcher<Event> {
            override fun onEvent(value: Event) {
                reflectTaskProgress()
            }
        }
        onTaskLabelChange = object : EventDispatcher<Event> {
            override fun onEvent(value: Event) {
                reflectTaskLabel()
                layoutTaskLabel()
            }
        }
    }

    /**
     * Moves only the task label after its text changes, using the bar position from the last
     * doLayout. The 8 * scale gap matches the space doLayout leaves. It needs a stage, which
     * exists only while the page is attached.
     */
    private fun layoutTaskLabel() {
        val stage = checkNotNull(stage)
        val scale = stage.getUiManager().getScale()
        taskLabelTxt.x = floor(width / 2 - (taskLabelTxt.width / 2))
        taskLabelTxt.y = floor(progressIndicator.y - 8 * scale - taskLabelTxt.height)
    }

    private fun reflectTaskLabel() {
        val label = taskLabelTxt
        val defaultText = "${RtlConfig.rtl("Loading")}..."
        // A task with no label shows the localized "Loading..." text.
        label.text = checkNotNull(screen.task).label ?: defaultText
    }

    private fun reflectTaskProgress() {
        val task = screen.task
        // A missing task or a totalUnits of 0 hides the bar. The early return also avoids dividing
        // by zero below.
        val visible = task != null && task.totalUnits != 0
        progressIndicator.visible = visible
        if (!visible) return
        checkNotNull(task)

        var units = task.units.toFloat()
        // Overshooting units are logged and clamped, so the bar never passes 100: units 120 with
        // totalUnits 100 becomes 100.
        if (units > task.totalUnits && task.totalUnits != -1) {
            DebugLog.i("units > totalUnits, units=$units, totalUnits=${task.totalUnits}, task=$task")
            units = task.totalUnits.toFloat()
        }
        // For example, 30 units of 120 gives 25 percent.
        val percent = ((units / task.totalUnits) * 100)
        progressIndicator.percent = percent
    }

    private fun reflectWeather() {
        // With no selected location, the empty temperature text makes doLayout skip the
        // temperature row, and the icon is hidden.
        if (location.id == null) {
            temperatureTxt.text = ""
            weatherIcon?.visible = false
            invalidate()
            return
        }

        // Weather is shown only when the temperature is a number and the weather data has not
        // expired.
        val visible = !momentModel.weather.temperature.value.isNaN() && !momentModel.weather.isExpired
        temperatureTxt.visible = visible
        if (visible) {
            val t = " " + WeatherUtil.formatTemperature(momentModel.weather, false, false)
            temperatureTxt.text = t
        }

        // The icon frames come from the stage UI atlas the first time this runs. The control is
        // then kept and reused.
        val weatherIcon = weatherIcon ?: run {
            val atlas = CoreStage.threadInstance.uiAtlas
            val frames = getFrames(atlas, "weather_icons_large")
            WeatherIconControl(frames).also {
                this.weatherIcon = it
                weatherContainer.addChild(it)
            }
        }
        weatherIcon.visible = visible
        if (visible) {
            weatherIcon.selectWeather(momentModel.weather, momentModel.isNight)
        }

        invalidate()
    }

    private fun updateTitle() {
        val info: LocationInfo? = location.info
        if (info == null) {
            titleTxt.text = RtlConfig.rtl(defaultMessage)
            return
        }
        val title = info.formatTitleWithSubtitle()
        // A stub location shows no title, even when its info has one.
        titleTxt.text = if (location.isStubLocation) "" else {
            title
        }
    }

    /**
     * After subscribing, the current state is pulled in directly, because the listeners fire only
     * on later changes.
     */
    override fun doAttach() {
        invalidate()
        momentModel.setEnabled(true)
        momentModel.onChange.add(onMomentModelChange)
        location.onChange.add(onLocationChange)

        screen.task?.let {
            it.onProgressSignal.add(onTaskProgress)
            it.onLabelChangeSignal.add(onTaskLabelChange)
        }
        reflectTaskProgress()

        updateTitle()
        reflectWeather()
    }

    override fun doDetach() {
        momentModel.onChange.remove(onMomentModelChange)
        location.onChange.remove(onLocationChange)
        // Listeners are removed before the model is disabled, so disabling it does not call back
        // into the page.
        momentModel.setEnabled(false)

        screen.task?.let {
            it.onProgressSignal.remove(onTaskProgress)
            it.onLabelChangeSignal.remove(onTaskLabelChange)
        }
    }

    override fun doDispose() {
        // A page disposed with the screen while its task runs leaves the task's signals.
        detach()
        // detach runs first so the listeners are off the model and location before they are
        // disposed.
        momentModel.dispose()
        location.dispose()
        super.doDispose()
    }

    override fun doLayout() {
        val stage = checkNotNull(stage)
        val scale = stage.getUiManager().getScale()

        val space = 8 * scale
        val titleTxt = titleTxt
        titleTxt.x = floor(width / 2 - (titleTxt.width / 2))
        // Places the title 64 * scale plus one gap above the centre line, but never closer than
        // one gap to the top. For example, height 800, scale 1 and a title 30 high give 400 - 30 -
        // 8 - 64 = 298.
        val titleY = max(space, (height / 2 - (titleTxt.height) - space - 64 * scale))
        titleTxt.y = floor(titleY)
        var y = titleY + titleTxt.height

        var showWeather = true
        // On phones, weather is shown only in portrait orientation. Other devices always show it.
        if (DeviceFlags.isPhone) {
            showWeather = stage.isPortraitOrientation()
        }

        weatherContainer.visible = showWeather

        if (weatherContainer.visible) {
            val temperatureTxt = temperatureTxt
            val temperature = temperatureTxt.text
            // An empty temperature takes no vertical space, so the icon moves up into its place.
            if (temperature != "") {
                temperatureTxt.x = floor(width / 2 - (temperatureTxt.width / 2))
                y += space
                temperatureTxt.y = floor(y)
                y += temperatureTxt.height
            }

            val weatherIcon = weatherIcon
            if (weatherIcon != null && weatherIcon.visible) {
                // Centres the icon for its 1.4 scale, which is set just below.
                weatherIcon.x = floor(width / 2 - weatherIcon.width * 1.4f / 2)
                y += space
                weatherIcon.y = floor(y)
                weatherIcon.scaleX = 1.4f
                weatherIcon.scaleY = 1.4f
                weatherIcon.alpha = 0.8f
                y += weatherIcon.height
            }
        }

        // The bar sits 15 * scale above the bottom edge. It is half the page width and centred by
        // its x of width / 4.
        val progressY = height - 15 * scale
        progressIndicator.x = width / 4
        progressIndicator.y = progressY
        progressIndicator.setSize(width / 2, space)

        val taskLabelTxt = taskLabelTxt
        // The task label and then the caption are stacked upward from the bar, one gap apart. This
        // is independent of the y reached by the weather rows above.
        y = progressY - taskLabelTxt.height - space
        taskLabelTxt.x = floor(width / 2 - (taskLabelTxt.width / 2))
        taskLabelTxt.y = floor(y)

        val yowindowTxt = yowindowTxt
        y = y - yowindowTxt.height - space
        yowindowTxt.x = floor(width / 2 - (yowindowTxt.width / 2))
        yowindowTxt.y = floor(y)
    }

    /**
     * The progress and label listeners move from the old task to the new one; the bar then shows
     * the new task, or hides if there is none.
     */
    override fun doTaskChange(newTask: Task2?, oldTask: Task2?) {
        var it = oldTask
        it?.onProgressSignal?.remove(onTaskProgress)
        it?.onLabelChangeSignal?.remove(onTaskLabelChange)
        it = newTask
        it?.onProgressSignal?.add(onTaskProgress)
        it?.onLabelChangeSignal?.add(onTaskLabelChange)
        reflectTaskProgress()
        // The label is refreshed only for a non-null task, because reflectTaskLabel requires one.
        // With no task, the old label text stays while the bar hides.
        if (newTask != null) reflectTaskLabel()

        invalidate()
    }

    /**
     * Reset location info.
     */
    fun resetLocation() {
        location.reset()
    }

    /**
     * The title and weather are refreshed in the callback, after the selection has finished.
     */
    fun selectLocation(id: String) {
        location.select(id, object : Action {
            override fun run() {
                updateTitle()
                reflectWeather()
            }
        })
    }
}
