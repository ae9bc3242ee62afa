/*
 * Runs a guide step that shows the landscape discovery popup and then, once the popup's ready
 * callback fires, opens the landscape organizer. Launch is posted to the app thread controller.
 * The popup callback hops to the main thread, where the step finishes instead if it or the app is
 * being disposed. wallpaperSelected is set from an accepted popup result or from the organizer's
 * returned intent. The step finishes after an accepted popup result or when the organizer returns.
 */
package app.guide;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

import common.EventNames;

import platform.Platform;

import kotlin.Unit;

import common.Analytics;

import app.landscape.LandscapeButtonController;

import app.landscape.DiscoveryPopup;

import rs.lib.mp.event.Event;

import rs.lib.mp.event.EventDispatcher;

import callback.ResultCallback;

import signal.Signal;

import locale.RtlConfig;

public class LandscapeDiscoveryGuide extends TimedPromo {
    private EventDispatcher wallpaperListener = new EventDispatcher<Event>() {
        private Unit ready() {
            // The organizer callback may already have finished the step before this posted call
            // runs, so nothing is done then.
            if (isFinished()) return null;
            finish();
            return null;
        }
        @Override
        public void onEvent(Event event) {
            DiscoveryPopup.ResultEvent e = (DiscoveryPopup.ResultEvent)event;
            // Removing while onResult dispatches is safe.
            e.popup.onResult.remove(this);
            wallpaperSelected = e.result == DiscoveryPopup.RESULT_ACCEPTED;
            if (wallpaperSelected) {
                Platform.get().getMainThread().postLater(this::ready);
            }
        }
    };

    private ResultCallback galleryListener = new ResultCallback() {
        @Override
        public void onResult(Intent data) {
            // ignore is true only when the returned intent carries the gallery-buttons extra set
            // to false; a null intent or a missing extra (default true) gives false.
            boolean ignore =  data != null && !data.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true);
            // An organizer result counts as a selection only when this guide asked for the gallery
            // buttons.
            if (showGalleryButtons && !ignore) wallpaperSelected = true;
            if (isRunning) finish();
        }
    };

    public Signal<Object> resultSignal = new Signal<>();
    /**
     * Read by the caller after the finish event to tell a selection from a skip.
     */
    public boolean wallpaperSelected = false;
    public String title = null;
    public String scrollTarget = null;
    public boolean scrollToMiddle = false;
    public boolean showGalleryButtons = false;
    public int skinMode = DiscoveryPopup.SKIN_DEFAULT;

    public LandscapeDiscoveryGuide(GuideController controller) {
        super(controller);
        this.title = RtlConfig.translate("Landscape collection");
    }

    private Unit onWallpaperReady() {
        if (isDisposed()) return null;
        openCollection();
        return null;
    }

    private void openCollection() {
        LandscapeButtonController regionController = this.getApp().getView().getHud().getHeaderController().getLandscapeButtonController();
        // The popup runs this when ready; the work is posted to the main thread and rechecks
        // disposal there, since the step or app can be torn down in between.
        DiscoveryPopup collection = new DiscoveryPopup(regionController, new Runnable() {
            private Unit onReady() {
                if (isDisposed()) {
                    finish();
                    return null;
                }
                if (getApp().isDisposing()) {
                    finish();
                    return null;
                }
                openLandscape();
                return null;
            }
            @Override
            public void run() {
                Platform.get().getMainThread().post(this::onReady);
            }
        });

        collection.setTitle(this.title);
        collection.skinMode = this.skinMode;
        collection.onResult.add(this.wallpaperListener);
        collection.show();
    }

    private void openLandscape() {
        Bundle args = new Bundle();
        args.putString("extra_scroll_to_landscape", this.scrollTarget);
        args.putBoolean("extra_scroll_to_middle", this.scrollToMiddle);
        if (this.showGalleryButtons) {
            args.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
        }
        // resultSignal fires on every path that reaches the organizer, just before it opens.
        this.resultSignal.fire();
        HashMap<String, String> map = new HashMap<>();
        map.put("name", "landscape_discovery_guide_open_landscape");
        Analytics.logEvent(EventNames.GENERIC, map);

        this.getHost().getLandscapeOrganizer().openLandscapeOrganizer(args, galleryListener);
    }

    @Override
    protected void onLaunch() {
        // Opening the popup is deferred, and onWallpaperReady drops it if the step was disposed
        // meanwhile.
        this.getApp().getThreadController().post(this::onWallpaperReady);
    }
}
