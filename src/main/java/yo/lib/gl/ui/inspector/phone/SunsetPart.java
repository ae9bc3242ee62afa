/*
 * Shows the day's sunset time next to a sunset icon, or a lowercase localized "Absent" when the
 * model gives none. The icon label is built once on first attach and kept across reattaches. Every
 * update rewrites the text and reapplies the host text colour and alpha, as scheme changes also
 * do.
 */
package yo.lib.gl.ui.inspector.phone;

import time.TimeFormatter;

import java.util.Locale;

import format.LabelFormat;

import app.font.TextLabel;

import rs.lib.gl.ui.IconLabel;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.Texture;

import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.location.moment.MomentModel;

import locale.RtlConfig;

public class SunsetPart extends PhoneInspectorPart {

   private IconLabel myLabel;

   @Override
   public void doAttach() {
      if (myLabel != null) return;
      float spacing = Stage.Companion.getInstance().getUiManager().getScale() *4f;
      TextLabel label = myHost.createSimpleTextField("[sunset]");
      Texture image = CoreStage.getThreadInstance().uiAtlas.getTexture("sunset");
      myLabel = new IconLabel(image, label);
      myLabel.setSpacing(spacing);
      ((LabelFormat)myLabel.getTextFormat()).setAlignment(2);
   }

   @Override
   public DisplayObject getView() {
      return myLabel;
   }

   private void updateColor() {
      myLabel.setColorLight(myHost.getTextColor());
      myLabel.setAlpha(myHost.getTextAlpha());
   }

   @Override
   public void onSchemeChange() {
      updateColor();
   }

   @Override
   public void update() {
      MomentModel momentModel = myHost.getMomentModel();
      long time = momentModel.day.getSunRiseSetTime().getSunset();
      // A sunset time of 0 counts as no sunset. It skips the formatter and shows the localized
      // word, lowercased in the default locale.
      String s = time != 0 ? TimeFormatter.getInstance().format(time, false, true) : RtlConfig.localize("Absent").toLowerCase(Locale.getDefault());
      myLabel.getTxt().setText(s);
      updateColor();
   }

   @Override
   public void doDetach() {
   }
}
