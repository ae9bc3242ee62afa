package text

/** A font family and a size in pixels. */
data class FontStyle(val family: String, val size: Int) {
    val textSize: Float
        get() = size.toFloat()
}
