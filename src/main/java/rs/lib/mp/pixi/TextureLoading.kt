package rs.lib.mp.pixi

import android.graphics.BitmapFactory
import org.json.JSONObject
import platform.Platform
import rs.lib.mp.RsError
import rs.lib.mp.task.Task2
import java.io.IOException

/** Reads an asset of the app, or null when it is missing. */
internal fun readAsset(path: String): ByteArray? = try {
    Platform.getContext().assets.open(path).use { it.readBytes() }
} catch (e: IOException) {
    null
}

/**
 * A texture made from a picture, as a task: [texture] is there once it has succeeded. The picture
 * is decoded off the renderer's thread; the texture is made on it.
 */
open class BaseTexture : Task2() {
    var texture: Texture? = null
    var filter = 0

    /** Makes the same texture task again (when the texture must be loaded anew). */
    abstract class BaseTextureFactory {
        abstract fun create(): BaseTexture
    }

    fun requireTexture(): Texture = checkNotNull(texture) { "texture is not loaded" }

    override fun doStart() {}

    /** Decodes [bytes] (off this thread) and makes the texture on the renderer's thread. */
    protected fun makeTexture(renderer: Renderer, path: String, bytes: () -> ByteArray?) =
        decodeTexture(this, renderer, path, bytes) { texture = it }

    override fun doDispose() {
        texture?.let { if (!it.isDisposed) it.dispose() }
        texture = null
    }
}

/**
 * Decodes a picture's size off the task's thread and makes (or fills) its texture on the renderer's
 * thread; the GL upload is the renderer's.
 */
internal fun decodeTexture(task: Task2, renderer: Renderer, path: String, bytes: () -> ByteArray?, into: Texture? = null, filter: Int = 0, result: (Texture) -> Unit) {
    Thread {
        val data = try { bytes() } catch (e: Exception) { null }
        val opts = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
        data?.let { BitmapFactory.decodeByteArray(it, 0, it.size, opts) }
        renderer.threadController.post {
            if (task.isFinished) return@post
            if (data == null || opts.outWidth <= 0) {
                task.errorFinish(RsError("error", "picture missing: $path"))
                return@post
            }
            val t = into ?: Texture(renderer.textureManager, filter)
            t.name = path
            t.width = opts.outWidth
            t.height = opts.outHeight
            result(t)
            task.done()
        }
    }.start()
}

/** A texture from a picture among the app's assets. */
class AssetTexture(private val renderer: Renderer, @JvmField val path: String) : BaseTexture() {
    init {
        name = "AssetTexture, $path"
    }

    override fun doStart() = makeTexture(renderer, path) { readAsset(path) }
}

/** Loads a picture file into [texture] (a new one when null). */
class FileTextureLoadTask(private val renderer: Renderer, private val path: String, private val into: Texture?) : TextureLoadTask() {
    init {
        name = "FileTextureLoadTask, $path"
    }

    override fun doStart() = decodeTexture(this, renderer, path, { java.io.File(path).takeIf { it.isFile }?.readBytes() }, into, filter) { texture = it }
}

object TextureFactory {
    @JvmStatic
    fun createTexture(renderer: Renderer, path: String): BaseTexture = AssetTexture(renderer, path)

    @JvmStatic
    fun createTextureTask(renderer: Renderer, path: String, texture: Texture?): TextureLoadTask = FileTextureLoadTask(renderer, path, texture)
}

/**
 * An atlas from the assets: the picture [path].png and its frames [path].json
 * ({"frames": {name: {x, y, w, h}}}), drawn at [scale].
 */
open class AtlasTask(
    @JvmField val renderer: Renderer, @JvmField val path: String, @JvmField val size: Int, scale: Int
) : Task2() {
    constructor(renderer: Renderer, path: String, scale: Int) : this(renderer, path, 0, scale)

    var scale = scale.toFloat()
    var pixelSize = size
    private var atlas: Atlas? = null
    private val picture = AssetTexture(renderer, "$path.png")

    init {
        name = "AtlasTask, $path"
    }

    fun getAtlas(): Atlas? = atlas

    override fun doStart() {
        picture.onFinishCallback = Task2.OnFinishCallback {
            if (!picture.isSuccess) {
                errorFinish(picture.error ?: RsError("error", "atlas missing: $path"))
                return@OnFinishCallback
            }
            val a = Atlas(picture.requireTexture())
            val frames = readAsset("$path.json")?.let { JSONObject(String(it)).optJSONObject("frames") }
            frames?.keys()?.forEach { k ->
                val f = frames.getJSONObject(k)
                a.addFrame(k, Rectangle(f.getDouble("x").toFloat(), f.getDouble("y").toFloat(), f.getDouble("w").toFloat(), f.getDouble("h").toFloat()))
            }
            atlas = a
            done()
        }
        picture.start()
    }

    override fun doDispose() {
        atlas?.dispose()
        atlas = null
    }
}

/** An atlas whose frames also build display objects by name ([spriteTree]). */
open class AtlasFramesTask(renderer: Renderer, path: String, scale: Int) : AtlasTask(renderer, path, 0, scale) {
    val spriteTree: SpriteTree?
        get() = getAtlas()?.let { SpriteTree(it) }
}

class AtlasFramesLoadTask(renderer: Renderer, path: String, scale: Int) : AtlasFramesTask(renderer, path, scale)

/**
 * Builds display objects from an atlas: the object [name] holds a sprite for each frame named
 * "name/child" (named child), or is the frame's sprite when there is no such frame.
 */
class SpriteTree(@JvmField val atlas: Atlas) {
    fun createSprite(name: String): Sprite = atlas.createSprite(name)

    fun buildDisplayObject(name: String): DisplayObject {
        val parts = atlas.frameNames.filter { it.startsWith("$name/") }
        if (parts.isEmpty()) return atlas.createSprite(name)
        val c = DisplayObjectContainer()
        c.name = name
        for (f in parts) c.addChild(atlas.createSprite(f).also { it.name = f.substring(name.length + 1) })
        return c
    }
}
