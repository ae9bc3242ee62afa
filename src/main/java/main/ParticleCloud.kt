package main

import bd.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.gl.core.CoreStage
import kotlin.random.Random

/**
 * Particles of one symbol of the particle atlas floating up through the cloud's box for the
 * duration, each with its own scale and start; the cloud removes itself at the end.
 */
class ParticleCloud(private val context: LandscapeContext) : Container() {
    private var symbol = ""
    private var symbolScale = 1f
    private var maxSymbolScale = 1f
    private var symbolAlpha = 1f
    private var duration = 1000L
    private var count = 1
    private var boxWidth = 0f
    private var boxHeight = 0f
    private val particles = ArrayList<DisplayObject>()
    private val delays = ArrayList<Float>()
    private var elapsed = 0L
    private var lastMs = 0L
    private val frameListener = EventListener<Event> { tick() }

    fun setSymbol(value: String) { symbol = value }
    fun getSymbol() = symbol
    fun setSymbolScale(value: Float) { symbolScale = value }
    fun getSymbolScale() = symbolScale
    fun setMaxSymbolScale(value: Float) { maxSymbolScale = value }
    fun setSymbolAlpha(value: Float) { symbolAlpha = value }
    fun setDuration(value: Long) { duration = value }
    fun setCount(value: Int) { count = value }
    override fun setWidth(value: Float) { boxWidth = value }
    override fun getWidth() = boxWidth
    override fun setHeight(value: Float) { boxHeight = value }
    override fun getHeight() = boxHeight

    override fun doStageAdded() {
        super.doStageAdded()
        val tree = checkNotNull(CoreStage.threadInstance.coreTexturesRepo.getParticleAtlas().spriteTree)
        for (i in 0 until count) {
            val p = tree.createSprite(symbol) as DisplayObject
            p.setScale(symbolScale + (maxSymbolScale - symbolScale) * Random.nextFloat())
            p.setX(boxWidth * Random.nextFloat())
            p.setAlpha(0f)
            addChild(p)
            particles.add(p)
            // Each particle starts within the first half of the duration.
            delays.add(Random.nextFloat() / 2)
        }
        lastMs = System.currentTimeMillis()
        requireStage().renderer.onFrame.add(frameListener)
    }

    override fun doStageRemoved() {
        stage?.renderer?.onFrame?.remove(frameListener)
        super.doStageRemoved()
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        elapsed += now - lastMs
        lastMs = now
        val t = elapsed.toFloat() / duration
        for (i in particles.indices) {
            // Particle time: 0 at its start, 1 when it reaches the top.
            val pt = ((t - delays[i]) * 2).coerceIn(0f, 1f)
            val p = particles[i]
            p.setY(boxHeight * (1 - pt))
            p.setAlpha(if (pt <= 0f || pt >= 1f) 0f else symbolAlpha * minOf(1f, (1 - pt) * 4))
        }
        if (t >= 1f) parent?.removeChild(this)
    }

    /** Plays the cloud from its start again. */
    fun start() {
        elapsed = 0L
        lastMs = System.currentTimeMillis()
    }
}
