/*
 * Builds a vertical stack of four HUD widgets (forecast tile, day panel, weather state panel and
 * label panel) inside one container control. It keeps the container's visibility in step with the
 * info-flow option, the swipe state and the view mode. The constructor wires each widget's
 * visibility and resize signals into a shared invalidate path and subscribes to the HUD's swipe
 * start and end, and dispose removes the same subscriptions. The public layoutWidgets takes a top
 * edge and writes each visible widget's position and the container's total height. Actions from
 * the state panel are re-posted to the main thread before any fragment or dialog is touched.
 */
package app.landscape;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import device.DeviceInfo;
import platform.Platform;

import app.core.YoHost;

import locale.RtlConfig;

import java.util.ArrayList;

import app.landscape.organizer.MainFragment;

import scene.GlModel;

import kotlin.Unit;

import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.gl.ui.UiManager;

import common.BuildConfig;
import m6.ErrorReporter;

import options.GeneralOptions;

import util.Holder;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.TimeIndicator;
import yo.lib.gl.ui.weather.WeatherStatePanel;
import yo.lib.mp.model.location.moment.MomentModel;

public class InfoFlowPanel {
    private HudScreen host;
    private WeatherStatePanel statePanel;
    private LandscapePanel landscapePanel;
    private LabelPanel labelPanel;
    private DayPanel dayPanel;
    public Control infoFlowWidget;
    /**
     * Insertion order is the stacking order in layoutWidgets: the first visible widget is placed
     * at the top edge.
     */
    private ArrayList<Control> widgets = new ArrayList<>();
    /**
     * Fired when a swipe ends, so the container reappears once the swipe controller is back in its
     * idle state.
     */
    private final EventDispatcher<Event> updateListener = new EventDispatcher<Event>() {
        @Override
        public void onEvent(Event event) {
            updateVisibility();
        }
    };
    /**
     * Receives the action id from the state panel and defers the fragment call to the main thread.
     */
    private EventDispatcher settingsEventListener = new EventDispatcher<String>() {

        private Unit settings(String id) {
            MainFragment fragment = (MainFragment) host.getApp().getMainFragment();

            // Only "currentSettings" has its own screen; any other id is reported as unexpected
            // and still falls back to the general weather settings.
            if ("currentSettings".equals(id)) {
                fragment.openCurrentWeatherSettings();
            } else {
                ErrorReporter.report(new IllegalMonitorStateException("Unexpected event id"));
                fragment.openWeatherSettings();
            }
            // Returns null in place of Unit because the method is used as the body of a
            // Kotlin-style posted lambda.
            return null;
        }

        @Override
        public void onEvent(String id) {
            Platform.getInstance().getMainThread().post(() -> settings(id));
        }
    };
    private EventDispatcher visibleChangeListener = (EventDispatcher<Event>) event -> onVisibleChange(event);
    private EventDispatcher resizeListener = (EventDispatcher<Event>) event -> onResize(event);
    /**
     * Reads the panel's current error on the event's thread, then builds the dialog on the main
     * thread, where the Activity may be used.
     */
    private EventDispatcher errorListener = new EventDispatcher() {

        private Unit showError(RsError error) {
            Activity activity = host.getApp().getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(RtlConfig.translate("Error"));
            String message = error.getUserMessage();
            // A missing user message falls back to the technical details, so the dialog never
            // opens with a null body.
            if (message == null) {
                message = error.getDetails();
            }
            builder.setMessage(message);
            AlertDialog dialog = builder.create();
            dialog.show();
            return null;
        }

        @Override
        public void onEvent(Object e) {
            RsError error = statePanel.getCurrentError();
            Platform.getInstance().getMainThread().post(() -> showError(error));
        }
    };
    /**
     * A swipe that starts over the state panel cancels its pending press, so the drag is not also
     * taken as a tap.
     */
    private EventDispatcher swipeListener = new EventDispatcher<Event>() {
        @Override
        public void onEvent(Event event) {
            statePanel.cancelPress();
        }
    };

    public InfoFlowPanel(HudScreen host) {
        this.host = host;
        GlModel modelProvider = host.getApp().getGlModel();
        MomentModel momentModel = modelProvider.getMomentModel();
        Holder place = new Holder();
        place.setValue(5);

        Control iw = new Control();
        iw.name = "info-flow";
        infoFlowWidget = iw;

        landscapePanel = new ForecastTile(this.host);
        widgets.add(landscapePanel);

        dayPanel = new DayPanel(this.host);
        widgets.add(dayPanel);

        statePanel = new WeatherStatePanel(momentModel);
        boolean devMode = YoHost.getInstance().getRemoteConfig().getBooleanParameter("show_weather_error_feedback");
        // Error feedback needs the remote flag to be on and is never shown in restricted or
        // embedded builds.
        statePanel.showWeatherErrorFeedback = devMode && !BuildConfig.restricted && !BuildConfig.embedded;
        widgets.add(statePanel);

        statePanel.setHudReadConflict(host.readConflict());
        // Only role 1 makes the state panel editable and subscribes to its action and error
        // signals; dispose removes these listeners in every role.
        boolean isInteractive = host.getApp().getRole() == 1;
        statePanel.setEditable(isInteractive);
        if (isInteractive) {
            statePanel.onAction.add(settingsEventListener);
            statePanel.onErrorAction.add(errorListener);
        }

        labelPanel = new LabelPanel(host);
        UiManager uiManager = this.host.getStage().getUiManager();
        labelPanel.setFontStyle(uiManager.getTheme().getSmallFontStyle());
        widgets.add(labelPanel);

        int n = widgets.size();
        // Every widget reports visibility and size changes through the same two listeners, which
        // both lead to invalidateAll.
        for (int i = 0; i < n; i++) {
            Control control = widgets.get(i);
            control.onVisibleChange.add(visibleChangeListener);
            control.onResize.add(resizeListener);
            iw.addChild(control);
        }
        this.host.getHud().getSwipeController().onSwipeStart.add(swipeListener);
        this.host.getHud().swipeEndSignal.add(updateListener);
        // Sets the initial visibility, since no event has fired yet.
        updateVisibility();
    }

    /**
     * Invalidates the container and the host so the next pass lays them out again, then rechecks
     * visibility.
     */
    private void invalidateAll() {
        infoFlowWidget.invalidate();
        host.invalidate();
        updateVisibility();
    }

    private void onVisibleChange(Event event) {
        invalidateAll();
    }

    private void onResize(Event event) {
        invalidateAll();
    }

    private void updateVisibility() {
        // The widget is shown only when the info flow is enabled by the device flag or the option,
        // no swipe is in progress (state 0) and the host is in view mode 0.
        boolean v = DeviceInfo.showInfoFlow || GeneralOptions.isInfoFlowEnabled();
        if (host.getHud().getSwipeController().getState() != 0) {
            v = false;
        }
        if (host.getViewMode() != 0) {
            v = false;
        }
        infoFlowWidget.setVisible(v);
    }

    /**
     * Detaches the listeners before disposing each widget. widgets is nulled afterwards, so
     * neither dispose nor layoutWidgets may be called again.
     */
    public void dispose() {
        int n = widgets.size();
        for (int i = 0; i < n; i++) {
            Control control = widgets.get(i);
            control.onVisibleChange.removeListener(visibleChangeListener);
            control.onResize.removeListener(resizeListener);
            control.dispose();
        }
        widgets.clear();
        widgets = null;

        statePanel.onAction.removeListener(settingsEventListener);
        statePanel.onErrorAction.removeListener(errorListener);
        statePanel = null;
        landscapePanel = null;
        labelPanel = null;
        dayPanel = null;

        host.getHud().swipeEndSignal.remove(updateListener);
        host.getHud().getSwipeController().onSwipeStart.remove(swipeListener);
    }

    public void layoutWidgets(float top) {
        boolean isDebug = RtlConfig.isDebug;

        // Pad and side offset scale with the UI scale: at scale 2, PAD is 8 and offsetX is 32.
        float v = host.getStage().getUiManager().getScale();

        Holder place = new Holder();
        place.setValue(5);

        Control flowWidget = new Control();
        flowWidget.name = "info-flow";

        float PAD = 4 * v;

        float s = 16 * v;
        float offsetX = s;
        float screenWidth = host.getWidth();

        Control titlePanel = host.getHeaderController().getLocationButtonController().getButton();
        if (titlePanel.isVisible()) {
            host.getApp().getMomentController().isLiveTransitionPending();
        }
        // y starts at top and after each placed widget becomes top plus the summed heights, so
        // invisible widgets take no space.
        int n = widgets.size();
        float y = top;
        float totalHeight = 0;
        boolean isLandscapeWidget = true;
        for (int i = 0; i < n; i++) {
            Control widget = widgets.get(i);
            if (!widget.isVisible()) continue;

            boolean isLabel;
            isLabel = false;
            if (widget == labelPanel && labelPanel.isVisible()) {
                isLabel = true;
            }

            float x = screenWidth / 2 - widget.getWidth() / 2;

            // Narrow screens centre each widget horizontally, and the label is stretched to the
            // screen width minus four side offsets, starting two offsets in.
            if (DeviceInfo.isNarrow) {
                if (isLabel) {
                    labelPanel.setWidth(screenWidth - offsetX * 4);
                    x = offsetX * 2;
                }

                if (isLandscapeWidget) {
                    isLandscapeWidget = false;
                }
            } else {

                // The right obstacle is the expanded inspector while its folder is open, and the
                // temperature indicator otherwise.
                Control rightPanel = host.getInspectorFolderController().getExpandedView();
                TemperatureIndicator temperatureIndicator = host.getInspectorFolderController().getTemperatureIndicator();
                if (!host.getInspectorFolderController().getFolder().isOpen()) {
                    rightPanel = temperatureIndicator;
                }
                float rightPanelWidth = screenWidth - rightPanel.getX();
                TimeIndicator timeIndicator = host.getTimeIndicatorController().getView();
                // divineWidth is the right edge of the time indicator, the left bound of the free
                // gap.
                float divineWidth = timeIndicator.getX() + timeIndicator.getWidth();
                // Not enough room between the time and the right panel: move below the title, then below the right panel
                if (screenWidth - (divineWidth + rightPanelWidth + offsetX * 2) < widget.getWidth()) {
                    float titlePanelRightX = titlePanel.getX() + titlePanel.getWidth();
                    // Each fallback moves only this widget. The next one is again placed at top
                    // plus the heights so far, not below this one. The last fallback drops below
                    // the right panel and zeroes its width, so centring uses the whole span to the
                    // right of the time indicator.
                    y = titlePanel.getY();
                    if (screenWidth - (titlePanelRightX + rightPanelWidth + offsetX * 2) < widget.getWidth()) {
                        y = titlePanel.getY() + titlePanel.getHeight() + PAD;
                        if (screenWidth - (rightPanelWidth + offsetX * 2) < widget.getWidth()) {
                            y = rightPanel.getY() + rightPanel.getHeight() + PAD;
                            rightPanelWidth = 0;
                        }
                    }
                }
                // Centres the widget in the gap. Example with scale 1, screen width 1000, time
                // edge 200, right panel at x 800 and a widget 300 wide: gap = 1000 - (200 + 200 +
                // 32) = 568, x = 200 + 16 + 284 - 150 = 350.
                x = divineWidth + offsetX + (screenWidth - (divineWidth + rightPanelWidth + offsetX * 2)) / 2;
                x = x - widget.getWidth() / 2;
                // Keeps the widget at least one offset left of the right panel, then clamps at the
                // left screen edge.
                if (x + widget.getWidth() > rightPanel.getX() - offsetX) {
                    x = rightPanel.getX() - offsetX - widget.getWidth();
                }
                if (x < 0) {
                    x = 0;
                }
                if (isLabel) {
                    // The label gets a fixed start of 200 scaled units and stretches to two
                    // offsets before the right panel; with the numbers above its width is 800 -
                    // 200 - 32 = 568.
                    x = 200 * v;
                    widget.setWidth(rightPanel.getX() - x - offsetX * 2);
                }
            }

            // Positions are truncated to whole pixels.
            widget.setX((int) x);

            widget.setY((int) y);
            float height = widget.getHeight() + PAD;

            totalHeight += height;
            y = top + totalHeight;
        }

        // The height includes PAD after the last visible widget.
        infoFlowWidget.setHeight(totalHeight);
    }

    public void refreshVisibility() {
        updateVisibility();
    }
}
