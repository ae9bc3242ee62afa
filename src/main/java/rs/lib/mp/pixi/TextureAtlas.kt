package rs.lib.mp.pixi

/**
 * Named frames of one texture. Frames of an animation share a prefix and are numbered
 * ("weather_icon0001" ...); [getFrames] returns them in name order.
 */
open class TextureAtlas(val texture: Texture) {
    private val frames = LinkedHashMap<String, SubTexture>()

    /** This atlas as a tree of symbols that build display objects. */
    val spriteTree: TextureAtlas
        get() = this

    fun addFrame(name: String, region: Rectangle): SubTexture = SubTexture(texture, region, name).also { frames[name] = it }

    val frameNames: Set<String>
        get() = frames.keys

    fun getTexture(name: String): SubTexture? = frames[name]

    fun findFrame(name: String): SubTexture? = frames[name]

    fun requireTexture(name: String): SubTexture = checkNotNull(frames[name]) { "No frame $name in atlas ${texture.name}" }

    fun getFrames(prefix: String): Array<SubTexture> =
        frames.keys.filter { it.startsWith(prefix) }.sorted().map { frames.getValue(it) }.toTypedArray()

    fun createSprite(name: String): Sprite = Sprite(requireTexture(name)).also { it.name = name }

    fun createImage(name: String): Image = Image(requireTexture(name)).also { it.name = name }

    /** A symbol: its frame as a sprite. */
    open fun buildDisplayObject(name: String): DisplayObject = createSprite(name)

    open fun dispose() {
        frames.clear()
        texture.dispose()
    }
}

/** The name most of the callers give [TextureAtlas]. */
open class Atlas(texture: Texture) : TextureAtlas(texture)

/** The frames of the icon strip [name] (cut by IconTexture), or of the frames named with that prefix. */
fun getFrames(atlas: TextureAtlas, name: String): Array<SubTexture> =
    atlas.getTexture(name)?.let { IconTexture(it).getFrame() } ?: atlas.getFrames(name)
