/*
 * A Control that holds an optional content control and draws a skin display object behind it. The
 * skin is chosen lazily from the default, down and focused skins whenever it is marked invalid.
 * Skin setters, press changes and invalidateSkin set the flag, and updateSkin clears it when run
 * from doLayout or from reading skin. doLayout sizes the content to the explicit size and adopts
 * the content's size. It then stretches the skin over the content plus both paddings. An optional
 * HudReadConflict is rechecked on its change events and on every world transform update.
 */
package rs.lib.gl.ui

import locale.RtlConfig
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.gl.display.Applicable
import rs.lib.mp.gl.ui.Control
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

open class SkinnedContainer(content: Control? = null) : Control() {
	private var _isPressed = false
	private var _skin: DisplayObject? = null
	/**
	 * Swapping content moves the resize listener and the child from the old control to the new
	 * one. Assigning the same instance returns early, so the listener is never added twice.
	 */
	var content: Control? = null
		set(value) {
			if (field === value) return
			field?.let{
				it.onResize.remove(onContentResize)
				removeChild(it)
			}
			field = value
			field?.let{
				addChild(it)
				it.onResize.add(onContentResize)
			}
			this.invalidate()
		}
	/**
	 * True only while doLayout runs, so content resizes caused by the layout itself do not
	 * invalidate again and loop.
	 */
	private var isInLayout = false
	private var hudReadConflict: HudReadConflict? = null

	private var defaultSkinField: DisplayObject? = null
	var defaultSkin: DisplayObject?
		get() = defaultSkinField
		set(value) {
			if (defaultSkinField === value) return
			defaultSkinField = value
			isInvalidSkin = true
			invalidate()
		}
	/**
	 * Cleared only in updateSkin; while set, the next layout or read of skin picks the skin again.
	 */
	var isInvalidSkin = false
	@JvmField
	var paddingLeft = 0f
	@JvmField
	var paddingRight = 0f

	/**
	 * Used by doPickSkin only while pressed; assigning it does not invalidate the skin by itself.
	 */
	protected var downSkin: DisplayObject? = null
	private var focusedSkinField: DisplayObject? = null
	var focusedSkin: DisplayObject?
		get() = focusedSkinField
		set(value) {
			focusedSkinField = value
			isInvalidSkin = true
			invalidate()
		}
	/**
	 * Reading this can run a pending updateSkin, which may add or remove children.
	 */
	val skin: DisplayObject?
		get() {
			if (isInvalidSkin) {
				updateSkin()
			}
			return _skin
		}
	open var isPressed: Boolean
		get() = _isPressed
		set(value) {
			if (_isPressed != value) {
				_isPressed = value
				// A pressable skin gets the new state at once; invalidateSkin then lets the next
				// pick switch to downSkin.
				_skin?.let { if (it is IPressable) it.setPressed(value) }
				invalidateSkin()
				doPressedChange(value)
			}
		}

	/** Called after [isPressed] changes (Button follows it with its state). */
	protected open fun doPressedChange(value: Boolean) {}

	constructor():this(content=null)

	/**
	 * Declared before the init block because Kotlin initializes members in order: the content
	 * setter called from init adds this listener, and it would still be null if declared later.
	 */
	private val onContentResize = object: EventDispatcher<Event> {
		override fun onEvent(event: Event) {
			if (isInLayout) return
			invalidate()
		}
	}

	init {
		this.content = content
	}

	private val onConflictChange = object: EventDispatcher<Event> {
		override fun onEvent(event: Event) {
			reflectHudConflict()
		}
	}

	// Tells the alpha skin whether the bottom of this control reaches past the conflict line
	private fun reflectHudConflict() {
		val hudReadConflict = hudReadConflict ?: return
		val skin = defaultSkin
		if (skin !is AlphaSkin) return
		val skinAlpha = skin.skinAlpha
		if (skinAlpha == 0f) return
		val h = hudReadConflict.y
		val y = this._worldTransform[5]
		skin.setHudConflict(h != -1 && y + height > h)
	}

	@Suppress("unused")
	fun setHudReadConflict(value: HudReadConflict?) {
		val oldValue = hudReadConflict
		// The listener leaves the old conflict before the switch; a null value only detaches, and
		// a new one is applied at once.
		if (oldValue === value) return
		oldValue?.let {
			it.onChange?.remove(onConflictChange)
		}
		hudReadConflict = value
		if (value == null) return
		value.onChange.add(onConflictChange)
		reflectHudConflict()
	}

	override fun doLayout() {
		isInLayout = true

		var explicitWidth = if (explicitWidth.isNaN()) Float.NaN else explicitWidth
		val explicitHeight = if (explicitHeight.isNaN()) Float.NaN else explicitHeight

		// The content takes the explicit size and validates, then the container adopts its width
		// and height; explicitWidth is reassigned to the content width.
		val size = this.content?.run {
			if (!explicitWidth.isNaN()) width = explicitWidth
			if (!explicitHeight.isNaN()) height = explicitHeight
			validate()
			explicitWidth = width
			this@SkinnedContainer.setSizeInternal(explicitWidth, height, false)
		}

		// doContentLayout runs only when the block yields null, which includes having no content.
		if (size == null) doContentLayout()
		// The skin is picked first so a newly chosen skin gets the position and size set below.
		if (isInvalidSkin) updateSkin()
		val rtl = supportsRtl && RtlConfig.isRtl
		_skin?.let {
			// In RTL a control without content but with a set width (HeaderLocationButton) lays out
			// leftwards from 0, so its skin is shifted left by the full width. Otherwise it starts
			// paddingLeft before the content. Its width covers both paddings: actualWidth 100 with
			// padding 8 + 8 gives 116.
			it.x = if (rtl && content == null && !explicitWidth.isNaN()) -explicitWidth else -paddingLeft
			DisplayUtil.setSize(it, actualWidth + (paddingLeft + paddingRight), actualHeight)
			// Applicable skins rebuild themselves after the resize.
			if (it is Applicable) {
				it.apply()
			}
		}

		isInLayout = false
	}

	protected open fun doContentLayout() {

	}

	/**
	 * Focused beats pressed, which beats default; a null focusedSkin falls back, so pressed and
	 * focused with no focused skin gives downSkin.
	 */
	protected open fun doPickSkin(): DisplayObject? {
		var skin = defaultSkinField
		if (_isPressed && downSkin != null) skin = downSkin
		if (isFocused) skin = focusedSkinField ?: skin
		return skin
	}

	override fun invalidate() {
		super.invalidate()
		// The content is invalidated with the container so both lay out together.
		content?.invalidate()
	}

	override fun invalidateAll() {
		super.invalidateAll()
		invalidateSkin()
	}

	@Suppress("MemberVisibilityCanBePrivate")
	fun invalidateSkin() {
		isInvalidSkin = true
		invalidate()
	}

	protected fun updateSkin() {
		// The flag is cleared before picking; if the pick is the current instance nothing else
		// changes.
		isInvalidSkin = false
		val skin = doPickSkin()
		if (_skin === skin) return
		_skin?.let{
			removeChild(it)
		}
		_skin = skin
		_skin?.let { if (it is IPressable) it.setPressed(_isPressed) }
		// Index 0 keeps the skin behind the content, and the skin gets the current pressed state
		// first.
		_skin?.let{ addChildAt(it, 0) }
	}

	override fun updateWorldTransform() {
		super.updateWorldTransform()
		// Runs on every world transform update so a moved control rechecks the conflict line.
		reflectHudConflict()
	}
}
