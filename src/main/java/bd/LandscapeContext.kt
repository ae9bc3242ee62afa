package bd

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.time.Moment
import time.Ticker
import yo.lib.mp.model.location.moment.MomentModelDelta
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/** What changed in the landscape context since the previous change event. */
class LandscapeContextDelta {
    @JvmField var reset = false
    @JvmField var silent = false
    @JvmField var lightChanged = false
    val isLightChanged: Boolean
        get() = lightChanged
    @JvmField var viewChanged = false
    @JvmField var weatherChanged = false
    @JvmField var timeChanged = false
    /** What changed in the moment shown, when it did. */
    @JvmField var moment: MomentModelDelta? = null
}

class LandscapeOptions {
    @JvmField var reducedMotion = false
    @JvmField var effects = true
    fun isReducedMotion() = reducedMotion
    fun effectsEnabled() = effects
}

/** Whether the user may drive the landscape by touch. */
class LandscapeController {
    var isEnabled = true
        private set
    fun setEnabled(b: Boolean) { isEnabled = b }
}

class Sun { @JvmField var elevation = 90.0 }
class SunMoonState { @JvmField val sun = Sun() }
class Astro { @JvmField val sunMoonState = SunMoonState() }
class LandscapeModel { @JvmField val astro = Astro() }

/** Light colour of the scene, from the sun elevation. */
class Light {
    @JvmField var color = 0xffffff
    fun isDark() = color and 0xff < 0x80
}

class Air {
    @JvmField var color = 0xb8c8d8
    @JvmField var visibilityMeters = 20000f
    fun visibility() = visibilityMeters
}

/**
 * State shared by the landscape on screen and its parts: the stage, options, time and place, the
 * light they give, and [changeSignal], which carries a [LandscapeContextDelta] in a [DeltaEvent].
 */
class LandscapeContext(@JvmField val stage: Stage) {
    val renderer: Renderer
        get() = stage.renderer
    @JvmField val options = LandscapeOptions()
    @JvmField val controller = LandscapeController()
    @JvmField val model = LandscapeModel()
    @JvmField val light = Light()
    @JvmField val air = Air()
    @JvmField val changeSignal = EventSignal<Event>()
    /** Frame clock of the landscape's animations; runs while the context plays. */
    @JvmField val ticker = Ticker()
    @JvmField var isPreview = false
    @JvmField var isLandscapeLoaded = false
    @JvmField var isParallaxAllowed = true
    @JvmField var isAnimated = true
    var isPlay = false
        private set
    var isDisposed = false
        private set

    /** The time the landscape shows; a change of it recomputes the light. */
    @JvmField val moment = Moment()
    /** The place the landscape shows (degrees). */
    var latitude = 51.5
        private set
    var longitude = 0.0
        private set

    val gmt: Long
        get() = moment.getTime()
    val timeZoneOffsetMinutes: Int
        get() = Math.round(moment.getTimeZone() * 60)

    /** Local time of day in hours, 0 until 24. */
    val localHour: Float
        get() = Math.floorMod(moment.getLocalTimeMs(), 86400000L) / 3600000f

    init {
        moment.onChange.add(EventListener {
            val delta = LandscapeContextDelta()
            delta.timeChanged = true
            // the view shown (by day or the night one) follows the moment
            delta.viewChanged = true
            delta.moment = MomentModelDelta().also { it.moment = true; it.astro = true }
            update(delta)
        })
    }

    fun environment() = model.astro

    fun setPlay(b: Boolean) {
        if (isPlay == b) return
        isPlay = b
        if (b) ticker.start() else ticker.stop()
    }

    /** Moves the landscape to another time and place; listeners hear of it through [moment]. */
    fun setTime(gmt: Long, timeZoneOffsetMinutes: Int, latitude: Double = this.latitude, longitude: Double = this.longitude) {
        this.latitude = latitude
        this.longitude = longitude
        moment.setTimeZone(timeZoneOffsetMinutes / 60f)
        moment.setGmt(gmt)
        moment.apply()
    }

    fun update(delta: LandscapeContextDelta = LandscapeContextDelta().also { it.reset = true }) {
        val elevation = sunElevation(gmt, latitude, longitude)
        model.astro.sunMoonState.sun.elevation = elevation
        val c = lightColor(elevation)
        if (c != light.color) {
            light.color = c
            delta.lightChanged = true
        }
        changeSignal.dispatch(DeltaEvent("change", delta))
    }

    fun dispose() {
        isDisposed = true
        ticker.stop()
        moment.dispose()
        changeSignal.removeAll()
    }

    /** The local day the landscape shows, for its notable dates. */
    @JvmField val calendar = LandscapeCalendar(moment)
    /** Snow falling over the landscape on notable days, when requested. */
    @JvmField val snowfall = Snowfall()

    /** Snow can fall outside the tropics. */
    fun canSnow() = Math.abs(latitude) > 23.44

    companion object {
        /** Sun elevation in degrees (low-precision solar position, good to about a degree). */
        @JvmStatic
        fun sunElevation(gmt: Long, latitude: Double, longitude: Double): Double {
            val d = gmt / 86400000.0 - 10957.5 // days since J2000
            val g = Math.toRadians((357.529 + 0.98560028 * d) % 360)
            val q = (280.459 + 0.98564736 * d) % 360
            val l = Math.toRadians(q + 1.915 * sin(g) + 0.020 * sin(2 * g))
            val e = Math.toRadians(23.439 - 0.00000036 * d)
            val decl = asin(sin(e) * sin(l))
            val ra = Math.atan2(cos(e) * sin(l), cos(l))
            val gmst = Math.toRadians((280.46061837 + 360.98564736629 * d) % 360)
            val h = gmst + Math.toRadians(longitude) - ra
            val lat = Math.toRadians(latitude)
            return Math.toDegrees(asin(sin(lat) * sin(decl) + cos(lat) * cos(decl) * cos(h)))
        }

        /** White by day, warm at sunset, dark blue at night. */
        @JvmStatic
        fun lightColor(elevation: Double): Int {
            if (elevation >= 10) return 0xffffff
            if (elevation <= -6) return 0x303850
            val t = ((elevation + 6) / 16).toFloat()
            fun mix(a: Int, b: Int) = (a + (b - a) * t).toInt()
            return (mix(0x30, 0xff) shl 16) or (mix(0x38, 0xf0) shl 8) or mix(0x50, 0xe0)
        }

        /**
         * Fills a colour transform (r, g, b multipliers then offsets) with the light, blended toward
         * the air colour with distance.
         */
        @JvmStatic
        fun updateColorTransform(context: LandscapeContext, ct: FloatArray, distance: Float) {
            val fog = min(1f, max(0f, distance / max(1f, context.air.visibility())))
            val lc = context.light.color
            val ac = context.air.color
            for (i in 0..2) {
                val shift = 16 - 8 * i
                val l = (lc shr shift and 0xff) / 255f
                val a = (ac shr shift and 0xff) / 255f
                ct[i] = l * (1 - fog)
                if (ct.size > i + 4) ct[i + 4] = a * l * fog
            }
            if (ct.size > 3) ct[3] = 1f
        }
    }
}

/** Whether the landscape shows falling snow (requested on notable days). */
class Snowfall {
    var isRequested = false
        private set

    fun setRequested(b: Boolean) {
        isRequested = b
    }
}

class LandscapeCalendar(moment: Moment) {
    @JvmField val day = LandscapeDay(moment)
}

class LandscapeDay(private val moment: Moment) {
    /** Kind 4: the New Year season, 20 December to 10 January of the local date shown. */
    fun isNotableDate(kind: Int): Boolean {
        if (kind != 4) return false
        val c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"))
        c.timeInMillis = moment.getLocalTimeMs()
        val day = c.get(java.util.Calendar.DAY_OF_MONTH)
        return when (c.get(java.util.Calendar.MONTH)) {
            java.util.Calendar.DECEMBER -> day >= 20
            java.util.Calendar.JANUARY -> day <= 10
            else -> false
        }
    }
}
