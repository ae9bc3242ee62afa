/*
 * Guides a first-time user to choose a home location by putting the header's location button into
 * its initial-search mode until the location manager reports a fixed home id. doStart completes at
 * once if a home is already fixed; otherwise it listens for location changes and attaches to the
 * button on the app's thread. Any change that leaves a fixed home id completes the guide. While no
 * home is fixed, each resume restarts a delayed timer whose tick attaches to the button again if
 * nothing is attached. doFinish removes the change listener, stops the timer and detaches the
 * button on the app's thread.
 */
package app.guide;

import app.landscape.LocationButtonController;

import time.DelayedTimer;

import app.core.YoHost;
import app.core2.App;

import platform.Logger;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

import yo.lib.mp.model.location.LocationManager;

public class InitialLocationSearchGuide extends LocationGuide {
    private LocationButtonController buttonController;
    /**
     * Timer tick handler; the work is posted to the app's thread because it reads the HUD and
     * changes the button.
     */
    private final EventDispatcher locationReadyListener = new EventDispatcher<Event>() {
        private Unit onLocationReady() {
            // Does nothing once finished or while a button is already attached, so a tick after
            // attachButton has no effect.
            if (finished) return null;
            if (buttonController != null) return null;
            buttonController = getApp().getView().getHud().getHeaderController().getLocationButtonController();
            buttonController.enterInitialSearch();
            buttonController.onTitles.add(locationActionListener);
            return null;
        }
        @Override
        public void onEvent(Event event) {
            App app = getApp();
            app.getThreadController().post(()->onLocationReady());
        }
    };
    private DelayedTimer timer;
    private EventDispatcher locationActionListener;
    private EventDispatcher homeChangeListener;

    public InitialLocationSearchGuide(GuideController controller) {
        super(controller);
        homeChangeListener = (event) -> onHomeChanged((Event)event);

        // Runs once per attachment: on the first onTitles event it unregisters itself and forgets
        // the button, so a later timer tick may attach again.
        locationActionListener = new EventDispatcher<Event>() {
            @Override
            public void onEvent(Event event) {
                Logger.log("onLocationButtonAction()");
                buttonController.onTitles.removeListener(locationActionListener);
                buttonController = null;
            }
        };
        timer = new DelayedTimer(5000, 1);
        // The timer is only started in doResume and stopped in doPause and doFinish.
        timer.onTick.add(locationReadyListener);
    }

    private void onHomeSelected() {
        Logger.log("InitialLocaitonSearchGuide.onHomeSelected()");
        complete();
    }

    private Unit detachButton() {
        if (buttonController != null) {
            buttonController.onTitles.removeListener(locationActionListener);
            buttonController = null;
        }
        return null;
    }

    private Unit attachButton() {
        if (finished) return null;
        // attachButton expects a detached state; attaching twice without a detach in between
        // throws.
        if (buttonController != null) throw new RuntimeException("unexpected state, myButtonController != null");
        buttonController = getApp().getView().getHud().getHeaderController().getLocationButtonController();
        buttonController.enterInitialSearch();
        buttonController.onTitles.add(locationActionListener);
        return null;
    }

    private void onHomeChanged(Event e) {
        // Completes on any change that leaves a fixed home id, not only on a change of the home
        // itself.
        if (YoHost.getInstance().getModel().getLocationManager().getFixedHomeId() != null) {
            onHomeSelected();
        }
    }

    @Override
    protected void doFinish() {
        YoHost.getInstance().getModel().getLocationManager().onChange.remove(homeChangeListener);
        if (timer.isRunning()) timer.stop();
        // Detaching is posted to the same thread as attachButton and the tick work, so it runs
        // after any attach already queued.
        getApp().getThreadController().post(()->detachButton());
    }

    @Override
    protected void doReset() {

    }

    @Override
    protected void doPause() {
        timer.stop();
    }

    @Override
    protected void doResume() {
        // On each resume the timer restarts from zero, and only while no home is fixed.
        if (YoHost.getInstance().getModel().getLocationManager().getFixedHomeId() == null) {
            timer.reset();
            timer.start();
        }
    }

    @Override
    protected void doStart() {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        if (locationManager.getFixedHomeId() != null) {
            Logger.info("InitialLocationSearchGuide.doStart(), homeId is already selected");
            complete();
            return;
        }
        // Registered only when no home is fixed yet; doFinish removes it.
        locationManager.onChange.add(homeChangeListener);
        getApp().getThreadController().post(()->attachButton());
    }
}
