/*
 * Checks BackStack's push and pop through its popEvent listeners. The test records the item of
 * each event, pushes two equal location items, then a second location and a plain item, and pops
 * until pop reports false.
 */
package app.landscape.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackStackTest {
    @Test
    public void pushSkipsAnEqualTopAndPopTellsTheNewTop() {
        BackStack stack = new BackStack();
        List<BackStack.BackStackItem> tops = new ArrayList<>();
        // Each pop dispatches the new top. Recording e.item lets the asserts read the order, and
        // the item is null once a pop has left the stack empty.
        stack.popEvent.add(e -> tops.add(e.item));

        stack.push(new BackStack.LocationBackStackItem("2988507"));
        // Equal to the top just pushed, so push skips it. If it were kept, the third pop would
        // show this location id again instead of null.
        stack.push(new BackStack.LocationBackStackItem("2988507"));
        stack.push(new BackStack.LocationBackStackItem("5128581"));
        stack.push(new BackStack.BackStackItem("organizer"));

        assertTrue(stack.pop());
        assertEquals("5128581", ((BackStack.LocationBackStackItem) tops.get(0)).locationId);
        assertTrue(stack.pop());
        assertEquals("2988507", ((BackStack.LocationBackStackItem) tops.get(1)).locationId);
        assertTrue(stack.pop());
        assertNull(tops.get(2));
        // Popping an empty stack returns false and fires no event, so three items stay recorded.
        assertFalse(stack.pop());
        assertEquals(3, tops.size());
    }
}
