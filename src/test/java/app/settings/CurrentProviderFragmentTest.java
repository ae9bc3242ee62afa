/*
 * Tests the guided settings step that lists current-weather providers. Before each test the model
 * is loaded, the servers are started and a Paris location is selected. One test hosts the step as
 * root in a plain FragmentActivity, checks that a row shows a temperature, and checks that the
 * choice is saved when the activity stops. The other adds the step in TvSettingsActivity, picks a
 * provider, answers the forecast question on back, and checks that both kinds are set. Provider
 * ids are reset after each test.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

import app.core.YoHost;
import yo.lib.mp.model.ModelTestUtil;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.ServerLocationInfo;
import yo.lib.mp.model.weather.WeatherManager;
import org.robolectric.annotation.Config;
import yo.host.TestYoWindowApplication;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestYoWindowApplication.class)
public class CurrentProviderFragmentTest {
    @After
    public void restoreDefaults() {
        // Null resets each kind to its default, so a choice made here does not carry into other
        // tests.
        WeatherManager.setProviderId("current", null);
        WeatherManager.setProviderId("forecast", null);
    }

    private static void selectParisOnceTheModelIsLoaded() throws InterruptedException {
        // Polls for up to 20 s, idling the main looper every 10 ms, until the host reports the
        // model loaded. On timeout it carries on without failing.
        long loadDeadline = System.currentTimeMillis() + 20000;
        while (!YoHost.getInstance().isModelLoaded() && System.currentTimeMillis() < loadDeadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ModelTestUtil.INSTANCE.startServers();
        ServerLocationInfo server = new ServerLocationInfo();
        server.id = "2988507";
        server.name = "Paris";
        server.countryId = "fr";
        // The location info is put into the collection first, so selectLocation can find the id.
        LocationInfoCollection.put(new LocationInfo(server));
        YoModel.INSTANCE.getLocationManager().selectLocation("2988507");
    }

    @Test
    public void eachProviderShowsItsTemperatureAndTheChoiceIsSavedOnLeaving() throws Exception {
        selectParisOnceTheModelIsLoaded();

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup, because the guided step inflates its views with the
        // Leanback GuidedStep theme.
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback_GuidedStep);
        FragmentActivity activity = controller.setup().get();
        CurrentProviderFragment fragment = new CurrentProviderFragment();
        GuidedStepSupportFragment.addAsRoot(activity, fragment, android.R.id.content);
        shadowOf(Looper.getMainLooper()).idle();
        long deadline = System.currentTimeMillis() + 20000;
        // Waits up to 20 s until the third row has a description, meaning that provider's weather
        // has arrived.
        while (System.currentTimeMillis() < deadline && fragment.getActions().get(2).getDescription().length() == 0) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // the stand-in weather server answers every provider: the row shows its temperature
        assertTrue(fragment.getActions().get(2).getDescription().toString().contains("°"));

        // Clicks the fifth row. Pausing and stopping the activity then stands for leaving the
        // step, after which the choice must be saved.
        fragment.onGuidedActionClicked(fragment.getActions().get(4));
        controller.pause().stop();
        assertEquals("yrno", WeatherManager.getProviderId("current"));
    }

    @Test
    public void forecaAndYesToTheForecastQuestionCloseTheStepWithForecaForBoth() throws Exception {
        selectParisOnceTheModelIsLoaded();
        // Clears the forecast choice, so the forecast assertion below depends only on the answer
        // given here.
        WeatherManager.setProviderId("forecast", null);

        TvSettingsActivity activity = Robolectric.buildActivity(TvSettingsActivity.class).setup().get();
        CurrentProviderFragment fragment = new CurrentProviderFragment();
        GuidedStepSupportFragment.add(activity.getSupportFragmentManager(), fragment);
        shadowOf(Looper.getMainLooper()).idle();
        // row 2 is Foreca
        fragment.onGuidedActionClicked(fragment.getActions().get(2));
        // Back after the pick shows an alert dialog, whose positive button is pressed.
        activity.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The same dialog is still the latest, so no second dialog followed. The step is closed
        // while the activity stays open, and both kinds now hold the chosen id.
        assertSame(question, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.getSupportFragmentManager()) instanceof CurrentProviderFragment);
        assertFalse(activity.isFinishing());
        assertEquals("foreca", WeatherManager.getProviderId("current"));
        assertEquals("foreca", WeatherManager.getProviderId("forecast"));
    }
}
