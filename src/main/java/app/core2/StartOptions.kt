package app.core2

/** How the main screen was asked to start: a location to open first, and whether a splash ad may show. */
class StartOptions {
    @JvmField
    var startLocationId: String? = null
    @JvmField
    var splashAllowed = true
}
