package horse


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

/** An actor: [direction] 1 faces left, 2 faces right. */
class HorseSprite : rs.lib.mp.gl.actor.Actor2d() {
    @JvmField val animation = HorseAnimation()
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
