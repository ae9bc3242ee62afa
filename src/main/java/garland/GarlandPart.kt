package garland

import yo.lib.mp.gl.landscape.parts.SeasonalPart

/** A New Year garland on the art named [path], shown in winter. */
class GarlandPart(path: String) : SeasonalPart(path) {
    override fun reflectSeason(season: String) {
        container.isVisible = season == "winter"
    }
}
