package horse

import rs.lib.mp.pixi.DisplayObjectContainer

/** Where horses may walk: a strip of the ground. */
class HorseArea(@JvmField val left: Float, @JvmField val right: Float, @JvmField val y: Float)

/** The named animations of a horse sprite. */
class HorseAnimation {
    var name: String? = null
        private set
    var frame = 0
        private set
    var isPlaying = false
        private set

    fun play(name: String): HorseAnimation {
        this.name = name
        return this
    }

    fun reset(): HorseAnimation {
        frame = 0
        return this
    }

    fun start(frame: Int = this.frame): HorseAnimation {
        this.frame = frame
        isPlaying = true
        return this
    }
}

class HorseSprite : DisplayObjectContainer() {
    @JvmField val animation = HorseAnimation()
    /** 1 faces left, 2 faces right. */
    var direction = 1
    var worldX: Float
        get() = x
        set(v) { x = v }
    var worldY: Float
        get() = y
        set(v) { y = v }
}

/** A horse of [kind] in [area]; it walks by itself once activated. */
class Horse(@JvmField val kind: Int, @JvmField val area: HorseArea) {
    @JvmField val sprite = HorseSprite()
    var isActive = false
        private set

    fun activate() {
        isActive = true
    }
}
