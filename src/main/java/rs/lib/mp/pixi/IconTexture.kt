package rs.lib.mp.pixi

/** The frames of an icon strip: [texture] cut into square cells of its height, left to right. */
class IconTexture(val texture: Texture?) {
    private val frames: Array<SubTexture> by lazy {
        val t = texture ?: return@lazy emptyArray<SubTexture>()
        val side = t.height
        if (side <= 0) return@lazy emptyArray<SubTexture>()
        val base = t.baseTexture ?: t
        val x0 = t.region?.x ?: 0f
        val y0 = t.region?.y ?: 0f
        Array(t.width / side) { SubTexture(base, Rectangle(x0 + it * side, y0, side.toFloat(), side.toFloat()), "${t.name}$it") }
    }

    fun getFrame(): Array<SubTexture> = frames

    fun dispose() {
    }
}
