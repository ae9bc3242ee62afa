/*
 * Shows the time of the host's moment through a TimeLabel created once on first attach; update and
 * detach do nothing here.
 */
package yo.lib.gl.ui.inspector.phone;

import rs.lib.mp.pixi.DisplayObject;

import yo.lib.gl.ui.TimeLabel;

public class TimePart extends PhoneInspectorPart {

   private TimeLabel myLabel;

   @Override
   public void doAttach() {
      if (myLabel != null) return;
      myLabel = new TimeLabel(myHost.getMomentModel().moment);
   }

   @Override
   public DisplayObject getView() {
      return myLabel;
   }

   @Override
   public void doDetach() {
   }

   @Override
   public void update() {

   }
}
