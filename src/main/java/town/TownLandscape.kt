package town

import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.landscape.core.Landscape

/** A landscape with a town: its people live in [getTown]. */
open class TownLandscape : Landscape() {
    private val town0 by lazy { Town(this) }

    fun getTown(): Town = town0
}

class Town(@JvmField val landscape: TownLandscape) {
    private val men by lazy { MenController(this) }

    fun getMenController(): MenController = men
}

/** Makes the town's people. */
class MenController(@JvmField val town: Town) {
    private val random = java.util.Random()

    /** A new man of random look; [variety] > 0 lets clothes and height vary. */
    fun randomise(variety: Int): Man {
        val man = Man(town.landscape.context)
        if (variety > 0) {
            man.scale = 0.9f + random.nextFloat() * 0.2f
            man.color = COLORS[random.nextInt(COLORS.size)]
        }
        return man
    }

    companion object {
        private val COLORS = intArrayOf(0x30406a, 0x6a3030, 0x3a5a3a, 0x505050, 0x8a7040)
    }
}
