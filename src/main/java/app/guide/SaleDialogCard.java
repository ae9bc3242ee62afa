/*
 * Runs the sale promo. A subscription-powered license is sent to the upgrade screen. Everyone else
 * gets a dialog with the sale percent, a feature list, a downloaded banner image, a Get Full
 * Version button and a pre-checked Remind Me Later box. The button and the image open the purchase
 * flow. Back or an outside tap cancels, which may reschedule the promo through onSaleDismissed and
 * then finishes it. The dismiss listener fires on every close; it copies the checkbox into
 * remindMeLater and ends the UI operation begun just before show.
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

import com.squareup.picasso.Picasso;

import billing.Billing;

import platform.Logger;

import app.core.YoHost;

import locale.RtlConfig;

import settings.Prefs;
import options.GuideOptions;

import util.ArrayUtils;

import yo.app.R;
import yo.lib.mp.model.YoModel;

public class SaleDialogCard extends TimedPromo {
  /**
   * Holds the checkbox state captured when the dialog closes. The box itself starts checked, so
   * this false lasts only until a close handler copies it.
   */
  private boolean remindMeLater = false;

  public SaleDialogCard(GuideController guideController) {
    super(guideController);
  }

  private void onGetFullClicked(Dialog dialog, View target) {
    openPurchase();
    dialog.dismiss();
  }

  private void onImageClicked(CheckBox checkBox, Dialog dialog, View v) {
    remindMeLater = checkBox.isChecked();
    openPurchase();
    dialog.dismiss();
  }

  private void onCancelClicked(CheckBox checkBox, DialogInterface dialog) {
    remindMeLater = checkBox.isChecked();
    onSaleDismissed();
  }

  private void onDialogDismissed(CheckBox checkBox, DialogInterface dialog) {
    remindMeLater = checkBox.isChecked();
    getHost().endUiOperation();
  }

  private void onSaleDismissed() {
    Logger.log("skipped, remindMe=" + remindMeLater);
    // With reminders on, the next showing is now plus the current interval, and the stored
    // interval doubles. For example, an interval of 1 day shows the promo again in 1 day and
    // stores 2 days for the time after that.
    if (remindMeLater) {
      long now = Prefs.getCurrentTime();
      long delay = GuideOptions.getInterval("sale");
      long delayNext = delay * 2;
      GuideOptions.setInterval("sale", delayNext);
      long showAt = now + delay;
      GuideOptions.setNextTime("sale", showAt);
    }
    finish();
  }

  private void openPurchase() {
    Billing.openPurchaseFlow(getHost().getLifecycleActivity());
  }

  private void showSaleDialog() {
    GuideOptions.markShown("sale");
    // Setting -1 replaces any pending scheduled time, and only onSaleDismissed sets a new one.
    GuideOptions.setNextTime("sale", -1);

    LayoutInflater inflater = LayoutInflater.from(getContext());
    View view = inflater.inflate(R.layout.sale_dialog_layout, null);

    long sale = YoHost.getInstance().getRemoteConfig().getSalePercent();
    ((TextView) view.findViewById(R.id.name)).setText("YoWindow - " + RtlConfig.translate("Full Version"));
    ((TextView) view.findViewById(R.id.sale)).setText(RtlConfig.format("Sale! {0}% off", sale + ""));
    TextView summary = view.findViewById(R.id.summary);
    String features = RtlConfig.translate("No ads, no limitations, all landscapes available") + "\n- " + RtlConfig.translate("Forecast in notification area");
    // When a translation entry for the forecast line exists, the list switches to three bulleted
    // lines.
    if (RtlConfig.lookup("Forecast in notification area") != null) {
      features = "- " + RtlConfig.translate("No advertising") + "\n- " + RtlConfig.translate("All landscapes available") + "\n- " + RtlConfig.translate("Forecast in notification area");
    }
    summary.setText(features);

    CheckBox checkBox = view.findViewById(R.id.alert_checkbox);
    checkBox.setVisibility(View.VISIBLE);
    checkBox.setChecked(true);
    checkBox.setText(RtlConfig.translate("Remind Me Later"));

    AlertDialog.Builder builder = new AlertDialog.Builder(getHost().getActivity());
    builder.setView(view).setCancelable(true);
    Dialog alertDialog = builder.create();

    Button button = view.findViewById(R.id.add_button);
    button.setText(RtlConfig.translate("Get Full Version"));
    button.setOnClickListener(( v) -> onGetFullClicked(alertDialog, v));
    ImageView image = view.findViewById(R.id.image);
    image.setOnClickListener( (v) -> onImageClicked(checkBox, alertDialog, v));

    String base = "http://weatherapp.example/img/forever/sale";
    String url = base + sale;
    String ext = "png";
    String lang = RtlConfig.getLanguage(RtlConfig.getLocale());
    // Ukrainian reuses the Russian banner, and any language outside langList falls back to
    // English. For example, sale 50 in French ends the address in sale50/fr.png.
    if ("uk".equals(lang)) {
      lang = "ru";
    }
    String langList = "en,ru,cs,de,es,fr,it,ja,kr,pl,pt,tr";
    String[] langArray = langList.split(",");
    if (!ArrayUtils.instance.contains(langArray, lang)) {
      lang = "en";
    }
    url = url + "/" + lang + "." + ext;
    // Picasso shows the app icon as a placeholder until the banner loads, and fit() sizes the
    // banner to the image view.
    Picasso
      .get()
      .load(url)
      .fit()
      .placeholder(R.drawable.ic_yowindow)
      .into(
        image);

    alertDialog.setCanceledOnTouchOutside(true);
    alertDialog.setOnCancelListener((dialog) -> onCancelClicked(checkBox, dialog));
    alertDialog.setOnDismissListener( (dialog) -> onDialogDismissed(checkBox, dialog));
    // This is paired with endUiOperation in onDialogDismissed, which runs however the dialog
    // closes.
    getHost().beginUiOperation();
    alertDialog.show();
  }

  private void showIfEligible() {
    if (YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered()) {
      Billing.openUpgradeScreen(getHost().getContext(), true);
      return;
    }
    showSaleDialog();
  }

  @Override
  protected void onLaunch() {
    showIfEligible();
  }
}
