/*
 * Shows a text tooltip near a target rectangle, fades it in and out, and removes it from its
 * parent once faded out or taken off stage, dispatching onChange. The text content is built in
 * doStageAdded from fontStyle, so fontStyle must be set before the tooltip is added to a stage.
 * show and hide set the wanted visibility, and updateFade combines it with the target's
 * visibility. A pointer-down reported by onMotion closes the tooltip, as does an optional one-tick
 * timer. placeAtTarget puts it above or below the rectangle, keeps it inside the stage margins and
 * aims the frame's pointer at the rectangle's centre.
 */
package rs.lib.gl.ui

import animation.Animator
import animation.AnimatorListener
import tween.PropertyAnimator
import text.FontStyle
import layout.HorizontalLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.ui.Control
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import app.font.TextLabel
import time.DelayedTimer
import tween.Tween

class Tooltip: SkinnedContainer() {
	@JvmField
	var state = 0
	private var align = ALIGN_BOTTOM
	private lateinit var _tooltipSkin: TooltipFrame
	/**
	 * Also becomes the default skin; it is lateinit, so placeAtTarget and setSkinColor throw if it
	 * was never set.
	 */
	var tooltipSkin: TooltipFrame
		get() = _tooltipSkin
		set(value) {
			_tooltipSkin = value
			defaultSkin = value
			}
	private var tooltipContent: TextContainer? = null
	/**
	 * Kept until the content exists; doStageAdded applies it.
	 */
	var text: String? = null
		set(value) {
			field = value
			tooltipContent?.setText(value)
			}
	lateinit var fontStyle: FontStyle
	private var targetRectangle: Rectangle? = null
	private var fadeAnimation: PropertyAnimator? = null
	private var motion: DelayedTimer? = null
	private var target: Control? = null
	private var wantVisible = false
	private var padding = 8
	private var edgeMargin = 8
	private var arrowGap = 2
	private val fadeDuration = 1000L
	/**
	 * -1 means no auto-hide timer; the value is only read in doStageAdded.
	 */
	private var motionDuration = -1L

	@JvmField
	var onChange = EventSignal<Any>()

	init {
		// Starts hidden and transparent so the first show fades in from 0.
		isVisible = false
		alpha = 0f
	}

	companion object {
		private var ALIGN_TOP = 1
		private var ALIGN_BOTTOM = 2

		@JvmField
		var STATE_IDLE = 1
		@JvmField
		var STATE_ACTIVE = 2

		fun getAlignBottom():Int {
			return ALIGN_BOTTOM
		}

		fun getAlignTop(): Int {
			return ALIGN_TOP
		}
	}

	@Suppress("unused")
	fun setAlign(value: Int) {
		if (align == value) return
		this.align = value
		invalidate()
	}

	@Suppress("unused")
	fun setEdgeMargin(value: Int) {
		if (edgeMargin == value) return
		edgeMargin = value
		invalidate()
	}

	@Suppress("unused")
	fun setSkinColor(value: Int) {
		this.tooltipSkin.color = value
	}

	fun setTarget(value: Control?) {
		// The visibility listener is attached only while on stage; otherwise doStageAdded attaches
		// it.
		if (this.stage != null) this.target?.onVisibleChange?.remove(visibleChangeListener)
		this.target = value
		val stage = this.stage
		if (stage != null && value != null) {
			value.onVisibleChange?.add(visibleChangeListener)
		}
	}

	/**
	 * Centres on the rectangle and clamps to the stage margins. Example at dpi 1: r.x 100, r.width
	 * 40, tooltip width 120 gives x 60; a stage 400 wide gives maxX 272, so x stays 60 and the
	 * pointer sits at 120 - 60 = 60. The vertical clamp may push the tooltip over the target, and
	 * any align besides top or bottom throws.
	 */
	fun placeAtTarget(r: Rectangle) {
		targetRectangle = r
		val stage = requireStage()
		val dpiScale = stage.uiManager.dpiScale
		val margin = (edgeMargin * dpiScale).toInt()
		// Validated first so width and height reflect the current text.
		validate()
		var x = (r.x + r.width / 2f - width / 2f).toInt()
		val y: Int
		val align = this.align
		if (align == ALIGN_BOTTOM) {
			y = (r.y + r.height).toInt() + (tooltipSkin.getPointer().height + this.arrowGap * dpiScale).toInt()
		} else if (align == ALIGN_TOP) {
			y = (r.y - height).toInt() - (tooltipSkin.getPointer().height + this.arrowGap * dpiScale).toInt()
		} else {
			throw(Error("Unexpected align=" + this.align))
		}
		if (x < margin) x = margin
		val maxX = stage.width - width - margin
		if (x > maxX) x = maxX.toInt()
		var verticalY = y
		if (y < margin) verticalY = margin
		val maxY = (stage.height - height - margin).toInt()
		if (verticalY > maxY) verticalY = maxY
		this.x = x.toFloat()
		this.y = verticalY.toFloat()
		tooltipSkin.setPointerX(r.x + r.width / 2 - x.toFloat())
		tooltipSkin.setAlign(this.align)
	}

	private var isFinishing = false

	private fun finish() {
		// Guards re-entry, since removing the tooltip from its parent can reach doStageRemoved,
		// which calls finish again.
		if (isFinishing) return
		isFinishing = true
		try {
			val parent = this.parent
			parent?.removeChild(this)
			onChange!!.dispatch(tooltipEvent)
		} finally {
			isFinishing = false
		}
	}

	private val tooltipEvent = TooltipEvent()

	private fun animateFade(toVisible0: Boolean) {
		var toVisible = toVisible0
		// Fading out an already hidden tooltip does nothing.
		if (!isVisible && !toVisible) return
		fadeAnimation?.takeIf { it.isRunning }?.run {
			cancel()
		}

		// One animator is created lazily and reused; a running fade is cancelled first, and a
		// cancelled end event returns early. Its end handler calls the super setter, which leaves
		// alpha alone, unlike the override below.
		val animation = fadeAnimation ?: Tween.animate(this).apply {
			setDuration(fadeDuration)
			fadeAnimation = this
			addListener(object: AnimatorListener{
				override fun onAnimationEnd(event: Animator) {
					if (event.isCancelled) return
					super@Tooltip.isVisible = this@Tooltip.alpha != 0f
					if (!super@Tooltip.isVisible) finish()
				}
			})
		}

		animation.alpha((if (toVisible) 1 else 0).toFloat())

		if (toVisible) {
			// Made visible before fading in so the fade can be seen.
			super@Tooltip.isVisible = true
		}

		animation.start()
	}

	fun show() {
		wantVisible = true
		updateFade()
	}

	fun hide() {
		wantVisible = false
		val target = this.target
		// With a hidden target the tooltip is removed at once, with no fade.
		if (target == null || target.isVisible) {
			updateFade()
		} else {
			finish()
		}
	}

	override fun isVisible(): Boolean {
			return super.isVisible()
		}

	override fun setVisible(value: Boolean) {
			super.setVisible(value)
			// Direct visibility changes snap alpha to 1 or 0 and skip the fade.
			alpha = if (value) 1f else 0f
		}

	private fun updateFade() {
		var toVisible = wantVisible

		target?.let {
			toVisible = toVisible && it.isVisible

			// A hidden target cancels any fade and hides the tooltip instantly through the
			// override, which sets alpha to 0; finish is not called, so the tooltip stays
			// attached.
			if (!it.isVisible) {
				fadeAnimation?.takeIf { it.isRunning }?.let {
					it.cancel()
				}

				isVisible = false
				return
			}
		}

		animateFade(toVisible)
	}

	override fun doInit() {
		super.doInit()
		interactive = true
	}

	override fun doStageAdded() {
		super.doStageAdded()

		val stage = this.requireStage()
		val uiManager = stage.uiManager
		val dpi = uiManager.dpiScale
		// Content is rebuilt on each stage add. The text width limit leaves room for both
		// paddings: maxWidth 300 with padding 8 at dpi 2 gives 268.
		val titleTxt = TextLabel(fontStyle)
		val d = TextContainer(titleTxt)
		val frameSkin = d.layout as HorizontalLayout
		frameSkin.setPadding((padding * dpi))
		text?.let{
			d.setText(it)
		}
		content = d
		if (!getMaxWidth().isNaN()) {
			d.txt.maxWidth = getMaxWidth() - 2 * padding * dpi
		}
		tooltipContent = d

		if (motionDuration != -1L) {
			// A timer with one tick, so it closes the tooltip once after motionDuration.
			val motion = DelayedTimer(motionDuration, 1)
			motion.onTick.add(motionEndListener)
			motion.start()
			this.motion = motion
		}

		target?.onVisibleChange?.add(visibleChangeListener)
		onMotion.add(motionListener)
	}

	override fun doStageRemoved() {
		// Listeners and the timer are detached and the fade is disposed before finish, so no
		// callbacks fire after removal.
		onMotion.remove(motionListener)

		motion?.let{
			it.onTick.remove(motionEndListener)
			motion = null
		}

		fadeAnimation?.let{
			it.cancel()
			it.dispose()
			fadeAnimation = null
		}

		super.doStageRemoved()
		target?.onVisibleChange?.remove(visibleChangeListener)

		finish()
	}

	inner class TooltipEvent: Event("RsTooltip")

	private val motionListener = object : EventDispatcher<RsMotionEvent> {
		override fun onEvent(event: RsMotionEvent) {
			if (event.isDown) {
				state = STATE_ACTIVE
				hide()
			}
		}
	}

	private val motionEndListener = object : EventDispatcher<Event> {
		override fun onEvent(event: Event) {
			state = STATE_IDLE
			hide()
		}
	}

	private val visibleChangeListener = object : EventDispatcher<Event> {
		override fun onEvent(event: Event) {
			updateFade()
		}
	}

	@Suppress("unused")
	fun setMotionDuration(value: Long) {
		motionDuration = value
	}
}
