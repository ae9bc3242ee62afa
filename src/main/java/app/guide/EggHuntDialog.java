/*
 * Shows the egg-hunt welcome promo. It logs an analytics event, marks the current landscape's info
 * as having started the hunt, then shows a dialog with a title, a formatted summary, a Start
 * button and an egg image. A tap outside does not close it. The button and the image only dismiss
 * the dialog. The dismiss listener then runs the runnable given to showEggHunt, which onLaunch
 * sets to finish, so closing the dialog ends the promo.
 */
package app.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

import common.Analytics;

import locale.RtlConfig;

import yo.lib.mp.model.landscape.LandscapeInfo;

import app.core2.App;

import androidx.core.content.res.ResourcesCompat;

import yo.app.R;

public class EggHuntDialog extends TimedPromo {
  public EggHuntDialog(GuideController guideController) {
    super(guideController);
  }

  private void onEggHuntFinished() {
    finish();
  }

  private static void onStartClicked(Dialog dialog, View view) {
    dialog.dismiss();
  }

  private static void onEggImageClicked(Dialog dialog, View view) {
    dialog.dismiss();
  }

  /**
   * A null runnable is allowed and skipped. The dismiss listener fires whether the dialog is
   * closed by the button, the image or the back key.
   */
  private static void onDismissRunnable(Runnable runnable, DialogInterface dialog) {
    if (runnable != null) {
      runnable.run();
    }
  }

  public void showEggHunt(Runnable runnable) {
    Map<String, String> eventParams = new HashMap<>();
    eventParams.put("action", "welcome");
    Analytics.logEvent("eggHunt", eventParams);

    App myApp = getApp();
    LandscapeInfo landscapeInfo = myApp.getView().stageView.getLandscape().requireInfo();
    // The flag is set and applied before the dialog appears, so it stays set even if the user
    // closes the dialog at once.
    landscapeInfo.eggHuntStarted = true;
    landscapeInfo.apply();

    String title = RtlConfig.translate("Easter egg hunt");
    String text;
    String limit = "15";
    // The count is passed as a string to fill the {0} placeholder, so a limit of 15 puts 15 into
    // the sentence.
    text = RtlConfig.format("Try to find {0} eggs we have hidden in YoWindow", limit);

    LayoutInflater inflater = LayoutInflater.from(getHost().requireContext());

    View view = inflater.inflate(R.layout.new_feature_dialog_layout, null);

    ((TextView) view.findViewById(R.id.title)).setText(title);
    ((TextView) view.findViewById(R.id.summary)).setText(text);
    view.findViewById(R.id.caption_text).setVisibility(View.GONE);

    AlertDialog.Builder builder = new AlertDialog.Builder(myApp.getActivity());
    builder.setView(view).setCancelable(true);
    // The dialog is built before the click handlers are wired so that their lambdas can capture it
    // and dismiss it.
    Dialog alertDialog = builder.create();

    Button button = view.findViewById(R.id.ok_button);
    button.setText(RtlConfig.translate("Start"));
    button.setOnClickListener((v) -> onStartClicked(alertDialog, v));

    ImageView image = view.findViewById(R.id.image);
    image.setImageDrawable(ResourcesCompat.getDrawable(getHost().getResources(), R.drawable.egg_hunt_512, null));
    image.setOnClickListener((v) -> onEggImageClicked(alertDialog, v));

    // Back still cancels because of setCancelable(true), and a cancel also reaches the dismiss
    // listener. Only taps outside the dialog are ignored.
    alertDialog.setCanceledOnTouchOutside(false);
    alertDialog.setOnDismissListener((dialog) -> onDismissRunnable(runnable, dialog));
    alertDialog.show();
  }

  @Override
  protected void onLaunch() {
    this.showEggHunt(this::onEggHuntFinished);
  }
}
