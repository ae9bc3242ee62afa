package yo.lib.mp.model

/** Release flag of the build; the host sets it at start. */
object Version {
    @JvmField
    var RELEASE = false
}
