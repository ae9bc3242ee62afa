package yo.lib.gl.ui.inspector.phone;

import app.font.TextLabel;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;

import locale.RtlConfig;

/**
 * Shows the weather description, e.g. "Light rain".
 */
public class DescriptionPart extends PhoneInspectorPart {

   private TextLabel myTxt;

   @Override
   public void doAttach() {
      if (myTxt != null) return;
      myTxt = myHost.createSimpleTextField();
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
      boolean isVisible = weather.have && weather.description != null;
      myTxt.setVisible(isVisible);
      if (isVisible) myTxt.setText(weather.description);
      updateColor();
   }

   @Override
   public void doDetach() {
   }
}
