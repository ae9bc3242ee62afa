/*
 * Moves a landscape actor across the view and, after one event from its binding, sends it round in
 * one or more full circles. Each tick it steps along its rotation at a speed scaled by motionScale
 * divided by distance, and calls exited() once it passes the edge it is heading for while idle.
 * The first bound event sets state to activeState, raises the speed and turn speed, and counts
 * passes through the starting angle until turnsRemaining reaches zero. Listeners on the context
 * change signal re-light the plane; doAdded registers them and doRemoved removes them.
 */
package app.airplane

import bd.LandscapeContextDelta as ContextDelta
import bd.LandscapeContext
import c4.RandomSource
import f7.RandomUtils
import l7.AngleUtils
import m6.MathUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.display.EventBinding
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PixiEvent
import yo.lib.mp.gl.landscape.core.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapeView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class Airplane(landscapeView: LandscapeView, mc: DisplayObjectContainer) : LandscapeActor(landscapeView, mc) {
    /**
     * Only activeState lets turnSpeed ramp and turns be counted, and it keeps the plane from
     * exiting.
     */
    private var state: Int = idleState
    var speed = 0.05f
    var targetSpeed = speed
    /**
     * Fixed at construction from the initial speed (0.05 / 250 = 0.0002 per tick unit), so it
     * stays the same when the spawner later changes speed.
     */
    private var speedAcceleration = speed / 250.0f
    private var targetRotation = 0f
    private var turnSpeed = 0f
    var targetTurnSpeed = 0f
    var turnRate = (2.0 * PI / 3600000.0).toFloat()
    var motionScale = 1000f
    var identityScale = 0.5f
    private var banking = false
    /**
     * Number of times rotation must still reach targetRotation before the plane goes idle again.
     */
    private var turnsRemaining = 0
    private val eventBinding = EventBinding()

    override fun setColor(value: Int) {
            container.getChildByName("color").color = value
        }

    init {
        name = "airplane-" + airplaneCounter++
        setMcDirection(1)
        distance = 1000f
        setInteractive(true)
    }

    private fun updateLight() {
        // Lights the plane as if it were 1000 farther away, e.g. distance 400 is lit as 1400.
        val distance = distance + 1000f
        var colorTransform = requestColorTransform()
        LandscapeContext.updateColorTransform(landscapeView.context, colorTransform, distance)
        applyColorTransform()
    }

    override fun doAdded() {
        super.doAdded()
        landscapeView.context.changeSignal.add(tickListener)
        eventBinding.addListener(this, turnHandler)
        updateLight()
    }

    override fun doRemoved() {
        landscapeView.context.changeSignal.remove(tickListener)
        eventBinding.removeAll()
        super.doRemoved()
    }

    override fun tick(deltaTime: Long) {
        super.tick(deltaTime)
        var turned = false
        if (this.turnSpeed != 0f) {
            // Rotation step for this tick, scaled by deltaTime and mirrored by
            // MathUtils.directionSign(direction).
            val ds = -this.turnSpeed * MathUtils.directionSign(direction) * deltaTime.toFloat()
            // Adding 2π before the remainder maps angles down to -2π into [0, 2π), e.g. -0.1
            // becomes about 6.18, so the crossing tests compare values in one range.
            val oldRotation = ((rotation + 2 * PI) % (2 * PI)).toFloat()
            val rotation = ((oldRotation + ds + 2 * PI) % (2 * PI)).toFloat()
            // A turn counts when this step crosses or lands exactly on the starting angle, meaning
            // one full circle is done.
            if (AngleUtils.crossed(oldRotation, rotation, targetRotation, ds < 0) || rotation == targetRotation) {
                turned = true
            }
            // Passing the half-turn point on the last turn lowers the target turn speed from
            // 0.00262 to 0.00070 and also lowers turnRate.
            if (AngleUtils.crossed(oldRotation, rotation, PI.toFloat(), ds < 0) || rotation == PI.toFloat()) {
                if (turnsRemaining == 1) {
                    this.targetTurnSpeed = 0.0006981317f
                    this.turnRate = 1.0471975e-6f
                }
            }
            this.rotation = rotation
        }
        if (state == activeState) {
            if (turnSpeed != targetTurnSpeed) {
                // Ramps turnSpeed by turnRate × deltaTime, e.g. 1.745e-6 × 16 ≈ 2.8e-5 per tick
                // from 0 toward 0.00262.
                var ds = if (turnSpeed < targetTurnSpeed) turnRate else -turnRate
                ds *= deltaTime.toFloat()
                // A positive product means the step still falls short of the target; otherwise
                // turnSpeed snaps to the target so it never overshoots.
                if ((this.targetTurnSpeed - (this.turnSpeed + ds)) * ds > 0) turnSpeed += ds
                else turnSpeed = targetTurnSpeed
            }
            if (turned) {
                turnsRemaining--
                if (turnsRemaining == 0) {
                    state = idleState
                    this.turnSpeed = 0f
                    this.targetTurnSpeed = 0f
                } else if (RandomSource.nextDouble() < 0.5 && turnsRemaining == 1) {
                    targetSpeed *= 1.2f
                }
            }
        }
        if (speed != targetSpeed) {
            var ds = if (speed < targetSpeed) speedAcceleration else -speedAcceleration
            ds *= deltaTime.toFloat()
            if ((this.targetSpeed - (this.speed + ds)) * ds > 0) speed += ds
            else speed = targetSpeed
        }
        // Farther planes move less on screen, e.g. 1000 / 2500 gives 0.4.
        val s = motionScale / distance
        // Direction 2 flips the heading by π, so -cos gives a positive dx and the plane moves
        // right.
        var rot = if (direction == 2) rotation + PI.toFloat() else rotation
        val dx = -cos(rot)
        val dy = -sin(rot)
        val stepX = dx * speed * deltaTime.toFloat() * s
        worldX += stepX
        worldY += dy * speed * deltaTime.toFloat() * s
        // Exit is tested only on the side the plane moves toward, and never while it is turning.
        if (stepX < 0) {
            if (worldX + width < 0 && state != activeState) exited()
        } else {
            if (worldX - width > landscapeView.width && state != activeState) exited()
        }
    }

    fun setTilt(value: Float) {
    }

    /**
     * The banking flag makes this run once per plane. It multiplies speed by 3.5 to 5 and takes
     * the current angle as the angle each circle must return to.
     */
    private val turnHandler = object : EventBinding.Handler {
        override fun handle(e: PixiEvent) {
            if (banking) return  // turns only once
            banking = true
            targetTurnSpeed = 0.0026179939f
            turnRate = 1.7453293e-6f
            targetSpeed = speed * RandomUtils.randomFloat(3.5f, 5.0f)
            state = activeState
            targetRotation = ((rotation + 2 * PI) % (2 * PI)).toFloat()
            turnsRemaining = 1
            var n = RandomSource.nextDouble()
            // n < 0.05 gives 3 turns, 0.05 ≤ n < 0.2 gives 2, and anything else keeps 1.
            if (n < 0.05) {
                turnsRemaining = 3
            } else if (n < 0.2) {
                turnsRemaining = 2
            }
        }
    }

    /**
     * Runs on context changes, not on frame ticks. It skips disposed planes and re-lights only
     * when light or weather changed.
     */
    private val tickListener: EventDispatcher<Event> = object : EventDispatcher<Event?> {
        override fun onEvent(event: Event?) {
            event as DeltaEvent
            if (this@Airplane.isDisposed) {
                return
            }
            val delta = event.delta as ContextDelta
            if (delta.lightChanged || delta.weatherChanged) {
                this@Airplane.updateLight()
            }
        }
    }

    companion object {
        /**
         * Shared by all airplanes so that each name gets its own number.
         */
        private var airplaneCounter = 0
        val activeState = 1
        private val idleState = 0
    }
}
