/*
 * Shows the weather update time, formatted by WeatherUtil from the moment's weather and the
 * moment's time, in a text field created once on first attach. Both update and detach stop the
 * one-second delayed timer. Updates and scheme changes reapply the host text colour and alpha.
 */
package yo.lib.gl.ui.inspector.phone;

import time.DelayedTimer;

import app.font.TextLabel;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.WeatherUtil;

public class UpdateTimePart extends PhoneInspectorPart {

   private TextLabel myTxt;
   private DelayedTimer myUpdateTimer = new DelayedTimer(1000L);

   @Override
   public void doAttach() {
      if(myTxt != null)
         return;
      myTxt = myHost.createSimpleTextField("[updateTime]");
   }

   @Override
   public void doDetach() {
      myUpdateTimer.stop();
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
      myUpdateTimer.stop();
      MomentModel momentModel = myHost.getMomentModel();
      String s = WeatherUtil.formatUpdateTime(momentModel.weather, momentModel.moment.getTime());
      myTxt.setText(s);
      updateColor();
   }
}
