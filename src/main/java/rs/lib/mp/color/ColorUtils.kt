package rs.lib.mp.color

/**
 * Colours are 0xRRGGBB ints. A colour transform (DisplayObject.colorTransform) is a FloatArray(4) of
 * multipliers for red, green, blue and alpha (1 = unchanged).
 */
object ColorUtils {
    @JvmStatic fun red(c: Int) = (c shr 16) and 0xff
    @JvmStatic fun green(c: Int) = (c shr 8) and 0xff
    @JvmStatic fun blue(c: Int) = c and 0xff
    @JvmStatic fun rgb(r: Int, g: Int, b: Int) = (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    /** An identity transform. */
    @JvmStatic fun createColorTransform() = floatArrayOf(1f, 1f, 1f, 1f)

    /** Makes [ct] tint by [color] with [alpha]. */
    @JvmStatic
    fun setColorTransform(ct: FloatArray, color: Int, alpha: Float) {
        writeRgb(ct, color)
        ct[3] = alpha
    }

    /** Writes the colour's red, green and blue as 0..1 into [out][0..2]. */
    @JvmStatic
    fun writeRgb(out: FloatArray, color: Int) {
        out[0] = red(color) / 255f
        out[1] = green(color) / 255f
        out[2] = blue(color) / 255f
    }

    /** Mixes [a] and [b]: [t] = 0 gives a, 1 gives b. */
    @JvmStatic
    fun mix(a: Int, b: Int, t: Float) = rgb(
        (red(a) + (red(b) - red(a)) * t).toInt(),
        (green(a) + (green(b) - green(a)) * t).toInt(),
        (blue(a) + (blue(b) - blue(a)) * t).toInt(),
    )
}

class ColorTransform {
    /** Darkens [ct] by [amount] (0..1): its colour multipliers become 1 - amount, alpha 1. */
    fun dim(ct: FloatArray, amount: Float) {
        ct[0] = 1 - amount
        ct[1] = 1 - amount
        ct[2] = 1 - amount
        ct[3] = 1f
    }

    companion object {
        @JvmField val instance = ColorTransform()
    }
}

/** A colour as hue (0..360), saturation and lightness (0..1). */
class HslColor @JvmOverloads constructor(var hue: Float = 0f, var saturation: Float = 0f, var lightness: Float = 0f) {
    fun reset() {
        hue = 0f; saturation = 0f; lightness = 0f
    }

    fun lighten(amount: Float) {
        lightness = (lightness + amount).coerceIn(0f, 1f)
    }

    fun darken(amount: Float) = lighten(-amount)

    fun toRgb() = ColorConverter.toRgb(this)
}

object ColorConverter {
    /** Writes the HSL form of [rgb] into [out] and returns it. */
    @JvmStatic
    fun toHsl(rgb: Int, out: HslColor): HslColor {
        val r = ColorUtils.red(rgb) / 255f
        val g = ColorUtils.green(rgb) / 255f
        val b = ColorUtils.blue(rgb) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val d = max - min
        out.lightness = (max + min) / 2
        out.saturation = if (d == 0f) 0f else d / (1 - Math.abs(2 * out.lightness - 1))
        out.hue = when {
            d == 0f -> 0f
            max == r -> 60 * (((g - b) / d) % 6)
            max == g -> 60 * ((b - r) / d + 2)
            else -> 60 * ((r - g) / d + 4)
        }.let { if (it < 0) it + 360 else it }
        return out
    }

    @JvmStatic
    fun toRgb(c: HslColor): Int {
        val chroma = (1 - Math.abs(2 * c.lightness - 1)) * c.saturation
        val x = chroma * (1 - Math.abs((c.hue / 60) % 2 - 1))
        val m = c.lightness - chroma / 2
        val (r, g, b) = when ((c.hue / 60).toInt() % 6) {
            0 -> Triple(chroma, x, 0f)
            1 -> Triple(x, chroma, 0f)
            2 -> Triple(0f, chroma, x)
            3 -> Triple(0f, x, chroma)
            4 -> Triple(x, 0f, chroma)
            else -> Triple(chroma, 0f, x)
        }
        return ColorUtils.rgb(Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255))
    }
}
