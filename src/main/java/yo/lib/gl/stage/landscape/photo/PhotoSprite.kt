/*
 * Draws a landscape photo as one textured quad through a shader program whose defines depend on
 * whether a depth texture exists and whether parallax is active. Setters, stage changes, alpha
 * changes and color changes only mark the sprite invalid. doRender then rewrites the quad's
 * vertices into direct buffers before it draws. Adding the sprite to a stage builds the program
 * and the buffers, and toggling parallax while on stage rebuilds them; off stage, the toggle only
 * flags the program as stale for the next stage addition. While on stage, the sprite listens to
 * the landscape context's change signal so that air visibility and color are read again.
 */
package yo.lib.gl.stage.landscape.photo

import android.opengl.GLES20
import gl.Tracer
import landscape.LandscapeConstants
import bd.LandscapeContext
import core.DebugLog
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.max
import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Point
import app.texture.AndroidBitmapTexture
import app.texture.AndroidTexture
import yo.lib.mp.model.landscape.DepthInfo

/**
 * depthInfo must be non-null whenever depthTexture is given, because doRender requires it with
 * checkNotNull when a depth texture is present.
 */
class PhotoSprite(
    private val landscapeContext: LandscapeContext,
    private val depthInfo: DepthInfo?,
    texture: AndroidBitmapTexture,
    depthTexture: AndroidBitmapTexture?,
    parallaxTexture: AndroidBitmapTexture?
) :
    DisplayObject() {
    /**
     * Both buffers stay null until createProgramAndUpload runs; until then doRender draws nothing
     * and validate leaves them untouched.
     */
    private var vertexBuffer: FloatBuffer? = null
    private var indexBuffer: ShortBuffer? = null

    // Per vertex: position (2), texture coordinates (2), color transform (4)
    private val vertices = FloatArray(VERTEX_SIZE * 4)
    /**
     * Two triangles, 0-1-2 and 0-2-3, that share the 0-2 diagonal of the quad.
     */
    private val indices = ShortArray(6)
    /**
     * Starts true so that the first render fills the buffers.
     */
    private var isInvalid = true
    private val texture: AndroidTexture
    private val depthTexture: AndroidTexture?
    private val parallaxTexture: AndroidTexture?
    private var visibilityK = 0f
    private val airColor = FloatArray(3)
    private val parallaxOffset = Point()
    private val parallaxRadius = Point()
    private var isParallaxEnabled = false
    /**
     * Set when parallax is toggled off stage, so that doStageAdded rebuilds the program with the
     * matching defines.
     */
    private var isShaderStale = false

    /**
     * Defines camera, or focus distance. Range is [0..1].
     * 0 - near plane, 1 - far plane.
     */
    var parallaxFocus: Float = 0f
        set(value) {
            // NaN is rejected first, because it never compares equal to the stored value and would
            // invalidate on every assignment.
            require(!value.isNaN()) { "focus must not be NaN" }
            if (field == value) return
            field = value
            invalidate()
        }

    init {
        this.texture = texture
        this.depthTexture = depthTexture
        this.parallaxTexture = parallaxTexture
    }

    /**
     * Handles landscape stage change.
     * Invalidates, so airColor and visibilityK for the depth texture shader get updated.
     */
    private val onStageChange = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            invalidate()
        }
    }

    private fun createProgramAndUpload() {
        // Invalidating here matters because validate clears the flag even when the buffers were
        // still null, so the new buffers are filled on the next render.
        invalidate()
        isShaderStale = false
        // The previous program is released before a new one is loaded with the current defines.
        val shader = shader
        if (shader != null) {
            renderer.shaderManager().release(shader, false)
        }
        val defines = HashSet<String>()
        defines.add("PRECISION_ADJUSTMENT_K " + PRECISION_ADJUSTMENT_K)
        if (isParallaxEnabled) {
            defines.add("PARALLAX")
        }
        if (depthTexture != null) {
            defines.add("WITH_DEPTH")
        }
        this.shader = renderer.shaderManager().load(renderer, "shaders/photo_sprite.glsl", defines)
        val byteOrder = ByteOrder.nativeOrder()
        // Six shorts take 12 bytes and 32 floats take 128 bytes, both in native order as GL
        // expects.
        indexBuffer = ByteBuffer.allocateDirect(this.indices.size * 2).order(byteOrder).asShortBuffer()
        vertexBuffer = ByteBuffer.allocateDirect(vertices.size * 4).order(byteOrder).asFloatBuffer()
    }

    private fun invalidate() {
        isInvalid = true
    }

    private fun validate() {
        isInvalid = false
        val indexBuffer = indexBuffer ?: return
        val vertexBuffer = vertexBuffer ?: return
        var v = 0
        val t = worldAlpha
        /*
             3-----2
             |    /
             |   /
             |  /
             | /
             0-----1
             */
        for (ii in 0..3) {
            // Example: with a texture width of 100 and a radius x of 10, the left vertices get x =
            // -10 and kx = -0.1, and the right vertices get x = 120 and kx = 1.2, so texture
            // coordinates stay proportional to position.
            val tx = if (ii == 0 || ii == 3) -parallaxRadius.x else texture.width() + parallaxRadius.x * 2
            val kx = if (ii == 0 || ii == 3) -parallaxRadius.x / texture.width() else 1 + parallaxRadius.x * 2 / texture.width()
            val ty = if (ii == 0 || ii == 1) -parallaxRadius.y else texture.height() + parallaxRadius.y * 2
            val ky = if (ii == 0 || ii == 1) -parallaxRadius.y / texture.height() else 1 + parallaxRadius.y * 2 / texture.height()
            vertices[v + 0] = tx
            vertices[v + 1] = ty
            vertices[v + 2] = kx
            vertices[v + 3] = ky
            // With no composite transform, the color slots keep whatever they held before, which
            // is zeros on first use.
            val cct = compositeColorTransform
            if (cct != null) {
                vertices[v + 4] = cct[0]
                vertices[v + 5] = cct[1]
                vertices[v + 6] = cct[2]
                // Alpha is multiplied by worldAlpha, which is why invalidateWorldAlpha marks the
                // sprite invalid.
                vertices[v + 7] = cct[3] * t
            }
            v += VERTEX_SIZE
        }
        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3
        indexBuffer.position(0)
        indexBuffer.put(indices)
        vertexBuffer.position(0)
        vertexBuffer.put(vertices)
        // Visibility is clamped from below by MIN_VISIBILITY before the shader receives it.
        visibilityK = max(LandscapeConstants.MIN_VISIBILITY, landscapeContext.air.visibility())
        ColorUtils.writeRgb(airColor, landscapeContext.air.color)
    }

    private fun doInit() {
        createProgramAndUpload()
    }

    override fun doRender(transform: FloatArray) {
        val vertexBuffer = vertexBuffer
        val indexBuffer = indexBuffer
        if (!isVisible || vertexBuffer == null || indexBuffer == null) {
            return
        }
        Tracer.trace("PhotoSprite.doRender()")
        // An unbindable texture skips the whole draw; nothing is bound or drawn.
        if (!texture.isBindable()) {
            DebugLog.i("PhotoSprite, texture bind error")
            return
        }
        texture.bind(0)
        depthTexture?.bind(1)
        if (isParallaxEnabled) {
            checkNotNull(parallaxTexture).bind(2)
        }
        // Validation runs after the textures are bound and before the shader reads any uniforms.
        if (isInvalid) {
            validate()
        }
        val shader = checkNotNull(shader)
        shader.use()
        if (depthTexture != null) {
            val depthInfo = checkNotNull(depthInfo)
            val horizonMeters = depthInfo.horizonMeters
            // Distances are divided by 1000 before they are passed to the shader.
            shader.setUniform1f("nearMeters", depthInfo.nearMeters / 1000f)
            shader.setUniform1f("farMeters", depthInfo.farMeters / 1000f)
            shader.setUniform1f("horizonStartDepth", depthInfo.horizonStartDepth)
            shader.setUniform1f("horizonMeters", horizonMeters / 1000f)
            shader.setUniform1f("visibilityK", visibilityK)
            val color = floatArrayOf(airColor[0], airColor[1], airColor[2])
            shader.setUniform3fv("airColor", color, 1)
        }
        if (isParallaxEnabled) {
            // The pixel offset is normalized by texture size; for example, 20 on a width of 100
            // becomes 0.2.
            val parallaxOffset = floatArrayOf(
                parallaxOffset.x / texture.width(),
                parallaxOffset.y / texture.height()
            )
            shader.setUniform2fv("offset", parallaxOffset, 1)
            shader.setUniform1f("focus", parallaxFocus)
        }
        shader.setUniformMatrix("uMVMatrix", transform, 1)
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnableVertexAttribArray(0)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glEnableVertexAttribArray(2)
        // The stride is 32 bytes; buffer positions 0, 2 and 4 select position, texture coordinates
        // and color transform for attributes 0, 1 and 2.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, VERTEX_SIZE * 4, vertexBuffer.position(0))
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, VERTEX_SIZE * 4, vertexBuffer.position(2))
        GLES20.glVertexAttribPointer(2, 4, GLES20.GL_FLOAT, false, VERTEX_SIZE * 4, vertexBuffer.position(4))
        indexBuffer.position(0)
        // The index buffer's capacity is 6, the two triangles of the quad.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexBuffer.capacity(), GLES20.GL_UNSIGNED_SHORT, indexBuffer)
        GLES20.glDisableVertexAttribArray(0)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(2)
        Tracer.trace("after PhotoSprite.doRender()")
    }

    override fun doStageAdded() {
        // The program is built on the first stage addition, or rebuilt if parallax changed while
        // the sprite was off stage.
        if (shader == null || isShaderStale) doInit()
        invalidate()
        // Subscribing only while on stage keeps air updates tied to stage membership;
        // doStageRemoved unsubscribes.
        landscapeContext.changeSignal.add(onStageChange)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        landscapeContext.changeSignal.remove(onStageChange)
        super.doStageRemoved()
    }

    override fun hitTest(x: Float, y: Float): Boolean {
        if (super.hitTest(x, y)) return true
        val w = texture.width().toFloat()
        val h = texture.height().toFloat()
        // The test uses local coordinates strictly inside the texture rectangle, so the edges
        // themselves don't count.
        return x > 0 && x < w && y > 0 && y < h
    }

    override fun invalidateWorldAlpha() {
        super.invalidateWorldAlpha()
        isInvalid = true
    }

    /**
     * No invalidation is needed, because doRender reads the offset on every frame.
     */
    fun setParallaxOffset(x: Float, y: Float) {
        if (parallaxOffset.x == x && parallaxOffset.y == y) return
        parallaxOffset.x = x
        parallaxOffset.y = y
    }

    fun setParallaxRadius(x: Float, y: Float) {
        if (parallaxRadius.x == x && parallaxRadius.y == y) return
        parallaxRadius.x = x
        parallaxRadius.y = y
        // Parallax is active only when a parallax texture exists and at least one radius component
        // is non-zero.
        val r = parallaxTexture != null && (x != 0f || y != 0f)
        if (isParallaxEnabled != r) {
            isParallaxEnabled = r
            // The program is built with or without PARALLAX, so it is built again.
            if (isOnStage) createProgramAndUpload() else isShaderStale = true
        }
        invalidate()
    }

    /**
     * The sprite takes its parent's composite transform as its own; without a parent, it only
     * invalidates.
     */
    override fun updateColorTransform() {
        invalidate()
        val parent = parent ?: return
        compositeColorTransform = parent.compositeColorTransform
    }

    companion object {
        private const val VERTEX_SIZE = 8
        private const val INDEX_COUNT = 6
        const val FOCUS_NEAR: Float = 0f
        const val FOCUS_MIDDLE: Float = 0.5f
        const val FOCUS_FAR: Float = 1f
        /**
         * Passed to the shader as a define, so changing it needs a program rebuild.
         */
        private const val PRECISION_ADJUSTMENT_K = 1000.0f
    }
}
