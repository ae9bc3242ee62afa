/*
 * Builds and drives the header's location button, which shows the current location's title and
 * subtitle, a geo-location arrow and, for role 1, a search icon, and turns completed taps into an
 * onTitles dispatch. The constructor wires four listeners: motion events go through onMotion to
 * press, move and release handling; UI changes recolor the icons; location-manager changes re-read
 * the show_region_in_header parameter; and changes to the app's location rebuild the titles. A
 * region check reads the config, then hops onto the header's thread controller before touching
 * regionVisible and the titles. enterInitialSearch starts a highlight that a tap or any non-stub
 * location ends, and dispose sets a flag that makes pending posted work return early and detaches
 * all four listeners.
 */
package app.landscape

import common.Analytics
import platform.Logger
import platform.Platform
import app.core2.App
import app.core.YoHost
import locale.RtlConfig as Localization
import util.StringUtil
import rs.lib.gl.ui.AlphaSkin
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.pixi.Bitmap
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.thread.ThreadManager
import signal.Signal
import yo.lib.mp.gl.core.CoreStage
import yo.lib.mp.model.location.LocationInfo

class LocationButtonController(
    private val app: App,
    private val header: HeaderLayout
) {

  /**
   * True between enterInitialSearch and exitInitialSearch; while set, a tap or a title rebuild for
   * a real location ends the highlight.
   */
  private var highlighted = false

  /**
   * Value of the `show_region_in_header` remote config parameter.
   */
  private var regionVisible = false

  /**
   * Checked inside posted and queued callbacks, so work scheduled before dispose does nothing once
   * it runs afterwards.
   */
  private var disposed = false

  /**
   * Dispatched with null each time a release lands inside the button, after any highlight has been
   * ended.
   */
  @JvmField
  var onTitles = Signal<Any?>()

  private var button: HeaderLocationButton
  private val threadController: ThreadController
  private val motionListener: EventDispatcher<RsMotionEvent>
  private val locationChangeListener: EventDispatcher<Event>
  private val uiListener: EventDispatcher<Event>
  private val locationListener: EventDispatcher<Event>
  private val arrow: Bitmap
  private var searchIcon: Bitmap? = null

  init {
    this.threadController = header.getThreadController()
    this.motionListener = EventDispatcher<RsMotionEvent> { value -> onMotion(value as RsMotionEvent) }
    this.uiListener = EventDispatcher<Event> { updateColors() }
    this.locationChangeListener = EventDispatcher<Event> { scheduleRegionCheck() }
    this.locationListener = EventDispatcher<Event> { updateTitles() }

    val uiManager = app.view.stage.uiManager
    val f = uiManager.getScale()

    val uiAtlas = CoreStage.threadInstance.uiAtlas
    button = HeaderLocationButton(header)
    button.name = "location-button"
    button.isInteractive = true
    button.supportsRtl = true
    // Padding is scaled and then truncated to a whole number, e.g. scale 1.5 on a phone gives 36 *
    // 1.5 = 54, and 52 * 1.5 = 78 on a tablet.
    button.paddingLeft = if (Platform.isTablet) (52 * f).toInt().toFloat() else (36 * f).toInt().toFloat()
    arrow = Bitmap(uiAtlas.getTexture("geo-location-arrow"))
    button.geoLocationIcon = arrow
    button.addChild(arrow)
    // Placeholder text in place until titles are first known.
    button.setOverrideText("?")

    if (app.role == 1) {
      searchIcon = Bitmap(uiAtlas.getTexture("search"))
      button.addChild(searchIcon!!)
      button.searchIcon = searchIcon
    }
    this.button.onMotion.add(motionListener)
    uiManager.getOnChange().add(uiListener)
    // The location-manager subscription is posted to ThreadManager's controller instead of added
    // here; dispose removes it the same way.
    ThreadManager.getController().post {
      YoHost.getInstance().model.locationManager.onChange.add(locationChangeListener)
    }
    app.glModel.location.onChange.add(locationListener)
    // First region check is posted and skipped if dispose ran before it, so titles get their first
    // fill once the config has been read.
    ThreadManager.getController().post {
      if (disposed) return@post
      this.scheduleRegionCheck()
    }
  }

  private fun fireAction() {
    if (highlighted) {
      exitInitialSearch()
    }
    onTitles.dispatch(null)
  }

  private fun onPress() {
    button.isPressed = true
  }

  private fun release(e: RsMotionEvent) {
    button.isPressed = false
    // A release outside the button's hit area cancels the tap.
    if (!button.isHit()) return

    // Releases reporting button code 3 never fire the action.
    if (e.getButton() == 3) {
      return
    }

    fireAction()
  }

  private fun onMoveHeader() {
    button.isPressed = button.isHit()
  }

  private fun isLocalityFeature(info: LocationInfo): Boolean {
    // No feature code means not a locality; otherwise PPLX or any code starting with ADM matches,
    // e.g. "ADM2" matches and "XADM" does not.
    val code = info.getServerInfo().getFeatureCode() ?: return false
    return StringUtil.isEqual(code, "PPLX") || code.indexOf("ADM") == 0
  }

  private fun updateTitles() {
    val location = app.glModel.location
    // Throws if the location has no info yet.
    val info = checkNotNull(location.getInfo())
    var emptySecondaryTitle = false
    // Non-geo locations keep their subtitle; geo locations drop it when the region flag is off,
    // and also when the place is a district with a locality feature code, whatever the flag.
    if (!location.isGeoLocation()) {
      emptySecondaryTitle = false
    } else {
      emptySecondaryTitle = !regionVisible
      if (info.getServerInfo().isDistrict()) {
        if (isLocalityFeature(info)) {
          emptySecondaryTitle = true
        }
      }
    }
    var title = info.formatTitle()
    var subtitle: String? = info.formatSubtitle()
    if (emptySecondaryTitle) {
      subtitle = null
    }
    // A stub location replaces both lines with a localized prompt; any other location ends a
    // pending highlight, and exitInitialSearch calls back here with highlighted already false, so
    // the recursion stops after one step.
    if (location.isStubLocation()) {
      title = Localization.get("Tap to search for a location")
      subtitle = null
    } else {
      if (highlighted) {
        exitInitialSearch()
      }
    }
    arrow.setVisible(location.isGeoLocation())
    button.setTitle(title)
    button.setSubtitle(subtitle)
    updateColors()

    button.invalidate()
    header.invalidate()
  }

  private fun updateColors() {
    // Nothing to color before the button is on a stage.
    val stage = button.getStage() ?: return
    val uiManager = stage.uiManager
    button.refreshColors()
    val titleColor = uiManager.getColor("color")
    val titleAlpha = uiManager.getAlpha("alpha")

    arrow.setColor(titleColor)
    // The arrow is drawn at 70% of the theme alpha, e.g. alpha 0.8 gives 0.56, while the search
    // icon uses the full value.
    arrow.setAlpha(0.7f * titleAlpha)

    searchIcon?.let { icon ->
      icon.setColor(titleColor)
      icon.setAlpha(titleAlpha)
    }
  }




  fun enterInitialSearch() {
    Analytics.logEvent("enter_initial_search")
    highlighted = true
    // The default skin must be an AlphaSkin or this cast throws.
    val defaultSkin = button.defaultSkin as AlphaSkin
    defaultSkin.startHighlight()
    this.updateTitles()
  }

  private fun exitInitialSearch() {
    // The event is logged before the state check, so a call outside the highlight is still
    // counted.
    Analytics.logEvent("exit_initial_search")
    if (!highlighted) {
      Logger.error("Not in highlight state")
      return
    }
    highlighted = false
    val defaultSkin = button.defaultSkin as AlphaSkin
    defaultSkin.stopHighlight()
    this.updateTitles()
  }

  fun dispose() {
    disposed = true
    button.onMotion.remove(motionListener)
    app.view.stage.uiManager.getOnChange().remove(uiListener)
    ThreadManager.getController().post {
      YoHost.getInstance().model.locationManager.onChange.remove(locationChangeListener)
    }
    app.glModel.location.onChange.remove(locationListener)

  }

  fun getButton(): HeaderLocationButton {
    return button
  }

  fun onMotion(e: RsMotionEvent) {
    // A non-interactive button ignores all motion.
    if (!button.isInteractive) return
    if (e.isDown()) {
      onPress()
      return
    }
    if (e.isMove()) {
      onMoveHeader()
      return
    }
    if (e.isUp()) {
      release(e)
      return
    }
  }

  private fun scheduleRegionCheck() {
    // Reads the parameter on the calling thread, then applies it on the header's thread
    // controller; disposal is checked both before reading and before applying.
    if (disposed) return
    val remoteConfig = YoHost.getInstance().getRemoteConfig()
    val showRegion = remoteConfig.getBooleanParameter("show_region_in_header")
    threadController.execute {
      if (disposed) return@execute
      regionVisible = showRegion
      updateTitles()
    }
  }
}
