/*
 * Shows a "Dew point" line with the value formatted as a temperature, only when weather is present
 * and a dew point is provided. Otherwise the line is hidden, and colour is reapplied on every
 * update.
 */
package yo.lib.gl.ui.inspector.phone;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;

import locale.RtlConfig;
import aspects.AspectStore;

/**
 * Shows the dew point temperature.
 */
public class DewPointPart extends TextPart {

   @Override
   public void update() {
      MomentModel momentModel = myHost.getMomentModel();
      MomentWeather weather = momentModel.weather;
      boolean isVisible = weather.have && weather.dewPoint.isProvided();
      myTxt.setVisible(isVisible);
      if (isVisible) myTxt.setText(RtlConfig.localize("Dew point") + " " + AspectStore.format("temperature", weather.dewPoint.value, true));
      updateColor();
   }
}
