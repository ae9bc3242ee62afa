package rs.lib.mp.pixi

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/**
 * A texture: either a whole GPU texture of [width] x [height] pixels, registered with a
 * [TextureManager], or a [region] of another texture ([baseTexture]). No GPU is used here: a
 * texture is created when bound or uploaded, and counts its memory.
 */
open class Texture {
    private var textureManager: TextureManager? = null

    /** The manager of this texture, or of the one it is a region of. */
    val manager: TextureManager
        get() = checkNotNull(textureManager ?: baseTexture?.textureManager) { "Texture without a manager, name=$name" }
    val renderer: Renderer
        get() = manager.renderer

    /** Makes the task loading the pixels of this texture. */
    var loadTaskFactory: TextureLoadTask.Factory? = null
    /** Makes a fresh source of this texture (a base texture factory). */
    var textureFactory: Any? = null
    private var loadTaskBuilder: TextureLoadTask.Builder? = null

    fun setLoadTaskBuilder(builder: TextureLoadTask.Builder?) {
        loadTaskBuilder = builder
    }

    /** The task loading this texture's pixels: from the builder given, else the factory. */
    fun createLoadTask(): TextureLoadTask? = loadTaskBuilder?.create() ?: loadTaskFactory?.create()
    var baseTexture: Texture? = null
        private set
    var region: Rectangle? = null
        private set

    var name: String? = null
    var width = 0
    var height = 0
    var filter = 0
    var wrap = 0
    var mipmap = 0
    var type = 0
    var flags = 0
    var format = 0
    /** GL_UNSIGNED_BYTE */
    var dataType = 0x1401
    var bytesPerPixel = 4
    /** GL_TEXTURE_2D */
    var target = 0x0DE1
    var textureId = 0
    var memorySize = 0
    var isCreated = false
    var isRegistered = false
    var extraHeight = 0
    var contentHeight = 0
    var sampleSize = 1
    var keepAspectRatio = false
    /** The pixels to upload when the GL texture is built. */
    var data: gl.TextureData? = null
    var isDisposed = false
        private set
    val onChange = EventSignal<Event>()

    constructor(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    constructor(manager: TextureManager, filter: Int) {
        textureManager = manager
        this.filter = filter
        manager.register(this)
    }

    constructor(manager: TextureManager, filter: Int, wrap: Int, mipmap: Int, type: Int, flags: Int) : this(manager, filter) {
        this.wrap = wrap
        this.mipmap = mipmap
        this.type = type
        this.flags = flags
    }

    /** A texture made from [image]: its size, format and pixels. */
    constructor(manager: TextureManager, filter: Int, wrap: Int, mipmap: Int, image: gl.ImageData, flags: Int) : this(manager, filter, wrap, mipmap, 0, flags) {
        width = image.width
        height = image.height
        format = image.format
        data = image.data
    }

    /** A region of [base], in its pixels. */
    constructor(base: Texture, region: Rectangle) {
        baseTexture = base
        this.region = region
        width = region.width.toInt()
        height = region.height.toInt()
    }

    fun width() = width
    fun height() = height

    fun setFiltering(value: Int) {
        filter = value
    }

    fun setDebugName(value: String?) {
        name = value
    }

    /** The whole texture this one draws from. */
    val root: Texture
        get() = baseTexture?.root ?: this

    open fun isReady(): Boolean = !isDisposed && (baseTexture?.isReady() ?: true)
    open fun isBindable(): Boolean = isReady()

    open fun bind(unit: Int) {
        val base = baseTexture
        if (base != null) return base.bind(unit)
        check(!isDisposed) { "Texture disposed, name=$name" }
        if (!isCreated && buildGlTexture()) isCreated = true
    }

    /** Makes the GL texture; false when it can't be made yet (no pixels). */
    open fun buildGlTexture(): Boolean {
        isCreated = true
        memorySize = width * height * bytesPerPixel
        textureManager?.let { it.usedMemory += memorySize }
        return true
    }

    /** Whether the CPU copy of the pixels is dropped once they are on the GPU. */
    open val isMobileBitmapDisposeEnabled: Boolean
        get() = false

    open fun upload() {
        if (!isCreated && buildGlTexture()) isCreated = true
        invalidate()
    }

    open fun applyParameters() {
    }

    open fun check() {
    }

    open fun resize(width: Int, height: Int) {
        if (this.width == width && this.height == height) return
        this.width = width
        this.height = height
        if (isCreated) {
            textureManager?.let { it.usedMemory -= memorySize }
            isCreated = false
            buildGlTexture()
        }
        invalidate()
    }

    /** The pixels changed. */
    open fun invalidate() {
        onChange.dispatch(Event("change"))
    }

    open fun dispose() {
        if (isDisposed) return
        isDisposed = true
        textureManager?.unregister(this)
        isCreated = false
    }

    override fun toString() = "Texture(${name ?: ""} ${width}x$height)"
}
