package yo.lib.mp.gl.landscape.parts

import bd.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapeGroup
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import java.util.Calendar
import java.util.TimeZone

/** Season of the landscape's place and time: "winter", "spring", "summer" or "autumn". */
fun seasonOf(part: LandscapePart): String {
    val c = part.context
    val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"))
    cal.timeInMillis = c.gmt + c.timeZoneOffsetMinutes * 60000L
    var month = cal.get(Calendar.MONTH)
    if (c.latitude < 0) month = (month + 6) % 12
    return when (month) {
        11, 0, 1 -> "winter"
        2, 3, 4 -> "spring"
        5, 6, 7 -> "summer"
        else -> "autumn"
    }
}

/** A part that follows the season: redone when the time changes. */
abstract class SeasonalPart(name: String?) : LandscapePart(name) {
    override fun doAttach() = reflectSeason(seasonOf(this))

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.timeChanged || delta.reset) reflectSeason(seasonOf(this))
    }

    protected abstract fun reflectSeason(season: String)
}

/** Art with one page per season (children named after the seasons); shows the current page. */
class SeasonBookPart(name: String) : LandscapeGroup(name) {
    var season: String? = null
        private set

    override fun doAttach() = update()

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.timeChanged || delta.reset) update()
    }

    private fun update() {
        val s = seasonOf(this)
        season = s
        for (page in SEASONS) container.getChildByNameOrNull(page)?.isVisible = page == s
    }

    companion object {
        val SEASONS = arrayOf("winter", "spring", "summer", "autumn")
    }
}

/** A cluster of things (trees, fences) at one distance; with [snowInWinter] its "snow" child shows in winter. */
class ClusterPart(path: String, distance: Float) : SeasonalPart(path) {
    @JvmField var snowInWinter = false

    init {
        this.distance = distance
    }

    override fun reflectSeason(season: String) {
        if (snowInWinter) container.getChildByNameOrNull("snow")?.isVisible = season == "winter"
    }
}

/** The ground between two distances; [flat] when it has no relief. */
class GroundPart(path: String, @JvmField val near: Float, @JvmField val far: Float) : LandscapePart(path) {
    @JvmField var flat = false
}

/** Foreground art (grass, burdocks) from [sourcePath]. */
class ForegroundPart(name: String) : LandscapePart(name) {
    @JvmField var sourcePath: String? = null
}

/** Birds of [birdType] over the art named [treesPath], [vectorHeight] above the ground. */
class BirdsPart(distance: Float, name: String, @JvmField val treesPath: String) : LandscapePart(name) {
    @JvmField var birdType = "crow"
    @JvmField var vectorHeight = 0f

    init {
        this.distance = distance
    }
}

/** A snowman at ([vectorX], [vectorY]), there only in winter. */
class SnowmanPart(name: String) : SeasonalPart(name) {
    @JvmField var vectorX = 0f
    @JvmField var vectorY = 0f

    override fun reflectSeason(season: String) {
        container.isVisible = season == "winter"
        container.x = vectorX * vectorScale
        container.y = vectorY * vectorScale
    }
}

/** Covers a view while its content loads. */
class LandscapeStub(@JvmField val view: LandscapeView) : rs.lib.mp.pixi.DisplayObjectContainer()
