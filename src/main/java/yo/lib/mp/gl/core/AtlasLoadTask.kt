/*
 * A composite task that, on init, picks the atlas for the display density level and loads it with
 * one AtlasTask. Level 5 uses the level-4 atlas, scaled by the ratio of the two levels' scales. If
 * the inner atlas task is cancelled, the whole task is marked cancelled.
 */
package yo.lib.mp.gl.core

import display.DisplayInfo

import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.AtlasTask
import rs.lib.mp.pixi.PixelSizes
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

class AtlasLoadTask(private val renderer: Renderer) : CompositeTask() {

    lateinit var atlasTask: AtlasTask
        private set

    /**
     * Returns null until the atlas task succeeds; atlasTask is only assigned in doInit, so calling
     * this earlier throws.
     */
    fun getAtlas(): Atlas? {
        if (!atlasTask.isSuccess) return null
        return atlasTask.getAtlas()
    }

    fun release() {

    }

    private fun toPixelSize(level: Int): Int {
        // Example: a scale of 2 gives 1024 pixels.
        return (PixelSizes.getScale(level) * 512).toInt()
    }

    override fun doFinish(e: TaskEvent) {
        super.doFinish(e)
        if (atlasTask.isCancelled) {
            isCancelled = true
        }
    }

    override fun doInit() {
        var level = DisplayInfo.getLevel()
        var compensationScale = 1f
        if (level == 5) {
            compensationScale = PixelSizes.getScale(5) / PixelSizes.getScale(4)
            level = 4
        }
        val path = AtlasInfo.getPath(level)
        val size = AtlasInfo.getSize(level)
        atlasTask = AtlasTask(renderer, path, size, 2)
        atlasTask.scale = compensationScale

        //pixel size for the atlas density level
        atlasTask.pixelSize =  toPixelSize(level)

        add(atlasTask)
    }
}
