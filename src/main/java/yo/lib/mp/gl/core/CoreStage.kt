/*
 * Stage base that holds the UI atlas and the shared core textures, and releases both on dispose.
 * threadInstance casts the current Stage instance to CoreStage.
 */
package yo.lib.mp.gl.core

import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage

abstract class CoreStage(renderer: Renderer) : Stage(renderer) {

    lateinit var uiAtlas: Atlas

    val coreTexturesRepo = CoreTextureRepo()

    companion object {
        @JvmStatic
        val threadInstance: CoreStage
            get() = Stage.getInstance() as CoreStage
    }

    override fun doDispose() {
        coreTexturesRepo.dispose2()
        // uiAtlas may never have been assigned, and reading an unset lateinit would throw.
        if (this::uiAtlas.isInitialized) {
            uiAtlas.dispose()
        }
        super.doDispose()
    }
}
