/*
 * Checks the forecast provider step. Paris is the selected location and yrno the stored forecast
 * provider, so the step must list four providers with yrno checked. Clicking the owm row must then
 * be saved as the forecast provider once the activity pauses and stops. Options, the location and
 * the provider are all set before the fragment is built. The @After step resets the provider and
 * empties the location collection, because both are static and would otherwise carry into later
 * tests.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.ServerLocationInfo;
import yo.lib.mp.model.repository.Options;
import yo.lib.mp.model.weather.WeatherManager;

@RunWith(RobolectricTestRunner.class)
public class ForecastProviderFragmentTest {
    @After
    public void restoreDefaults() {
        // A null id resets the forecast provider, and clearing the shared location collection
        // removes Paris.
        WeatherManager.setProviderId("forecast", null);
        LocationInfoCollection.clear();
    }

    @Test
    public void listsTheForecastProvidersAndSavesTheChoiceOnLeaving() throws Exception {
        // A temp file name is taken and the file deleted at once, so Options loads from a path
        // where no file exists yet.
        File file = File.createTempFile("options", ".json");
        file.delete();
        Options.instantiate(file.getPath()).load();
        ServerLocationInfo server = new ServerLocationInfo();
        server.id = "2988507";
        server.name = "Paris";
        server.countryId = "fr";
        LocationInfoCollection.put(new LocationInfo(server));
        // Paris is put into the shared collection first, so selecting it by id finds it.
        YoModel.INSTANCE.getLocationManager().selectLocation("2988507");
        WeatherManager.setProviderId("forecast", "yrno");

        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        controller.get().setTheme(androidx.leanback.R.style.Theme_Leanback_GuidedStep);
        FragmentActivity activity = controller.setup().get();
        ForecastProviderFragment fragment = new ForecastProviderFragment();
        GuidedStepSupportFragment.addAsRoot(activity, fragment, android.R.id.content);
        ShadowLooper.idleMainLooper();

        List<String> titles = new ArrayList<>();
        for (GuidedAction action : fragment.getActions()) titles.add(action.getTitle().toString());
        // no US National Weather Service outside the USA
        assertEquals(4, titles.size());
        // Rows are found by the provider's display name rather than by position, so the order of
        // providers does not matter here.
        int yrno = titles.indexOf(WeatherManager.getProviderName("yrno"));
        assertTrue(fragment.getActions().get(yrno).isChecked());

        int owm = titles.indexOf(WeatherManager.getProviderName("owm"));
        fragment.onGuidedActionClicked(fragment.getActions().get(owm));
        // The saved choice is checked only after pause and stop, the point at which the step is
        // left.
        controller.pause().stop();
        assertEquals("owm", WeatherManager.getProviderId("forecast"));
    }
}
