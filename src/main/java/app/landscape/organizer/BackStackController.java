/*
 * Links location changes in the App to a BackStack, turning each pop into a location switch.
 * onLocationSelect pushes location items. popBackStack pops one, and popListener then selects the
 * revealed location, or the root location once the stack is empty. The root location defaults to
 * "#home" and can be changed by changeRootLocation. The App's reset-to-home signal clears the
 * history. Every public method except dispose asserts that it runs on the main thread.
 */
package app.landscape.organizer;

import app.core.YoHost;

import rs.lib.mp.thread.ThreadAssert;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

import app.core2.App;

import util.StringUtil;

import platform.Logger;

import yo.lib.mp.model.location.LocationManager;

public class BackStackController {

    private App controller;

    private BackStack backStack = new BackStack();

    /**
     * When the stack becomes empty the event item is null, and this falls back to rootLocationId,
     * so popping the last entry returns to the root.
     */
    private EventDispatcher<Event> popListener = new EventDispatcher<Event>() {
        @Override
        public void onEvent(Event e) {
            BackStack.BackStackPopEvent event = (BackStack.BackStackPopEvent) e;
            BackStack.BackStackItem item = event.item;
            // Pops that reveal a non-location item are ignored, and the current location stays as
            // it is.
            if (!(item instanceof BackStack.LocationBackStackItem || item == null)) {
                // only location history supported
                return;
            }

            String locationId = rootLocationId;
            if (event.item != null) {
                String id = ((BackStack.LocationBackStackItem) event.item).locationId;
                if (id != null) {
                    locationId = id;
                }
            }

            Logger.logTagged("YoBackStackController", "onBackStackPop: switching location to " + locationId);

            LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
            // The location is selected, applied and only then shown by updateLandscape, so the
            // landscape is built from the applied location.
            locationManager.selectLocation(locationId, true);
            locationManager.apply();
            controller.updateLandscape(true);
        }
    };


    private String rootLocationId = "#home";

    public BackStackController(App controller) {
        this.controller = controller;
        backStack.popEvent.add(popListener);
        controller.resetToHomeSignal.add(clearListener);
    }

    /**
     * Stores the new root even when the stack is empty. If the top item is a location equal to the
     * new root, the bottom entry is dropped. For example, [X, Y] with root Y becomes [Y].
     */
    public void changeRootLocation(String locationId) {
        Logger.logTagged("YoBackStackController", "changeRootLocation: " + locationId);

        ThreadAssert.checkMainThread();

        StringUtil.requireNotNull(locationId, "location id can not be null");

        this.rootLocationId = locationId;

        if (backStack.isEmpty()) {
            return;
        }

        BackStack.BackStackItem top = backStack.peek();
        if (!(top instanceof BackStack.LocationBackStackItem)) {
            return;
        }

        BackStack.LocationBackStackItem item = (BackStack.LocationBackStackItem) top;

        if (locationId.equals(item.locationId)) {
            backStack.removeBottom();
        }
    }

    /*
    clean-up
     */
    public void dispose() {
        backStack.popEvent.remove(popListener);
        if (controller != null) controller.resetToHomeSignal.remove(clearListener);
        controller = null;
        backStack = null;
    }

    /**
     * Subscribed to the App's resetToHomeSignal in the constructor, so a reset to home also clears
     * the history.
     */
    private final EventDispatcher<Object> clearListener = new EventDispatcher<Object>() {
        @Override
        public void onEvent(Object event) {
            backStack.clear();
        }
    };

    /**
     * "#home" is rejected, so the home location enters the history only as the fallback root. With
     * skipIfEmpty set, nothing is recorded until some entry already exists.
     */
    public void onLocationSelect(String locationId, boolean skipIfEmpty) {
        Logger.logTagged("YoBackStackController", "onLocationSelect: " + locationId);

        ThreadAssert.checkMainThread();

        StringUtil.requireNotNull(locationId, "locationId can't be null");

        StringUtil.require(!"#home".equals(locationId), "Home not allowed here");

        BackStack.BackStackItem top = backStack.peek();

        if (skipIfEmpty && top == null) {
            Logger.logTagged("YoBackStackController", "onLocationSelect: skipping");
            return;
        }

        BackStack.LocationBackStackItem newItem = new BackStack.LocationBackStackItem(locationId);

        // equals returns false for a null top, so on an empty stack the item is always pushed when
        // skipIfEmpty is false.
        if (newItem.equals(top)) {
            Logger.logTagged("YoBackStackController", "onLocationSelect: skipping");
            // do not allow duplicates
            return;
        }

        backStack.push(newItem);
    }

    public boolean popBackStack() {
        ThreadAssert.checkMainThread();
        return backStack.pop();
    }
}
