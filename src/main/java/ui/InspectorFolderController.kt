/*
 * Keeps the folder's open state and phase in step with taps and swipes. A swipe runs startSwipe,
 * then setPhase on each step, then completeSwipe or snapTo; either of those decides open or closed
 * from the final phase. Taps are ignored while a swipe runs. Changes to the phase and to the open
 * state invalidate the screen so it redraws.
 */
package ui

import app.landscape.HudScreen
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Control
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.inspector.Inspector
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.phone.PhoneInspector

/**
 * The temperature indicator and the phone inspector in a folder on the right of the HUD. A tap on
 * the temperature opens or closes the folder; a swipe of the HUD panel drives it by phase
 * (HudScreen.onSwipeStart/onSwipeProgress/onSwipeFinish).
 */
class InspectorFolderController(private val screen: HudScreen) {
    /**
     * One moment model feeds both the temperature indicator and the phone inspector.
     */
    private val momentModel = screen.app.glModel.getMomentModel()
    private val temperatureIndicator = TemperatureIndicator(momentModel)
    private val inspector = PhoneInspector(momentModel)
    private val folder = InspectorFolder(temperatureIndicator, inspector)
    private var swiping = false
    /**
     * Does nothing while a swipe runs; otherwise it toggles the folder and dispatches the folder's
     * onAction.
     */
    private val tapListener = EventListener<Any?> {
        if (!swiping) {
            setOpen(!folder.isOpen)
            folder.onAction.dispatch(Event("action"))
        }
    }

    init {
        inspector.name = "background"
        temperatureIndicator.onAction.add(tapListener)
    }

    fun getView(): Control = folder

    fun getFolder(): InspectorFolder = folder

    fun getInspectorFolder(): InspectorFolder = folder

    fun getPanel(): Inspector = inspector

    fun getTemperatureIndicator(): TemperatureIndicator = temperatureIndicator

    fun getExpandedView(): Control = folder

    fun isSwiping() = swiping

    fun getPhase() = folder.phase

    fun setPhase(value: Float) {
        folder.phase = value
        screen.invalidate()
    }

    fun startSwipe(open: Boolean) {
        swiping = true
    }

    fun snapTo(open: Boolean) {
        setPhase(if (open) 1f else 0f)
        completeSwipe()
    }

    fun completeSwipe() {
        swiping = false
        // Only a phase of 1 or more opens the folder, so a phase of 0.8 when the swipe completes
        // closes it.
        setOpen(folder.phase >= 1f)
    }

    fun setOpen(value: Boolean) {
        folder.isOpen = value
        inspector.setExpandable(true)
        screen.invalidate()
    }

    fun updateViewMode() {
        // The folder is shown only in view mode 0.
        folder.isVisible = screen.viewMode == 0
    }

    fun dispose() {
        // Detaches the tap listener that the init block added.
        temperatureIndicator.onAction.remove(tapListener)
    }
}
