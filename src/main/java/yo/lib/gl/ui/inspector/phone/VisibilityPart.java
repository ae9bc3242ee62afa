/*
 * Shows visibility distance formatted by WeatherUtil from the moment's weather, in a text field
 * created once on first attach. Each update sets the text and reapplies the host text colour and
 * alpha, which scheme changes also refresh.
 */
package yo.lib.gl.ui.inspector.phone;

import app.font.TextLabel;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.WeatherUtil;

public class VisibilityPart extends PhoneInspectorPart {

   private TextLabel myTxt;

   @Override
   public void doAttach() {
      if (myTxt != null) return;
      myTxt = myHost.createSimpleTextField("[visibility]");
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
      String s = WeatherUtil.formatVisibility(momentModel.weather);
      myTxt.setText(s);
      updateColor();
   }

   @Override
   public void doDetach() {
   }
}
