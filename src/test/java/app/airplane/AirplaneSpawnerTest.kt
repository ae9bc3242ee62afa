/*
 * Checks that the village landscape's "spawnAirplane" special event puts an Airplane into its
 * display tree, and that the plane moves as the ticker advances while keeping its speed. The test
 * builds a bare CoreStage and loads its core textures. It then opens the village in an 800 by 600
 * LandscapeContainer and drives that landscape context's ticker by hand.
 */
package app.airplane

import android.os.Looper
import bd.LandscapeContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.task.Task2
import village.VillageLandscape
import yo.lib.gl.stage.OpenLandscapeTask
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.gl.landscape.core.NativeLandscapes

@RunWith(RobolectricTestRunner::class)
class AirplaneSpawnerTest {
    /**
     * Starts the task, then pumps the Robolectric main looper every 10 ms until the task finishes
     * or 5 s of real time pass. This lets work queued on the main thread run. A task still running
     * at the deadline fails the success assertion.
     */
    private fun run(task: Task2) {
        task.start()
        val end = System.currentTimeMillis() + 5000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(task.isSuccess)
    }

    /**
     * Depth-first search: gives the object itself if it is an Airplane, otherwise the first
     * Airplane found among a container's children, or null for a leaf with none.
     */
    private fun findPlane(o: DisplayObject): Airplane? =
        o as? Airplane ?: (o as? DisplayObjectContainer)?.children?.firstNotNullOfOrNull { findPlane(it) }

    @Test
    fun spawnedPlaneFliesAcrossTheVillage() {
        NativeLandscapes.createInfos()
        val stage = object : CoreStage(Renderer()) {}
        // The core textures are loaded to completion before the landscape is opened.
        run(stage.coreTexturesRepo.createLoadTask(stage.renderer))
        val context = LandscapeContext(stage)
        val container = LandscapeContainer(context)
        stage.addChild(container)
        container.setSize(800f, 600f)
        run(OpenLandscapeTask(container, VillageLandscape.descriptor.id))
        val village = container.landscape

        assertTrue(village.specialEvent("spawnAirplane"))
        val plane = findPlane(village)
        assertNotNull(plane)
        val x = plane!!.worldX
        val speed = plane.speed
        // Ticks of 1000 and then 2000 move the plane; its worldX is compared with the value read
        // right after the spawn.
        context.ticker.tick(1000)
        context.ticker.tick(2000)
        assertNotEquals(x, plane.worldX)
        // the plane keeps the speed it was spawned with
        assertEquals(speed, plane.speed, 0f)
    }
}
