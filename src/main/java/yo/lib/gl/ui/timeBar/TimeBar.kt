/*
 * Lays out a strip for the moment's local day, or for that day and the next when the width allows.
 * A time layer of hour labels, a weather layer and a temperature layer are stacked top down, with
 * a cursor drawn above them. getXForTime and getTimeForX map local time to x and back over the
 * width minus the side margins, and every layer and the cursor place themselves with them. Moment
 * changes only invalidate the bar, so positions are recomputed in doLayout. A touch down or move
 * on the bar sets the moment's local time from the touch x and applies it.
 */
package yo.lib.gl.ui.timeBar

import app.font.TextLabel
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Control
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.time.Moment
import text.FontStyle
import time.TimeUtil
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.floor

/**
 * Today (and, when wide enough, tomorrow) as a strip: hour labels, weather icons and temperatures
 * along local time, with a cursor at the moment's time. Touching or dragging moves the moment.
 */
class TimeBar(private val momentModel: MomentModel) : Control() {
    @JvmField
    var sideMargin = 0f
    @JvmField
    var gap = 0f
    @JvmField
    val cursor = Cursor()
    private val timeLayer = TimeLayer()
    private val temperatureLayer = TemperatureLayer()
    private val weatherLayer: WeatherLayer
    private var todaySkin: DisplayObject? = null
    private var tomorrowSkin: DisplayObject? = null
    private var separatorSkin: DisplayObject? = null
    private val momentListener = EventListener<Any?> { invalidate() }
    private val motionListener = EventListener<RsMotionEvent> { onTouch(it) }

    init {
        name = "TimeBar"
        isInteractive = true
        addChild(timeLayer)
        // Takes the bar itself, so it is built in init. The order of the adds puts it above the
        // time layer and below the temperatures and the cursor.
        weatherLayer = WeatherLayer(this)
        addChild(weatherLayer)
        addChild(temperatureLayer)
        addChild(cursor)
    }

    fun getMoment(): Moment = momentModel.moment

    fun getLocation(): Location = momentModel.location

    fun getTimeLayer(): TimeLayer = timeLayer

    fun getTemperatureLayer(): TemperatureLayer = temperatureLayer

    fun getWeatherLayer(): WeatherLayer = weatherLayer

    /** Tomorrow fits when each hour still gets 8 dp. */
    fun isTomorrowVisible(): Boolean {
        val stage = stage ?: return false
        // With a stage, two days need 48 hours of 8 dp each. At density 2 that is 768 px of usable
        // width, so a bar 800 wide with margins of 10 leaves 780 and shows tomorrow. Without a
        // stage the result is false.
        return width - 2 * sideMargin >= 48 * 8 * stage.uiManager.getDensity()
    }

    private fun dayCount() = if (isTomorrowVisible()) 2 else 1

    private fun rangeStart(): Long = getMoment().getLocalDay()

    /** x of a local time; the strip spans the moment's local day (and the next one when visible). */
    fun getXForTime(localTime: Long): Float {
        val w = width - 2 * sideMargin
        // The fraction of the shown span is scaled by the usable width. With one day, 1000 px
        // usable and a margin of 20, 06:00 of the day maps to 20 + 0.25 × 1000 = 270.
        return sideMargin + (localTime - rangeStart()).toFloat() / (TimeUtil.DAY * dayCount()) * w
    }

    fun getTimeForX(x: Float): Long {
        val w = width - 2 * sideMargin
        // A bar with no usable width maps every x to the start of the day instead of dividing by
        // zero.
        if (w <= 0) return rangeStart()
        return rangeStart() + ((x - sideMargin) / w * TimeUtil.DAY * dayCount()).toLong()
    }

    fun setTodaySkin(value: DisplayObject?) = replaceSkin(todaySkin, value).also { todaySkin = value }

    fun setTomorrowSkin(value: DisplayObject?) = replaceSkin(tomorrowSkin, value).also { tomorrowSkin = value }

    fun setSeparatorSkin(value: DisplayObject?) = replaceSkin(separatorSkin, value).also { separatorSkin = value }

    private fun replaceSkin(old: DisplayObject?, value: DisplayObject?) {
        if (old != null) removeChild(old)
        if (value != null) addChildAt(value, 0)
        invalidate()
    }

    private fun onTouch(e: RsMotionEvent) {
        // Only down and move events change the moment; other events return before being consumed.
        if (!(e.isDown || e.isMove)) return
        val p = globalToLocal(rs.lib.mp.pixi.Point(e.x, e.y))
        var t = getTimeForX(p.x)
        // This is the last millisecond of the shown span. With one day the time is clamped into
        // start..start + DAY − 1, so dragging past the right edge stays on the same day.
        val dayEnd = rangeStart() + TimeUtil.DAY * dayCount() - 1
        t = t.coerceIn(rangeStart(), dayEnd)
        getMoment().setLocalTime(t)
        getMoment().apply()
        e.consumed = true
    }

    override fun doStageAdded() {
        super.doStageAdded()
        getMoment().onChange.add(momentListener)
        onMotion.add(motionListener)
    }

    override fun doStageRemoved() {
        getMoment().onChange.remove(momentListener)
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    override fun doLayout() {
        val stage = stage ?: return
        val w = width
        val h = height
        // x1 is the boundary between today and tomorrow. With one day shown it falls at width −
        // sideMargin, so the today skin reaches that point.
        val x1 = getXForTime(rangeStart() + TimeUtil.DAY)
        todaySkin?.let { it.setX(0f); it.setY(0f); it.setSize(floor(x1), h) }
        // The tomorrow skin runs from past the separator gap to the right edge of the bar. It is
        // hidden together with the separator when only today fits.
        tomorrowSkin?.let { it.isVisible = isTomorrowVisible(); it.setX(floor(x1) + gap); it.setY(0f); it.setSize(w - floor(x1) - gap, h) }
        separatorSkin?.let { it.isVisible = isTomorrowVisible(); it.setX(floor(x1)); it.setY(0f); it.setSize(gap, h) }
        timeLayer.setWidth(w)
        timeLayer.layoutFor(this)
        weatherLayer.setWidth(w)
        weatherLayer.setY(timeLayer.height)
        weatherLayer.validate()
        temperatureLayer.setWidth(w)
        temperatureLayer.setY(weatherLayer.y + weatherLayer.height)
        temperatureLayer.layoutFor(this)
        cursor.setX(floor(getXForTime(getMoment().getLocalTimeMs())))
        cursor.layout(h, stage.uiManager.getDensity())
    }

    /** Hour labels every 3 hours over the stripe. */
    class TimeLayer : Control() {
        var fontStyle: FontStyle? = null
        private var stripe: DisplayObject? = null
        private val labels = ArrayList<TextLabel>()

        fun setStripe(value: DisplayObject) {
            stripe?.let { removeChild(it) }
            stripe = value
            addChildAt(value, 0)
        }

        internal fun layoutFor(bar: TimeBar) {
            val style = fontStyle ?: return
            stripe?.setSize(bar.width - 2 * bar.sideMargin, height)
            stripe?.setX(bar.sideMargin)
            val start = bar.rangeStart()
            // There are labels every 3 hours: 8 per day, 16 over two days. Labels are added as
            // needed and never removed, and surplus ones are hidden when the bar drops back to one
            // day.
            val n = 8 * bar.dayCount()
            while (labels.size < n) TextLabel(style).also { labels.add(it); addChild(it) }
            for (i in labels.indices) {
                val label = labels[i]
                label.isVisible = i < n
                if (i >= n) continue
                // Label i sits at start + 3i hours, so i = 5 marks 15:00 of the first day and i =
                // 9 marks 03:00 of the next.
                val t = start + i * 3 * TimeUtil.HOUR
                label.setText(TimeUtil.hours(t).toString())
                label.setX(floor(bar.getXForTime(t)))
                label.setY(floor(height / 2 - label.height / 2))
            }
        }
    }

    /** The forecast temperature every 6 hours. */
    class TemperatureLayer : Control() {
        var fontStyle: FontStyle? = null
        private val labels = ArrayList<TextLabel>()

        internal fun layoutFor(bar: TimeBar) {
            val style = fontStyle ?: return
            val forecast = bar.getLocation().weather.forecast
            val start = bar.rangeStart()
            val tz = bar.getMoment().getTimeZone()
            // There are four slots per day, at 3, 9, 15 and 21 h, the middle of each 6-hour block.
            // A slot shows only when the forecast has an interval for it, looked up in GMT through
            // the moment's time zone.
            val n = 4 * bar.dayCount()
            while (labels.size < n) TextLabel(style).also { labels.add(it); addChild(it) }
            for (i in labels.indices) {
                val label = labels[i]
                val t = start + (i * 6 + 3) * TimeUtil.HOUR
                val interval = if (i < n) forecast.findForecastIntervalForGmt(TimeUtil.localToGmt(t, tz)) else null
                label.isVisible = interval != null
                if (interval == null) continue
                label.setText(WeatherUtil.formatTemperature(interval.getWeather(), false, false))
                label.setX(floor(bar.getXForTime(t) - label.width / 2))
            }
        }
    }

    /** The moment's marker: a body with shadow, dot and glow; it fades while the HUD swipes. */
    class Cursor : rs.lib.mp.pixi.Container() {
        private var body: Sprite? = null
        var shadow: Sprite? = null
            set(value) = swap(field, value).also { field = value }
        var dot: Sprite? = null
            set(value) = swap(field, value).also { field = value }
        var glow: Sprite? = null
            set(value) = swap(field, value).also { field = value }

        fun setBody(value: Sprite) = swap(body, value).also { body = value }

        private fun swap(old: DisplayObject?, value: DisplayObject?) {
            if (old != null) removeChild(old)
            if (value != null) addChild(value)
        }

        /** 0 shows the cursor, 1 hides it. */
        fun setAlphaPhase(phase: Float) {
            // The phase is clamped first, so 0.3 gives alpha 0.7 and values outside 0..1 act as
            // the ends.
            alpha = 1 - phase.coerceIn(0f, 1f)
        }

        internal fun layout(barHeight: Float, density: Float) {
            for (o in listOfNotNull(glow, shadow, body, dot)) {
                o.setX(-o.width / 2)
            }
            body?.setHeight(barHeight)
            // The dot sits 4 density units above the bottom of the bar. At density 2 on a bar 60
            // high, its y is 52.
            dot?.setY(barHeight - 4 * density)
        }
    }
}
