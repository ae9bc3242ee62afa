/*
 * Walks the TV settings activity through its guided steps: the root SettingsFragment, then Units,
 * then Temperature. Choosing °F there must be stored in AspectStore and shown as the row's
 * description after going back. Each step is reached by clicking a row found by its title. The
 * current guided step is then read from the fragment manager once the looper has drained.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import aspects.AspectStore;

@RunWith(RobolectricTestRunner.class)
public class TvSettingsActivityTest {
    @After
    public void restoreMetricUnits() {
        // Sets the metric aspect active again, since the test switches the shared AspectStore to
        // °F.
        AspectStore.activate("metric");
    }

    /**
     * Finds a row by exact title. A missing title throws AssertionError naming the row, instead of
     * failing later on a null.
     */
    private static GuidedAction byTitle(GuidedStepSupportFragment step, String title) {
        for (GuidedAction action : step.getActions()) {
            if (title.equals(action.getTitle().toString())) return action;
        }
        throw new AssertionError("no row " + title);
    }

    private static GuidedStepSupportFragment current(TvSettingsActivity activity) {
        // Idling first lets the transaction from the last click commit, so the step returned is
        // the new one.
        ShadowLooper.idleMainLooper();
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager());
    }

    @Test
    public void theUnitsStepSavesAChosenTemperatureUnitThatTheSummaryThenShows() {
        ActivityController<TvSettingsActivity> controller = Robolectric.buildActivity(TvSettingsActivity.class).setup();
        TvSettingsActivity activity = controller.get();
        GuidedStepSupportFragment root = current(activity);
        assertTrue(root instanceof SettingsFragment);
        root.onGuidedActionClicked(byTitle(root, "Units"));

        GuidedStepSupportFragment units = current(activity);
        assertTrue(units instanceof UnitsFragment);
        units.onGuidedActionClicked(byTitle(units, "Temperature"));

        GuidedStepSupportFragment aspect = current(activity);
        assertTrue(aspect instanceof AspectFragment);
        aspect.onGuidedActionClicked(byTitle(aspect, "°F"));
        // Popping the back stack leaves the aspect step and returns to the units step, whose rows
        // are read next.
        activity.getSupportFragmentManager().popBackStack();
        ShadowLooper.idleMainLooper();

        assertEquals("f", AspectStore.getCurrent().getValue("temperature"));
        // Row 0 of the units step is taken to be Temperature, and its description shows the unit
        // just chosen.
        assertEquals("°F", current(activity).getActions().get(0).getDescription().toString());
    }
}
