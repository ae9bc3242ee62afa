/*
 * Spawns airplanes into the landscape group at random intervals and keeps track of the ones still
 * alive. doInit builds a DelayScript whose finish signal goes to delayListener, which spawns one
 * plane and restarts the script with a new random delay. doAttach starts that cycle, and doDetach
 * cancels it and disposes every tracked plane. Each plane's onDisposed listener removes it from
 * planes. The "spawnAirplane" special event spawns a plane on demand.
 */
package app.airplane

import c4.RandomSource
import f7.RandomUtils
import time.Ticker
import core.DebugLog
import math.FloatRange
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.actor.Actor2dEvent
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.script.DelayScript
import rs.lib.mp.script.Script
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.gl.landscape.core.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeGroup
import kotlin.math.PI

class AirplaneSpawner : LandscapeGroup() {
    /**
     * Set in doInit, so doInit must run before doAttach, doDetach or doDispose touch it.
     */
    private lateinit var delayScript: DelayScript
    @JvmField
    var heightRange = FloatRange(500f, 850f)
    @JvmField
    var distanceRange = FloatRange(400f, 2500f)
    @JvmField
    var motionScale = 1000f
    @JvmField
    var identityScale = 0.5f
    @JvmField
    var color = 0xc0ac89

    private val planes = ArrayList<Airplane>()
    private var delayRange = defaultDelayRange

    override fun doAttach() {
        restartDelayScript()
    }

    override fun doDetach() {
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        // Each pass disposes the current last plane. The list shrinks only through
        // planeDisposedListener removing that plane.
        var n = planes.size
        for (i in 0 until n) {
            planes.get(planes.size - 1).dispose()
        }
    }

    override fun doDispose() {
        delayScript.onFinishSignal.remove(delayListener)
    }

    override fun doInit() {
        val ticker: Ticker = context.ticker
        // Starts with a 1000 delay; each restart then picks a delay from delayRange.
        delayScript = DelayScript(1000)
        delayScript.setTicker(ticker)
        delayScript.onFinishSignal.add(delayListener)
        delayScript.setPlay(true)
    }

    override fun doSpecialEvent(name: String): Boolean {
        // Returns true only for "spawnAirplane"; any other name is left unhandled.
        when (name) {
            "spawnAirplane" -> {
                spawnAirplane()
                return true
            }
        }
        return false
    }

    private fun restartDelayScript() {
        if (delayScript.isRunning) {
            delayScript.cancel()
        }
        // Picks a random delay between the bounds of delayRange, 5000 to 480000 by default.
        val delay = RandomUtils.randomLong(delayRange)
        delayScript.setDelay(delay)
        delayScript.start()
    }

    fun spawnAirplane() {
        var y = RandomUtils.randomInRange(heightRange) * vectorScale
        val texturesRepo = CoreStage.threadInstance.coreTexturesRepo
        // Throws if the aircraft sprite tree is not loaded yet.
        val textures = texturesRepo.aircraftsTask.spriteTree ?: error("Required value was null.")
        val mc: DisplayObjectContainer = textures.buildDisplayObject("AirplaneMc") as DisplayObjectContainer
        val airplane = Airplane(view, mc)
        airplane.color = color
        airplane.motionScale = motionScale
        airplane.identityScale = identityScale
        val distance = RandomUtils.randomInRange(distanceRange)
        airplane.distance = distance
        // Uses the same motionScale / distance factor that Airplane.tick uses for movement, e.g.
        // 1000 / 2000 × 0.5 = 0.25.
        airplane.setScale(airplane.motionScale / airplane.distance * airplane.identityScale)
        airplane.autoSizeAndHitArea()
        airplane.speed = vectorScale * 0.07f
        // Matching targetSpeed to speed means no speed ramp runs at launch.
        airplane.targetSpeed = airplane.speed
        airplane.setTilt(0.1308997f)
        airplane.rotation = 0f
        if (RandomSource.nextDouble() < 0.3) {
            // In 30% of spawns the plane starts at a slight angle of up to ±5 degrees, converted
            // to radians.
            airplane.rotation = (RandomUtils.randomFloat(-5.0f, 5.0f) * PI / 180.0f).toFloat()
        }
        airplane.direction = if (RandomSource.nextDouble() < 0.5) 1 else 2
        // Direction 2 moves right, so it starts half a width off the left edge; direction 1 starts
        // off the right edge.
        airplane.worldX = if (airplane.direction == 2) -airplane.width / 2 else view.width + airplane.width / 2
        airplane.worldY = y
        landscape.nestAtDistance(container, airplane, airplane.distance)
        airplane.onDisposed.add(this.planeDisposedListener)
        planes.add(airplane)
    }

    private val delayListener = object : EventDispatcher<Script.ScriptEvent?> {
        override fun onEvent(event: Script.ScriptEvent?) {
            // A cancelled delay spawns nothing and is not rescheduled.
            if (delayScript.isCancelled) {
                return
            }
            spawnAirplane()
            restartDelayScript()
        }
    }

    private val planeDisposedListener = object : EventDispatcher<Actor2dEvent?> {
        override fun onEvent(event: Actor2dEvent?) {
            var p = (event as Actor2dEvent).actor as LandscapeActor
            // The listener detaches itself, so each plane is handled once; a plane missing from
            // the list is only logged.
            p.onDisposed.remove(this)
            val i = planes.indexOf(p)
            if (i == -1) {
                DebugLog.i("plane not found")
                return
            }
            planes.removeAt(i)
        }
    }

    companion object SpawnerMarker {
        private val defaultDelayRange = FloatRange(5000f, 480000f)
    }
}
