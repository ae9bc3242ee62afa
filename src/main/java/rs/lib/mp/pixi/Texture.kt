package rs.lib.mp.pixi

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal

/**
 * A texture: either a whole GPU texture of [width] x [height] pixels, registered with a
 * [TextureManager], or a [region] of another texture ([baseTexture]). No GPU is used here: a
 * texture is created when bound or uploaded, and counts its memory.
 */
open class Texture {
    var manager: TextureManager? = null
        private set
    val renderer: Renderer?
        get() = manager?.renderer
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
    var dataType = 0
    var bytesPerPixel = 4
    var target = 0
    var textureId = 0
    var memorySize = 0
    var isCreated = false
    var isRegistered = false
    var extraHeight = 0
    var contentHeight = 0
    var sampleSize = 1
    var keepAspectRatio = false
    var isDisposed = false
        private set
    val onChange = EventSignal<Event>()

    constructor(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    constructor(manager: TextureManager, filter: Int) {
        this.manager = manager
        this.filter = filter
        manager.register(this)
    }

    constructor(manager: TextureManager, filter: Int, wrap: Int, mipmap: Int, type: Int, flags: Int) : this(manager, filter) {
        this.wrap = wrap
        this.mipmap = mipmap
        this.type = type
        this.flags = flags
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
        if (!isCreated) buildGlTexture()
    }

    open fun buildGlTexture() {
        isCreated = true
        memorySize = width * height * bytesPerPixel
        manager?.let { it.usedMemory += memorySize }
    }

    open fun upload() {
        if (!isCreated) buildGlTexture()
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
            manager?.let { it.usedMemory -= memorySize }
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
        manager?.unregister(this)
        isCreated = false
    }

    override fun toString() = "Texture(${name ?: ""} ${width}x$height)"
}
