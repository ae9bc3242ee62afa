package yo.lib.gl.ui.inspector.phone;

import yo.lib.mp.model.location.moment.MomentModel;

import locale.RtlConfig;

/**
 * Shows the moon phase of the moment's day, e.g. "Waxing crescent".
 */
public class MoonPhasePart extends TextPart {

   @Override
   public void update() {
      MomentModel momentModel = myHost.getMomentModel();
      myTxt.setText(RtlConfig.localize(phaseName(momentModel.moment.getUtcTime())));
      myTxt.setVisible(true);
      updateColor();
   }

   private static final String[] PHASES = {"New moon", "Waxing crescent", "First quarter", "Waxing gibbous",
           "Full moon", "Waning gibbous", "Last quarter", "Waning crescent"};

   /**
    * Age in the synodic month (29.53 days) counted from the new moon of 2000-01-06 18:14 UTC, cut into
    * eight phases centred on the four main ones.
    */
   static String phaseName(long gmt) {
      double synodic = 29.530588853 * 86400000.0;
      double age = ((gmt - 947182440000L) % synodic + synodic) % synodic;
      int i = (int) Math.floor(age / synodic * 8 + 0.5) % 8;
      return PHASES[i];
   }
}
