/*
 * Shows the weather description line only when weather is present and has a description. Otherwise
 * the line is hidden and keeps its old text, and its colour is reapplied on each update.
 */
package yo.lib.gl.ui.inspector.phone;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;

import locale.RtlConfig;

/**
 * Shows the weather description, e.g. "Light rain".
 */
public class DescriptionPart extends TextPart {

   @Override
   public void update() {
      MomentModel momentModel = myHost.getMomentModel();
      MomentWeather weather = momentModel.weather;
      boolean isVisible = weather.have && weather.description != null;
      myTxt.setVisible(isVisible);
      if (isVisible) myTxt.setText(weather.description);
      updateColor();
   }
}
