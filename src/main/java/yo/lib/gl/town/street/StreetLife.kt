package yo.lib.gl.town.street

/** Switches for the people of the town's streets. */
object StreetLife {
    @JvmStatic
    var spawnMen = true
}
