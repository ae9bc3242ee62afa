package sky

import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task2
import yo.lib.mp.gl.landscape.core.LandscapeGroup

/** The sky behind a landscape view's land, with a layer of sky items (clouds) over it. */
class SkyPart : LandscapeGroup("sky") {
    @JvmField val sky = Sky(this)
    @JvmField val skyLayer = SkyLayer(this)

    override fun doAttach() {
        if (sky.container.parent == null) container.addChild(sky.container)
    }
}

class Sky(private val part: SkyPart) {
    @JvmField val container = SkyItemContainer()
    val width: Float
        get() = part.view.width
}

/** Sky items: numbered cloud pictures placed by the landscape. */
class SkyItemContainer : DisplayObjectContainer() {
    private var task: Task2? = null
    val isReady: Boolean
        get() = task?.isSuccess ?: false

    /** Loads what the items need; started once. */
    fun loadTask(): Task2 = task ?: CompositeTask().also {
        it.name = "SkyItemContainer.load"
        task = it
        it.start()
    }

    fun createItem(n: Int): SkyItem = SkyItem(n)
}

class SkyItem(@JvmField val n: Int) : DisplayObjectContainer() {
    @JvmField val graphic = DisplayObjectContainer().also { it.name = "cloud$n" }

    init {
        name = "skyItem$n"
        addChild(graphic)
    }
}

/** The sky's layer as other things (reflections) see it. */
class SkyLayer(@JvmField val part: SkyPart) {
    /** The sky mirrored in water, about the view's horizon. */
    class Reflector(@JvmField val layer: SkyLayer) : yo.lib.mp.gl.landscape.core.LandscapeReflection.SpriteReflection(layer.part.container) {
        override fun getPivotY(): Float = layer.part.view.skyHorizonLevel.takeUnless { it.isNaN() } ?: super.getPivotY()
    }
}
