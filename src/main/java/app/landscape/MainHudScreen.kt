/*
 * Builds the main HUD in createUi and keeps it sized to the stage while it is on stage. doLayout
 * stacks the swipeable panel from the top, sets its swipe range, and records contentTop. It then
 * places the folder, info flow and refresh offset against contentTop, and fills the bottom edge
 * upward. Controllers are fields set in createUi, so layout and disposal both wait for
 * isPreloaded.
 */
package app.landscape

import app.core2.App
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import ui.InspectorFolderController
import kotlin.math.floor

/**
 * The HUD over the landscape: the swipeable panel with the header, the forecast strip and the time
 * bar, and the inspector folder on the right under them (it moves with the panel, so a drag on the
 * temperature drags the panel); below it the info flow, the precipitation chance, the report-weather
 * and restore-view buttons and the pull-to-refresh indicator.
 */
class MainHudScreen(app: App) : HudScreen(app) {
    /**
     * The listener is kept in a field so that the same instance can be removed in doStageRemoved.
     */
    private val onStageResize = EventListener<Event> { followStage() }

    override fun createUi() {
        hud = Hud(this)
        addChild(hud)
        headerController = HeaderController(this)
        hud.addChild(headerController.getHeader())
        forecastPanelController = ForecastPanelController(this)
        hud.addChild(forecastPanelController.getView())
        timeBarController = TimeBarController(this)
        hud.addChild(timeBarController.getView())
        forecastPanelController.getView().setTimeBar(timeBarController.getView())
        timeIndicatorController = TimeIndicatorController(this)
        hud.addChild(timeIndicatorController.getView())
        liveButtonController = LiveButtonController(this)
        hud.addChild(liveButtonController.getView())

        infoFlowController = InfoFlowController(this)
        addChild(infoFlowController.getView())
        precipitationChanceController = PrecipitationChanceController(this)
        addChild(precipitationChanceController.getView())
        reportWeatherButton = ReportWeatherButton(app)
        addChild(reportWeatherButton)
        restoreLandscapeViewButtonController = RestoreLandscapeViewButtonController(this)
        addChild(restoreLandscapeViewButtonController.getView())
        inspectorFolderController = InspectorFolderController(this)
        hud.addChild(inspectorFolderController.getView())
        refreshSwitchController = RefreshSwitchController(this)
        addChild(refreshSwitchController.getView())
        alarmPromptController = AlarmPromptController(this)
        // Swiping is turned on only after every child of the panel has been added.
        hud.setSwipeAttached(true)
    }

    override fun doLayout() {
        if (!isPreloaded) return
        val stage = this.stage ?: return
        val w = width
        val h = height
        val scale = stage.uiManager.getScale()
        dimmer.setSize(w, h)
        landscapeHost.setSize(w, h)
        val header = headerController.getHeader()
        header.setSize(w, header.buttonSize.toFloat())
        header.validate()
        // y runs down the panel. The forecast's height counts only while it is visible. For
        // example, a header of 48, a visible forecast of 120 and a time bar of 40 give y = 208.
        var y = header.height
        val forecast = forecastPanelController.getView()
        forecast.setY(y)
        forecast.setWidth(w)
        forecast.validate()
        if (forecast.isVisible) y += forecast.height
        val timeBar = timeBarController.getView()
        timeBar.setY(y)
        timeBar.setWidth(w)
        timeBar.validate()
        y += timeBar.height
        // An 8 dp gap is scaled and floored; at scale 2.625 it becomes 21 px.
        val pad = floor(8 * scale)
        val timeIndicator = timeIndicatorController.getView()
        timeIndicator.validate()
        timeIndicator.setX(pad)
        timeIndicator.setY(y + pad)
        val live = liveButtonController.getView()
        live.validate()
        live.setX(timeIndicator.x)
        live.setY(timeIndicator.y + timeIndicator.height + pad)
        hud.setSize(w, live.y + live.height + pad)
        // The swipe range covers only the header, forecast and time bar, not the clock or the Live
        // button below them.
        hud.setSwipeRange(y)
        contentTop = hud.y + hud.height

        val folder = inspectorFolderController.getView()
        // The panel width must be set before validate so that folder.width is known when the
        // folder is right-aligned.
        inspectorFolderController.getPanel().setWidth(w - 2 * pad)
        folder.validate()
        folder.setX(w - folder.width - pad)
        // The folder is a child of hud, so this y is in the panel's coordinates, one pad below its
        // bottom edge.
        folder.setY(hud.height + pad)

        infoFlowController.layout(contentTop + pad)

        // bottom is the free bottom edge on the left. With h = 1000, pad 21 and a visible chance
        // label 40 high, the label's y is 939, bottom becomes 918, and the restore button sits
        // above it.
        var bottom = h - pad
        val chance = precipitationChanceController.getView()
        if (chance.isVisible) {
            chance.validate()
            chance.setX(pad)
            chance.setY(bottom - chance.height)
            bottom = chance.y - pad
        }
        reportWeatherButton.validate()
        reportWeatherButton.setX(w - reportWeatherButton.width - pad)
        reportWeatherButton.setY(h - reportWeatherButton.height - pad)
        val restore = restoreLandscapeViewButtonController.getView()
        restore.validate()
        restore.setY(bottom - restore.height)
        // The shown x is pad; the hidden x of minus its width puts the button fully past the left
        // edge.
        restoreLandscapeViewButtonController.layout(pad, -restore.width)
        refreshSwitchController.layout(w / 2, contentTop)
        // This is dispatched last, so listeners read the final positions.
        onAfterLayout.dispatch(Event("afterLayout"))
    }

    /** The screen covers the stage. */
    private fun followStage() {
        val stage = stage ?: return
        setSize(stage.width, stage.height)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        stage?.onResize?.add(onStageResize)
        followStage()
    }

    override fun doStageRemoved() {
        stage?.onResize?.remove(onStageResize)
        super.doStageRemoved()
    }

    override fun doBeforeChildrenDispose() {
        if (isPreloaded) {
            headerController.dispose()
            forecastPanelController.dispose()
            infoFlowController.dispose()
            precipitationChanceController.dispose()
            restoreLandscapeViewButtonController.dispose()
            inspectorFolderController.dispose()
            liveButtonController.dispose()
        }
        super.doBeforeChildrenDispose()
    }
}
