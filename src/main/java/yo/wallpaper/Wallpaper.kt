package yo.wallpaper

import android.view.SurfaceHolder
import app.core.YoHost
import app.gl.GlWallpaperService
import render.GlRenderer
import yo.lib.gl.stage.RendererListener

/**
 * The live wallpaper (the component the app's wallpaper chooser names): its engine draws the app's
 * stage through the renderer on the wallpaper's surface, and tells the host while it is shown.
 */
class Wallpaper : GlWallpaperService() {
    override fun onCreateEngine(): Engine = WallpaperEngine()

    inner class WallpaperEngine : GlEngine() {
        lateinit var renderer: GlRenderer

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            setEglContextVersion(2)
            setPreserveContextOnPause(true)
            renderer = GlRenderer("wallpaper", glSurfaceView, RendererListener())
            setRenderer2(renderer)
        }

        override fun onResumedHook() = YoHost.getInstance().setWallpaperRunning(true)

        override fun onPausedHook() = YoHost.getInstance().setWallpaperRunning(false)
    }
}
