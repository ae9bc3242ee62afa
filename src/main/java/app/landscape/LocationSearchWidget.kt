/*
 * A focusable, tappable container that shows the current city name, a geo-location arrow and,
 * except for role 2, a search icon in a horizontal row. Its listeners are created in init but
 * attached only in doStageAdded and detached in doStageRemoved, so UI, motion and location events
 * reach it only while it is on a stage. Taps and key actions both go through action(), which ends
 * any highlight and dispatches actionEvent, while update() refreshes the text, icon visibility and
 * colors and then re-lays out. Colors come from colorKey and alphaKey, which must be set before
 * the first unfocused update, because updateColor requires them non-null.
 */
package app.landscape

import animation.Tween
import platform.Logger
import app.core2.App
import locale.RtlConfig as Localization
import layout.HorizontalLayout
import rs.lib.gl.ui.AlphaSkin
import rs.lib.gl.ui.LayoutContainer
import rs.lib.gl.ui.SkinnedContainer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.Bitmap
import rs.lib.mp.pixi.RsKeyEvent
import rs.lib.mp.pixi.RsMotionEvent
import signal.Signal
import app.font.TextLabel
import tweening.TweenFactory
import yo.lib.mp.gl.core.CoreStage

class LocationSearchWidget(private val app: App) : SkinnedContainer(createContent()) {
  /**
   * Built on the first animateY call, with a 250 ms duration.
   */
  private val tween: Tween by lazy {
    val t = TweenFactory.createTween(this)
    t.setDuration(250L)
    t
  }
  val txt: TextLabel
  private val arrow: Bitmap
  private var searchIcon: Bitmap? = null
  private val locationListener: EventDispatcher<Event>
  private val uiListener: EventDispatcher<Event>
  private val motionListener: EventDispatcher<RsMotionEvent>
  private var colorKey: String? = null
  private var alphaKey: String? = null
  private var highlighted = false
  /**
   * NaN until the first animateY call, which places y at the target directly.
   */
  private var lastY = Float.NaN
  @JvmField
  var actionEvent = Signal<Event>()

  override var isFocused: Boolean
    get() = super.isFocused
    set(value) {
      super.isFocused = value
      // Focus switches the text and icons between the theme colors and white.
      updateColor()
    }


  companion object {
    private fun createContent(): LayoutContainer {
      val layout = HorizontalLayout()
      layout.setAlign(2)
      val container = LayoutContainer(layout)
      return container
    }
  }

  init {
    isInteractive = true
    setFocusable(true)

    val uiAtlas = CoreStage.threadInstance.uiAtlas

    val uiManager = app.view.stage.uiManager

    /// scale reference
    val f = uiManager.getScale()

    val partContentContainer = checkNotNull(this.content)
    val l = (partContentContainer as LayoutContainer).getLayout() as HorizontalLayout
    // Gap and padding scale with the UI, e.g. scale 2 gives an 16-unit gap and 32 units of padding
    // on each side.
    l.setGap(8 * f) // gap between components

    val p = 16 * f
    l.setPaddingLeft(p)
    l.setPaddingRight(p)

    arrow = Bitmap(uiAtlas.getTexture("geo-location-arrow"))

    partContentContainer.addChild(arrow)

    val theme = checkNotNull(uiManager.getTheme())
    txt = TextLabel(checkNotNull(theme.mediumFontStyle)).apply {
      this.setText("?")
      // Text width is capped at 325 scaled units.
      maxWidth = 325f * f
    }
    this.invalidateAll()
    partContentContainer.addChild(txt)

    if (app.role != 2) {
      searchIcon = Bitmap(uiAtlas.getTexture("search"))
      partContentContainer.addChild(searchIcon!!)
    }

    locationListener = EventDispatcher<Event> { update() }
    uiListener = EventDispatcher<Event> { updateColor() }

    // Same press, move and release rules as the header location button: moving updates the pressed
    // state by hit, and a release fires action() only inside the hit area.
    motionListener = EventDispatcher<RsMotionEvent> { value ->
      val e = value as RsMotionEvent
      if (!isInteractive) return@EventDispatcher

      if (e.isDown()) {
        isPressed = true
        return@EventDispatcher
      }

      if (e.isMove()) {
        isPressed = isHit
        return@EventDispatcher
      }

      if (e.isUp()) {
        isPressed = false
        if (!isHit) return@EventDispatcher

        action()
      }
    }
  }

  private fun action() {
    if (highlighted) {
      exitHighlight()
    }
    actionEvent.dispatch(null)
  }

  private fun exitHighlight() {
    if (!highlighted) {
      Logger.error("Not in highlight state")
      return
    }
    highlighted = false
    val alphaSkin = defaultSkin as AlphaSkin
    alphaSkin.stopHighlight()
    this.update()
  }

  private fun update() {
    val location = app.glModel.location
    // Falls back to "?" when no city info resolves; the stub prompt replaces it only while the
    // widget is interactive.
    var text = location.resolveCityInfo()?.name ?: "?"

    if (location.isStubLocation && this.isInteractive) text = Localization.get("Tap to search for a location")

    txt.setText(text)
    arrow.visible = location.isGeoLocation
    // The search icon is shown only while the widget is interactive.
    searchIcon?.setVisible(isInteractive)
    this.updateColor()
    val contentContainer = checkNotNull(this.content)
    contentContainer.invalidate()
    this.invalidateAll()
    this.apply()
  }

  private fun updateColor() {
    val uiManager = checkNotNull(this.stage).uiManager
    // Focus forces white at full alpha; otherwise checkNotNull throws if the color or alpha key is
    // unset.
    val color = if (isFocused) 0xffffff else uiManager.getColor(checkNotNull(colorKey))

    val alpha = if (isFocused) 1f else uiManager.getAlpha(checkNotNull(alphaKey))

    txt.setColor(color)
    txt.alpha = alpha;
    val bitmap = arrow
    bitmap.setColor(color)
    bitmap.alpha = alpha

    searchIcon?.let {
      it.setColor(color)
      it.alpha = alpha
    }
  }


  override fun doAfterChildrenAdded() {
    // update() reads the stage, so children must be added only once the widget is staged.
    if (stage == null) throw IllegalStateException("stage is null")
    update()
  }

  override fun doKeyAction(e: RsKeyEvent) {
    action()
    e.consumed = true
  }

  override fun doKeyEvent(e: RsKeyEvent) {
    // key code 21 is the left d-pad key
    if (e.getAction() == 0 && e.getKeyCode() == 21 && e.getRepeatCount() == 0) {
      val currentStage = checkNotNull(stage)
      val focusManager = checkNotNull(currentStage.uiManager.getFocusManager())
      focusManager.focusLeft()
      e.consumed = true
    }
  }

  override fun doSetInteractive(value: Boolean) {
    // An interactivity change before staging is ignored; doAfterChildrenAdded fills the widget
    // later.
    if (this.stage == null) return
    this.update()
  }

  override fun doStageAdded() {
    super.doStageAdded()
    val stage = checkNotNull(stage)
    val uiManager = stage.uiManager
    uiManager.getOnChange().add(uiListener)
    onMotion.add(motionListener)
    app.glModel.location.onChange.add(locationListener)
  }

  override fun doStageRemoved() {
    super.doStageRemoved()
    val stage = checkNotNull(stage)
    val uiManager = stage.uiManager
    uiManager.getOnChange().remove(uiListener)
    onMotion.remove(motionListener)
    app.glModel.location.onChange.remove(locationListener)
  }

  fun enterHighlight() {
    // The default skin must be an AlphaSkin; the next tap ends the highlight through action().
    highlighted = true
    val alphaSkin = defaultSkin as AlphaSkin
    alphaSkin.startHighlight()
    this.update()
  }

  fun setAlphaKey(value: String?) {
    // Setters only store the key; colors change on the next update or focus change.
    if (alphaKey == value) return
    alphaKey = value
  }

  fun setColorKey(value: String?) {
    if (colorKey == value) return
    colorKey = value
  }

  fun animateY(targetY: Float) {
    // Repeating the same target does nothing; a new target cancels any running tween and restarts
    // it toward the new value.
    if (lastY == targetY) return
    if (lastY.isNaN()) {
      y = targetY
    }
    lastY = targetY
    tween.setTarget(targetY)
    if (tween.isRunning()) {
      tween.cancel()
    }
    tween.start()
  }
}
