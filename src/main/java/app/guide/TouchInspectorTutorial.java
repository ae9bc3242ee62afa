/*
 * Teaches the user to tap the temperature indicator by placing a finger sprite under it and a text
 * hint below the HUD, while a 16 ms timer pulses the inspector folder's alpha. start registers the
 * moment and folder-action listeners and starts the timer, then showHint adds the sprite and label
 * and hooks the layout, resize and popup events. Visibility is recomputed on moment, expandability
 * and popup changes, and position on layout, indicator and stage resizes. A tap on the folder logs
 * the event, marks the tutorial done on the main thread and tears everything down; stop runs the
 * same teardown without marking it done, and completedSignal fires at its end.
 */
package app.guide;

import ui.ViewController;

import time.DelayedTimer;

import app.core2.App;

import app.landscape.HudScreen;

import signal.Signal;

import common.Analytics;

import platform.Logger;
import platform.Platform;
import rs.lib.mp.pixi.TextureAtlas;

import kotlin.Unit;

import rs.lib.gl.ui.Button;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.gl.display.GlContainer;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.time.Moment;

import settings.Prefs;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.InspectorFolder;

import locale.RtlConfig;

public class TouchInspectorTutorial {
    private App host;
    /**
     * Each listener is kept in a field so the very same instance can be removed in hideAll.
     */
    private EventDispatcher momentListener;
    private EventDispatcher layoutListener;
    private EventDispatcher indicatorResizeListener;
    private EventDispatcher expandableListener;
    private EventDispatcher actionListener;
    private DelayedTimer timer;
    private DisplayObject fingerIcon;
    private InspectorFolder inspectorFolder;
    private TemperatureIndicator temperatureIndicator;
    private EventDispatcher stageResizeListener;
    private boolean started;
    private Button hintLabel;
    private EventDispatcher visibilityListener;
    private float scale;
    public Signal completedSignal = new Signal();

    public TouchInspectorTutorial(App host) {
        momentListener = (event) -> onMomentChanged((Event)event);
        layoutListener = (event) -> onLayoutChanged((Event)event);
        indicatorResizeListener = (event) -> onIndicatorResized((Event)event);
        expandableListener = (event) -> onExpandableChanged((Event)event);
        actionListener = (event) -> onActionTap((Event)event);
        stageResizeListener = (event) -> onStageResized((Event)event);
        visibilityListener = (event) -> onVisibilityChanged((Event)event);
        this.host = host;
        timerListener = new EventDispatcher<Event>() {
            @Override
            public void onEvent(Event event) {
                 // Maps the position within each second to alpha: v = t/1000 - 0.5 lies in [-0.5,
                 // 0.5), then |v| * 1.6 + 0.2 lies in [0.2, 1.0]. For example, t = 250 gives
                 // |-0.25| * 1.6 + 0.2 = 0.6, and t = 500 gives the minimum 0.2, so the folder
                 // dims and brightens once a second.
                 float v = 1/1000f * (System.currentTimeMillis() % 1000) - 1/2f;
                 v = Math.abs(v) * 0.8f * 2 + 0.2f;
                 inspectorFolder.setAlpha(v);
            }
        };
    }

    private EventDispatcher timerListener;

    private void onTapped() {
        Analytics.logEvent("tut_inspector_touch_done", null);
        // The done flag is written on the main thread, while teardown runs right away on the
        // current thread.
        Platform.getInstance().getMainThread().post(()->setTutorialDone());
        hideAll();
    }

    private void hideAll() {
        // timer is null when start never got past the indicator check or teardown already ran.
        // Nothing is registered then, so teardown returns without firing completedSignal.
        if (timer == null) return;
        timer.stop();
        timer.onTick.remove(timerListener);
        timer = null;
        inspectorFolder.setAlpha(1);
        Moment moment = host.getGlModel().getMomentModel().moment;
        inspectorFolder.onAction.removeListener(actionListener);
        moment.onChange.remove(momentListener);
        ViewController appView = host.getView();
        HudScreen hudContainer = appView.getHud();
        Stage stage = appView.getStage();
        hudContainer.getOnAfterLayout().remove(layoutListener);
        temperatureIndicator.onResize.remove(indicatorResizeListener);
        temperatureIndicator.onExpandableChange.remove(expandableListener);
        stage.getOnResize().remove(stageResizeListener);
        appView.getHud().onPopupVisibilityChange.removeListener(visibilityListener);

        if (fingerIcon != null) {
            stage.removeChild(fingerIcon);
            fingerIcon = null;
        }

        if (hintLabel != null) {
            rs.lib.mp.pixi.DisplayObjectContainer anchor = hintLabel.parent;
            anchor.removeChild(hintLabel);
            hintLabel = null;
        }
        // Fires once per tutorial: timer is cleared above, so a later stop returns before reaching
        // this.
        completedSignal.fire(null);
    }

    private static Unit setTutorialDone() {
        Prefs.setTutorialDone(true);
        return null;
    }

    private void onMomentChanged(Event e) {
        updateHintVisibility();
    }

    private void onLayoutChanged(Event e) {
        repositionHint();
    }

    private void onIndicatorResized(Event event) {
        repositionHint();
    }

    private void onExpandableChanged(Event event) {
        updateHintVisibility();
    }

    private void onActionTap(Event event) {
        onTapped();
    }

    private void onStageResized(Event event) {
        repositionHint();
    }

    private void onVisibilityChanged(Event event) {
        updateHintVisibility();
    }

    private void repositionHint() {
        // Skipped while the hint is hidden or the indicator is detached; updateHintVisibility
        // calls it again when the hint reappears.
        if (!fingerIcon.isVisible()) return;
        if (temperatureIndicator.parent == null) return;
        ViewController appView = host.getView();
        Stage stage = appView.getStage();
        HudScreen hudContainer = appView.getHud();
        float density = stage.getUiManager().getDensity();

        // to validate temperature indicator in order to get the final position
        temperatureIndicator.validate();
        // The point is the indicator's horizontal centre, 2 dp below its bottom; for example, x
        // 100, width 60, y 10, height 30 and density 2 give (130, 44) in the indicator parent's
        // space, then it goes to global and into the finger's parent space.
        Point p = new Point(temperatureIndicator.getX() + temperatureIndicator.getWidth() / 2, temperatureIndicator.getY() + temperatureIndicator.getHeight() + 2 * density);
        temperatureIndicator.parent.localToGlobal(p, p);
        fingerIcon.parent.globalToLocal(p, p);
        fingerIcon.setX(p.x);
        fingerIcon.setY(p.y);

        // text
        hintLabel.apply();
        // The label width is capped at the stage width minus 10 dp and at 300 dp; at density 3 on
        // a 1080 px stage this is min(1050, 900) = 900. It is then invalidated and applied again
        // so the new max width is measured before centring.
        float w = Math.min(stage.getWidth() - 10 * density, 300 * density);
        hintLabel.getLabel().setMaxWidth(w);
        hintLabel.invalidate();
        hintLabel.apply();
        int x = (int)(stage.getWidth() / 2 - hintLabel.getWidth() / 2);
        // The label sits 75 dp below the HUD's bottom in total, 25 dp plus 50 dp.
        int y = (int)(hudContainer.getHud().getHeight() + 25 * density);
        y += 50 * density;
        hintLabel.setX(x);
        hintLabel.setY(y);
    }

    private void showHint() {
        ViewController appView = host.getView();
        HudScreen hudContainer = appView.getHud();
        Stage stage = appView.getStage();
        UiManager rootControl = stage.getUiManager();
        float density = rootControl.getDensity();
        scale = UiScale.getScale();
        if (temperatureIndicator == null) {
            Logger.warning("Temperature indicator not found, \"Touch Inspector\" tutorial skipped");
            return;
        }
        fingerIcon = ((TextureAtlas) host.getTutorialResult()).createSprite("finger");
        // Pivot (72, 0) puts the sprite's texture point 72 px from its left edge on its top row at
        // the position set in repositionHint, and the scale combines the UI scale with screen
        // density.
        fingerIcon.setPivotX(72);
        fingerIcon.setPivotY(0);
        fingerIcon.setScaleX(scale * density);
        fingerIcon.setScaleY(scale * density);
        stage.addChild(fingerIcon);

        Button hintLabel = new Button();
        hintLabel.setAlphaKey("alpha");
        hintLabel.setColorKey("color");
        hintLabel.setEnabled(false);
        hintLabel.setFontStyle(rootControl.getTheme().getMediumFontStyle());
        hintLabel.setHudReadConflict(hudContainer.readConflict());
        this.hintLabel = hintLabel;
        // The label is added to the HUD, while the finger is added to the stage; hideAll removes
        // each from its own parent.
        hudContainer.addChild(hintLabel);

        String s = RtlConfig.translate("Tap the temperature to reveal weather information");
        hintLabel.setText(s);

        stage.getOnResize().add(stageResizeListener);
        repositionHint();
        hudContainer.getOnAfterLayout().add(layoutListener);

        temperatureIndicator.onResize.add(indicatorResizeListener);
        temperatureIndicator.onExpandableChange.add(expandableListener);

        appView.getHud().onPopupVisibilityChange.add(visibilityListener);

        updateHintVisibility();
    }

    /**
     * The hint shows only while the indicator is expandable, the inspector is closed, the moment
     * is live and no popup is over the HUD. Unchanged visibility returns early so the timer and
     * alpha are left alone. On hiding, alpha goes back to 1 because the pulse stops at an
     * arbitrary value.
     */
    private void updateHintVisibility() {
        // The moment listener is registered in start before showHint creates the sprite, so an
        // early change is ignored here.
        if (fingerIcon == null) return;
        Moment moment = host.getGlModel().getMomentModel().moment;
        ViewController appView = host.getView();
        HudScreen hudContainer = appView.getHud();
        HudScreen controlLayer = appView.getHud();
        InspectorFolder inspectorFolder = hudContainer.getInspectorFolderController().getInspectorFolder();
        boolean isHintVisible =
            temperatureIndicator.isExpandable()
            && !inspectorFolder.isOpen()
            && moment.isLive()
            && !controlLayer.isPopupVisible();

        if (fingerIcon.isVisible() == isHintVisible) return;
        fingerIcon.setVisible(isHintVisible);
        hintLabel.setVisible(isHintVisible);
        repositionHint();
        // The pulse runs only while the hint is visible.
        timer.setEnabled(isHintVisible);
        if (!isHintVisible) {
            this.inspectorFolder.setAlpha(1);
        }
    }

    public void stop() {
        // Ends the tutorial without logging completion or marking it done.
        hideAll();
    }

    public void start() {
        // A second call is only logged; it still proceeds and registers everything again.
        if (started) Logger.error("TutorialInspectorTouchController.start() for the second time");
        started = true;
        Analytics.logEvent("tut_inspector_touch_start", null);
        HudScreen hudScreen = host.getView().getHud();
        temperatureIndicator = hudScreen.getInspectorFolderController().getTemperatureIndicator();
        // Without an indicator, started stays true while nothing is registered and timer stays
        // null.
        if (temperatureIndicator == null) return;
        Moment moment = host.getGlModel().getMomentModel().moment;
        moment.onChange.add(momentListener);

        inspectorFolder = hudScreen.getInspectorFolderController().getInspectorFolder();
        inspectorFolder.onAction.add(actionListener);

        // The timer is created and started before showHint, so updateHintVisibility can switch it
        // on or off from the first check.
        timer = new DelayedTimer(16);
        timer.onTick.add(timerListener);
        timer.start();
        showHint();
    }
}
