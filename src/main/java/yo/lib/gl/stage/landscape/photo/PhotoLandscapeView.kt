/*
 * Loads a landscape photo, with optional depth, parallax and water-mask textures and an 8-bit mask
 * bitmap, through a PhotoLoadTask, then builds a rotated content container around a PhotoSprite
 * and nests it in the land part once the view is attached. A load is started either by
 * doCreatePreloadTask or by doAfterAttach, and only one may be in flight, tracked in
 * myPhotoLoadTask; onPhotoLoadFinish takes over the task's textures, builds the content and, when
 * attached, adds the reflection, the water layer and a fade-in. Light changes recolor the content
 * through a color transform, and a ticker callback turns the parallax direction while animation is
 * allowed. A restored GL context reloads the content, or defers the reload to the next doAttach
 * when detached, and disposeContent frees every resource the load produced.
 */
package yo.lib.gl.stage.landscape.photo

import android.graphics.Bitmap

import bd.LandscapeContextDelta

import time.DelayedTimer

import core.DebugLog
import m6.ErrorReporter

import app.texture.AndroidBitmapTexture

import device.DeviceInfo

import sky.SkyLayer

import render.GlRenderer

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

import rs.lib.mp.color.ColorUtils
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.file.FileDownloadTask
import rs.lib.mp.gl.display.LayoutContainer as RsBox
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Point
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask

import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.effects.water.real.WaterLayerLoadTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.gl.landscape.parts.LandscapeStub
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.ParallaxInfo

class PhotoLandscapeView(landscape: Landscape, info: LandscapeViewInfo) : LandscapeView(landscape, info) {
    /**
     * Taken from the finished load task and read by doGetLandPointAlpha; the sky is wanted only
     * when it is non-null, and disposeContent recycles it.
     */
    var maskBitmap8: Bitmap? = null
        private set

    private var isDebugParallaxAnimation = false

    /**
     * Set through setParallaxEnabled from updateParallaxAnimation; doReflectParallax also requires
     * context.isParallaxAllowed.
     */
    private var isParallaxEnabled = false
    /**
     * NaN means no override, and updateParallaxAnimation then keeps the manifest or default speed.
     */
    private var debugParallaxSpeedRps = Float.NaN

    lateinit var texturedPart: LandscapePart
    var photoSprite: PhotoSprite? = null
        private set

    /**
     * Fade value from 0 to 1, passed as the alpha of the color transform in updateLight; fadeIn
     * sets it to 0 and onFadeTick raises it.
     */
    private var contentAlpha = 1f

    /**
     * Created in doInit and inserted by afterContentNested as the first child of the content.
     */
    private lateinit var myReflection: LandscapeReflection

    /**
     * Created only when the manifest has water; afterContentNested disposes it and sets it to null
     * when the water mask texture is unusable.
     */
    private var myWaterLayer: WaterLayer? = null

    /**
     * Placeholder that sits behind the content during the fade-in and is disposed when the fade
     * ends or the content is freed.
     */
    private var myLandscapeStub: LandscapeStub? = null

    private var myParallaxTexture: AndroidBitmapTexture? = null

    private var myWaterMaskTexture: AndroidBitmapTexture? = null

    /**
     * The load in flight. Non-null blocks doCreatePreloadTask and doAfterAttach from starting
     * another; it is cleared on finish and cancelled on detach or reload.
     */
    private var myPhotoLoadTask: PhotoLoadTask? = null

    private var fadeInTimer: DelayedTimer? = null


    /**
     * Angle in degrees, accumulated without bound by tick.
     */
    private var myParallaxRotationAngle = 0f

    /**
     * Revolutions per second, chosen by updateParallaxAnimation.
     */
    private var myParallaxSpeedRps = 0f


    /**
     * After a GL context restore the textures must be loaded again: at once if attached, otherwise
     * doAttach sees glContextRestorePending.
     */
    private val myOnContentRestored = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            if (isAttached) {
                reloadContent()
                return
            }
            glContextRestorePending = true
        }
    }


    private var myContent: DisplayObjectContainer? = null

    var photoTexture: AndroidBitmapTexture? = null

    private var depthTexture: AndroidBitmapTexture? = null

    /**
     * True from a successful load until disposeContent runs.
     */
    val isContentInstalled: Boolean
        get() {
            return myContent != null
        }

    private var debugParallaxRadius: Point? = null

    /**
     * Copies x and y into a Point owned by this view, so later changes to the caller's point have
     * no effect; null removes the override, and the range vector is recomputed in both cases.
     */
    fun setDebugParallaxRadius(value: Point?) {
        if (value == null) {
            debugParallaxRadius = null
        } else {
            var point = debugParallaxRadius
            if (point == null) {
                point = Point()
                debugParallaxRadius = point
            }
            point.x = value.x
            point.y = value.y
        }
        updateLandscapeParallaxRangeVector()
    }

    private var debugParallaxQuality = -1

    fun setDebugParallaxQuality(value: Int) {
        if (debugParallaxQuality == value) return
        debugParallaxQuality = value
        updateParallaxQuality()
    }

    private var debugParallaxFocus = Float.NaN

    /**
     * Because NaN never equals NaN, passing NaN always re-runs updateFocus.
     */
    fun setDebugParallaxFocus(value: Float) {
        if (debugParallaxFocus == value) return
        debugParallaxFocus = value
        updateFocus()
    }

    private var myColorTransform = ColorUtils.createColorTransform()
    private var glContextRestorePending = false

    private lateinit var landscapeUrl: String

    /**
     * Only light changes re-evaluate the parallax animation; the cast assumes a DeltaEvent that
     * carries a LandscapeContextDelta.
     */
    private val onLandscapeContextChange = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            val delta: LandscapeContextDelta = (value as DeltaEvent).delta as LandscapeContextDelta
            if (delta.isLightChanged) {
                updateParallaxAnimation()
            }
        }
    }

    /**
     * Frees the current content and its textures, cancels any pending load and starts a fresh one,
     * whose finish callback installs the new content.
     */
    private fun reloadContent() {
        if (myContent != null) {
            disposeContent()
        }
        if (myPhotoLoadTask != null) {
            myPhotoLoadTask!!.cancel()
        }
        val task: PhotoLoadTask = createPhotoLoadTask()
        task.start()
        myPhotoLoadTask = task
    }

    private val parallaxInfo: ParallaxInfo?
        get() {
            return info.getManifest().getParallaxInfo()
        }

    /**
     * Reports the start to the landscape so it can track content loading.
     */
    private val onPhotoLoadStart = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            val task: Task = (value as TaskEvent).task
            landscape.contentLoadTaskStart(task)
        }
    }

    /**
     * Unhooks the task and clears myPhotoLoadTask even on failure, so a later attach can load
     * again. If the view was disposed in the meantime, the task's resources have no other owner,
     * so they are freed here and the state is reported.
     */
    private val onPhotoLoadFinish: Task2.OnFinishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskEvent) {
            val task: PhotoLoadTask = event.task as PhotoLoadTask
            task.onStartSignal.remove(onPhotoLoadStart)
            task.onFinishCallback = null
            // Cleared on failure too, so the next attach loads again.
            myPhotoLoadTask = null
            if (!task.isSuccess) {
                return
            }

            if (isDisposed) {
                ErrorReporter.addParam("attached", isAttached)
                ErrorReporter.addParam("cancelled", task.isCancelled)
                ErrorReporter.setException(IllegalStateException("PhotoLandscapeView is already disposed"))
                task.texture?.dispose()
                task.depthTexture?.dispose()
                task.parallaxTexture?.dispose()
                task.waterMaskTexture?.dispose()
                task.maskBitmap8?.recycle()
                return
            }
            val content = DisplayObjectContainer()

            content.name = "land.content"
            myContent = content

            val texture = task.texture ?: throw IllegalStateException("Required value was null.")
            photoTexture = texture

            maskBitmap8 = task.maskBitmap8
            depthTexture = task.depthTexture
            myParallaxTexture = task.parallaxTexture
            myWaterMaskTexture = task.waterMaskTexture
            // The sprite combines the photo with the depth and parallax textures, either of which
            // may be null.
            val depthInfo = info.manifest.depthInfo
            val sprite = PhotoSprite(context, depthInfo, texture, depthTexture, myParallaxTexture)
            photoSprite = sprite
            // Both updateFocus and updateLandscapeParallaxRangeVector need photoSprite, so they
            // run only after it is assigned.
            updateFocus()
            content.addChild(sprite)
            updateLandscapeParallaxRangeVector()
            // rotation
            val rotationDeg = info.manifest.rotation
            // Negative multiples of 90 pass this check but reach the else branch and throw; 360 is
            // handled like 0.
            if (rotationDeg % 90 != 0) {
                throw RuntimeException("Rotation must be a multiple of 90, rotation=" + rotationDeg)
            }
            // The content rotates around its origin, so the pivot shifts the rotated photo back
            // into place. For example, at 90 degrees the x offset equals the texture height.
            val rotationPivot = Point()
            when (rotationDeg) {
                0 -> {
                    rotationPivot.x = 0f
                    rotationPivot.y = 0f
                }

                90 -> {
                    rotationPivot.x = texture.height.toFloat()
                    rotationPivot.y = 0f
                }

                180 -> {
                    rotationPivot.x = texture.width.toFloat()
                    rotationPivot.y = texture.height.toFloat()
                }

                270 -> {
                    rotationPivot.x = 0f
                    rotationPivot.y = texture.width.toFloat()
                }

                360 -> {
                    rotationPivot.x = 0f
                    rotationPivot.y = 0f
                }

                else -> throw RuntimeException("Unexpected rotation value=" + rotationDeg)
            }

            // Degrees to radians: 90 gives PI/2.
            content.rotation = (rotationDeg * PI / 180).toFloat()
            content.x = rotationPivot.x
            content.y = rotationPivot.y

            // The view size is the unrotated texture size, even for 90 or 270.
            width = texture.width.toFloat()
            height = texture.height.toFloat()

            // Scale of the loaded image, used to scale the parallax vectors and the stub offset.
            vectorScale = task.scale
            val manifest = info.getManifest()
            wantSky = manifest.getWantSky() && maskBitmap8 != null
            isReadyToTransform = true

            // Detached: the content is kept unnested, and doAfterAttach nests it later.
            if (!isAttached) {
                return
            }

            landPart.container.addChild(content)

            afterContentNested()

            // The parent is assumed to be a LayoutContainer, which must re-layout once the size is
            // known.
            landscape.layout()
            (landscape.parent as RsBox).invalidate()

            fadeIn()
        }
    }

    /**
     * Must run after the content is in landPart. The sky reflector is always added, the photo
     * reflection only when there is water. A water mask that is neither ready nor holding a bitmap
     * drops the whole water layer.
     */
    private fun afterContentNested() {
        val content: DisplayObjectContainer = myContent ?: throw IllegalStateException("Required value was null.")
        content.addChildAt(myReflection, 0)
        myReflection.add(SkyLayer.Reflector(skyPart.skyLayer))
        if (myWaterLayer != null) {
            val sprite = photoSprite ?: throw IllegalStateException("Required value was null.")
            myReflection.add(PhotoSpriteReflection(myWaterLayer!!, sprite))
        }
        if (myWaterMaskTexture != null) {
            // A water mask texture implies a water layer, and this check enforces that rule.
            val waterLayer = myWaterLayer ?: throw IllegalStateException("Required value was null.")
            if (!myWaterMaskTexture!!.isReady() && myWaterMaskTexture!!.bitmap == null) {
                waterLayer.dispose()
                myWaterLayer = null
            } else {
                waterLayer.photoTexture = (photoTexture)
                waterLayer.waterMaskTexture = (myWaterMaskTexture)
                waterLayer.reflection = (myReflection)
                waterLayer.setX(0f)
                waterLayer.setY(0f)
                waterLayer.setSize(width, height)
                val glRenderer = renderer as GlRenderer
                // Caustic effects are off on Android below SDK 24; interactive water also needs
                // renderer quality of 3 or more.
                val wantCaustics = if ((DeviceInfo.osName == "android" && DeviceInfo.sdkVersion < 24)) false else true
                waterLayer.showSSS = (wantCaustics)
                waterLayer.showBeach = (false)
                waterLayer.showDeepWater = (false)
                waterLayer.showLocalFoam = (true)
                waterLayer.showGlobalFoam = (wantCaustics)
                waterLayer.showFoamShadow = (false)
                waterLayer.showInteractiveWater = (wantCaustics and (glRenderer.quality >= 3))
                waterLayer.showSnow = (false)
                landPart.container.addChild(waterLayer)
            }
        }
    }

    /**
     * Every load task gets the start listener and the finish callback, so each load reports to the
     * landscape and installs its content, whoever starts it.
     */
    private fun createPhotoLoadTask(): PhotoLoadTask {
        val task = PhotoLoadTask(view as PhotoLandscapeView)
        task.onStartSignal.add(this.onPhotoLoadStart)
        task.onFinishCallback = onPhotoLoadFinish

        return task
    }

    /**
     * Throws when there is no stub, so callers check first.
     */
    private fun detachLandscapeStub() {
        if (myLandscapeStub == null) {
            throw IllegalStateException("myLandscapeStub is null")
        }
        myLandscapeStub!!.dispose()
        myLandscapeStub = null
    }

    /**
     * Requires the loaded manifest and allows no earlier load task. The photo load, plus a water
     * load when the manifest has water, runs as one composite wrapped in a TimeoutTask with a
     * limit of 2000.
     */
    override fun doCreatePreloadTask(): Task {
        val count = CompositeTask()
        count.setName("PhotoLand.preloadTask")

        val landscape = landscape as PhotoLandscape
        if (!landscape.isManifestLoaded) {
            throw IllegalStateException("Manifest is not loaded yet")
        }
        val photoTask: PhotoLoadTask = createPhotoLoadTask()
        if (myPhotoLoadTask != null) {
            throw IllegalStateException("Check failed.")
        }
        myPhotoLoadTask = photoTask
        count.add(photoTask)

        val manifest = info.manifest

        if (manifest.water != null) {
            val layer = WaterLayer(this)
            myWaterLayer = layer
            count.add(WaterLayerLoadTask(layer))
        }
        return TimeoutTask(2000, count)
    }

    // Land alpha at the point, taken from the alpha channel of the mask bitmap
    override fun doGetLandPointAlpha(x: Float, y: Float): Float {
        // No mask, or a sprite off stage, gives 0. The point is converted to sprite-local
        // coordinates in the shared tempPoint. Outside the sides or below the bottom, pixel stays
        // 0 and the result is 1; above the top, pixel is -1 and the result is 0. Inside, the
        // result is 1 minus the mask alpha: alpha 51 gives 1 - 0.2 = 0.8.
        val sprite = photoSprite
        val maskBitmap8 = maskBitmap8 ?: return 0f
        if (sprite == null || !sprite.isOnStage) {
            return 0f
        }

        tempPoint.set(x, y)
        sprite.globalToLocal(tempPoint, tempPoint)
        val x = tempPoint.x.toInt()
        val y = tempPoint.y.toInt()
        var pixel = 0
        if (x >= 0 && x < maskBitmap8.getWidth() && y < maskBitmap8.getHeight()) {
            if (y < 0) {
                pixel = -1
            } else {
                pixel = maskBitmap8.getPixel(x, y)
            }
        }
        return (1 - (pixel shr 24 and 0xFF) / 255f)
    }

    /**
     * landscapeUrl holds the landscape id set in doInit. With view id "a", the file "b.png"
     * becomes "a_b.png"; without a view id, the name is unchanged.
     */
    fun createFileDownloadTask(fileName: String): FileDownloadTask {
        var fileName = fileName
        val viewId = info.id
        if (viewId != null) {
            fileName = viewId + "_" + fileName
        }

        return LandscapeServer.createFileDownloadTask(landscapeUrl, fileName)
    }

    /**
     * Registered here and removed in doDispose.
     */
    override fun doStart() {
        renderer.contextRestoredSignal.add(this.myOnContentRestored)
    }

    /**
     * Subscribes to context changes and re-evaluates the animation. Reloads if the GL context was
     * restored while detached; a disposed landscape is only logged.
     */
    override fun doAttach() {
        super.doAttach()
        context.changeSignal.add(this.onLandscapeContextChange)
        updateParallaxAnimation()
        val landscape = landscape as PhotoLandscape
        if (landscape.isDisposed) {
            DebugLog.info("landscape is already disposed")
        }
        if (glContextRestorePending) {
            glContextRestorePending = false
            reloadContent()
        }
    }

    /**
     * Parallax starts with a zero radius, and transforms stay disabled until content loads. The
     * landscape id is required, and the reflection is created here because afterContentNested
     * relies on it.
     */
    override fun doInit() {
        super.doInit()
        setLandParallaxRadiusVector(0f, 0f)
        isReadyToTransform = false
        isOwnParallaxAnimation = true
        parallaxFocalLength = 1f
        parallaxDistanceToLand = 1000f
        add(skyPart)
        add(landPart)

        val landscapeInfo = landscape.info ?: throw IllegalStateException("Required value was null.")
        val landscapeId = landscapeInfo.getId()
        if (landscapeId == null) {
            throw IllegalStateException("Required value was null.")
        }
        landscapeUrl = landscapeId

        myReflection = LandscapeReflection(context)
    }

    /**
     * With no content and no load running, starts a load; with a load running, waits for
     * onPhotoLoadFinish; with content that has no parent, nests it again before recoloring.
     */
    override fun doAfterAttach() {
        super.doAfterAttach()

        if (myContent == null) {
            if (myPhotoLoadTask == null) {
                val task = createPhotoLoadTask()
                task.start()
                myPhotoLoadTask = task
            }
        } else {
            if (myContent!!.parent == null) {
                landPart.container.addChild(myContent!!)
                afterContentNested()
            }
            updateLight()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.lightChanged || delta.viewChanged) {
            updateLight()
        }
    }

    /**
     * At night the light color is replaced by white, 0xffffff; contentAlpha carries the fade into
     * the same transform.
     */
    private fun updateLight() {
        val content = myContent
        if (content == null) {
            return
        }
        val night = info.isNight()
        var color = context.light.color
        color = if (night) 0xffffff else color
        val f: Float = contentAlpha

        myColorTransform = content.requestColorTransform()
        ColorUtils.setColorTransform(myColorTransform, color, f)
        content.applyColorTransform()
    }

    /**
     * Cancelling the load means a detached view gets no content from a load started earlier; the
     * tick listener is removed before the base detach.
     */
    override fun doDetach() {
        if (myPhotoLoadTask != null) {
            myPhotoLoadTask!!.cancel()
            myPhotoLoadTask = null
        }
        context.changeSignal.remove(this.onLandscapeContextChange)
        if (context.ticker.onTick.has(tick)) {
            context.ticker.onTick.remove(tick)
        }
        super.doDetach()
    }

    /**
     * The water layer is freed here rather than in disposeContent, because it outlives content
     * reloads.
     */
    override fun doDispose() {
        val landscapeInfo = landscape.info
        DebugLog.error("PhotoLand.doDispose(), id=" + landscapeInfo?.id)

        val renderer = renderer
        if (renderer.contextRestoredSignal.has(this.myOnContentRestored)) {
            renderer.contextRestoredSignal.remove(this.myOnContentRestored)
        }
        if (myContent != null) {
            disposeContent()
        }
        if (myWaterLayer != null) {
            myWaterLayer!!.dispose()
        }
        myWaterLayer = null
    }

    fun haveParallaxTexture(): Boolean {
        return myParallaxTexture != null
    }

    /**
     * When the first frame is already drawn, the content appears at full alpha and any stub is
     * dropped. Otherwise it starts at alpha 0 with a timer of 16, and a stub goes behind the
     * content, from the horizon minus vectorScale down to the bottom: horizon 500, vectorScale 2
     * and height 1000 give y 498 and height 500.
     */
    fun fadeIn() {
        val renderer = stage.renderer ?: throw IllegalStateException("Required value was null.")
        if (renderer.isFirstFrameDrawn) {
            if (myLandscapeStub != null) {
                myLandscapeStub!!.dispose()
                myLandscapeStub = null
            }
            contentAlpha = 1f
            updateLight()
            return
        }
        contentAlpha = 0f
        updateLight()

        val timer = DelayedTimer(16)
        timer.onTick.add(this.onFadeTick)
        timer.start()
        fadeInTimer = timer

        myLandscapeStub = LandscapeStub(view)
        val dy = -1 * vectorScale
        myLandscapeStub!!.setY(skyHorizonLevel + dy)
        val landscapeH = height - skyHorizonLevel
        myLandscapeStub!!.setSize(width, landscapeH)
        landPart.container.addChildAt(myLandscapeStub!!, 0)
    }

    /**
     * Each tick adds elapsed/600: with elapsed 16, each step is about 0.027, so alpha passes 1
     * after 38 ticks. The timer then stops and the stub is freed; exactly 1 does not end the fade.
     */
    private val onFadeTick: EventListener<Event> = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            val timer = fadeInTimer ?: throw IllegalStateException("Required value was null.")
            contentAlpha = contentAlpha + timer.elapsed / 600.0f
            if (contentAlpha > 1) {
                contentAlpha = 1f

                timer.stop()
                timer.onTick.remove(this)
                fadeInTimer = null
                if (myLandscapeStub != null) {
                    myLandscapeStub!!.dispose()
                    myLandscapeStub = null
                }
            }
            updateLight()
        }
    }

    /**
     * Does nothing until content exists. The offset and radius are scaled by vectorScale and by
     * the factor at the current distance, and the y offset is inverted: vs 2, offset (3,4) and
     * factor 0.5 give (3,-4).
     */
    override fun doReflectParallax() {
        if (this.myContent == null) return
        val v = landParallaxRadiusVector
        val isParallaxEnabled = context.isParallaxAllowed && this.isParallaxEnabled
        val sprite = this.photoSprite ?: throw IllegalStateException("Required value was null.")
        if (isParallaxEnabled) {
            val vs = vectorScale
            val offset = landParallaxVector
            val factor = findParallaxFactorAtDistance(parallaxDistance)
            var offsetX = 0f
            var offsetY = 0f
            if (offset != null) {
                offsetX = vs * offset.x * factor
                offsetY = -vs * offset.y * factor
            }
            sprite.setParallaxOffset(offsetX, offsetY)
            sprite.setParallaxRadius(vs * v.x * factor, vs * v.y * factor)
        } else {
            sprite.setParallaxRadius(0f, 0f)
            sprite.setParallaxOffset(0f, 0f)
        }
    }

    /**
     * Uses the manifest focus, or 0 when there is no parallax info; a debug value that is not NaN
     * wins.
     */
    private fun findFocus(): Float {
        var focus = 0f
        val info = parallaxInfo
        if (info != null) {
            focus = info.focus
        }
        if (!debugParallaxFocus.isNaN()) {
            focus = debugParallaxFocus
        }
        return focus
    }

    /**
     * A NaN focus from the manifest becomes 0 before it reaches the sprite.
     */
    private fun updateFocus() {
        val sprite = photoSprite ?: return
        var focus = findFocus()
        if (focus.isNaN()) {
            focus = 0f
        }
        sprite.parallaxFocus = focus
    }

    /**
     * side is 5% of the unscaled texture width: width 2000 and vs 2 give 50, and radiusFactor
     * (0.4,0.2) then gives (20,10). A debug radius replaces the manifest ratio.
     */
    private fun findLandscapeParallaxRangeVector(vector: Point) {
        var ax = 0f
        var ay = 0f
        if (photoSprite == null) return
        val texture = photoTexture ?: throw IllegalStateException("Required value was null.")
        val vs = vectorScale
        val side = 0.05f * (texture.width / vs)
        val info: ParallaxInfo? = parallaxInfo
        if (info != null) {
            // A manifest with parallax info must also carry radiusFactor.
            val ratio = info.radiusFactor ?: throw IllegalStateException("Required value was null.")
            ax = side * ratio.x
            ay = side * ratio.y
        }
        if (debugParallaxRadius != null) {
            ax = debugParallaxRadius!!.x * side
            ay = debugParallaxRadius!!.y * side
        }
        vector.x = ax
        vector.y = ay
    }

    /**
     * Uses the shared tempPoint, then pushes the new radius to the sprite.
     */
    private fun updateLandscapeParallaxRangeVector() {
        findLandscapeParallaxRangeVector(tempPoint)
        setLandParallaxRadiusVector(tempPoint.x, tempPoint.y)
        doReflectParallax()
    }

    fun setDebugParallaxAnimation(value: Boolean) {
        if (isDebugParallaxAnimation == value) return
        isDebugParallaxAnimation = value
        updateParallaxAnimation()
    }

    fun setDebugParallaxSpeed(value: Float) {
        if (debugParallaxSpeedRps == value) return
        debugParallaxSpeedRps = value
        updateParallaxAnimation()
    }

    /**
     * Applies the change to the sprite at once.
     */
    fun setParallaxEnabled(value: Boolean) {
        if (isParallaxEnabled == value) return
        isParallaxEnabled = value
        doReflectParallax()
    }

    /**
     * dt below 40 is raised to 40. At 0.1 rps, a dt of 40 adds 40/1000*360*0.1 = 1.44 degrees; the
     * cosine and sine give the direction as a unit vector.
     */
    private val tick = object : EventListener<Event?> {
        override fun onEvent(value: Event?) {
            var dt = context.ticker.deltaMs
            if (dt < 40) {
                dt = 40
            }
            myParallaxRotationAngle = myParallaxRotationAngle + dt / 1000f * 360f * myParallaxSpeedRps
            // degree to radian
            val cos = cos(PI * myParallaxRotationAngle / 180).toFloat()
            val sin = sin(PI * myParallaxRotationAngle / 180).toFloat()
            setParallaxRotation(cos, sin)
        }
    }

    /**
     * Reads the default view's parallax info, which may differ from this view's parallaxInfo.
     * Speed comes from the default constant, then the manifest, then the debug override. When
     * animation is no longer needed, the listener is removed and the rotation reset to (0,0).
     */
    private fun updateParallaxAnimation() {
        val landscapeInfo = landscape.info ?: throw IllegalStateException("Required value was null.")
        val parallaxInfo = landscapeInfo.manifest.defaultView.parallaxInfo
        val needsTicks = isOwnParallaxAnimation && context.isAnimated && context.isParallaxAllowed && (parallaxInfo != null || isDebugParallaxAnimation && haveParallaxTexture())
        val isTickCallbackRegistered = context.ticker.onTick.has(tick)
        setParallaxEnabled(needsTicks)
        if (needsTicks) {
            myParallaxSpeedRps = ParallaxInfo.SPEED_RPS
            if (parallaxInfo != null) {
                myParallaxSpeedRps = parallaxInfo.speedRps
            }
            if (!debugParallaxSpeedRps.isNaN()) {
                myParallaxSpeedRps = debugParallaxSpeedRps
            }
            if (!isTickCallbackRegistered) {
                context.ticker.onTick.add(tick)
            }
            return
        }
        if (!isTickCallbackRegistered) return
        context.ticker.onTick.remove(tick)
        setParallaxRotation(0f, 0f)
    }

    /**
     * Requires content. Stops the fade, removes the stub, unparents and disposes the container,
     * and frees every texture and the mask bitmap from the load; the water layer is kept.
     */
    private fun disposeContent() {
        if (myContent == null) throw IllegalStateException("myContent is null")

        val fadeTimer: DelayedTimer? = fadeInTimer
        if (fadeTimer != null) {
            fadeTimer.stop()
            fadeTimer.onTick.remove(this.onFadeTick)
            this.fadeInTimer = null
        }

        if (myLandscapeStub != null) {
            detachLandscapeStub()
        }

        val parent = myContent!!.parent
        if (parent != null) {
            parent.removeChild(myContent!!)
        }
        myContent!!.dispose()
        myContent = null

        if (photoTexture != null) {
            photoTexture!!.dispose()
            photoTexture = null
        }
        if (maskBitmap8 != null) {
            maskBitmap8!!.recycle()
            maskBitmap8 = null
        }
        if (depthTexture != null) {
            depthTexture!!.dispose()
            depthTexture = null
        }
        if (myParallaxTexture != null) {
            myParallaxTexture!!.dispose()
            myParallaxTexture = null
        }
        if (myWaterMaskTexture != null) {
            myWaterMaskTexture!!.dispose()
            myWaterMaskTexture = null
        }
    }

    private fun updateParallaxQuality() {
    }


    /**
     * Mirrors the sprite around the water horizon plus the reflection shift. The getter always
     * reads the water config, whatever value was set.
     */
    private class PhotoSpriteReflection(waterLayer: WaterLayer, sprite: PhotoSprite) : LandscapeReflection.SpriteReflection(sprite) {
        val waterLayer: WaterLayer

        init {
            this.waterLayer = waterLayer
        }

        override fun getPivotY(): Float {
            return waterLayer.config.horizonLevel + waterLayer.config.reflectionShift
        }

        override fun setPivotY(value: Float) {
            super.setPivotY(value)
        }
    }
}
