/*
 * Base UI control on a display-tree container that tracks explicit, clamped and actual sizes, a
 * validity flag and focus state. Size, child and focus changes mark it invalid and, once it is on
 * a stage, report it to the stage's UI manager through invalidateControl; validate then runs
 * doLayout once per invalid period. On the first stage attach the theme initializes the control
 * once, then doInit runs and afterInit fires. While focused and staged it listens to stage key
 * events, and setTargetAlpha fades it with one reused animator, hiding it when a fade ends at
 * zero.
 */
package rs.lib.mp.gl.ui

import animation.Animator
import animation.AnimatorListenerAdapter
import animation.Interpolators
import animation.ObjectAnimator
import core.DebugLog
import math.MathUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.Sizable
import rs.lib.mp.pixi.Stage
import tween.AlphaAnimatorFactory

open class Control() : Container(), Sizable {
    var actualWidth: Float = 0f
    protected var actualHeight: Float = 0f
    @JvmField val onVisibleChange = EventSignal<Event>()
    @JvmField val onResize = EventSignal<Event>()
    val afterInit = EventSignal<Any?>()
    /**
     * Explicit sizes are NaN until set; once set they are used as the actual size as is, bypassing
     * min and max clamping in setSizeInternal.
     */
    var explicitWidth: Float = Float.NaN
    protected var explicitHeight: Float = Float.NaN

    /**
     * Int.MAX_VALUE as a float serves as an effectively unbounded upper limit for clamping.
     */
    private var maxWidth: Float = Int.MAX_VALUE.toFloat()
    private var maxHeight: Float = Int.MAX_VALUE.toFloat()
    /**
     * Both events are created lazily and reused, so listeners receive the same instance on every
     * dispatch.
     */
    private val visibleChangeEvent: Event by lazy { ControlEvent(this) }

    private val resizeEvent: Event by lazy { ControlEvent(this) }

    private var isInitialized: Boolean = false

    var focusedColor: Int = 0xffffff

    @JvmField var supportsRtl: Boolean = false
    var minTouchWidth: Float = 0f
    var minTouchHeight: Float = 0f

    private var _isFocusable: Boolean = false
    /**
     * Records whether onKey is currently added to the stage's key signal, so each add is paired
     * with exactly one remove.
     */
    private var isFocusKeyListened: Boolean = false
    private val onKey: EventDispatcher<Any?>

    private var alphaAnimator: ObjectAnimator? = null
    /**
     * If onAnimationEnd arrives after a cancel, the flag makes it skip hiding, so a fade
     * interrupted by setTargetAlpha does not hide the control; the flag resets itself for the next
     * run.
     */
    private inner class OnAlphaAnimator : AnimatorListenerAdapter() {
        private var cancelled = false
        override fun onAnimationCancel(animation: Animator) {
            cancelled = true
        }

        override fun onAnimationEnd(animation: Animator) {
            if (cancelled) {
                cancelled = false
                return
            }
            // Only a fade that ends at alpha 0 hides the control; setTargetAlpha makes it visible
            // again before fading back in.
            if (MathUtil.isEqual(this@Control.alpha, 0f)) {
                this@Control.setVisible(false)
            }
        }
    }
    private val onAlphaAnimator: OnAlphaAnimator

    protected var isSizeInvalid: Boolean = false
    protected var isAllInvalid: Boolean = false
    private var isValid: Boolean = true

    private var minHeight: Float = 0f
    private var minWidth: Float = 0f
    private var targetAlpha: Float = 0f
    private var alphaAnimationDuration: Long = 500L

    init {

        // Construction requires the thread that threadController reports as current; any other
        // thread throws.
        if (!threadController.isCurrentThread()) throw RuntimeException("RsControl was created on the main thread")

        onKey = object : EventDispatcher<Any?> {
            override fun onEvent(event: Any?) {
                val e = event as RsKeyEvent
                val type = e.action
                val keyCode = e.keyCode
                // Enter, center and gamepad confirm keys trigger the control's action
                if (type == 0 && (keyCode == 23 || keyCode == 66 || keyCode == 0x60 || keyCode == 107)) {
                    this@Control.doKeyAction(e)
                }
                else {
                    // Every other key goes here, including confirm keys whose action is not 0:
                    // action 0 with keyCode 66 calls doKeyAction, while action 1 with keyCode 66
                    // calls doKeyEvent.
                    this@Control.doKeyEvent(e)
                }
            }
        }

        onAlphaAnimator = OnAlphaAnimator()

    }

    /**
     * The size flag is set before invalidate so the next doLayout can see that the size changed;
     * validate clears it afterwards.
     */
    private fun invalidateSize() {
        isSizeInvalid = true
        invalidate()
    }

    private fun setMaxHeight(value: Float) {
        if (maxHeight == value) return
        maxHeight = value
        invalidate()
    }

    /**
     * Keeps the stage listener in step with isFocused; off stage it returns without changes, and
     * doStageAdded calls it again to catch up.
     */
    private fun updateFocusKeyListener() {
        val stage = stage ?: return
        val isFocused = isFocused
        if (isFocusKeyListened == isFocused) return
        isFocusKeyListened = isFocused
        if (isFocused) {
            stage.onKey.add(onKey)
        } else {
            stage.onKey.remove(onKey)
        }

    }

    /**
     * Adding or removing a child invalidates everything, since layout may depend on the children.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        invalidateAll()
    }

    fun apply() {
        validate()

    }

    /**
     * Listeners are removed before cancel, so the cancel does not reach OnAlphaAnimator and cannot
     * change visibility during disposal.
     */
    override fun doDispose() {
        val alphaAnimator = this.alphaAnimator
        if (alphaAnimator != null) {
            alphaAnimator.removeAllListeners()
            alphaAnimator.cancel()
            this.alphaAnimator = null
        }

        super.doDispose()
    }


    open protected fun doKeyEvent(e: RsKeyEvent) {
    }

    open protected fun doKeyAction(e: RsKeyEvent) {
    }


    /**
     * Initialization is deferred to the first stage attach, and invalidate runs again because
     * invalidate calls made off stage only clear isValid without reaching the UI manager.
     * Focusable registration also waits until now, because setFocusable does not register off
     * stage.
     */
    override fun doStageAdded() {
        if (!isInitialized) {
            init()
        }

        invalidate()
        if (_isFocusable) {
            val stage = checkNotNull(this.stage)
            (stage.uiManager.focusManager as UiFocusManager).setControlFocusable(this, true)
        }
        updateFocusKeyListener()
    }

    /**
     * checkNotNull asserts the stage is still set here, so the key listener and focus registration
     * are undone on that same stage.
     */
    override fun doStageRemoved() {
        val stage = checkNotNull(this.stage)

        if (isFocusKeyListened) {
            stage.onKey.remove(onKey)
            isFocusKeyListened = false
        }

        if (_isFocusable) {
            (stage.uiManager.focusManager as UiFocusManager).setControlFocusable(this, false)
        }

    }

    open protected fun doInit() {
    }

    /**
     * Called from 'validate' when the control is invalid.
     */
    open protected fun doLayout() {
    }

    protected fun doValidate() {
        doLayout()
    }

    override fun getHeight(): Float {
        return actualHeight
    }

    fun getMaxWidth(): Float {
        return maxWidth
    }

    override fun getWidth(): Float {
        return actualWidth
    }

    /**
     * The test widens the hit area without shrinking it: for a 20x10 control with minTouchWidth 48
     * and minTouchHeight 0, x1 = min(0, 10 - 24) = -14 and tmpWidth = 48, so x hits in (-14, 34);
     * y1 = 0 and tmpHeight = 10, so y hits in (0, 10). Both bounds are exclusive.
     */
    override fun hitTest(x: Float, y: Float): Boolean {
        val actualWidth = width
        val actualHeight = height
        // Touch area is at least minTouchWidth x minTouchHeight, centered on the control
        val x1 = Math.min(0f, actualWidth / 2 - minTouchWidth / 2)
        val y1 = Math.min(0f, actualHeight / 2 - minTouchHeight / 2)
        val tmpWidth = Math.max(actualWidth, minTouchWidth)
        val tmpHeight = Math.max(actualHeight, minTouchHeight)

        return super.hitTest(x, y) || (x > x1 && x < x1 + tmpWidth && y > y1 && y < y1 + tmpHeight)
    }

    /**
     * Uses the global Stage instead of this.stage, so init can run before the control is attached.
     * The theme initializer runs first, then doInit, then afterInit; a second call only logs.
     */
    fun init() {
        if (!threadController.isCurrentThread()) throw RuntimeException("RsControl was created on the main thread")

        if (isInitialized) {
            DebugLog.info("RsControl.init() control is already initialized(), skipped, control=" + this)
            return
        }

        val stage = checkNotNull(Stage.getInstance())
        val uiManager = stage.uiManager
        checkNotNull(uiManager.theme).initControl(this)
        isInitialized = true
        doInit()
        afterInit.dispatch(null)
    }

    /**
     * isValid is cleared even off stage; the UI manager is notified only when the control is
     * staged, after a thread check.
     */
    open fun invalidate() {
        isValid = false

        if ((stage == null)) return
    threadController.checkThread()
        checkNotNull(stage).uiManager.invalidateControl(this)
    }

    open fun invalidateAll() {
        isAllInvalid = true
        invalidate()
    }

    /**
     * Asks DisplayUtil.contains whether the focus manager's focused control lies within this
     * control; requires the control to be on a stage.
     */
    val isFocusPartOfMe: Boolean
        get() {
            val stage = checkNotNull(this.stage)
            val focusOwner = (stage.uiManager.focusManager as UiFocusManager).focusedControl
            return DisplayUtil.contains(this, focusOwner)
        }

    fun isFocusable(): Boolean {
        return _isFocusable
    }

    /**
     * Setting true makes this control the manager's focusedControl, and setting false sets
     * focusedControl to null. Off stage, only the field changes and the control is invalidated;
     * updateFocusKeyListener returns without attaching a listener.
     */
    open var isFocused: Boolean = false
        set(value) {
            if (field == value) return
            field = value

            val stage = this.stage
            if (stage != null) {
                val focusManager = (stage.uiManager.focusManager as UiFocusManager)
                if (value) {
                    focusManager.focusedControl = this
                } else {
                    focusManager.focusedControl = null
                }
            }

            invalidateAll()
            updateFocusKeyListener()
        }

    fun isInitialized(): Boolean {
        return isInitialized
    }

    override fun isVisible(): Boolean {
        return super.isVisible()
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        invalidateAll()
    }

    /**
     * Updates an existing animator directly; otherwise the value is applied when setTargetAlpha
     * creates the animator.
     */
    fun setAlphaAnimationDuration(value: Long) {
        if (alphaAnimationDuration == value) return
        alphaAnimationDuration = value
        val alphaAnimator = this.alphaAnimator
        if (alphaAnimator != null) {
            alphaAnimator.setDuration(alphaAnimationDuration)
        }
    }

    /**
     * Returns early when position and actual size already match; otherwise setSize also makes both
     * width and height explicit.
     */
    fun setBounds(x: Float, y: Float, width: Float, height: Float) {
        if (MathUtil.isEqual(getX(), x) && MathUtil.isEqual(getY(), y) && MathUtil.isEqual(actualWidth, width) && MathUtil.isEqual(actualHeight, height)) {
            return
        }

        setX(x)
        setY(y)
        setSize(width, height)
    }

    fun setBounds2(rect: Rectangle) {
        setBounds(rect.x, rect.y, rect.width, rect.height)
    }

    /**
     * Off stage, only the flag changes; doStageAdded registers the control with the focus manager
     * later.
     */
    fun setFocusable(value: Boolean) {
        if (_isFocusable == value) return
        _isFocusable = value
        if (stage != null) {
            val stage = checkNotNull(this.stage)
            (stage.uiManager.focusManager as UiFocusManager).setControlFocusable(this, value)
        }
    }


    /**
     * Runs doLayout only when the control is invalid, not disposed and staged. isValid is set
     * before doLayout, so invalidate calls made during layout leave it invalid for the next pass;
     * the two dirty flags are cleared only after doLayout so it can read them.
     */
    open fun validate() {
    threadController.checkThread()
        if (isValid) return
        if (isDisposed()) return
        if ((stage == null)) return
        isValid = true
        doValidate()
        isAllInvalid = false
        isSizeInvalid = false
    }

    override fun wantHitTest(): Boolean {
        return true
    }

    /**
     * Makes the width explicit, so min and max clamping no longer apply to it; the current
     * actualHeight is passed through unchanged.
     */
    override fun setWidth(value: Float) {
        if (MathUtil.isEqual(explicitWidth, value)) return
        explicitWidth = value
        setSizeInternal(value, actualHeight, true)
    }

    override fun setHeight(value: Float) {
        if (MathUtil.isEqual(explicitHeight, value)) return
        explicitHeight = value
        setSizeInternal(actualWidth, value, true)
    }

    /**
     * Limits only invalidate; actualWidth is not re-clamped until setSizeInternal runs again.
     */
    fun setMaxWidth(value: Float) {
        if (maxWidth == value) return
        maxWidth = value
        invalidate()
    }

    fun setMinHeight(value: Float) {
        if (minHeight == value) return
        minHeight = value
        invalidate()
    }

    fun setMinWidth(value: Float) {
        if (minWidth == value) return
        minWidth = value
        invalidate()
    }

    /**
     * Sets explicitWidth and explicitHeight.
     */
    override fun setSize(width: Float, height: Float) {
        explicitWidth = width
        explicitHeight = height
        setSizeInternal(width, height, true)
    }

    /**
     * Returns true if actual size changed.
     */
    protected fun setSizeInternal(width: Float, height: Float, validateLayout: Boolean): Boolean {
        // With explicitWidth NaN, minWidth 10 and maxWidth 100, a requested width of 150 gives 100
        // and a width of 5 gives 10.
        val actualWidth = if (!explicitWidth.isNaN()) explicitWidth else Math.min(maxWidth, Math.max(minWidth, width))
        val actualHeight = if (!explicitHeight.isNaN()) explicitHeight else Math.min(maxHeight, Math.max(minHeight, height))
        var change = false
        if (this.actualWidth != actualWidth) {
            this.actualWidth= actualWidth
            change = true
        }
        if (this.actualHeight  != actualHeight) {
            this.actualHeight = actualHeight
            change = true
        }

        // onResize fires on every size change, even when validateLayout is false, in which case
        // the control is not invalidated.
        if (change) {
            if (validateLayout) invalidate()
            if (validateLayout) invalidateSize()
            onResize.dispatch(resizeEvent)
        }

        return change
    }

    /**
     * A running fade is cancelled first, and nothing starts if alpha already equals the target.
     * The control is made visible before fading, so a fade-in from hidden shows. The animator is
     * created once through AlphaAnimatorFactory and reused for later targets.
     */
    fun setTargetAlpha(value: Float) {
        val alphaAnimator = this.alphaAnimator
        if (alphaAnimator != null && alphaAnimator.isRunning()) {
            alphaAnimator.cancel()
        }

        if (this.targetAlpha != value) {
            this.targetAlpha = value
        }

        if (this.targetAlpha == alpha) return

        if (!isVisible()) {
            setVisible(true)
        }

        var alphaAnimator2: ObjectAnimator? = this.alphaAnimator
        if (alphaAnimator2 == null) {
            val interpolator = Interpolators.defaultInterpolator()
            alphaAnimator2 = AlphaAnimatorFactory.create(this)
            this.alphaAnimator = alphaAnimator2
            if (alphaAnimator2 != null) {
                alphaAnimator2.addListener(onAlphaAnimator)
                alphaAnimator2.setInterpolator(interpolator)
                alphaAnimator2.setDuration(alphaAnimationDuration)
            }
        }
        alphaAnimator2?.setFloatValues(value)
        alphaAnimator2?.start()
    }

    /**
     * onVisibleChange fires only when visibility actually changes.
     */
    override fun setVisible(value: Boolean) {
        if (isVisible() == value) return
        super.setVisible(value)
        onVisibleChange.dispatch(visibleChangeEvent)
    }

}
