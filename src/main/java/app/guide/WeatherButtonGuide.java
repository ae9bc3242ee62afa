/*
 * Points out the HUD's report-weather button once, with a highlighted skin and a "Fix Weather"
 * tooltip, and then completes. onLaunch completes at once if the "reportWeatherButton" guide
 * option is already marked shown; otherwise it posts to the app's thread to add the tooltip, which
 * follows the button after each HUD layout. Pressing the button hides the tooltip, and a tooltip
 * state change marks the option shown when the tooltip counts as visible and completes the guide
 * if it is launched. touched records any motion captured on the stage, and doFinish removes the
 * tooltip, highlight and listeners on the app's thread.
 */
package app.guide;

import app.landscape.HudScreen;
import app.landscape.ReportWeatherButton;

import platform.Platform;

import kotlin.Unit;

import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.ButtonSkin;
import rs.lib.gl.ui.Tooltip;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.RsMotionEvent;

import options.GuideOptions;

import locale.RtlConfig;

import common.Analytics;

public class WeatherButtonGuide extends TimedPromo {
    private Tooltip reportButton;
    private EventDispatcher<Event> buttonPressListener = new EventDispatcher<Event>() {
        @Override
        public void onEvent(Event event) {
            // Only the tooltip is hidden; the guide completes through the tooltip's state change.
            reportButton.hide();
        }
    };
    private EventDispatcher visibilityListener = new EventDispatcher() {
        private Unit onVisibilityChange(boolean visible) {
            if (visible) {
                GuideOptions.markShown("reportWeatherButton");
            }
            if (isLaunched()) {
                complete();
            }
            return null;
        }
        @Override
        public void onEvent(Object e) {
            // && binds tighter than ||, so the tooltip counts as visible when active, or when idle
            // after any touch; idle with no touch yet gives false and the option is not marked.
            // Every state change completes a launched guide, whatever the result.
            boolean visible = reportButton.state == Tooltip.STATE_ACTIVE || reportButton.state == Tooltip.STATE_IDLE && touched;
            Platform.getInstance().getMainThread().execute(()->onVisibilityChange(visible));
        }
    };
    private EventDispatcher layoutListener = new EventDispatcher<Event>() {
        @Override
        public void onEvent(Event event) {
            ReportWeatherButton rootView = getRootView();
            Rectangle bounds = computeButtonBounds(rootView);

            // Re-placed only while the tooltip is attached to a stage.
            if (reportButton.getStage() != null) {
                reportButton.placeAtTarget(bounds);
            }
        }
    };
    private EventDispatcher<RsMotionEvent> touchListener = new EventDispatcher<RsMotionEvent>() {
        @Override
        public void onEvent(RsMotionEvent event) {
            touched = true;
        }
    };
    /**
     * Shared scratch point for computeButtonBounds.
     */
    private Point tmpPoint = new Point();
    private boolean touched = false;

    public WeatherButtonGuide(GuideController controller) {
        super(controller);
    }

    /**
     * Global bounds of the button, reusing tmpPoint, so this is not reentrant. If the right edge
     * lies left of 0, x becomes -width. If the bottom edge lies above 0, y becomes -height; for example,
     * height 40 and y -50 give y = -40.
     */
    private Rectangle computeButtonBounds(Button button) {
        tmpPoint.x = tmpPoint.y = 0;
        button.localToGlobal(tmpPoint, tmpPoint);
        Rectangle bounds = new Rectangle(tmpPoint.x, tmpPoint.y, button.getWidth(), button.getHeight());
        if (bounds.getX() + bounds.getWidth() < 0) {
            bounds.setX(0 - bounds.getWidth());
        }
        if (bounds.getY() + bounds.getHeight() < 0) {
            bounds.setY(0 - bounds.getHeight());
        }
        return bounds;
    }

    private ReportWeatherButton getRootView() {
        return getApp().getView().getHud().getReportWeatherButton();
    }

    private void removeButton() {
        // Nothing to undo if addButton never ran; otherwise it reverses each registration
        // addButton made and removes the highlight.
        if (reportButton != null) {
            HudScreen hudScreen = getApp().getView().getHud();
            Button rootView = getRootView();
            rootView.onAction.remove(buttonPressListener);
            ((ButtonSkin) rootView.getDefaultSkin()).unhighlight();
            hudScreen.getOnAfterLayout().remove(layoutListener);
            hudScreen.getStage().getOnCaptureMotion().remove(touchListener);
            reportButton.onChange.remove(visibilityListener);
            reportButton.dispose();
        }
    }

    private void addButton() {
        HudScreen hudScreen = getApp().getView().getHud();
        ReportWeatherButton rootView = getRootView();
        ((ButtonSkin)rootView.getDefaultSkin()).startHighlight();
        reportButton = new Tooltip();
        reportButton.onChange.addListener(visibilityListener);
        reportButton.setText(RtlConfig.translate("Fix Weather"));
        reportButton.setMotionDuration(10000);
        reportButton.setTarget(rootView);
        reportButton.show();
        hudScreen.addChild(reportButton);
        Rectangle bounds = computeButtonBounds(rootView);
        // Placed at the button's global bounds at once, then again after every HUD layout through
        // layoutListener.
        reportButton.placeAtTarget(bounds);
        rootView.onAction.add(buttonPressListener);
        hudScreen.getOnAfterLayout().add(layoutListener);
        // Stage motion is captured here so that any touch on the screen, not only on the button,
        // sets touched.
        hudScreen.getStage().getOnCaptureMotion().add(touchListener);
    }

    private void hideButton() {
        removeButton();
    }

    private void showButtonIfNeeded() {
        // The add is posted, so it may run after the guide has finished; in that case nothing is
        // added.
        if (this.isFinished()) return;
        addButton();
    }

    @Override
    protected void doFinish() {
        super.doFinish();
        // Removal is posted to the same thread as the add, so it runs after any add already
        // queued.
        getApp().getThreadController().postAction(()->hideButton());
    }

    @Override
    protected void onLaunch() {
        Analytics.logEvent("ugc_weather_button_guide_launch", null);
        // Once the option is marked shown, later launches complete without any UI.
        if (GuideOptions.isShown("reportWeatherButton")) {
            complete();
            return;
        }
        getApp().getThreadController().postAction(()->showButtonIfNeeded());
    }
}
