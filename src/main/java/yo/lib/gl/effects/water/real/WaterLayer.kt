package yo.lib.gl.effects.water.real

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureFactory
import rs.lib.mp.task.Task2
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.WaterConfig
import java.io.File
import java.util.EnumMap

/**
 * Water over a photo landscape: where the water mask is set, the photo and the [reflection] are
 * drawn rippled by the normal map, with waves from the wave animation data. It keeps the textures
 * and animation it is given; the drawing is the renderer's.
 */
class WaterLayer(@JvmField val landscapeView: LandscapeView) : DisplayObjectContainer() {
    enum class TextureType { RIPPLE, FOAM, NOISE, ICE }

    /** The view's water: its horizon line and reflection shift, and the normal map's file. */
    class Config(water: WaterConfig?) {
        @JvmField var horizonLevel = water?.horizonLevel ?: Float.NaN
        @JvmField var reflectionShift = water?.reflectionShift ?: 0f
        /** The normal map in the downloaded "normal" folder. */
        @JvmField var normals = "normals.png"
    }

    @JvmField val config = Config(landscapeView.info.manifest.water)
    var photoTexture: Texture? = null
    var waterMaskTexture: Texture? = null
    var reflection: LandscapeReflection? = null
    var showSSS = true
    var showBeach = false
    var showDeepWater = false
    var showLocalFoam = true
    var showGlobalFoam = true
    var showFoamShadow = false
    var showInteractiveWater = false
    var showSnow = false
    private val textures = EnumMap<TextureType, Texture>(TextureType::class.java)
    /** The frames of the wave animation, in order. */
    var waveFrames: List<String> = emptyList()
        private set
    var isPreloaded = false
        private set

    init {
        name = "water"
    }

    fun getTexture(type: TextureType): Texture? = textures[type]

    /** Loads the picture at [path] as the [type] texture (in place of the one before). */
    fun loadTexture(type: TextureType, path: String) {
        val task = TextureFactory.createTextureTask(landscapeView.renderer, path, null)
        task.onFinishCallback = Task2.OnFinishCallback {
            val t = task.texture ?: return@OnFinishCallback
            if (isDisposed || !task.isSuccess) {
                t.dispose()
                return@OnFinishCallback
            }
            textures.put(type, t)?.dispose()
        }
        task.start()
    }

    /** Reads the wave animation: the pictures of the folder [path], by name. */
    fun loadGeoWavesAnimationData(path: String) {
        waveFrames = File(path).listFiles()?.filter { it.isFile }?.map { it.path }?.sorted() ?: emptyList()
    }

    fun afterPreload() {
        isPreloaded = true
    }

    override fun doDispose() {
        for (t in textures.values) t.dispose()
        textures.clear()
        reflection = null
        super.doDispose()
    }
}
