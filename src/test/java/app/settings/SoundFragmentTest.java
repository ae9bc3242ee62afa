/*
 * Checks the volume step. With the stored volume at 0.7, SoundFragment shows eleven rows, and the
 * row at index 7 is titled 70% and checked. A click on the row at index 3 stores 0.3. Both cases
 * fit row i standing for i tenths of full volume.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.sound.SoundSettings;

@RunWith(RobolectricTestRunner.class)
public class SoundFragmentTest {
    @Test
    public void showsTheVolumeStepsAndSavesTheChosenOne() {
        // The volume is stored before the fragment is built, so the checked row reflects it.
        SoundSettings.setVolume(0.7f);
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback_GuidedStep);
        FragmentActivity activity = controller.setup().get();
        SoundFragment fragment = new SoundFragment();
        GuidedStepSupportFragment.addAsRoot(activity, fragment, android.R.id.content);
        ShadowLooper.idleMainLooper();

        // Eleven rows fit steps 0 % to 100 % in tens.
        assertEquals(11, fragment.getActions().size());
        assertEquals("70%", fragment.getActions().get(7).getTitle().toString());
        assertTrue(fragment.getActions().get(7).isChecked());
        assertFalse(fragment.getActions().get(6).isChecked());

        fragment.onGuidedActionClicked(fragment.getActions().get(3));
        // The tolerance of 1e-6 allows for 0.3 not being exact as a float.
        assertEquals(0.3f, SoundSettings.getVolume(), 1e-6);
    }
}
