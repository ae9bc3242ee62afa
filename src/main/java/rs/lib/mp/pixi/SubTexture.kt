package rs.lib.mp.pixi

/** A named frame of an atlas: a region of the atlas texture. */
class SubTexture(base: Texture, region: Rectangle, frameName: String?) : Texture(base, region) {
    init {
        name = frameName
    }
}
