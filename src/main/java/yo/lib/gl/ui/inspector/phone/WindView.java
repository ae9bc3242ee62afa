/*
 * Lays out the wind readout as a right-aligned group. Speed, arrow and direction text form the
 * first row, and units sit on a second row. Children are made in the constructor with the arrow at
 * an initial π/6. The height is fixed at 24 UI-scaled units.
 */
package yo.lib.gl.ui.inspector.phone;

import app.font.TextLabel;

import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.pixi.Image;
import rs.lib.mp.pixi.Texture;

import yo.lib.gl.ui.ArrowControl;
import yo.lib.mp.gl.core.CoreStage;

public class WindView extends Control {
   public ArrowControl arrow;
   public TextLabel speedTxt;
   public TextLabel stateTxt;
   public TextLabel unitsTxt;

   private PhoneInspector myHost;

   public WindView(PhoneInspector host) {
      super();

      myHost = host;

      speedTxt = new TextLabel(host.windFontStyle);
      addChild(speedTxt);
      stateTxt = new TextLabel(host.smallFontStyle);
      stateTxt.mode = 0;
      addChild(stateTxt);
      unitsTxt = new TextLabel(host.smallFontStyle);
      unitsTxt.mode = 0;
      addChild(unitsTxt);

      Texture atlasImage = CoreStage.getThreadInstance().uiAtlas.getTexture("arrow1");
      atlasImage.setFiltering(2);
      arrow = new ArrowControl(new Image(atlasImage));
      arrow.setDirection((float) Math.PI / 6);
      addChild(arrow);
   }

   @Override
   protected void doLayout() {
      float d = getStage().getUiManager().getScale();

      float speed = speedTxt.isVisible() ? speedTxt.getWidth() : 0;

      float w = 0;
      if (stateTxt.isVisible()) {
         w += Math.max(stateTxt.getWidth(), 24 * d);
         if (arrow.isVisible()) w += 3 * d + arrow.getWidth();
      }
      float units = unitsTxt.isVisible() ? unitsTxt.getWidth() : 0;
      float spacing = 3 * d;
      // Reserved width is the speed, one spacing, and the wider of the units and the state block.
      // The state block is at least 24 units plus the arrow and a 3-unit gap. At scale 1 with
      // width 200, speed 20, state 30 and arrow 10, x = 200 - (20 + 3 + 43) = 134.
      float x = getWidth() - (speed + spacing + Math.max(w, units));
      TextLabel tf = speedTxt;
      if (tf.isVisible()) {
         tf.setX((float) Math.floor(x));
         tf.setY((float) Math.floor(d));
         x += tf.getWidth() + 2 * d;
      }
      if (arrow.isVisible()) {
         x += d;
         arrow.setX((float) Math.floor(x));
         x += arrow.getWidth() + d + d;
         arrow.setY((float) Math.floor(d));
      }
      tf = stateTxt;
      float y = d;
      if (tf.isVisible()) {
         tf.setX((float) Math.floor(x));
         tf.setY((float) Math.floor(d));
         y = tf.getHeight() + d;
      }
      // Units start one spacing after the speed, at 157 in the example above. Their y falls back
      // to d, the first row, when the state text is hidden.
      if (speedTxt.isVisible()) {
         x = speedTxt.getX() + speedTxt.getWidth() + spacing;
      }
      tf = unitsTxt;
      if (tf.isVisible()) {
         tf.setX((float) Math.floor(x));
         tf.setY((float) Math.floor(y));
         tf.getHeight();
      }
      setHeight(d * 24);
   }
}
