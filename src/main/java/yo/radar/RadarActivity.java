/*
 * Shows a RadarFragment in an activity with its action bar hidden. If the layout fails to inflate,
 * the activity shows a translated error toast and finishes. Static helpers map a location to a
 * RadarCategory and build the launching Intent. That Intent carries optional coordinates, an API
 * selector and values read from remote config as extras. The Intent is flagged CLEAR_TOP.
 */
package yo.radar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.InflateException;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import activity.FragmentHostActivity;

import app.core.YoHost;

import se.RadarFragment;

import t7.UrlUtil;

import y7.RadarCategory;

import yo.app.R;
import yo.lib.mp.model.location.LocationConstants;
import yo.lib.mp.model.location.LocationInfo;

import config.RemoteConfig;

import locale.RtlConfig;

public class RadarActivity extends FragmentHostActivity {

   public RadarActivity() {
      // Passes the host's model access and the container id where the fragment returned by
      // createFragment is placed.
      super(YoHost.getInstance().modelAccess, R.id.fragment_container);
   }
   
   @Override
   protected Fragment createFragment(Bundle bundle) {
      return new RadarFragment();
   }

   @Override
   protected void onSetupActivity(Bundle savedInstanceState) {
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null) {
         actionBar.hide();
      }
      try {
         setContentView(R.layout.activity_map);
      } catch (InflateException e) {
         Toast.makeText(this, RtlConfig.translate("Error"), Toast.LENGTH_LONG).show();
         finish();
         return;
      }
   }
   
   /**
    * Checks run in order and the first match wins, so a USA location never reaches the European
    * list. A location that matches nothing stays OTHER.
    */
   public static RadarCategory resolveRadarCategory (LocationInfo info) {
      RadarCategory result = RadarCategory.OTHER;
      String countryId = info.getCountryId();
      if (info.isUsa()) {
         result = RadarCategory.UNITED_STATES;
      }
      else if (LocationConstants.isForecaEuropeanRadarCountry(countryId)) {
         result = RadarCategory.EU;
      }
      else if ("1861060".equals(countryId)) {
         result = RadarCategory.JAPAN;
      }
      else if ("2077456".equals(countryId)) {
         result = RadarCategory.AUSTRALIA;
      }

      return result;
   }

   public static Intent createIntent (Context context, double latitude, double longitude, RadarCategory radarCategory, String resolvedLocationId) {
      Intent intent = new Intent(context, RadarActivity.class);
      // Coordinates are added only when both are real numbers. If either is NaN, neither extra is
      // set.
      if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
         intent.putExtra("extra_lat", latitude);
         intent.putExtra("extra_long", longitude);
      }
      
      RemoteConfig remoteConfig = YoHost.getInstance().getRemoteConfig();
      // The API selector defaults to 1. For example, UNITED_STATES with the remote flag off gives
      // 0, while EU always keeps 1.
      int api = 1;
      // The US radar is only used when enabled by remote config.
      if (radarCategory == RadarCategory.UNITED_STATES && !remoteConfig.getBooleanParameter("foreca_radar_us_enabled")) {
         api = 0;
      }

      String base_url = remoteConfig.getStringParameter("foreca_radar_base_url");
      String network_id = remoteConfig.getStringParameter("network_id_new");
      // The network and content provider ids are URL-encoded before they go into the Intent; the
      // base URL is passed as read.
      network_id = UrlUtil.encode(network_id);
      String content_provider_id = remoteConfig.getStringParameter("content_provider_id_new");
      content_provider_id = UrlUtil.encode(content_provider_id);
      intent.putExtra("extra_loc_cat", radarCategory.getId());
      intent.putExtra("extra_api", api);
      intent.putExtra("extra_base_url", base_url);
      intent.putExtra("extra_network_id", network_id);
      intent.putExtra("extra_content_provider_id", content_provider_id);
      intent.putExtra("extra_resolved_location_id", resolvedLocationId);
      // OR keeps any flags already set and adds CLEAR_TOP.
      intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      return intent;
   }
   


}
