/*
 * Acts on the extras of an intent opened from a notification. It logs the notification type, then
 * compares an optional versionCode extra with the installed version code. If the installed build
 * is older, it shows an update dialog through the guide controller. Otherwise a landscape extra
 * opens a landscape dialog, and failing that the type string picks a guide step, a dialog or a
 * browser URL. After detach the handler must not be used.
 */
package app.landscape.organizer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import c6.IntentLauncher;

import app.guide.EggHuntDialog;
import app.guide.GuideController;
import app.guide.PhotoLandscapeStep;
import app.guide.SaleDialogCard;

import java.util.HashMap;
import java.util.Map;

import common.Analytics;

import platform.Logger;

import util.StringUtil;

import locale.RtlConfig;

public class NotificationIntentHandler {
    private MainFragment host;
    /**
     * The values compared with the TYPE extra. A type matching none of them does nothing.
     */
    private static String photoLandscapeType = "photoLandscape";
    private static String easterEggHuntType = "easterEggHunt";
    private static String saleType = "sale";
    private static String urlType = "url";

    public NotificationIntentHandler(MainFragment host) {
        this.host = host;
    }

    /**
     * After detach, handleIntent throws NullPointerException because host is null.
     */
    public void detach() {
        this.host = null;
    }

    public void handleIntent(Intent intent) {
        String title = intent.getStringExtra(NotificationKeys.TITLE);
        String text = intent.getStringExtra(NotificationKeys.TEXT);
        String advType = intent.getStringExtra(NotificationKeys.TYPE);


        Map<String, String> params = new HashMap<>();
        // The type id is logged before any checks, so every handled intent is counted, including
        // those with a null type.
        params.put("id", advType);
        Analytics.logEvent("notifications", params);

        int buildVersion;
        // A missing extra also ends up here, because Integer.parseInt(null) throws
        // NumberFormatException. -1 then skips the version check, and the exception is still
        // reported.
        try {
            buildVersion = Integer.parseInt(intent.getStringExtra("versionCode"));
        } catch (NumberFormatException e) {
            Logger.report(e);
            buildVersion = -1;
        }

        boolean needsUpdate = false;
        if (buildVersion != -1) {
            int versionCode = IntentLauncher.getVersionCode(host.getLifecycleActivity());
            // For example, installed code 100 and notification code 105 show the update dialog.
            // Equal or newer installed codes continue to the content branches.
            needsUpdate = versionCode < buildVersion;
        }

        GuideController navigationController = host.getGuideController();
        if (needsUpdate) {
            navigationController.showUpdateDialog(title);
        }
        else {
            String landscapeUrl = intent.getStringExtra("landscape");
            // A landscape extra takes priority over the type, so it is handled even when a type is
            // also present.
            if (landscapeUrl != null) {
                navigationController.showOpenDialog(title, text, landscapeUrl);
            } else if (advType != null) {
                EggHuntDialog card;
                if (StringUtil.areEqual(advType, photoLandscapeType)) {
                    PhotoLandscapeStep s = new PhotoLandscapeStep(navigationController);
                    s.fromNotification = true;
                    s.start();
                } else if (StringUtil.areEqual(advType, saleType)) {
                    SaleDialogCard s = new SaleDialogCard(navigationController);
                    s.fromNotification = true;
                    s.start();
                } else if (StringUtil.areEqual(advType, easterEggHuntType)) {
                    card = new EggHuntDialog(navigationController);
                    card.fromNotification = true;
                    card.start();
                } else if (StringUtil.areEqual(advType, urlType)) {
                    String url = intent.getStringExtra("url");
                    // A url-type notification with no url extra is ignored.
                    if (url == null) return;

                    Activity activity = host.getLifecycleActivity();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        activity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, RtlConfig.translate("Error"), Toast.LENGTH_SHORT ).show();
                    } catch (Exception e) {
                        Logger.report(e);
                    }
                }
            }
        }
    }
}
