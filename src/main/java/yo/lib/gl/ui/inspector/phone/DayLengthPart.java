package yo.lib.gl.ui.inspector.phone;

import yo.lib.mp.model.location.moment.MomentModel;

import locale.RtlConfig;
import q6.SunRiseSetTime;

/**
 * Shows the length of the day from sunrise to sunset, e.g. "Day length 12:34".
 */
public class DayLengthPart extends TextPart {

   @Override
   public void update() {
      MomentModel momentModel = myHost.getMomentModel();
      SunRiseSetTime t = momentModel.day.getSunRiseSetTime();
      long sunrise = t != null ? t.getSunrise() : 0;
      long sunset = t != null ? t.getSunset() : 0;
      // Polar day or night has no sunrise or sunset, and the length is not shown.
      boolean isVisible = sunrise != 0 && sunset != 0 && sunset > sunrise;
      myTxt.setVisible(isVisible);
      if (isVisible) {
         long minutes = (sunset - sunrise) / 60000;
         myTxt.setText(RtlConfig.localize("Day length") + " " + (minutes / 60) + ":" + String.format(java.util.Locale.US, "%02d", minutes % 60));
      }
      updateColor();
   }
}
