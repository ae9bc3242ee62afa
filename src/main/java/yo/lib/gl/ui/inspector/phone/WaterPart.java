/*
 * Shows the swimming water temperature as the localized word "Water" followed by the temperature
 * formatted by WeatherUtil. The text field is created once on first attach.
 */
package yo.lib.gl.ui.inspector.phone;

import app.font.TextLabel;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.yodata.YoNumber;

import locale.RtlConfig;

public class WaterPart extends PhoneInspectorPart {

   private TextLabel myTxt;

   @Override
   public void doAttach() {
      if(myTxt != null)
         return;
      myTxt = myHost.createSimpleTextField("[water]");
   }

   @Override
   public DisplayObject getView() {
      return myTxt;
   }

   private void updateColor() {
      myTxt.setColor(myHost.getTextColor());
      myTxt.setAlpha(myHost.getTextAlpha());
   }

   @Override
   public void onSchemeChange() {
      updateColor();
   }

   @Override
   public void update() {
      MomentModel momentModel = myHost.getMomentModel();
      MomentWeather weather = momentModel.weather;
      YoNumber temperature = weather.water.swimmingTemperature;
      // Text is rebuilt only when weather is present and the swimming temperature is provided.
      // Otherwise the field is hidden and keeps its previous text. Colour and alpha are reapplied
      // in both cases.
      boolean isVisible = weather.have && temperature.isProvided();
      if (isVisible) {
         String text = RtlConfig.localize("Water");
         text += " " + WeatherUtil.formatTemperature(weather, temperature, false, false);
         myTxt.setText(text);
      }
      myTxt.setVisible(isVisible);
      updateColor();
   }

   @Override
   public void doDetach() {
   }
}
