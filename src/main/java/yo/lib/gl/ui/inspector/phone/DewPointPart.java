package yo.lib.gl.ui.inspector.phone;

import app.font.TextLabel;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;

import locale.RtlConfig;
import aspects.AspectStore;

/**
 * Shows the dew point temperature.
 */
public class DewPointPart extends PhoneInspectorPart {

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
      boolean isVisible = weather.have && weather.dewPoint.isProvided();
      myTxt.setVisible(isVisible);
      if (isVisible) myTxt.setText(RtlConfig.localize("Dew point") + " " + AspectStore.format("temperature", weather.dewPoint.value, true));
      updateColor();
   }

   @Override
   public void doDetach() {
   }
}
