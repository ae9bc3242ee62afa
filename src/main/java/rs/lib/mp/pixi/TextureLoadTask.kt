package rs.lib.mp.pixi

import rs.lib.mp.task.Task2

/** A task that loads the pixels of [texture] (or creates the texture). */
abstract class TextureLoadTask : Task2() {
    var texture: Texture? = null
    var filter = 0
    var extraHeight = 0

    fun requireTexture(): Texture = checkNotNull(texture) { "No texture, task=$name" }

    /** Makes the load task of a texture given to it beforehand. */
    abstract class Builder {
        abstract fun create(): TextureLoadTask
    }

    /** Makes the load task of the texture it belongs to. */
    abstract class Factory {
        abstract fun create(): TextureLoadTask
    }
}

/** A texture load that ends with the pixels on the GPU (here: on the stand-in texture). */
abstract class GlTextureLoadTask : TextureLoadTask()

/** Debug switches of the display engine. */
object PixiDebug {
    @JvmField
    var enabled = false
}

object PixiUtils {
    /** The scale of art made for density level [level] (1 mdpi .. 4 xxxhdpi) on this screen. */
    @JvmStatic
    fun densityScale(level: Int): Float = android.content.res.Resources.getSystem().displayMetrics.density / level
}
