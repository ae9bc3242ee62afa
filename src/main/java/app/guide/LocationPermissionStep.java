/*
 * Decides when to ask for background location access and, when launched, runs a permission request
 * whose message names the widgets or the wallpaper. The static check is throttled by the last
 * prompt time in AppOptions, which onLaunch updates. The request's finish event stores whether to
 * ask again, and onStop cancels a request still pending when the step was cancelled.
 */
package app.guide;

import android.app.Activity;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.core.YoHost;
import app.core.LocationPermissionRequest;

import rs.lib.mp.event.EventDispatcher;

import time.TimeUtil;

import options.AppOptions;

import locale.RtlConfig;

public class LocationPermissionStep extends TimedPromo {
    private LocationPermissionRequest locationTask;

    private EventDispatcher locationListener = new EventDispatcher() {
        @Override
        public void onEvent(Object event) {
            // Persists the user's ask-again choice, then drops the request so onStop has nothing
            // left to cancel; a cancelled step does not finish here.
            AppOptions.backgroundLocationPrompt.setEnabled(locationTask.askAgain);
            locationTask = null;
            if (isCancelled) return;
            finish();
        }
    };

    public LocationPermissionStep(GuideController controller) {
        super(controller);
    }

    /**
     * Returns false below API 29, when the permission is granted (which also clears the stored
     * prompt time), when prompting is off, or within 172800000 ms (48 hours) of the last prompt,
     * e.g. 47 hours ago gives false and 49 hours goes on; then geolocation must be on and a
     * wallpaper or widget in use.
     */
    public static boolean shouldShowBackgroundLocation(Activity activity) {
        if (Build.VERSION.SDK_INT < 29) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
            AppOptions.backgroundLocationPrompt.setLastTime(0L);
            return false;
        }
        if (!AppOptions.backgroundLocationPrompt.isEnabled()) {
            return false;
        }
        long now = TimeUtil.getCurrentTime();
        long lastTime = AppOptions.backgroundLocationPrompt.getLastTime();
        if (!TimeUtil.isUnset(lastTime) && (now - lastTime) < 172800000L) {
            return false;
        }

        boolean haveWidgets = YoHost.getInstance().getShortcutManager().findWidget() != null;
        boolean haveWallpaper = YoHost.getInstance().hasActiveWork();
        boolean isLocationOn = YoHost.getInstance().getModel().getLocationSettings().isGeoLocationEnabled();
        return isLocationOn && (haveWallpaper || haveWidgets);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After the finish event the field is already null, so only a request still pending is
        // cancelled.
        if (isCancelled && locationTask != null) {
            locationTask.cancel();
            locationTask = null;
        }
    }

    @Override
    protected void onLaunch() {
        locationTask = new LocationPermissionRequest(this.controller.getHost().getActivity(), 2);
        boolean haveWidgets = YoHost.getInstance().getShortcutManager().findWidget() != null;
        boolean haveWallpaper = YoHost.getInstance().hasActiveWork();
        String widgetText;
        // Widgets take priority in the message; with neither present the launch throws, so callers
        // are expected to pass shouldShowBackgroundLocation first.
        if (haveWidgets) {
            widgetText = "YoWindow widgets are not able to display your current location.";
        } else if (haveWallpaper) {
            widgetText = "YoWindow Wallpaper is not able to display your current location.";
        } else {
            throw new IllegalStateException("no wallpaper or widgets found");
        }

        locationTask.setMessage(RtlConfig.translate(widgetText));
        locationTask.setShowRationale(true);
        locationTask.onFinish.once(locationListener);
        locationTask.start();
        long now = TimeUtil.getCurrentTime();
        // Recording the time here restarts the 48-hour throttle from this launch.
        AppOptions.backgroundLocationPrompt.setLastTime(now);
    }
}
