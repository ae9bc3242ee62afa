package rs.lib.mp.pixi

/** Names of the density levels, 0 (ldpi) .. 5 (xxxhdpi), as art folders and reports name them. */
class Dpi {
    companion object {
        val ids = arrayOf("ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi")
    }
}
