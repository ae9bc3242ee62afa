package effect

/**
 * A drop shadow for text: colour, alpha and offset in pixels.
 */
class Shadow(var color: Int = 0, var alpha: Float = 0.5f, var dx: Float = 0f, var dy: Float = 1f)
