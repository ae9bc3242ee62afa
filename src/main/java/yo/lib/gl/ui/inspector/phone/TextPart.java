/*
 * Gives a phone inspector part a single text label, made by the host on the first attach and
 * reused on later attaches. That label is the part's view, and its colour and alpha follow the
 * host on each scheme change and each update.
 */
package yo.lib.gl.ui.inspector.phone;

import app.font.TextLabel;

import rs.lib.mp.pixi.DisplayObject;

/**
 * A part that shows one line of text in the inspector's text colour.
 */
public abstract class TextPart extends PhoneInspectorPart {

   protected TextLabel myTxt;

   @Override
   public void doAttach() {
      if (myTxt != null) return;
      myTxt = myHost.createSimpleTextField();
   }

   @Override
   public DisplayObject getView() {
      return myTxt;
   }

   protected void updateColor() {
      myTxt.setColor(myHost.getTextColor());
      myTxt.setAlpha(myHost.getTextAlpha());
   }

   @Override
   public void onSchemeChange() {
      updateColor();
   }

   @Override
   public void doDetach() {
   }
}
