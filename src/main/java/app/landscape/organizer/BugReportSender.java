/*
 * Builds diagnostic text about the app, the device, the selected location, weather providers and
 * landscape, and hands it to an email app. buildReport writes a one-line subject with compact
 * flags, and both public methods use it. sendDetailedReport adds display metrics, the in-memory
 * log, location repository JSON and options JSON to the body. sendSupportEmail adds only a
 * translated prompt. Each method sends an ACTION_SENDTO mail intent through a chooser and shows a
 * toast when no app can handle it.
 */
package app.landscape.organizer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import c6.IntentLauncher;

import d7.LockState;

import display.DisplayInfo;

import time.TimeUtil;
import rs.lib.mp.time.Moment;
import rs.lib.mp.time.Moments;

import java.util.Calendar;
import java.util.Locale;

import app.core.RandomLandscapeManager;
import app.core.YoHost;

import rs.lib.json.JsonUtil;
import rs.lib.mp.pixi.Dpi;

import app.core2.App;

import util.StringUtil;

import settings.Prefs;
import t9.ConsentState;

import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.repository.Options;
import yo.lib.mp.model.server.YoServer;

import device.DeviceFlags;
import platform.Logger;
import locale.RtlConfig;

public class BugReportSender {

    private final MainFragment host;

    public BugReportSender(MainFragment host) {
        this.host = host;
    }

    private Activity getActivity () {
        return host.getLifecycleActivity();
    }

    private App getController() {
        return host.getAppController();
    }

    /**
     * The subject is written in a fixed order: translated title, version and license key, device,
     * Android release, location, then optional flags appended one after another, each after a
     * space.
     */
    private String buildReport(String title) {
        String versionName;
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.report(e);
            // If the package info cannot be read, the version is shown as "?" and the exception is
            // reported.
            versionName = "?";
        }

        Location location = getController().getGlModel().getLocation();
        String locationId = location.getMainId();
        String resolvedId = location.getMainResolvedId();
        LocationInfo info = LocationInfoCollection.get(resolvedId);
        String locationDescription = info.formatTitleWithSubtitle();

        LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();

        // Free builds get "f" and others "u". Adding "s" for an unlimited subscription license
        // gives, for example, "us"; a free build only ever gets "f".
        String key = YoModel.isFree() ? "f" : "u";
        if (licenseManager.isSubscriptionPowered() && licenseManager.isUnlimited()) {
            key += "s";
        }
        // Example with placeholder values: title "T", version "1.2", free user, maker "M", model
        // "X", release "11" gives "T 1.2f M,X A11 " followed by the resolved id and the location
        // text.
        title = RtlConfig.translate(title) + " " + versionName + key + " " + Build.MANUFACTURER + "," + Build.MODEL + " A" + Build.VERSION.RELEASE + " " + resolvedId + " " + locationDescription;
        if (info.isAutoDetected()) {
            title += " auto";
        }
        if (YoModel.store == Store.HUAWEI) {
            title += " hms";
        }
        if (LockState.isLocked()) title += " ilocked";

        String locationStation = null;
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        String providerId = locationManager.findSelectedProviderId(locationId, "current");
        String selectedForecastProviderId = locationManager.findSelectedProviderId(locationId, "forecast");
        // If the forecast provider is this particular id and the current provider is that id or
        // its "-nowcasting" variant, only that provider name is appended.
        if ("foreca".equals(selectedForecastProviderId)) {
            if ("foreca".equals(providerId)) {
                locationStation = " foreca";
            }
            else if ("foreca-nowcasting".equals(providerId)) {
                locationStation = " foreca-nowcasting";
            }
        }

        // Otherwise the subject gets "  current=<id>", or a single space when there is no current
        // provider. Any forecast id is appended before it, as in "... forecast=B  current=A".
        if (locationStation == null) {
            if (providerId != null) {
                locationStation = "  current=" + providerId;
            }
            else {
                locationStation = " ";
            }

            if (selectedForecastProviderId != null) {
                title += " forecast=" + selectedForecastProviderId;
            }
        }

        if (locationStation != null) title += locationStation;
        if (info.getStationInfo() != null) {
            title += " station=" + info.getStationInfo().getId();
        }

        title += " " + YoServer.getServerName();
        if (IntentLauncher.isInstalledOnSdCard(getActivity())) {
            title += " SD";
        }

        // "!t" marks that consent was never requested or was refused.
        if (!ConsentState.isRequested() || !ConsentState.isGiven()) {
            title += " !t";
        }
        title += " n=" + Prefs.getLaunchCount();

        RandomLandscapeManager landscapeManager = YoHost.getInstance().getLandscapeManager();
        String landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId);
        String landscapeUrl = landscapeManager.getLandscapeUrl(landscapeId);
        // The default landscape adds nothing. Random landscapes show as "#random/<shortId>",
        // server URLs as "#<shortId>", and other landscapes by manifest name, or "picture
        // landscape" when there is no manifest.
        if (!StringUtil.areEqual(landscapeId, "com.yowindow.village")) {
            String landscapeName;
            if ("#random".equals(landscapeId)) {
                landscapeName = "#random/" + LandscapeServer.getShortId(landscapeUrl);
            }
            else if (LandscapeServer.isLandscapeUrl(landscapeUrl)) {
                landscapeName = "#" + LandscapeServer.getShortId(landscapeUrl);
            }
            else {
                LandscapeInfo landscapeInfo = LandscapeInfoCollection.get(landscapeUrl);
                landscapeName = landscapeInfo != null && landscapeInfo.getManifest() != null ? landscapeInfo.getManifest().getName() : "picture landscape";
            }

            title += " " + landscapeName;
        }

        if (locationManager.isGeoLocationEnabled()) {
            GeoLocationInfo glInfo = locationManager.getGeoLocationInfo();
            // Locale.US keeps a dot as the decimal separator in every locale, for example "
            // 52.5200,13.4050".
            title += " " + String.format(Locale.US, "%.4f,", glInfo.getLatitude()) + String.format(Locale.US, "%.4f", glInfo.getLongitude());
        }
        return title;
    }

    /**
     * host must be attached, because both the activity and the controller's location are read.
     */
    public void sendDetailedReport() {
        LocationManager locationManager = YoHost.getInstance().getModel().getLocationManager();
        LocationInfo info = LocationInfoCollection.get(getController().getGlModel().getLocation().getMainResolvedId());

        String title = buildReport("Android detailed report");

        Calendar.getInstance(Locale.getDefault()).get(Calendar.DST_OFFSET);
        Moment clock = Moments.create();
        long now = TimeUtil.now();
        TimeUtil.toLocalTime(now, info.getTimeZone());
        clock.setTime(now);
        int minute = (int) Math.floor(now / 60000) % 60;
        // Only the screen-size bits of screenLayout are kept, as a
        // Configuration.SCREENLAYOUT_SIZE_* value.
        int screenLayoutSize = getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        String text = "\n";
        text += "store=" + YoModel.store + "\n";
        text += "sdk_int=" + Build.VERSION.SDK_INT + "\n";
        text += "serverUrl=" + YoServer.serverUrl + "\n";
        text += "\n";
        // dpiId is the entry in Dpi's id array at DeviceFlags.dpiIndex.
        text += "density=" + DisplayInfo.getDensity() + ", "
                + "screenLayoutSize=" + screenLayoutSize + ", "
                + "dpi=" + DisplayInfo.getDpi() + ", " +
                "dpiId=" + (Dpi.Companion.getIds()[DeviceFlags.dpiIndex])
                + ", screen: " + DeviceFlags.getScreenWidth() + "x" + DeviceFlags.getScreenHeight()
                + ", clientId: " + Prefs.getString("client_id");
        text += "\n\n\n";

        // Appended without a label; a null pendingLocationId becomes the text "null".
        text += getController().pendingLocationId;

        if (common.LogBuffer.isEnabled) {
            String log = common.LogBuffer.getContent();
            int MAX_LOG_SIZE = 100000;
            // Keeps the newest 100000 characters. A 150000-character log gives fromIndex 50000, so
            // characters 50000 to 149999 follow a "[cut]" marker.
            if (log.length() > MAX_LOG_SIZE) {
                int fromIndex = Math.max(0, log.length() - MAX_LOG_SIZE);
                log =  "[cut]" + log.substring(fromIndex, fromIndex + MAX_LOG_SIZE);
            }
            text += "\nlog...\n" + log;
        }
        text += "LocationManager...\n" + locationManager.repository.formatJson();
        text += "Locations...\n" + LocationInfoCollection.INSTANCE.toString();

        text += JsonUtil.formatJson(Options.getRead().getJson());

        // Both report methods send the same kind of intent and differ only in recipient, subject
        // and body.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@company.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            // With no app able to handle the chooser intent, a short toast is shown instead of an
            // exception.
            host.startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The subject carries all of buildReport's diagnostics, while the body is just a translated
     * prompt for the user to fill in.
     */
    public void sendSupportEmail() {
        String title = buildReport("YoWindow Report");

        String text = RtlConfig.translate("YoWindow Weather") + "\n";
        text += RtlConfig.translate("What exactly went wrong?") + " " + RtlConfig.translate("We need a maximum of details.") + "\n";
        String language = RtlConfig.getLanguage(RtlConfig.getLocale());
        // The English note is added only when the UI language is neither "en" nor "ru".
        if (!StringUtil.areEqual(language, "en") && !StringUtil.areEqual(language, "ru")) {
            text += "We speak English and Russian.\n";
        }
        text += "\n";

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        try {
            host.startActivity(Intent.createChooser(intent, RtlConfig.translate("Send mail") + "..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
