/*
 * Shows the current temperature in the host's temperature font, formatted by WeatherUtil from the
 * moment's weather. The label is made once on first attach. Each update sets its text and
 * reapplies the host text colour and alpha, as scheme changes do.
 */
package yo.lib.gl.ui.inspector.phone;

import app.font.TextLabel;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.WeatherUtil;

public class TemperaturePart extends PhoneInspectorPart {

   public TextLabel myTxt;

   @Override
   public void doAttach() {
      if (myTxt != null) return;
      myTxt = new TextLabel(myHost.temperatureFontStyle);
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
      String s = WeatherUtil.formatTemperature(momentModel.weather, false, false);
      myTxt.setText(s);
      updateColor();
   }

   @Override
   public void doDetach() {
   }
}
