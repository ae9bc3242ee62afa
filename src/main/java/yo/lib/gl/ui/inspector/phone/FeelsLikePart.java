/*
 * Shows a "Feels like" line with the value formatted as a temperature, only when weather is
 * present and the value is provided. A hidden line keeps its old text, and colour is reapplied on
 * every update.
 */
package yo.lib.gl.ui.inspector.phone;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;

import locale.RtlConfig;
import aspects.AspectStore;

/**
 * Shows the "feels like" temperature.
 */
public class FeelsLikePart extends TextPart {

   @Override
   public void update() {
      MomentModel momentModel = myHost.getMomentModel();
      MomentWeather weather = momentModel.weather;
      boolean isVisible = weather.have && weather.feelsLike.isProvided();
      myTxt.setVisible(isVisible);
      if (isVisible) myTxt.setText(RtlConfig.localize("Feels like") + " " + AspectStore.format("temperature", weather.feelsLike.value, true));
      updateColor();
   }
}
