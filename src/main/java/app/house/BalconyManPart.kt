/*
 * Puts one random man on a balcony at a time. After doStart creates the timer, attaching schedules
 * it with a random delay from 1000 to 600000. When it fires, a man is added behind the container's
 * other children and runs a ManBalconyScript. When that script finishes, the man is disposed and
 * the timer is scheduled again. The man field is the shared busy flag: while it is set, no new man
 * spawns and the timer stays off.
 */
package app.house

import math.randomInRange
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.script.TimerScript
import text.isEqual
import town.TownLandscape
import core.DebugLog
import util.Range
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBalconyScript
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapePart

class BalconyManPart : LandscapePart() {
    companion object {
        private val spawnDelayRange = Range(1000f, 600000f)
    }

    private lateinit var spawnScript: TimerScript
    private var man: Man? = null
    private val spawnListener = object : Script.Callback {
        override fun onEvent(s: Script) {
            // A cancelled timer still reports finishing, so this skips the spawn that a cancel
            // would otherwise trigger.
            if (s.isCancelled) return
            spawnMan()
            updateSpawnState()
        }
    }
    private val manFinishListener = object : EventListener<Script.ScriptEvent?> {
        override fun onEvent(value: Script.ScriptEvent?) {
            val event = value as Script.ScriptEvent
            val balconyScript = event.script
            // The listener detaches itself, so each balcony script is handled once.
            balconyScript.onFinishSignal.remove(this)
            val currentMan = man
            if (currentMan != null && !currentMan.isDisposed()) {
                currentMan.dispose()
            }
            man = null
            updateSpawnState()
        }
    }

    private fun randomMan(): Man {
        return (getLandscape() as TownLandscape).getTown().getMenController().randomise(1)
    }

    private fun spawnManNow() {
        spawnMan()
    }

    private fun spawnMan() {
        // Both the timer and the "r" special event land here, so a second request while a man is
        // out is only logged.
        if (man != null) {
            DebugLog.log("Balcony.spawn(), Balcony is busy")
            return
        }
        val vectorScale = vectorScale
        val newMan = randomMan()
        val sx = (40F * vectorScale).toInt()
        // Clearing the projector and fixing screen coordinates places the man directly on the
        // balcony art, e.g. x 40 at vectorScale 2 becomes 80.
        newMan.projector = null
        newMan.screenX = sx
        newMan.screenY = 209 * vectorScale
        // Shrinks the randomised man by 10%, e.g. scale 1.0 becomes 0.9.
        newMan.scale = (newMan.scale * 0.9).toFloat()
        newMan.isZOrderUpdateEnabled = false
        // Index 0 draws the man beneath every other child of the container.
        container.addChildAt(newMan, 0)
        man = newMan
        val script = ManBalconyScript(newMan)
        script.startX = sx
        script.endX = (10F * vectorScale).toInt()
        script.onFinishSignal.add(manFinishListener)
        newMan.runScript(script)
    }

    private fun updateSpawnState() {
        // Spawning needs street life enabled, an empty balcony and a playing part; any false
        // condition just stops the timer.
        val spawn = StreetLife.spawnMen && man == null && isPlay
        if (spawn) {
            // Cancelling first makes the freshly drawn delay replace any countdown already
            // running.
            if (spawnScript.isRunning) {
                spawnScript.cancel()
            }
            spawnScript.setDelay(randomInRange(spawnDelayRange).toLong())
            spawnScript.isPlay = true
            spawnScript.start()
        } else {
            if (spawnScript.isRunning) {
                spawnScript.cancel()
            }
        }
    }

    override fun doAttach() {
        updateSpawnState()
    }

    override fun doDetach() {
        if (spawnScript.isRunning) {
            spawnScript.cancel()
        }
        val currentMan = man
        currentMan?.dispose()
        man = null
    }

    override fun doDispose() {
        // Without doStart the lateinit timer was never created, so touching it would throw.
        if (!isStarted) return
        spawnScript.onFinishCallback = null
    }

    override fun doSpecialEvent(name: String): Boolean {
        // Forces an immediate spawn, which is still ignored while a man is on the balcony.
        if (isEqual(name, "r")) {
            spawnManNow()
            return true
        }
        return false
    }

    override fun doStart() {
        spawnScript = TimerScript()
        spawnScript.setTicker(context.ticker)
        spawnScript.onFinishCallback = spawnListener
    }
}
