/*
 * Shows the current wind in a WindView: speed or a gust range, units, direction text and an arrow
 * turned to the wind direction. The view is created once on first attach. Each update picks one of
 * four states. An error or missing weather shows nothing. Calm shows only the word "Calm". A fixed
 * direction shows the arrow. A variable direction merges speed and units into one label. The
 * update then sets the arrow's visibility, reapplies colours and invalidates the view so it lays
 * out again.
 */
package yo.lib.gl.ui.inspector.phone;

import aspects.AspectLabels;
import aspects.AspectStore;

import m6.ErrorReporter;
import platform.Platform;

import rs.lib.mp.pixi.DisplayObject;

import util.StringUtil;

import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.part.Wind;
import yo.lib.mp.model.weather.part.WindDirection;

import locale.RtlConfig;

public class WindPart extends PhoneInspectorPart {

   public WindView myView;

   @Override
   public void doAttach() {
      if(myView != null)
         return;
      myView = new WindView(myHost);
   }

   @Override
   public DisplayObject getView() {
      return myView;
   }

   private void updateColor() {
      int color = myHost.getTextColor();
      float alpha = myHost.getTextAlpha();

      // The arrow is always tinted white and takes only the host alpha. The three labels take the
      // host text colour as well.
      myView.arrow.getImage().setColor(0xffffff);
      myView.arrow.getImage().setAlpha(alpha);

      myView.speedTxt.setColor(color);
      myView.speedTxt.setAlpha(alpha);
      myView.stateTxt.setColor(color);
      myView.stateTxt.setAlpha(alpha);
      myView.unitsTxt.setColor(color);
      myView.unitsTxt.setAlpha(alpha);
   }

   @Override
   public void onSchemeChange() {
      updateColor();
   }

   @Override
   public void update() {
      MomentModel momentModel = myHost.getMomentModel();
      MomentWeather weather = momentModel.weather;
      Wind wind = weather.wind;
      float windSpeed = wind.speed.getValue();
      boolean isArrowVisible = true;
      // A wind error or missing weather hides every label and the arrow. In every other case the
      // state label is shown.
      if (wind.error != null || !weather.have) {
         myView.speedTxt.setVisible(false);
         myView.stateTxt.setVisible(false);
         myView.unitsTxt.setVisible(false);
         isArrowVisible = false;
      } else {
         myView.stateTxt.setVisible(true);
         if (wind.speed.calm) {
            myView.speedTxt.setVisible(false);
            myView.unitsTxt.setVisible(false);
            myView.stateTxt.setText(RtlConfig.localize("Calm"));
            isArrowVisible = false;
         } else {
            String speedString;
            if (!Float.isNaN(windSpeed)) {
               // Speeds are formatted as absolute values through the wind_speed aspect. A NaN
               // speed leaves an empty string and is reported on the platform thread, with the
               // wind's text attached as info.
               speedString = AspectStore.format("wind_speed", Math.abs(windSpeed), false);
            } else {
               speedString = "";
               Platform.get().post(() -> {
                  ErrorReporter.setInfo("wind", wind.toString());
                  ErrorReporter.logException(new IllegalStateException("windSpeed is NaN"));
                  return null;
               });
            }
            float gustsSpeed = wind.gustsSpeed.getValue();
            // A gust range is added only when gusts are known and differ from the speed by more
            // than 0.01. Their formatted strings must also differ. If 5 and 9 format as "5" and
            // "9", the text becomes "5-9"; values that format alike keep a single number.
            if (!Float.isNaN(gustsSpeed) && Math.abs(Math.abs(windSpeed) - Math.abs(gustsSpeed)) > 0.01) {
               String gustsSpeedString = AspectStore.format("wind_speed", Math.abs(gustsSpeed), false);
               if (!StringUtil.isEqual(gustsSpeedString, speedString)) {
                  speedString = speedString + "-" + gustsSpeedString;
               }
            }
            String windSpeedUnits = AspectStore.getInstance().getUnit("wind_speed");
            WindDirection windDirection = wind.direction;
            if (!windDirection.variable) {
               float degrees = windDirection.getValue();
               // Degrees are turned into radians for the arrow, so 90 becomes about 1.571.
               myView.arrow.setDirection((float)(degrees * Math.PI / 180.0));
               myView.unitsTxt.setText(AspectLabels.getLabel(windSpeedUnits));
               myView.unitsTxt.setVisible(true);
               myView.stateTxt.setText(WeatherUtil.formatWindDirection(degrees, true, false));
               myView.speedTxt.setText(speedString);
               myView.speedTxt.setVisible(true);
            } else {
               myView.speedTxt.setVisible(false);
               // With a variable direction there is no arrow, so speed and unit label share the
               // units field.
               myView.unitsTxt.setText(speedString + " " + AspectLabels.getLabel(windSpeedUnits));
               myView.stateTxt.setText(RtlConfig.localize("Variable"));
               isArrowVisible = false;
            }
         }
      }
      myView.arrow.setVisible(isArrowVisible);
      updateColor();
      myView.invalidate();
   }

   @Override
   public void doDetach() {
   }
}
