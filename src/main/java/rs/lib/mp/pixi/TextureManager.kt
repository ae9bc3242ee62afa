package rs.lib.mp.pixi

/** The textures registered with a renderer and the memory they take. */
class TextureManager(val renderer: Renderer) {
    val textures = LinkedHashSet<Texture>()
    var usedMemory = 0L

    fun register(texture: Texture) {
        if (textures.add(texture)) texture.isRegistered = true
    }

    fun unregister(texture: Texture) {
        if (textures.remove(texture)) {
            texture.isRegistered = false
            usedMemory -= texture.memorySize
        }
    }
}
