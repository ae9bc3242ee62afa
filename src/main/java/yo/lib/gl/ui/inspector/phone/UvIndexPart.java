/*
 * Shows the UV index as a localized "UV index" prefix followed by the integer value, in a text
 * field created once on first attach.
 */
package yo.lib.gl.ui.inspector.phone;

import app.font.TextLabel;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;

import locale.RtlConfig;

public class UvIndexPart extends PhoneInspectorPart {

   private TextLabel myTxt;

   @Override
   public void doAttach() {
      if(myTxt != null)
         return;
      myTxt = myHost.createSimpleTextField("[uvIndex]");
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
      // The field is shown only when weather is present and the index is provided. A value of 7
      // gives the localized prefix, a space and 7. When hidden, the old text stays in the field.
      boolean isVisible = weather.have && weather.ultraVioletIndex.isProvided();
      myTxt.setVisible(isVisible);
      if(isVisible) {
         int i = weather.ultraVioletIndex.value;
         String s = RtlConfig.localize("UV index") + " " + i;
         myTxt.setText(s);
      }
      updateColor();
   }

   @Override
   public void doDetach() {
   }
}
