/*
 * Shows a dialog inviting the user to add a photo landscape, and on Add or the thumbnail runs a
 * nested LandscapeDiscoveryGuide with gallery buttons. Cancelling the dialog, or a discovery that
 * ends without a selected wallpaper, counts as a skip. A skip with the Remind Me checkbox ticked
 * schedules the next launch through GuideOptions with a doubling interval. The step finishes on a
 * skip or when the nested guide ends.
 */
package app.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import rs.lib.mp.event.EventDispatcher;

import app.landscape.DiscoveryPopup;

import common.Analytics;

import platform.Logger;

import options.AppOptions;
import options.GuideOptions;

import androidx.core.content.res.ResourcesCompat;

import yo.app.R;

import locale.RtlConfig;

public class PhotoLandscapeStep extends TimedPromo {

  private EventDispatcher<LocationGuide> guideListener = new EventDispatcher<LocationGuide>() {
    @Override
    public void onEvent(LocationGuide event) {
      // Runs once when the nested guide finishes; a finish without a selection is handled as a
      // skip, which may already finish the step, hence the isRunning check.
      Logger.debug("cancelled=" + discoveryGuide.wallpaperSelected);
      if (!discoveryGuide.wallpaperSelected) {
        onSkipped();
      }
      discoveryGuide = null;
      if (!isRunning) return;
      finish();
    }
  };

  private LandscapeDiscoveryGuide discoveryGuide;
  /**
   * Mirrors the dialog checkbox, which is shown checked, so being reminded is the default.
   */
  private boolean remindMe = false;

  public PhotoLandscapeStep(GuideController controller) {
    super(controller);
  }

  private void onAddClicked(Dialog dialog, View button) {
    startDiscovery();
    // Add leaves the checkbox to the dismiss listener, which copies it as the dialog closes.
    dialog.dismiss();
  }

  private void onThumbnailClicked(CheckBox checkbox, Dialog dialog, View button) {
    this.remindMe = checkbox.isChecked();
    startDiscovery();
    dialog.dismiss();
  }

  /**
   * Back press or a touch outside cancels the dialog, which is treated as a skip.
   */
  private void onDialogCancelled(CheckBox checkbox, DialogInterface dialog) {
    this.remindMe = checkbox.isChecked();
    onSkipped();
  }

  private void onDialogDismissed(CheckBox checkbox, DialogInterface dialog) {
    this.remindMe = checkbox.isChecked();
  }

  private void onSkipped() {
    Logger.debug("skipped, remindMe=" + remindMe);
    // With reminders disabled, nothing is scheduled and the step just ends.
    if (AppOptions.isReminderDisabled()) {
      if (this.isRunning) {
        this.finish();
      }
      return;
    }
    if (this.remindMe) {
      // Schedule the next reminder and double the interval after it
      long now = AppOptions.currentTime();
      // For example, a stored interval of 3 days sets the next launch 3 days from now and stores 6
      // days for the skip after that.
      long interval = GuideOptions.getInterval("photoLandscape");
      GuideOptions.setInterval("photoLandscape", interval * 2L);
      GuideOptions.setNextTime("photoLandscape", now + interval);
    }
    if (!this.isRunning) {
      return;
    }
    this.finish();
  }

  private void showDialog() {
    View v = LayoutInflater.from(this.getContext()).inflate(R.layout.create_photo_landscape_dialog_layout, null);

    CheckBox remindMe = v.findViewById(R.id.alert_checkbox);
    remindMe.setVisibility(View.VISIBLE);
    remindMe.setChecked(true);
    remindMe.setText(RtlConfig.translate("Remind Me Later"));

    String summaryText = RtlConfig.translate("Add your photo to YoWindow");
    ((TextView) v.findViewById(R.id.summary)).setText(summaryText);

    AlertDialog.Builder builder = new AlertDialog.Builder(this.getApp().getContext());
    builder.setView(v).setCancelable(true);
    Dialog dialog = builder.create();

    Button addButton = v.findViewById(R.id.add_button);
    addButton.setText(RtlConfig.translate("Add"));
    addButton.setOnClickListener((button) -> {
      this.onAddClicked(dialog, button);
    });
    ImageView thumbnail = v.findViewById(R.id.image);
    thumbnail.setImageDrawable(ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.eiffel_tower_512, null));
    thumbnail.setOnClickListener((button) -> {
      this.onThumbnailClicked(remindMe, dialog, button);
    });

    // Cancel and dismiss both copy the checkbox, so its final state is kept however the dialog
    // closes.
    dialog.setCanceledOnTouchOutside(true);
    dialog.setOnCancelListener((x) -> this.onDialogCancelled(remindMe, x));
    dialog.setOnDismissListener((x) -> this.onDialogDismissed(remindMe, x));
    dialog.show();
  }

  public void startDiscovery() {
    Analytics.logEvent("photo_landscape_button_discovery", null);
    LandscapeDiscoveryGuide g = new LandscapeDiscoveryGuide(this.controller);
    // The nested guide shares this step's controller; its finish event returns control through
    // guideListener, registered for one event.
    g.isNested = true;
    g.title = RtlConfig.translate("Add your photo to YoWindow");
    g.showGalleryButtons = true;
    g.skinMode = DiscoveryPopup.SKIN_DEFAULT;
    g.finishEvent.addOnce(this.guideListener);
    this.discoveryGuide = g;
    g.start();
  }

  @Override
  protected void onLaunch() {
    Analytics.logEvent("photo_landscape_guide_launch", null);
    // Overwrites the stored next time with -1 at launch; only a reminded skip writes a real time
    // again.
    GuideOptions.setNextTime("photoLandscape", -1L);
    this.showDialog();
  }
}
