/*
 * Shows the humidity line only when weather is present and humidity is provided, and hides it
 * otherwise.
 */
package yo.lib.gl.ui.inspector.phone;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;

import locale.RtlConfig;

/**
 * Shows the relative humidity, e.g. "Humidity 65%".
 */
public class HumidityPart extends TextPart {

   @Override
   public void update() {
      MomentModel momentModel = myHost.getMomentModel();
      MomentWeather weather = momentModel.weather;
      boolean isVisible = weather.have && weather.humidity.isProvided();
      myTxt.setVisible(isVisible);
      // Math.round turns 64.6 into 65, so the line ends in "65%" after the localized label.
      if (isVisible) myTxt.setText(RtlConfig.localize("Humidity") + " " + Math.round(weather.humidity.value) + "%");
      updateColor();
   }
}
