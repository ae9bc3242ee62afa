/*
 * Keeps a main-thread history of navigation items, newest last, and announces each pop through
 * popEvent with the item that is now on top. Items are compared by key, and location items are
 * also compared by location id. push skips an item equal to the current top, so the same entry
 * never appears twice in a row.
 */
package app.landscape.organizer;

import java.util.LinkedList;
import java.util.List;

import signal.Signal;

import rs.lib.mp.thread.ThreadAssert;

import platform.Logger;

import rs.lib.mp.event.Event;

import util.StringUtil;

public class BackStack {
    /**
     * Index 0 is the bottom (oldest) and the last element is the top.
     */
    private List<BackStackItem> items = new LinkedList<>();

    public Signal<BackStackPopEvent> popEvent = new Signal<>();

    static public class BackStackItem {
        public String key;

        public BackStackItem(String key) {
            this.key = key;
        }

        /**
         * Base items are equal when their keys are equal. Any subclass with the same key passes
         * this test, and LocationBackStackItem narrows it further.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (this == obj) return true;
            BackStackItem that = (BackStackItem) obj;
            return this.key.equals(that.key);
        }

        @Override
        public String toString() {
            return key;
        }
    }

    static public class BackStackPopEvent extends Event {
        public BackStackItem item;

        public BackStackPopEvent(BackStackItem item) {
            super(Event.Companion.getDefaultType());
            this.item = item;
        }
    }

    static public class LocationBackStackItem extends BackStackItem {
        public String locationId;

        public LocationBackStackItem(String locationId) {
            super("location");
            StringUtil.requireNotNull(locationId, "locationId can't be null");
            this.locationId = locationId;
        }

        /**
         * Two location items are equal only if both the key "location" and the locationId match.
         */
        @Override
        public boolean equals(Object obj) {
            if (!super.equals(obj)) return false;
            if (!(obj instanceof LocationBackStackItem)) return false;

            LocationBackStackItem that = (LocationBackStackItem) obj;

            return this.locationId.equals(that.locationId);
        }

        @Override
        public String toString() {
            return super.toString() + String.format(", location=%s", this.locationId);
        }
    }

    public void clear() {
        ThreadAssert.checkMainThread();
        Logger.logTagged("YoBackStack", "clear");
        items.clear();
    }
    /**
     * Expects a non-empty stack: LinkedList.remove(0) throws IndexOutOfBoundsException when the
     * list is empty. It removes the oldest entry, not the top.
     */
    public void removeBottom() {
        Logger.logTagged("YoBackStack", "removeBottomItem");
        items.remove(0);
    }

    public BackStackItem peek() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /**
     * Returns false and dispatches nothing when the stack is empty. For example, [A, B] removes B
     * and dispatches an event with A; [A] removes A and dispatches an event with null.
     */
    public boolean pop() {
        ThreadAssert.checkMainThread();
        Logger.logTaggedFormat("YoBackStack", "popItem: count=%d", items.size());

        if (items.isEmpty()) {
            return false;
        }

        items.remove(items.size() - 1);
        BackStackItem item = !items.isEmpty() ? items.get(items.size() - 1) : null;

        BackStackPopEvent event = new BackStackPopEvent(item);

        popEvent.dispatch(event);

        return true;
    }

    public void push(BackStackItem item) {
        ThreadAssert.checkMainThread();
        int n = items.size();
        Logger.logTaggedFormat("YoBackStack", "putItem: %s", item);

        // Only the top is checked, so A, B, A is kept but A, A is stored as one entry.
        if (!items.isEmpty() && items.get(items.size() - 1).equals(item)) {
            // do not allow duplicates
            return;
        }

        items.add(item);

        Logger.logTaggedFormat("YoBackStack", "putItem: items before %d, after %d", n, items.size());
    }
}
