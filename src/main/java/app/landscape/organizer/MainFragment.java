/*
 * Drives the app's main screen: onCreateView builds an AppViewController around the GL scene, plus
 * a set of helper controllers, and onDestroyView releases them. Work that needs a ready scene
 * waits until appController.onReady calls afterAppReady. That work is an intent in pendingIntent,
 * one activity result in pendingActivityResult, an alarm in pendingAlarmEvent and the count of
 * open UI operations in pendingUiCount. Child activities start through ActivityResultController,
 * which routes each result by request code to a listener registered here. beginUiOperation and
 * endUiOperation bracket these activities, so onPause does not save and pause the app while one is
 * open. Location search is a child fragment whose view model events are bound here, and the GL and
 * main threads hand work to each other by posting lambdas that first check destroyed.
 */
package app.landscape.organizer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import activityresult.ActivityResultController;

import alarm.AlarmEvent;

import alarmhost.AlarmHost;

import androidutil.AndroidUtil;
import androidutil.BundleUtil;
import androidutil.IntentUtil;
import androidutil.ToastUtil;

import ui.ViewController;
import appview.OngoingNotificationController;

import cache.CacheController;

import com.android.deskclock.AlarmInitReceiver;

import config.StorageConfig;

import data.Params;

import common.Analytics;
import common.BuildConfig;
import core.DebugLog;
import m6.ErrorReporter;

import dialog.EditionConflictDialog;
import dialog.LoadErrorDialog;
import dialog.RatingController;

import fileaccess.FileAccess;

import geo.EarthPosition;

import gl.YoGlView;

import app.guide.LocationGuide;
import app.guide.GuideController;
import app.guide.NewLandscapesGuide;

import host.PermissionExplanationDialog;
import app.core.YoHost;
import app.fragment.BaseFragment;

import app.landscape.HudScreen;
import main.ParticleCloud;
import ui.InspectorFolderController;

import locale.RtlConfig;

import importer.LandscapeImportTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import locationsearch.LocationSearchFragment;

import migration.StorageMigrationTask;

import scene.GlModel;

import observer.ObserverList;

import offer.OfferController;

import options.AdOptions;
import options.DisplayOptions;
import options.GeneralOptions;
import options.LandscapeDeserializer;
import options.NotificationOptions;
import options.WeatherReportOptions;

import organizer.OrganizerFragment;

import permission.PermissionCallback;
import permission.PermissionController;
import permission.PermissionFlow;

import places.PlacesController;

import platform.AnalyticsEvents;
import device.DeviceFlags;
import platform.Logger;
import platform.Platform;
import rating.ReviewRequester;

import promo.PromoLauncher;

import radarview.RadarViewController;

import config.RemoteConfig;

import report.ReportWeatherDialog;

import rs.lib.mp.RsError;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.file.FilePurgeManager;
import rs.lib.mp.file.PathUtil;
import rs.lib.mp.task.DeferredTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.time.Moment;

import searchevent.OpenActivityEvent;
import searchevent.PermissionRequestEvent;
import searchevent.ToastEvent;

import searchresult.LocationSelection;

import state.StateSaver;

import storage.StorageAccess;

import time.DelayedTimer;
import time.TimeUtil;

import ui.CoverFader;
import ui.DocumentInspector;

import util.StringUtil;

import y7.RadarCategory;

import yo.activity.MainActivity;
import yo.activity.YoActivityInputException;
import yo.app.R;
import yo.app.view.ads.ExitAdController;
import yo.app.view.ads.InterstitialController;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.landscape.LandscapeOrganizerFragment;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import app.settings.TvSettingsActivity;
import yo.lib.android.view.ProgressView;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.lib.mp.gl.landscape.core.LandscapeContainer;
import yo.lib.mp.model.Edition;
import yo.lib.mp.model.LicenseManager;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.StoreUtil;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.location.geo.GeoLocationInfo;
import yo.lib.mp.model.repository.Options;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.UserWeather;
import yo.lib.mp.model.weather.WeatherManager;
import yo.location.ui.mp.properties.LocationPropertiesActivity;
import yo.radar.RadarActivity;
import yo.valdero.activity.ValdeRoActivity;
import yo.weather.ui.mp.CurrentWeatherSettingsActivity;

/**
 * Main screen fragment of the app.
 */
public class MainFragment extends BaseFragment {
    /**
     * Static switch for the verbose Logger calls in the lifecycle methods; it has no effect on
     * behaviour.
     */
    public static boolean debugLog;
    /**
     * Static, so it spans fragment instances. While it is true, onCreate returns early and
     * onCreateView returns the bare inflated root, so appController stays null and every later
     * lifecycle method only calls super.
     */
    private static boolean shuttingDown;
    /**
     * 10 * 60 * 1000 = 600,000 ms. countActivitySession counts a new session only when more than
     * this has passed since the stored last session time.
     */
    private static long sessionGapMillis = 10 * 60 * 1000;
    /**
     * Created in onCreateView and set to null in onDestroyView. The lifecycle methods test it for
     * null to tell whether initialisation ran at all.
     */
    protected AppViewController appController;
    private GuideController guideController;
    private RadarViewController radarController;
    private NavigationController navigationController;
    private CityController cityController;
    private TestController testController;
    private OverflowMenuController overflowMenuController;
    private RatingController ratingController;
    private WidgetBridge widgetBridge;
    private AlarmController alarmController;
    private IntentTracker intentTracker;
    private ExitAdController exitAdController;
    private OngoingNotificationController ongoingNotificationController;
    private SubscriptionController subscriptionController;
    private AppUpdateController appUpdateController;
    private NotificationIntentHandler notificationIntentHandler;
    private ReviewRequester inAppReviewController;
    private CacheController cacheController;
    private BackStackController backStackController;
    private LandscapeOrganizerController landscapeOrganizerController;
    private PermissionController permissionController;
    private ActivityResultController activityResultHandler;
    private OfferController offerController;
    private PermissionExplanationDialog permissionExplanationDialog;
    private LandscapeDelegate landscapeDelegate;
    private OpenLandscapeTask openLandscapeTask;
    private ProgressView progressView;
    /**
     * Created in onCreateView with a 5000 ms delay and started in afterAppReady. Each tick calls
     * updateSystemUi through locationRefreshListener, and glTouchListener restarts it on every
     * touch.
     */
    private DelayedTimer idleTimer;
    /**
     * Cached main LocationInfo, written only on the main thread: locationDeltaListener posts its
     * update there. getMainLocationInfo checks the thread before returning it.
     */
    private LocationInfo mainLocationInfo;
    /**
     * Alarm that arrived before the app was ready. afterAppReady delivers it to alarmController,
     * and onStop drops it.
     */
    private AlarmEvent pendingAlarmEvent;
    private RelativeLayout rootLayout;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean hasSavedState; // true when created without a saved instance state
    /**
     * Set in onCreate when a search fragment survived recreation. That fragment stays hidden until
     * resumeLocationSearch rebinds its listeners and shows it.
     */
    private boolean locationSearchRestore;
    /**
     * When true, the next onResume clears it and opens the navigation controller.
     */
    private boolean pendingNavigationOpen;
    /**
     * Set only by afterAppReady, which throws if it is already true. Until then intents, activity
     * results, alarms and UI operation counts are held in the pending fields.
     */
    private boolean appReady; // is ready to use
    /**
     * Set on the GL thread by attachLocationListeners. onDestroyView removes the location and
     * title listeners only when this is true.
     */
    private boolean locationListenerAttached;
    /**
     * True from onPostResume until onPause. onOptionsActivityResult defers a settings result while
     * it is false.
     */
    private boolean resumed = false;
    /**
     * True between onStart and onStop. reopenLocationSearch and afterAppReady check it before
     * showing or resuming search.
     */
    private boolean started = false;
    /**
     * Options result code waiting for onPostResume; -1 means none is waiting.
     */
    private int pendingResultCode = -1;
    /**
     * Number of UI operations (child activities, search, radar) begun but not ended. It is counted
     * even before the app is ready and handed to appController in afterAppReady. applicationPause
     * runs only when it is zero.
     */
    private int pendingUiCount = 0;
    /**
     * Counts onCreateView runs that got past the startup error checks; any count above 1 is logged
     * as an error.
     */
    private int createCount = 0;
    /**
     * Wall-clock time of the last GL touch, exposed by getLastTouchTime.
     */
    private long lastTouchTimeMillis;
    /**
     * Boxed flag that keeps openReportWeatherDialog from stacking a second dialog;
     * onReportWeatherDismissed clears it.
     */
    private Boolean reportDialogOpen;
    /**
     * Last intent that handleIntent received before the app was ready. A later intent overwrites
     * it, and afterAppReady handles and clears it.
     */
    private Intent pendingIntent;
    /**
     * Time and location input parsed in onNewIntent. resumeBilling applies it on the next resume
     * through applyPendingAppReadyInput.
     */
    private AppReadyInput pendingAppReadyInput;
    /**
     * The single activity result received before ready, replayed by afterAppReady. A second early
     * result overwrites it.
     */
    private AppReadyResult pendingActivityResult;
    /**
     * Orientation seen last. onConfigurationChanged compares against it so orientationCallbacks
     * fire only on a real change.
     */
    public int lastOrientation;
    /**
     * The testing flags are read from the launch intent's boolean extras in onCreateView.
     * runTestingActions acts on them only when BuildConfig.TESTING is set.
     */
    private boolean testingWidgets;
    private boolean testingSubscriptions;
    private boolean testingSale;
    private boolean testingLandscapeCard;
    private boolean testingWeatherSettings;
    private boolean testingWithTestController;
    private boolean testingOpenComment;
    private boolean testingAlarm;
    private boolean testingRadar;
    private boolean testingLocationSearch;
    private boolean testingLandscapeOrganizer;
    private boolean testingLandscapeOrganizerScroll;
    private boolean testingEditLandscape;

    public MainFragment() {
        this.lastTouchTimeMillis = 0;
        reportDialogOpen = false;
    }

    /**
     * Builds the import task and attaches its finish handler, which gets the task itself so it can
     * read the error, cancel state and resulting URI. createImportTask defers this call to the GL
     * thread.
     */
    private Task2 createLandscapeImportTask(Uri uri) {
        LandscapeImportTask t = new LandscapeImportTask(uri);
        t.onFinishSignal.add(e -> onLandscapeImportFinished(t, e));

        return t;
    }

    /**
     * Runs when an import task finishes. The checks go in order: error (logged), cancelled,
     * fragment destroyed; any one of them ends the handler silently. Otherwise it opens the
     * imported landscape for real (isPreview false) and selects it for the main location.
     */
    private void onLandscapeImportFinished(LandscapeImportTask t, Event e) {
        if (t.getError() != null) {
            Logger.error("landscape import error");
            return;
        }

        if (t.isCancelled()) {
            return;
        }

        if (isDestroyed()) {
            return;
        }

        Uri uri = t.getLandscapeUri();
        // Only one OpenLandscapeTask may run at a time. A running one is cancelled before the new
        // task replaces the field, so an earlier open cannot finish after this one.
        if (this.openLandscapeTask != null && this.openLandscapeTask.isRunning()) {
            this.openLandscapeTask.cancel();
        }

        // The landscape URI string is used twice: as the id to open here and as the id to select
        // on the main thread below.
        String id = uri.toString();
        Logger.logf("MainFragment", "importing landscape finished - %s", uri);
        LandscapeContainer landscape = this.appController.getGlRoot().content.landscapeContainer;
        this.openLandscapeTask = new OpenLandscapeTask(landscape, id);
        this.openLandscapeTask.isPreview = false;
        this.appController.getGlRoot().getWaitController().runTask(this.openLandscapeTask, true);

        // select the landscape on the main thread
        Platform.getInstance().getMainThread().post(() -> {
            if (destroyed) {
                return null;
            }

            appController.getModel().getLocation().mainSelectLandscape(id);

            return null;
        });
    }

    /**
     * The listeners are kept in fields so onDestroyView can remove the same instances it added.
     */
    private EventDispatcher<Event> splashListener = e -> onSplashEvent(e);

    private EventDispatcher brightnessListener = e -> updateBrightnessAfterResume();

    private EventDispatcher<Event> resumeListener = e -> onResumeEvent(e);

    /**
     * Signature fits CoverFader.onFinish; the event argument is ignored, and the view is set to
     * GONE after the fade.
     */
    private static void hideView(View view, Object e) {
        view.setVisibility(View.GONE);
    }

    /**
     * Added to appController.onBack in afterAppReady. In builds with BACK_HIDES_PANEL, an open
     * inspector folder is closed and the event marked consumed, so back only closes the panel.
     */
    private EventDispatcher<Event> backPressListener = new EventDispatcher<Event>() {
        @Override
        public void onEvent(Event e) {
            InspectorFolderController panel = appController.getGlRoot().getHud().getInspectorFolderController();
            if (BuildConfig.BACK_HIDES_PANEL && panel.getFolder().isOpen()) {
                panel.setOpen(false);
                e.consumed = true;
            }
        }
    };

    private final ActivityResultListener photoResultListener = e -> onPhotoActivityResult(e);

    private EventDispatcher<Event> ignoreListener = e -> ignoreEvent(e);

    /**
     * Added to MainActivity.onReset in onCreateView and removed in onDestroyView; it resets the
     * whole app controller.
     */
    private EventDispatcher<Event> resetListener = new EventDispatcher<Event>() {
        @Override
        public void onEvent(Event e) {
            appController.reset();
        }
    };

    /**
     * Touches are timestamped always, but the idle timer is restarted only after ready, since
     * afterAppReady is what first starts it.
     */
    private EventDispatcher<Event> glTouchListener = new EventDispatcher<Event>() {
        @Override
        public void onEvent(Event e) {
            if (appReady) {
                idleTimer.stop();
                idleTimer.start();
            }
            lastTouchTimeMillis = System.currentTimeMillis();
        }
    };

    /**
     * Key events are not consumed.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            boolean result = false;
            return result;
        }};

    /**
     * Added to Options.getRead().onChange in afterAppReady. Any option change re-applies
     * brightness and system UI flags.
     */
    private EventDispatcher<Event> locationChangeListener = e -> onOptionsChanged(e);
    /**
     * Registered for request code 19, the code openOptionsActivity starts settings with.
     */
    private final ActivityResultListener settingsResultListener = e -> onSettingsResult(e);
    /**
     * Runs on each idleTimer tick and re-applies the system UI flags.
     */
    private EventDispatcher<Event> locationRefreshListener = e -> onLocationRefresh(e);
    /**
     * Added on the GL thread to the location button's onTitles; a tap there opens location search.
     */
    private EventDispatcher<Object> locationSearchListener = e -> onLocationButtonClick(e);
    /**
     * bindLocationSearch registers this for request code 20. openActivity also starts the app
     * settings screen with that code.
     */
    private EventDispatcher<ActivityResultController.Result> weatherSettingsListener = e -> onWeatherSettingsResult(e);

    /**
     * Added in onStart and removed in onStop. Alarm mode starts at once. The event then goes to
     * alarmController if ready; if not, it is dropped when a pending alarm-trigger intent will
     * deliver it, and otherwise stored in pendingAlarmEvent.
     */
    private EventDispatcher<AlarmEvent> alarmListener = new EventDispatcher<AlarmEvent>() {
        @Override
        public void onEvent(AlarmEvent e) {
            Logger.logf("MainFragment", "onAlarmStarted id=%d, appReady=%b", e.id, appReady);
            if (!getMainActivity().isAlarmMode()) {
                getMainActivity().startAlarmMode();
            }
            if (appReady) {
                alarmController.onAlarmStarted(e);
            } else if (pendingIntent != null && "com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equals(pendingIntent.getAction())) {
                // the pending alarm intent is handled when the app is ready
            } else {
                Logger.warn("MainFragment", "onAlarmStarted: setting as pending");
                pendingAlarmEvent = e;
            }
        }
    };

    /**
     * Location selected in the search view model; handled by onLocationOrganizerFinish.
     */
    private final EventDispatcher<LocationSelection> locationOrganizerListener = this::onLocationOrganizerFinish;

    /**
     * Search view model's permission request, forwarded to permissionController under request code
     * 2.
     */
    private final EventDispatcher<PermissionRequestEvent> locationSearchResultListener = (final PermissionRequestEvent e) -> {
        onLocationSearchResult(e);
    };

    /**
     * Search view model asks for an activity; onOpenActivityEvent turns its params into a Bundle.
     */
    private final EventDispatcher<OpenActivityEvent> openActivityListener = (final OpenActivityEvent e) -> {
        onOpenActivityEvent(e);
    };

    /**
     * Registered for request code 21, the code openActivity uses for the location properties
     * screen.
     */
    private final ActivityResultListener locationOrganizerResultListener = (final ActivityResultController.Result e) -> {
        onLocationOrganizerResult(e);
    };

    /**
     * Added once to the permission explanation dialog's onDismiss. It clears the field so
     * showLocationPermissionDialog does not dismiss a dialog that is already gone.
     */
    private EventDispatcher ratingDialogDismissListener = new EventDispatcher() {

        @Override
        public void onEvent(Object e) {
            permissionExplanationDialog = null;
        }
    };

    /**
     * Debug builds only: afterAppReady attaches this and fileFinishListener to FilePurgeManager's
     * running file tasks just to log their start and finish.
     */
    private EventDispatcher<Event> fileStartListener = e -> onFileTasksStart(e);

    private EventDispatcher<Event> fileFinishListener = e -> onFileTasksFinish(e);

    /**
     * Fires on location changes, attached from the GL thread. Only a delta with all or info set
     * refreshes mainLocationInfo, and that refresh is posted to the main thread because
     * getMainLocationInfo checks for it.
     */
    private EventDispatcher<Event> locationDeltaListener = new EventDispatcher<Event>() {
        @Override
        public void onEvent(Event e) {
            LocationDelta delta = (LocationDelta) ((DataEvent) e).data;
            if (delta.all || delta.info) {
                Platform.getInstance().getMainThread().post(() -> {
                    if (destroyed) return null;
                    mainLocationInfo = appController.getModel().getLocation().getMainInfo();
                    return null;
                });
            }
        }
    };

    /**
     * Dispatched by onConfigurationChanged once a layout pass after an orientation change reports
     * a new root width.
     */
    public ObserverList orientationCallbacks = new ObserverList<>();

    /**
     * Tells appController the app is paused, then saves its state. Callers run it only when
     * pendingUiCount is zero.
     */
    private void applicationPause() {
        if (debugLog) Logger.log("onApplicationPause()");
        appController.onApplicationPause();
        StateSaver.instance.save(appController);
    }

    /**
     * Runs on the GL thread. A non-zero baseDateMs wins over timeMs, and zero means absent. For
     * example, baseDateMs 0 and timeMs 5000 call setLocalTime(5000); both zero reset the moment to
     * now. apply() commits the change.
     */
    private void applyAppReadyInput(long baseDateMs, long timeMs, String locationId) {
        if (destroyed) return;
        Moment m = appController.getModel().getMomentModel().moment;
        if (baseDateMs != 0) {
            m.setLocalDay(baseDateMs);
        } else
        if (timeMs != 0) {
            m.setLocalTime(timeMs);
        } else {
            m.setToNow();
        }
        m.apply();

        // The location is selected on the GL thread now; the back stack root change is posted to
        // the main thread separately.
        if (locationId != null) {
            Platform.getInstance().getMainThread().post(() -> setPendingLocation(locationId));
            appController.selectLocation(locationId, true);
        }
    }

    /**
     * Leaves the back stack alone when the resolved main location already equals the requested id.
     * Otherwise it makes that id the back stack root.
     */
    private Unit setPendingLocation(String locationId) {
        if (destroyed) return null;
        String mainLocation = appController.getModel().getLocation().getMainResolvedId();
        if (StringUtil.equal(mainLocation, locationId)) {
            // nothing to change
            return null;
        }
        this.backStackController.changeRootLocation(locationId);
        return null;
    }

    /**
     * For the free edition the ads manager must exist (otherwise IllegalStateException), and the
     * subscription controller from afterAppReady is resumed. Input parsed in onNewIntent is
     * applied here, because Android calls onNewIntent before the onResume that follows.
     */
    private void resumeBilling() {
        if (YoModel.isFree()) {
            if (YoHost.getInstance().getAdsManager() == null) {
                throw new IllegalStateException("BillingController is null");
            }
            this.subscriptionController.resume();
        }
        if (this.pendingAppReadyInput != null) {
            applyPendingAppReadyInput();
        }
    }

    /**
     * Precondition: pendingAppReadyInput is non-null. The values are copied and the field cleared
     * before posting, so the GL-thread lambda does not depend on the field, and a second call
     * before it runs throws instead of applying twice.
     */
    private void applyPendingAppReadyInput() {
        AppReadyInput i = this.pendingAppReadyInput;
        if (i == null) {
            throw new RuntimeException("myAppReadyInput is null");
        }
        long baseDateMs = i.baseDateMs;
        long timeMs1 = i.timeMs;
        String location = i.locationId;
        pendingAppReadyInput = null;
        appController.getGlThread().post(() -> applyAppReadyInput(baseDateMs, timeMs1, location));
    }

    private void onSplashEvent(Event event) {
        showSplashView();
    }

    /**
     * Fades the splash cover out, then sets it to GONE once through a one-shot onFinish listener.
     */
    private void showSplashView() {
        View view = this.rootView.findViewById(R.id.splash_view);
        CoverFader fader = new CoverFader(view);
        fader.onFinish.once((o) -> hideView(view, o));
        fader.start();
    }

    /**
     * Ends the UI operation begun in onSearchOpened; afterSearchClosed is posted 300 ms later.
     */
    private void onSearchClosed() {
        if (debugLog) Logger.log("MainFragment.onSearchClosed()");
        endUiOperation();
        mainHandler.postDelayed(() -> {
            afterSearchClosed();
        }, 300);
    }

    private void afterSearchClosed() {
        getAppController();
    }

    /**
     * Opening the search text counts as a UI operation, so onPause will not pause the app while it
     * is open.
     */
    private void onSearchOpened() {
        if (debugLog) Logger.log("MainFragment.onSearchOpened()");
        beginUiOperation();
    }

    private static void ignoreEvent(Event e) {
    }

    private void onOptionsChanged(Event e) {
        refreshLocationAndStatusBar();
    }

    /**
     * Any option change re-applies both screen brightness and the system bar flags.
     */
    private void refreshLocationAndStatusBar() {
        updateBrightness();
        updateSystemUi();
    }

    private void updateBrightnessAfterResume() {
        updateBrightness();
    }

    private void onLocationRefresh(Event e) {
        updateSystemUi();
    }

    /**
     * Handles the part of the intent that needs the app to be ready.
     *
     * @return true if no other activity actions allowed
     */
    private boolean handleIntentAfterAppReady(Intent intent) {
        // Checks run in a fixed order and the first match wins; every matched action returns true.
        // intentTracker sees each intent first. afterAppReady uses the return value to skip the
        // first guide when the intent led somewhere.
        Logger.logf("MainFragment", "afterAppReadyHandleIntent: %s", intent);
        String action = intent.getAction();
        intentTracker.track(intent);
        if ("com.trigg.alarmclock.ACTION_VIEW_ALARM".equals(action)) {
            AlarmListActivity.open(requireActivity());
            return true;
        }
        if ("yo.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
            openNewLandscapesActivity();
            return true;
        }
        // Returns true even when notificationIntentHandler was never created for this store, so
        // such intents are swallowed.
        if (DeepLinkIntents.matches(intent)) {
            if (this.notificationIntentHandler != null) {
                this.notificationIntentHandler.handleIntent(intent);
            }
            return true;
        }
        // Matched case-insensitively here, unlike the other actions; alarmController reads the
        // rest of the intent.
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
            alarmController.handleIntent(intent);
            return true;
        }
        if ("yo.activity.ACTION_WALLPAPER_LOCATION_PERMISSION".equals(action)) {
            onWallpaperLocationPermission();
            return true;
        }

        if ("yo.activity.ACTION_ONGOING_NOTIFICATION_LOCATION_PERMISSION".equals(action)) {
            onOngoingNotificationLocationPermission();
            return true;
        }

        // Only VIEW intents with a data URI reach handleViewIntent; it returns true on every path.
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            return handleViewIntent(intent);
        }
        return false;
    }

    /**
     * Decides what a viewed URI is. A last segment ending in .yla is imported. A URI with neither
     * an image MIME type nor an image URI goes through content inspection and URL checks. Images
     * go to handleFileUri. Every path returns true, so nothing else acts on the intent.
     */
    private boolean handleViewIntent(Intent intent) {
        String mime = intent.getType();
        Uri uri = intent.getData();
        FragmentActivity activity = getLifecycleActivity();
        Logger.logf("MainFragment", "handleViewIntent: %s", uri);
        String lastPathSegment = uri.getLastPathSegment();
        if (lastPathSegment != null && lastPathSegment.endsWith(".yla")) {
            handleLandscapeUri(uri);
            return true;
        }

        // Both tests must fail for the non-image path; an image MIME type or an image-looking URI
        // alone is enough to reach handleFileUri.
        if (!PathUtil.isImageMimeType(mime) && (!PathUtil.isImageUri(uri))) {
            DocumentInspector.Info docFileInfo = null;
            // Only content-scheme URIs are inspected. Other schemes, such as web URLs, keep
            // docFileInfo null and fall through to the URL checks.
            if (uri.getScheme() != null) {
                if (uri.getScheme().startsWith(ContentResolver.SCHEME_CONTENT)) {
                    docFileInfo = DocumentInspector.inspect(activity, uri);
                    if (docFileInfo == null) {
                        Toast.makeText(activity, RtlConfig.get("Landscape load error"), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // A content document that is neither a landscape nor an image shows the load
                    // error toast and stops.
                    if (!docFileInfo.isLandscape && !docFileInfo.isImage) {
                        Toast.makeText(activity, RtlConfig.get("Landscape load error"), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }
            }
            if (docFileInfo != null && docFileInfo.isImage) {
                handleFileUri(uri);
                return true;
            }
            String url = uri.toString();
            if (LandscapeServer.isLandscapeCommentoUrl(url)) {
                landscapeDelegate.openComments(url);
                return true;
            }
            if (LandscapeServer.isLandscapeUrl(url)) {
                landscapeDelegate.openLandscape(url);
                return true;
            }

            // Content or local landscape URLs are imported. Any other URL matches nothing, yet the
            // method still returns true.
            if (LandscapeInfo.isContentUrl(url) || LandscapeInfo.isLocal(url)) {
                handleLandscapeUri(uri);
            }

            // no other actions allowed
            return true;
        }
        handleFileUri(uri);
        // no other actions allowed
        return true;
    }

    private void openLocationSearchIfNeeded() {
        openLocationSearch();
    }

    /**
     * Starts the forced new-landscapes guide instead of an activity. It does nothing while any
     * guide is running.
     */
    private void openNewLandscapesActivity() {
        if (this.guideController.getCurrentGuide() != null) {
            return;
        }
        LocationGuide guide = new NewLandscapesGuide(this.guideController);
        guide.forced = true;
        this.guideController.startGuide(guide);
    }

    /**
     * Under scoped storage without access granted, a PermissionFlow runs first and
     * onLandscapeSaveChoice resumes the import; a pending access state is reset so the flow starts
     * fresh. Otherwise the import starts at once.
     */
    private void handleLandscapeUri(Uri uri) {
        StorageAccess store = StorageConfig.storageAccess;
        if (StorageConfig.getScopedStorage() && !store.isGranted()) {
            if (StorageConfig.getScopedStorage() && store.isPending()) {
                store.reset();
            }
            final PermissionFlow feature = new PermissionFlow(this, this.activityResultHandler);
            feature.onFinish.addOnce(e -> onLandscapeSaveChoice(uri, e));
            feature.start(PermissionFlow.Purpose.SAVE_LANDSCAPE);
            return;
        }
        runTask(createImportTask(uri), true);
    }

    /**
     * Anything but OK abandons the import. When storage migration is needed, progress is shown and
     * the import runs after migration, in onLandscapeImported.
     */
    private void onLandscapeSaveChoice(Uri uri, PermissionFlow.Result e) {
        if (e != PermissionFlow.Result.OK) return;
        if (StorageMigrationTask.isRequired(getLifecycleActivity())) {
            showProgress();
            Task2 task = new StorageMigrationTask();
            task.onFinishSignal.once(e2 -> onLandscapeImported(uri, e2));
            task.start();
            return;
        }
        runTask(createImportTask(uri), true);
    }

    /**
     * Wraps construction in a DeferredTask bound to the GL thread, so the real import task is
     * created there when the task runs.
     */
    private Task2 createImportTask(Uri uri) {
        return new DeferredTask(appController.getGlThread(), () -> createLandscapeImportTask(uri));
    }

    /**
     * Hands the task to the GL root's wait controller on the GL thread; the flag is passed through
     * unchanged.
     */
    private void runTask(Task2 task, boolean b) {
        appController.getGlThread().post(() -> runLandscapeTask(task, b));
    }

    private void runLandscapeTask(Task2 task, boolean b) {
        appController.getGlRoot().getWaitController().runTask(task, b);
    }

    /**
     * Only file-scheme URIs that FileAccess cannot read ask for storage permission. The editor
     * then opens only if grant[0] is PERMISSION_GRANTED; all other URIs open directly.
     */
    private void handleFileUri(final Uri cc) {
        if (cc.getScheme() != null && cc.getScheme().startsWith(ContentResolver.SCHEME_FILE)
                && !FileAccess.canRead(this.getLifecycleActivity(), cc)) {
            PermissionCallback callback = new PermissionCallback() {
                @Override
                public void onResult(int[] grant) {
                    if (grant[0] != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    MainFragment.this.openValdeRo(cc);
                }
            };
            requestStoragePermission(callback);
            return;
        }
        openValdeRo(cc);
    }

    /**
     * Missing data or a non-OK result is ignored. The extra_params bundle that openValdeRo wrote
     * is read back into the LandscapeDeserializer, and an updated landscape refreshes the
     * organizer and opens as a preview on the GL thread.
     */
    private void handlePhotoResult(int resultCode, Intent data) {
        if (data == null) return;

        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        GeneralOptions.onPhotoLandscapeMade();
        Analytics.setUserProperty("photo_landscape_made", "true");
        if (data.hasExtra("extra_params")) {
            Bundle params = data.getBundleExtra("extra_params");
            LandscapeDeserializer landscapeDeserializer = new LandscapeDeserializer();
            landscapeDeserializer.read(params);
        }
        String id = data.getDataString();
        if (data.getBooleanExtra("param_landscape_updated", false)) {
            landscapeOrganizerController.onLandscapeUpdated();
            appController.getGlThread().post(() -> openLandscapePreview(id));
        }
    }

    /**
     * Same cancel-then-replace rule as onLandscapeImportFinished, but it opens as a preview and
     * does not select the landscape for the location.
     */
    private void openLandscapePreview(String id) {
        if (isDestroyed()) return;
        LandscapeContainer landscape = this.appController.getGlRoot().content.landscapeContainer;
        if (this.openLandscapeTask != null && this.openLandscapeTask.isRunning()) {
            this.openLandscapeTask.cancel();
        }
        this.openLandscapeTask = new OpenLandscapeTask(landscape, id);
        this.openLandscapeTask.isPreview = true;
        this.appController.getGlRoot().getWaitController().runTask(this.openLandscapeTask, true);
    }

    /**
     * Posted to the GL thread by interceptBack in IMMERSIVE builds.
     */
    private void reset() {
        this.appController.getResetController().reset();
    }

    /**
     * Posted to the GL thread by interceptBack in CHECK_DATA_LOSS builds.
     */
    private void dataLost() {
        this.appController.getDataLossController().onDataLost();
    }

    /**
     * The location button event comes from the GL side, so the action is queued onto the main
     * thread.
     */
    private void onLocationButtonClick(final Object e) {
        Platform.getInstance().getMainThread().queue(() -> onLocationButtonAction());
    }

    /**
     * Skipped while stopped (from onPause to onResume), because showLocationSearch commits a
     * fragment transaction with commit(), which fails after the state is saved.
     */
    private Unit onLocationButtonAction() {
        if (destroyed) return null;
        if (stopped) {
            Logger.warn("MainFragment", "onLocationButtonAction: activity is stopped. Skippig ...");
            return null;
        }

        openLocationSearch();
        return null;
    }

    /**
     * Result of the screen started with code 20; forwarded to the search view model only when a
     * search fragment exists.
     */
    private void onWeatherSettingsResult(ActivityResultController.Result e) {
        LocationSearchFragment fragment = findLocationSearchFragment();
        if (fragment != null) {
            fragment.getViewModel().onSettingsResult();
        }
    }

    /**
     * Returns null when no search is shown, and callers treat null as search closed.
     */
    private LocationSearchFragment findLocationSearchFragment() {
        return ((LocationSearchFragment) getChildFragmentManager().findFragmentById(R.id.location_search_fragment));
    }

    private void onLocationSearchResult(PermissionRequestEvent event) {
        requestPermissions(event.permissions, event.callback);
    }

    /**
     * Startup failure dialog; its OK button finishes the activity through onStoreDialogOk.
     */
    private void showStartupError(Exception e) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
        builder.setMessage(e.getMessage() + "\n" + "Probably your Android software was modified");
        builder.setTitle("YoWindow cannot be launched");
        DialogInterface.OnClickListener clickListener = (di, i) -> {
            this.onStoreDialogOk(di, i);
        };
        builder.setPositiveButton("OK", clickListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onStoreDialogOk(DialogInterface di, int i1) {
        getLifecycleActivity().finish();
    }

    /**
     * A null params map becomes a null Bundle; the request code selects the activity in
     * openActivity.
     */
    private void onOpenActivityEvent(OpenActivityEvent e) {
        Params params = e.params;
        openActivity(params != null ? BundleUtil.toBundle(params.toMap()) : null, e.requestCode);
    }

    /**
     * args[0] is the flag that dispatchActivityResult puts in its Object array. It is true for a
     * live result and false when afterAppReady replays one, and only a live result ends the UI
     * operation. Extras in the result invalidate and re-apply locations, then the parsed result
     * goes to a visible search.
     */
    private void onLocationOrganizerResult(ActivityResultController.Result e) {
        if ((Boolean) e.args[0]) {
            endUiOperation();
        }
        Intent data = e.data;
        if (data != null && data.getExtras() != null) {
            LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
            manager.invalidate();
            manager.apply();
            LocationSearchFragment fragment = findLocationSearchFragment();
            if (fragment != null && fragment.isVisible()) {
                fragment.getViewModel().onLocationPropertiesResult(LocationSearchFragment.parseResult(e.data.getExtras()));
            }
        }
    }

    private static void onFileTasksStart(Event e) {
        Logger.log("FilePurgeManager.runningFileTasks.start");
    }

    private static void onFileTasksFinish(Event e) {
        Logger.log("FilePurgeManager.runningFileTasks.finish");
    }

    /**
     * Named alias so the result listener fields have a plain type.
     */
    public interface ActivityResultListener extends EventDispatcher<ActivityResultController.Result> {

    }

    /**
     * Undoes what openReportWeatherDialog set: the dialog-open notice to appController and the
     * reportDialogOpen flag. A report is sent only if the dialog marked weatherSent.
     */
    private void onReportWeatherDismissed(final ReportWeatherDialog dialog) {
        if (destroyed) return;
        appController.onDialogClosed(false);
        reportDialogOpen = false;
        if (dialog.weatherSent) {
            sendWeatherReport();
        }
    }

    private void onReportWeatherDialogDismiss(ReportWeatherDialog dialog, DialogInterface dialogInterface) {
        onReportWeatherDismissed(dialog);
    }

    /**
     * Runs after storage migration: hides the progress shown by onLandscapeSaveChoice, then starts
     * the import unless the fragment is destroyed.
     */
    private void onLandscapeImported(final Uri uri, Event e) {
        hideProgress();
        if (destroyed) return;
        runTask(createImportTask(uri), true);
    }

    /**
     * The message says Confirmed! when the user's weather id matches the provider weather, else
     * Fixed!. With a non-zero report count the outcomes are 50% Thank you!, 25% the
     * send-more-often text and 25% the confirmed or fixed line. With a count of zero it is always
     * Thank you!.
     */
    private void sendWeatherReport() {
        MomentWeather weather = getPlaceholderController().getMomentModel().weatherController.getProviderWeather();
        String userWeatherId = WeatherManager.userWeather.weatherId;
        String description = UserWeather.Companion.getDescriptionForId(userWeatherId);
        String message;
        if (UserWeather.Companion.isIdMatchingWeather(userWeatherId, weather)) {
            message = description + ". " + RtlConfig.get("Confirmed!");
        } else {
            message = description + ". " + RtlConfig.get("Fixed!");
        }

        long reportCount = WeatherReportOptions.instance.getReportCount();
        String thanks = RtlConfig.get("Thank you!");
        if (reportCount != 0 && Math.random() < 0.5) {
            if (Math.random() < 0.5) {
                message = RtlConfig.get("Send weather more often");
            }
        } else {
            message = thanks;
        }
        String finalMessage = message;
        appController.getGlThread().queue(() -> sendWeatherDelayed(finalMessage));
    }

    /**
     * Runs on the GL thread: shows the message on the HUD and plays a heart particle effect added
     * as a HUD child.
     */
    private Unit sendWeatherDelayed(String message) {
        if (isDestroyed()) return null;
        HudScreen hud = appController.getGlRoot().getHud();
        hud.showText(message);
        ParticleCloud animation = hud.createHeartEffect();
        hud.addChild(animation);
        animation.start();
        return null;
    }

    /**
     * Called from onStop once ready; only stops the widget bridge, which is null on the store that
     * skips it.
     */
    private void pauseLocationSearch() {
        if (this.widgetBridge != null) this.widgetBridge.onStop();
    }

    /**
     * Called from onStart when ready, and from afterAppReady when started, so it runs once both
     * hold. A search fragment hidden in onCreate is rebound and shown, and locationSearchRestore
     * is cleared so this happens once.
     */
    private void resumeLocationSearch() {
        if (this.widgetBridge != null) this.widgetBridge.onStart();
        this.landscapeOrganizerController.onStart();
        if (this.locationSearchRestore) {
            LocationSearchFragment fragment = this.findLocationSearchFragment();
            if (fragment != null) {
                this.bindLocationSearch(fragment);
                this.getChildFragmentManager().beginTransaction().show(fragment).commit();
            }
            this.locationSearchRestore = false;
        }
    }

    /**
     * Subscribes this fragment to every view model signal and registers weatherSettingsListener
     * for request code 20. It is called for a new fragment and again for a restored one.
     */
    private void bindLocationSearch(LocationSearchFragment fragment) {
        fragment.getViewModel().onRecreate.add((o) -> {
            this.onLocationSearchChanged(fragment, o);
        });
        fragment.getViewModel().onClose.add((z) -> {
            this.hideLocationSearch((boolean) z);
        });
        fragment.getViewModel().onLocationSelected.add(this.locationOrganizerListener);
        fragment.getViewModel().onOpenActivity.add(this.openActivityListener);
        fragment.getViewModel().onPermissionRequest.add(this.locationSearchResultListener);
        fragment.getViewModel().onSearchOpened.add((o) -> {
            this.onOpenSearchEvent(o);
        });
        fragment.getViewModel().onSearchClosed.add((o) -> {
            this.onCloseSearchEvent(o);
        });
        fragment.getViewModel().onToast.add((i) -> {
            this.showToast(i);
        });
        activityResultHandler.addListener(20, this.weatherSettingsListener);
    }

    /**
     * On a recreate signal the fragment is removed without animation. The reopen is posted after
     * the removal is scheduled, so showLocationSearch finds no fragment in the container.
     */
    private void onLocationSearchChanged(LocationSearchFragment fragment, Object o) {
        hideLocationSearch(false);
        mainHandler.post(() -> reopenLocationSearch(fragment));
    }

    /**
     * Reopens only while started, keeping the same isInitialHomeSearch mode.
     */
    private void reopenLocationSearch(LocationSearchFragment fragment) {
        if (started) {
            showLocationSearch(fragment.getViewModel().isInitialHomeSearch());
        }
    }

    @TargetApi(16)
    public void openLiveWallpaper() {
        showLiveWallpaperChooser();
    }

    private static void onLiveWallpaperResult(ActivityResultController.Result e) {
    }

    private static void onWallpaperChooserResult(ActivityResultController.Result e) {
    }

    public long getLastTouchTime() {
        return this.lastTouchTimeMillis;
    }

    /**
     * Stores the intent on the activity so getIntent returns it, and parses its time and location
     * input. A parse error shows a toast but the input is still kept, for resumeBilling to apply.
     * The intent then goes through handleIntent and to appController.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (shuttingDown) return;
        long t = System.currentTimeMillis();
        if (debugLog) Logger.log("MainFragment.onNewIntent(), action=" + (intent != null ? intent.getAction() : null));
        if (this.getLifecycleActivity() != null) {
            getLifecycleActivity().setIntent(intent);
        }
        AppReadyInput input = new AppReadyInput();
        try {
            input.parse(intent);
        } catch (YoActivityInputException e) {
            Toast.makeText(this.getLifecycleActivity(), RtlConfig.get("Landscape load error"), Toast.LENGTH_SHORT).show();
        }
        this.pendingAppReadyInput = input;
        this.handleIntent(intent);
        appController.handleIntent(intent);
        t = System.currentTimeMillis() - t;
        if (debugLog) Logger.log("MainFragment.onCreateView(), ms=" + t);
    }

    /**
     * Gates run in order: a required update blocks everything, then an edition conflict dialog,
     * then a shared image goes straight to the photo editor. An alarm intent starts alarm mode;
     * the remaining work runs now if ready, else the intent is parked.
     */
    private void handleIntent(Intent intent) {
        if (debugLog) Logger.log("MainFragment.handleIntent() " + intent);
        FragmentActivity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        String action = intent.getAction();
        if (YoHost.getInstance().getRemoteConfig().isUpdateRequired()) {
            // SDK 21+ with an update controller starts an update session; its failure callback
            // falls back to the update dialog.
            if (Build.VERSION.SDK_INT >= 21 && this.appUpdateController != null) {
                this.appUpdateController.startUpdateSession(1, e -> onUpdateCheckFailed(e));
                return;
            }
            AppUpdateController.showUpdateDialog(this);
            return;
        }
        // Conflict when an unlimited build finds the free package installed, or when a free build
        // finds the full package installed and the edition check is enabled; the
        // SKIP_EDITION_CHECK build flag turns the check off.
        if (!BuildConfig.SKIP_EDITION_CHECK && (YoModel.edition == Edition.UNLIMITED && AndroidUtil.isPackageInstalled(activity, "yo.app.free")
                || YoModel.edition == Edition.FREE && AndroidUtil.isPackageInstalled(activity, "yo.app") && GeneralOptions.isEditionCheckEnabled())) {
            EditionConflictDialog.create(requireActivity()).show();
            return;
        }
        if (Intent.ACTION_SEND.equals(action) && PathUtil.isImageMimeType(intent.getType())) {
            // A shared image opens the photo editor even before the app is ready.
            openValdeRo((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
            return;
        }
        // Alarm mode starts right away, before the ready check, so the activity switches mode even
        // while the rest of the intent waits.
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(intent.getAction()) && !getMainActivity().isAlarmMode()) {
            getMainActivity().startAlarmMode();
        }
        if (appReady) {
            handleIntentAfterAppReady(intent);
        } else {
            this.pendingIntent = intent;
        }
    }

    /**
     * A null error means the update session ended without failure; any error shows the update
     * dialog.
     */
    private void onUpdateCheckFailed(RsError error) {
        if (error == null) {
            return;
        }
        AppUpdateController.showUpdateDialog(this);
    }

    /**
     * Opens the rate page whatever the update check returned.
     */
    private void onRateUpdateChecked(RsError error) {
        openRatePage();
    }

    /**
     * The reportDialogOpen flag stops a second dialog; onReportWeatherDismissed clears it.
     * appController is told a dialog opened, matching the onDialogClosed(false) on dismiss.
     */
    public void openReportWeatherDialog() {
        if (reportDialogOpen) {
            DebugLog.warn("ReportWeatherDialog is already open");
            return;
        }
        reportDialogOpen = true;
        ReportWeatherDialog dialog = new ReportWeatherDialog();
        dialog.onDismissListener = di -> onReportWeatherDialogDismiss(dialog, di);
        appController.onDialogOpened(false);
        dialog.show(getFragmentManager(), "send_weather_dialog");
    }

    public AppViewController getAppController() {
        return appController;
    }

    /**
     * Needs the app to be ready, because subscriptionController is created in afterAppReady, and
     * only for the free edition.
     */
    public void openSubscriptionActivity(final int requestCode) {
        if (!this.appReady) {
            Logger.error("openSubscriptionActivity() was not called");
            return;
        }
        this.subscriptionController.open(requestCode);
    }

    /**
     * Begins a UI operation and waits for the result with a one-shot onResult listener;
     * onCurrentWeatherResult ends the operation.
     */
    public void openCurrentWeatherSettings() {
        beginUiOperation();
        Intent intent = new Intent(getLifecycleActivity(), CurrentWeatherSettingsActivity.class);
        activityResultHandler.onResult.once(e -> onCurrentWeatherResult(e));
        activityResultHandler.startActivity(this, intent);
    }

    private void onCurrentWeatherDone(ActivityResultController.Result e) {
        if (e.data != null) {
            LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
            manager.invalidate();
            manager.apply();
        }
        updateSystemUi();
    }

    /**
     * args[0] carries the dispatch flag, so only a live result ends the UI operation.
     */
    private void onCurrentWeatherResult(ActivityResultController.Result e) {
        onCurrentWeatherDone(e);
        Boolean changed = (Boolean) e.args[0];
        if (changed) {
            endUiOperation();
        }
    }

    public void openSubscription(int requestCode) {
        openSubscriptionActivity(requestCode);
    }

    /**
     * The close listener removes itself and ends the UI operation. It is added before open() so a
     * close during opening is caught.
     */
    public void openRadarView() {
        radarController.onClose.add(new EventDispatcher<Event>() {
            @Override
            public void onEvent(Event e) {
                radarController.onClose.remove(this);
                endUiOperation();
            }
        });
        beginUiOperation();
        radarController.open();
    }

    /**
     * Initiates in app review, falls back to the store rate page.
     */
    public void requestReview() {
        // In-app rating needs the remote in_app_reviews flag and a supported device; otherwise the
        // store rate page opens.
        if (YoHost.getInstance().getRemoteConfig().getBooleanParameter("in_app_reviews") && isInAppReviewSupported()) {
            inAppReviewController.requestReview(getLifecycleActivity());
            return;
        }
        openRatePage();
    }

    /**
     * Needs SDK 21+, a device flagged as tablet or phone, and the Play Store build.
     */
    private boolean isInAppReviewSupported() {
        return Build.VERSION.SDK_INT >= 21 && (DeviceFlags.isTablet || DeviceFlags.isPhone) && YoModel.store == Store.PLAY_STORE;
    }

    public void openLocationSearch() {
        openLocationSearch(false);
    }

    /**
     * Does nothing if search is already shown. With no fixed home id, or with force, it opens as
     * the initial home search.
     */
    public void openLocationSearch(boolean force) {
        LocationSearchFragment s = this.findLocationSearchFragment();
        if (s != null) {
            Logger.info("MainFragment", "openLocationSearch: already openned");
            return;
        }
        LocationManager api = YoHost.getInstance().getModel().getLocationManager();
        this.showLocationSearch(api.getFixedHomeId() == null || force);
    }

    /**
     * The search gets the places controller's busy state at creation. It is faded in with replace,
     * and the transaction uses commit(), so callers must not call this after state is saved.
     */
    private void showLocationSearch(boolean isInitialHomeSearch) {
        Logger.logf("MainFragment", "showLocationSearch: isInitialHomeSearch=%b ", isInitialHomeSearch);
        // The caller must make sure no search fragment is shown; StringUtil.check enforces it.
        StringUtil.check(this.getChildFragmentManager().findFragmentById(R.id.location_search_fragment) == null, "Already shown");
        PlacesController placesDownloader = getAppController().getPlacesController();
        boolean busy = placesDownloader != null && placesDownloader.isBusy();
        LocationSearchFragment s = LocationSearchFragment.Companion.newInstance(isInitialHomeSearch, busy);
        bindLocationSearch(s);
        this.getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, 0).replace(R.id.location_search_fragment, s).commit();
    }

    /**
     * commitAllowingStateLoss lets the view model close search even after state is saved. animated
     * picks fade_out, otherwise no exit animation.
     */
    private void hideLocationSearch(boolean animated) {
        LocationSearchFragment listView = findLocationSearchFragment();
        if (listView == null) return;
        int exit = animated ? R.anim.fade_out : 0;

        this.getChildFragmentManager().beginTransaction().setCustomAnimations(0, exit).remove(listView).commitAllowingStateLoss();
    }

    /**
     * Builds the visibility flags from scratch. With bars visible and fullscreen false, vis stays
     * 0 and every flag is cleared. Bars hidden sets FULLSCREEN and LAYOUT_FULLSCREEN, and
     * fullscreen adds hidden navigation and IMMERSIVE.
     */
    @TargetApi(19)
    private void setSystemUiFlags(boolean fullscreen) {
        int vis = 0;

        if (!GeneralOptions.isSystemBarsVisible()) {
            vis = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        }
        // hide the system bars
        if (fullscreen) {
            vis |= 0
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    ;
        }
        rootLayout.setSystemUiVisibility(vis);
    }

    /**
     * TV devices get the TV settings screen. The result comes back under code 19 to
     * settingsResultListener, which ends the UI operation begun here.
     */
    public void openOptionsActivity() {
        if (debugLog) Logger.log("MainFragment.openOptionsActivity()");
        beginUiOperation();
        Intent intent = new Intent(getLifecycleActivity(), AndroidUtil.isTv() ? TvSettingsActivity.class : SettingsActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityResultHandler.startActivityForResult(19, this, intent);
    }

    /**
     * args[0] carries the dispatch flag, and the result code is handled now or after the next
     * onPostResume.
     */
    private void onSettingsResult(ActivityResultController.Result e) {
        boolean changed = (Boolean) e.args[0];
        onOptionsActivityResult(e.resultCode, e.data);
        if (changed) {
            endUiOperation();
        }
    }

    /**
     * Handles the options result now, or after the fragment has resumed.
     */
    private void onOptionsActivityResult(int resultCode, Intent data) {
        // Only the result code is kept while not resumed; the data Intent is not used. A later
        // result overwrites the stored code.
        if (!resumed) {
            this.pendingResultCode = resultCode;
            return;
        }
        handleOptionsResult(resultCode);
    }

    /**
     * Result codes from settings map to actions. 9 starts an update session and returns, and 10
     * logs a rate click. When five_star_trick is off, 10 asks for a rating and returns; when on,
     * 10 shows the rating controller. 1, 5, 8 and 7 open subscription, city, places and live
     * wallpaper. 11 opens the weather report dialog; every other code that gets this far shows an
     * interstitial.
     */
    private void handleOptionsResult(int resultCode) {
        if (resultCode == 9) {
            if (Build.VERSION.SDK_INT >= 21 && this.appUpdateController != null) {
                this.appUpdateController.startUpdateSession(0, e -> onRateUpdateChecked(e));
                return;
            }
            AppUpdateController.showUpdateDialog(this);
            return;
        }
        if (resultCode == 10) {
            Map<String, String> params = new HashMap<>();
            params.put("name", "settings");
            Analytics.logEvent(AnalyticsEvents.RATE, params);
            GeneralOptions.onRateClicked();
            if (!YoHost.getInstance().getRemoteConfig().getBooleanParameter("five_star_trick")) {
                requestReview();
                return;
            }
            getRatingController().show();
        } else if (resultCode == 1) {
            openSubscription(0);
        } else if (resultCode == 5) {
            cityController.open();
        } else if (resultCode == 8) {
            appController.getPlacesController().open(this);
        } else if (resultCode == 7) {
            openLiveWallpaper();
        }
        if (resultCode == 11) {
            openReportWeatherDialog();
        } else {
            showInterstitial();
        }
    }

    /**
     * args[0] carries the dispatch flag, so only a live result ends the UI operation before the
     * photo result is read.
     */
    private void onPhotoActivityResult(ActivityResultController.Result e) {
        Boolean changed = (Boolean) e.args[0];
        if (changed) {
            endUiOperation();
        }
        handlePhotoResult(e.resultCode, e.data);
    }

    /**
     * Passes the serialized landscape state as extra_params, which handlePhotoResult reads back.
     * The result returns under code 22 to photoResultListener.
     */
    public void openValdeRo(Uri uri) {
        beginUiOperation();
        Bundle params = new LandscapeDeserializer().write();
        Intent intent = new Intent(this.getLifecycleActivity(), ValdeRoActivity.class);
        intent.setAction("yo.valdero.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(uri);
        if (params != null) {
            intent.putExtra("extra_params", params);
        }
        intent.putExtra("param_remove_source", false);
        activityResultHandler.startActivityForResult(22, this, intent);
    }

    public boolean isAppReady() {
        return this.appReady;
    }

    public GuideController getGuideController() {
        return this.guideController;
    }

    public LandscapeDelegate getLandscapeDelegate() {
        return this.landscapeDelegate;
    }

    public ActivityResultController getActivityResultHandler() {
        return this.activityResultHandler;
    }

    /**
     * Coordinates start as NaN. A main geo location uses the geo info, and a still-NaN latitude
     * falls back to the cached mainLocationInfo. For a fixed city, isMainGeoLocation is false, so
     * the city's earth position is used; with no cached info both stay NaN.
     */
    public void openRadar() {
        beginUiOperation();
        Location location = this.appController.getModel().getLocation();
        LocationManager locationManager = location.getLocationManager();
        double latitude = Double.NaN;
        double longitude = Double.NaN;
        boolean isMain = location.isMainGeoLocation();
        if (isMain) {
            GeoLocationInfo geoLocationInfo = locationManager.getGeoLocationInfo();
            latitude = geoLocationInfo.getLatitude();
            longitude = geoLocationInfo.getLongitude();
        }
        // fall back to selected location
        if (Double.isNaN(latitude) && mainLocationInfo != null) {
            EarthPosition position = this.mainLocationInfo.getEarthPosition();
            latitude = position.getLatitude();
            longitude = position.getLongitude();
        }
        RadarCategory weather = RadarActivity.resolveRadarCategory(appController.getModel().getLocation().getMainInfo());
        Intent intent = RadarActivity.createIntent(requireContext(), latitude, longitude, weather, location.getMainResolvedId());
        activityResultHandler.onResult.once(e -> onRadarResult(e));
        activityResultHandler.startActivity(this, intent);
    }

    public AppUpdateController getAppUpdateController() {
        return appUpdateController;
    }

    public LandscapeOrganizerController getLandscapeOrganizer() {
        return this.landscapeOrganizerController;
    }

    /**
     * args[0] carries the dispatch flag; only a live result ends the radar UI operation.
     */
    private void onRadarResult(ActivityResultController.Result e) {
        Boolean changed = (Boolean) e.args[0];
        if (changed) {
            endUiOperation();
        }
    }

    /**
     * Must be called on the main thread, the thread locationDeltaListener posts its updates to.
     */
    public LocationInfo getMainLocationInfo() {
        Platform.getInstance().getMainThread().checkThread();
        return this.mainLocationInfo;
    }

    /**
     * When no app handles the store's rate URL, a fixed web store page opens instead.
     */
    public void openRatePage() {
        String url = StoreUtil.getProductRatePageUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            this.startActivity(intent);
        } catch (ActivityNotFoundException e1) {
            Intent intent1 = new Intent(Intent.ACTION_VIEW);
            intent1.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
            this.startActivity(intent1);
        }
    }

    /**
     * Storage requests use code 3 and generic requests code 2; onRequestPermissionsResult forwards
     * only the codes permissionController handles.
     */
    @TargetApi(23)
    public void requestStoragePermission(PermissionCallback callback) {
        this.permissionController.request(3, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, callback);
    }

    @TargetApi(23)
    public void requestPermissions(String[] permissions, PermissionCallback callback) {
        this.permissionController.request(2, permissions, callback);
    }

    public void openNavigation() {
        navigationController.open();
    }

    /**
     * Three intents are tried in turn, each falling back on ActivityNotFoundException. First the
     * live wallpaper change screen with this app's wallpaper service preselected, then the generic
     * chooser, then a vendor action started directly; if all fail, an error dialog shows.
     */
    public void showLiveWallpaperChooser() {
        Activity activity = getLifecycleActivity();
        try {
            ComponentName componentName = new ComponentName(activity.getPackageName(), "yo.wallpaper.Wallpaper");
            Intent intent = new Intent("android.service.wallpaper.CHANGE_LIVE_WALLPAPER");
            intent.putExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT", componentName);
            activityResultHandler.onResult.once(result -> onLiveWallpaperResult(result));
            activityResultHandler.startActivity(this, intent);
        }
        catch (ActivityNotFoundException e) {
            try {
                Intent intent = new Intent("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER");
                activityResultHandler.onResult.once(result -> onWallpaperChooserResult(result));
                activityResultHandler.startActivity(this, intent);
            }
            catch (ActivityNotFoundException e1) {
                try {
                    Intent intent = new Intent();
                    intent.setAction("com.bn.nook.CHANGE_WALLPAPER");
                    this.startActivity(intent);
                }
                catch (ActivityNotFoundException e2) {
                    AlertDialog.Builder b = new AlertDialog.Builder(activity);
                    b.setMessage("Live wallpaper error");
                    b.setTitle(":(");
                    AlertDialog dialog = b.create();
                    dialog.show();
                }
            }
        }
    }

    public MainActivity getMainActivity() {
        return (MainActivity) this.getLifecycleActivity();
    }

    /**
     * Returns the GL model of the app controller.
     */
    public GlModel getPlaceholderController() {
        return getAppController().getModel();
    }

    public TestController getWidgetController() {
        return testController;
    }

    public NavigationController getNavigation2Controller() {
        return navigationController;
    }

    /**
     * Begins a UI operation; the one-shot result listener ends it in onWeatherSettingsClosed.
     */
    public void openWeatherSettings() {
        beginUiOperation();
        Intent intent = new Intent(this.getLifecycleActivity(), WeatherSettingsActivity.class);
        activityResultHandler.onResult.once(e -> onWeatherSettingsClosed(e));
        activityResultHandler.startActivity(this, intent);
    }

    private void onWeatherSettingsClosed(ActivityResultController.Result e) {
        onWeatherSettingsDone(e);
        if ((Boolean) e.args[0]) {
            endUiOperation();
        }
    }

    /**
     * Returned data means locations changed, so they are invalidated and re-applied. Result code 1
     * opens the report dialog, and any other code shows an interstitial.
     */
    private void onWeatherSettingsDone(ActivityResultController.Result e) {
        if (e.data != null) {
            LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
            manager.invalidate();
            manager.apply();
        }
        if (e.resultCode == 1) {
            openReportWeatherDialog();
        } else {
            showInterstitial();
        }
        updateSystemUi();
    }

    public CityController getCityController() {
        return cityController;
    }

    public OverflowMenuController getOverflowMenuController() {
        return overflowMenuController;
    }

    public PermissionController getPermissionController() {
        return permissionController;
    }

    public RatingController getRatingController() {
        return ratingController;
    }

    /**
     * Shows the overlay used while storage migration runs; onLandscapeImported hides it.
     */
    public void showProgress() {
        this.progressView.setVisibility(View.VISIBLE);
        this.progressView.setText(RtlConfig.get("Please wait..."));
    }

    public void hideProgress() {
        this.progressView.setVisibility(View.GONE);
    }

    /**
     * Waits for the first layout whose root width differs from the width before the change, then
     * removes itself and dispatches. For example, a root 1080 wide in portrait ignores passes that
     * still report 1080 and fires on the first pass with the new landscape width.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int newOrientation = newConfig.orientation;
        super.onConfigurationChanged(newConfig);
        if (lastOrientation != newOrientation) {
            lastOrientation = newOrientation;
            ViewTreeObserver vto = rootView.getViewTreeObserver();
            int width = rootView.getWidth();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (rootView.getWidth() != width) {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        orientationCallbacks.dispatch();
                    }
                }});
        }
    }

    /**
     * Records whether state was saved and whether the activity is stopped. A search fragment
     * restored by the system is hidden until resumeLocationSearch rebinds it. Then it sets up the
     * cache controller and the in-app rating service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shuttingDown) return;
        hasSavedState = savedInstanceState == null;
        MainActivity activity = (MainActivity) getLifecycleActivity();
        stopped = activity.isActivityStopped();
        if (!hasSavedState) {
            LocationSearchFragment searchFragment = findLocationSearchFragment();
            this.locationSearchRestore = searchFragment != null;
            if (searchFragment != null) {
                this.getChildFragmentManager().beginTransaction().hide(searchFragment).commit();
            }
        }
        this.cacheController = new CacheController();
        this.cacheController.init(this.getLifecycleActivity());
        this.inAppReviewController = YoHost.getInstance().appComponents.createRemoteService();
    }

    /**
     * Order matters. The testing flags are read, then the root is inflated, then startup errors
     * return the bare root with appController still null. After that come the controllers and
     * result listeners, intent handling, appController init and attach, the idle timer and the
     * back stack root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debugLog) Logger.log("MainFragment.onCreate(), action=" + getLifecycleActivity().getIntent().getAction());
        Intent intent = getLifecycleActivity().getIntent();
        testingWidgets = intent.getBooleanExtra("testing_widgets", false);
        testingSubscriptions = intent.getBooleanExtra("testing_subscriptions", false);
        testingSale = intent.getBooleanExtra("testing_sale", false);
        testingLandscapeCard = intent.getBooleanExtra("test_landscape_card", false);
        testingWeatherSettings = intent.getBooleanExtra("testing_weather_settings", false);
        testingWithTestController = intent.getBooleanExtra("testing_with_test_controller", false);
        testingOpenComment = intent.getBooleanExtra("testing_open_comment", false);
        testingAlarm = intent.getBooleanExtra("testing_alarm", false);
        testingRadar = intent.getBooleanExtra("testing_radar", false);
        testingLocationSearch = intent.getBooleanExtra("testing_location_search", false);
        testingLandscapeOrganizer = intent.getBooleanExtra("testing_landscape_organizer", false);
        testingLandscapeOrganizerScroll = intent.getBooleanExtra("testing_landscape_organizer_scroll", false);
        testingEditLandscape = intent.getBooleanExtra("testing_edit_landscape", false);
        long t = System.currentTimeMillis();
        View root = inflater.inflate(R.layout.mobile_root_fragment, container, false);
        this.rootView = root;
        if (shuttingDown) {
            return root;
        }
        DeviceFlags.init(false);

        getLifecycleActivity().getWindow().setBackgroundDrawable(null);
        // Each startup error shows a dialog and returns before any controller exists, so the later
        // lifecycle methods see a null appController and only call super.
        if (YoHost.getInstance().initError != null) {
            this.showStartupError(YoHost.getInstance().initError);
            return this.rootView;
        }
        if (Platform.rslibLoadError) {
            LoadErrorDialog.create(this.requireActivity(), "rslib").show();
            ErrorReporter.report(new RuntimeException("Rslib load error reported"));
            return this.rootView;
        }
        if (Platform.missingResource != null) {
            LoadErrorDialog.create(this.requireActivity(), Platform.missingResource).show();
            ErrorReporter.report(new RuntimeException("Resource NOT found dialog shown"));
            return this.rootView;
        }
        this.createCount++;
        if (this.createCount > 1) {
            Logger.error("MainFragment.onCreate() called more than 1 time, count=" + this.createCount);
        }
        this.progressView = (ProgressView) this.rootView.findViewById(R.id.progress_view);
        this.guideController = new GuideController(this);
        this.radarController = new RadarViewController(this);
        // The notification intent handler and widget bridge are not created for this store, which
        // is why later uses check them for null.
        if (YoModel.store != Store.HUAWEI) {
            this.notificationIntentHandler = new NotificationIntentHandler(this);
        }
        this.overflowMenuController = new OverflowMenuController(this);
        this.navigationController = new NavigationController(this);
        this.ratingController = new RatingController(this);
        if (YoModel.store != Store.HUAWEI) {
            this.widgetBridge = new WidgetBridge(this);
        }
        this.alarmController = new AlarmController(this);
        this.intentTracker = new IntentTracker(this);
        exitAdController = new ExitAdController(this);
        this.cityController = new CityController(this);
        this.testController = new TestController(this);
        this.permissionController = new PermissionController(this);
        this.activityResultHandler = new ActivityResultController();
        // These three listeners route request codes 19, 21 and 22 for as long as the handler
        // lives.
        this.activityResultHandler.addListener(19, this.settingsResultListener);
        this.activityResultHandler.addListener(21, this.locationOrganizerResultListener);
        this.activityResultHandler.addListener(22, this.photoResultListener);

        // The update controller exists in release builds and in every Huawei build. afterAppReady
        // relies on this when it calls startUpdateSession on Huawei without a null check.
        if (!BuildConfig.DEBUG || (YoModel.store == Store.HUAWEI)) {
            this.appUpdateController = new AppUpdateController(this);
        }
        this.landscapeOrganizerController = new LandscapeOrganizerController(this);
        this.landscapeDelegate = new LandscapeDelegate(this.landscapeOrganizerController);
        this.landscapeDelegate.attach(this.landscapeOrganizerController);
        // After recreation the organizer restores its own state.
        if (savedInstanceState != null) {
            this.landscapeOrganizerController.onRestore();
        }
        this.rootLayout = (RelativeLayout) this.rootView.findViewById(R.id.main_content);
        // hasSavedState is true only on a fresh creation, so a recreated fragment does not replay
        // its launch intent.
        if (this.hasSavedState) {
            handleIntent(intent);
        }
        // Input is parsed again here for appController; its location id, if present, also becomes
        // the back stack root below.
        AppReadyInput input = new AppReadyInput();
        try {
            input.parse(intent);
        } catch (YoActivityInputException e) {
            Toast.makeText(this.getLifecycleActivity(), RtlConfig.get("Landscape load error"), Toast.LENGTH_SHORT).show();
        }
        this.appController = new AppViewController(this);
        this.appController.input = input;
        // appController.onReady leads through resumeListener to afterAppReady; all four listeners
        // are removed in onDestroyView.
        this.appController.onSplash.add(this.splashListener);
        this.appController.onBrightnessChange.add(this.brightnessListener);
        this.appController.onReady.add(this.resumeListener);
        this.appController.onUpdate.add(this.ignoreListener);
        this.appController.init();
        this.appController.handleIntent(intent);
        this.appController.attach(this.rootLayout);
        ((MainActivity) this.appController.getFragment().getLifecycleActivity()).onReset.add(this.resetListener);
        this.lastOrientation = this.appController.getContext().getResources().getConfiguration().orientation;

        // Volume keys control the music stream while this screen is shown.
        this.getLifecycleActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.idleTimer = new DelayedTimer(5000L, 1);
        this.idleTimer.onTick.add(this.locationRefreshListener);

        backStackController = new BackStackController(this.appController);
        String locationId = input.locationId;
        if (locationId != null) {
            backStackController.changeRootLocation(locationId);
        }

        t = System.currentTimeMillis() - t;
        if (MainFragment.debugLog) Logger.log("MainFragment.onCreateView(), ms=" + t);
        return this.rootView;
    }

    /**
     * Clears stopped; once ready it re-applies brightness, system UI and billing, which also
     * applies pending intent input. With an update controller on SDK 21+ it sets the controller's
     * finish callback; otherwise it asks the ongoing notification service to update when that
     * notification is enabled.
     */
    @Override
    public void onResume() {
        if (shuttingDown || appController == null) {
            super.onResume();
            return;
        }

        if (debugLog) Logger.log("MainFragment.onResume()");
        super.onResume();

        stopped = false;
        appController.onResume();
        if (appReady) {
            updateBrightness();
            updateSystemUi();
            resumeBilling();
        }
        if (this.pendingNavigationOpen) {
            this.pendingNavigationOpen = false;
            getNavigation2Controller().open();
        }

        if (Build.VERSION.SDK_INT >= 21 && this.appUpdateController != null) {
            this.appUpdateController.setFinishCallback();
        } else {
            if (NotificationOptions.isOngoingEnabled()) {
                Intent intent = new Intent("yo.notification.UPDATE");
                intent.setPackage(this.getContext().getApplicationContext().getPackageName());
                getLifecycleActivity().startService(intent);
            }
        }
    }

    /**
     * Main thread only. IMMERSIVE builds always force the same immersive flags whatever the
     * options say; other builds follow the fullscreen option.
     */
    public void updateSystemUi() {
        Platform.getInstance().getMainThread().checkThread();
        if (BuildConfig.IMMERSIVE) {
            rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            return;
        }
        setFullscreen(GeneralOptions.isFullscreen());
    }

    /**
     * From SDK 19 the view's system UI flags are used; older versions toggle window fullscreen
     * flags and force non-fullscreen when it is off.
     */
    private void setFullscreen(boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= 19) {
            setSystemUiFlags(fullscreen);
        } else {
            if (fullscreen) {
                getLifecycleActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getLifecycleActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getLifecycleActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
    }

    private void applyStatusBarFlags() {
        Platform.getInstance().getMainThread().checkThread();
        // Bars are shown when the option allows them and either the SDK is 19+ (where
        // setSystemUiFlags handles fullscreen) or fullscreen is off.
        if (GeneralOptions.isSystemBarsVisible() && (Build.VERSION.SDK_INT >= 19 || !GeneralOptions.isFullscreen())) {
            getLifecycleActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getLifecycleActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getLifecycleActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Brightness is set to 0 while stopped. onPause sets stopped before calling this, so leaving
     * the screen drops the controller to 0.
     */
    public void updateBrightness() {
        float brightness = DisplayOptions.getBrightness();
        float value = stopped ? 0.0F : brightness;
        appController.getBrightnessController().setBrightness(value);
    }

    /**
     * Drops the result, reporting an error, if the GL thread is not ready. Otherwise a listener
     * registered for the request code takes it. Unclaimed code 18 goes to the update controller.
     */
    private void dispatchActivityResult(int requestCode, int resultCode, Intent data, boolean callListeners) {
        if (debugLog) Logger.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
        if (!appController.isGlThreadReady()) {
            Exception error = new IllegalStateException("gl thread is not ready, skipped");
            ErrorReporter.report(error);
            return;
        }
        ActivityResultController handler = this.activityResultHandler;
        if (handler != null && handler.dispatch(requestCode, resultCode, data, new Object[]{callListeners})) {
            return;
        }
        if (requestCode == 18) {
            if (this.appUpdateController != null) {
                this.appUpdateController.onUpdateComplete(resultCode);
            }
        }
    }

    /**
     * Back is offered to each part in turn until one consumes it: alarm, location search,
     * organizer fragment (its back stack is popped), organizer controller, UI controller, back
     * stack. Last comes the exit ad; false lets the activity handle back.
     */
    @Override
    public boolean onBackPressed() {
        if (debugLog) Logger.log("MainFragment.onBackPressed()");
        if (shuttingDown) {
            return false;
        }
        if (!this.appReady) {
            return false;
        }
        if (alarmController.onBackPressed()) {
            return true;
        }
        LocationSearchFragment locationSearch = ((LocationSearchFragment) getChildFragmentManager().findFragmentById(R.id.location_search_fragment));
        if (locationSearch != null && locationSearch.onBackPressed()) {
            return true;
        }
        FragmentManager childFragmentManager = getChildFragmentManager();
        Fragment organizerFragment = childFragmentManager.findFragmentById(R.id.landscape_organizer_container);
        if (organizerFragment != null && organizerFragment instanceof OrganizerFragment) {
            childFragmentManager.popBackStack();
            return true;
        }

        if (landscapeOrganizerController.handleBackPress()) {
            return true;
        }

        if (appController.getUiController().onBackPressed()) {
            return true;
        }

        if (this.backStackController.popBackStack()) {
            return true;
        }

        int orientation = this.appController.getContext().getResources().getConfiguration().orientation;
        long minimalLaunchCount = YoHost.getInstance().getRemoteConfig().getLong("exit_ad_minimal_launch_count");
        LicenseManager licenseManager = YoModel.INSTANCE.getLicenseManager();
        // The exit ad needs all of: free, not trial, exit dialog enabled, not ad-free, portrait or
        // not a tablet, and a launch count at or above the remote minimum (debug builds skip the
        // count). With a minimum of 3 and a count of 2, back falls through.
        if (licenseManager.isFree()
                && !licenseManager.isTrial()
                && GeneralOptions.isExitDialogEnabled()
                && !AdOptions.isAdFree()
                && (orientation == Configuration.ORIENTATION_PORTRAIT || !DeviceFlags.isTablet)
                && (GeneralOptions.getLaunchCount() >= minimalLaunchCount || BuildConfig.DEBUG)) {
            exitAdController.openDialog();
            return true;
        }

        return false;
    }

    /**
     * super runs first, then stopped and resumed are updated so updateBrightness sees stopped. The
     * rest waits until the app is ready.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (shuttingDown || appController == null) return;

        if (debugLog) Logger.log("MainFragment.onPause()");
        stopped = true;
        resumed = false;
        appController.onPause();
        if (!appReady) return;
        alarmController.onPause();

        updateBrightness();
        // A child activity raises pendingUiCount before this runs, so state is not saved and the
        // app is not paused while that activity is in front.
        if (pendingUiCount == 0) {
            applicationPause();
        }
        flushHttpCache();
    }

    /**
     * Reaches HttpResponseCache through reflection. getInstalled returns null when no cache is
     * installed, and only an installed cache is flushed; any exception is reported.
     */
    private void flushHttpCache() {
        try {
            Object cache = Class.forName("android.net.http.HttpResponseCache").getMethod("getInstalled").invoke(null);
            if (cache != null) {
                Class.forName("android.net.http.HttpResponseCache").getMethod("flush").invoke(cache);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Called when the app is ready.
     */
    private void onResumeEvent(Event e) {
        // Reached from appController.onReady through resumeListener.
        afterAppReady();
    }

    /**
     * Runs once the app is ready.
     */
    public void afterAppReady() {
        // Called once; a second call throws. It sets appReady first, then hands over the UI
        // operation count, attaches controllers and listeners, and handles the parked intent,
        // activity result and alarm. After that it runs the update session on that store, the
        // testing actions and the rating setup.
        Logger.info("MainFragment", "afterAppReady");
        if (destroyed) return;
        if (this.appReady) {
            throw new IllegalStateException("App already started");
        }
        this.appReady = true;
        // beginUiOperation only counts before ready, so the total so far is handed to
        // appController here.
        if (this.pendingUiCount != 0) {
            this.appController.setUiOperationCount(this.pendingUiCount);
        }

        intentTracker.onAppReady();
        applyStatusBarFlags();
        AlarmInitReceiver.init(this.getLifecycleActivity());
        this.mainLocationInfo = appController.getModel().getLocation().getMainInfo();

        // update launch count
        long launchCount = GeneralOptions.getLaunchCount() + 1;
        // Stored count plus one. A stored 4 becomes 5, saved and sent to analytics as the string
        // "5".
        GeneralOptions.setLaunchCount(launchCount);
        Analytics.setUserProperty("launch_count", "" + launchCount);

        overflowMenuController.attach();
        this.ongoingNotificationController = new OngoingNotificationController(this);
        this.ongoingNotificationController.start();
        this.idleTimer.start();
        this.exitAdController.start();

        ViewController glView = this.appController.getGlRoot();
        glView.surfaceView.onGlTouch.add(this.glTouchListener);
        appController.onBack.add(this.backPressListener);
        if (AndroidUtil.isTv()) {
            glView.surfaceView.setOnKeyListener(keyListener);
        }
        if (YoModel.isFree()) {
            this.subscriptionController = new SubscriptionController(this);
            this.subscriptionController.start();
        }
        // resumeLocationSearch runs here only if onStart already happened; otherwise onStart runs
        // it.
        if (this.started) {
            resumeLocationSearch();
        }
        // If the app became ready while stopped, it is paused at once, unless UI operations are
        // open; otherwise billing resumes.
        if (this.stopped) {
            if (this.pendingUiCount == 0) {
                applicationPause();
            }
        } else {
            this.resumeBilling();
        }
        refreshLocationAndStatusBar();

        Options.getRead().onChange.add(this.locationChangeListener);

        // handle pending intent
        boolean intentHandled = false;
        // An intent that led somewhere suppresses the first guide below.
        if (this.pendingIntent != null) {
            intentHandled = handleIntentAfterAppReady(this.pendingIntent);
            this.pendingIntent = null;
        }

        YoHost.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
        if (!intentHandled) {
            this.guideController.startFirstGuide();
        }

        // process activity result that arrived before the app was ready
        AppReadyResult result = this.pendingActivityResult;
        // Replayed with the dispatch flag false, so the result listeners skip their
        // endUiOperation.
        if (result != null) {
            dispatchActivityResult(result.getRequestCode(), result.getResultCode(), result.getData(), false);
        }

        this.landscapeOrganizerController.applyPendingResult();
        this.landscapeOrganizerController.restoreIfPending();
        testController.onAppReady();
        if (BuildConfig.DEBUG) {
            Task2 t = FilePurgeManager.instance.getRunningFileTasks();
            t.onStartSignal.add(fileStartListener);
            t.onFinishSignal.add(fileFinishListener);
        }
        // The location listeners are attached on the GL thread.
        appController.getGlThread().post(() -> attachListenersOnReady2());

        // handle possible upcoming alarm
        if (this.pendingAlarmEvent != null) {
            // An alarm parked before ready is delivered now and cleared.
            this.alarmController.onAlarmStarted(this.pendingAlarmEvent);
            this.pendingAlarmEvent = null;
        }

        Platform.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 1000);

        Platform.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
            }
        });

        if (YoModel.store == Store.HUAWEI) {
            appUpdateController.startUpdateSession(0, new AppUpdateController.UpdateErrorCallback() {
                @Override
                public void onError(RsError error) {
                    Logger.log("testAppUpdate(), callback");
                }
            });
        }
        if (BuildConfig.TESTING) {
            runTestingActions();
        }
        RemoteConfig settings = YoHost.getInstance().getRemoteConfig();
        // The remote value is a long, narrowed to int for the minimum star count.
        ratingController.setMinStars((int) settings.getLong("five_star_trick_min_stars"));
    }

    private void attachListenersOnReady2() {
        attachLocationListeners();
    }

    /**
     * Runs on the GL thread. If the fragment was destroyed first, nothing is attached, and
     * locationListenerAttached stays false so onDestroyView skips removal.
     */
    private void attachLocationListeners() {
        if (destroyed) return;
        locationListenerAttached = true;
        appController.getModel().getLocation().onChange.add(locationDeltaListener);
        appController.getGlRoot().getHud().getHeaderController().getLocationButtonController().onTitles.add(locationSearchListener);
    }

    /**
     * A session is new when no last time is stored (0) or the gap exceeds sessionGapMillis. For
     * example, last 1,000,000 and now 1,700,000 give a gap of 700,000 > 600,000, so the count goes
     * up by one.
     */
    private void countActivitySession() {
        long now = TimeUtil.now();
        long lastTimeMs = GeneralOptions.getLastSessionTime();
        boolean newSession = lastTimeMs == 0L || now - lastTimeMs > sessionGapMillis;
        if (newSession) {
            long count = GeneralOptions.getSessionCount() + 1;
            DebugLog.log("New activity session, count=" + count);
            GeneralOptions.setSessionCount(count);
        }
    }

    /**
     * Before ready, a single slot holds the result; a second early result overwrites it with an
     * error log.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (debugLog) Logger.log("MainFragment.onActivityResult(), requestCode=" + requestCode);
        if (appReady) {
            dispatchActivityResult(requestCode, resultCode, data, true);
        } else {
            if (pendingActivityResult != null) {
                Logger.error("MainFragment.onActivityResult(), myAppReadyActivityResult is not null, overwritten");
            }
            pendingActivityResult = new AppReadyResult(requestCode, resultCode, data);
        }
    }

    /**
     * Only request codes permissionController handles are forwarded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!permissionController.handles(requestCode)) {
            return;
        }
        permissionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Every call begins a UI operation. Code 9 opens location properties with the bundle (result
     * code 21), 12 the app settings (code 20), and 13 speech input with a one-shot listener.
     */
    private void openActivity(Bundle bundle, int requestCode) {
        if (debugLog) Logger.log("openActivity()");
        beginUiOperation();
        if (requestCode == 9) {
            Intent intent = new Intent(getLifecycleActivity(), LocationPropertiesActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtras(bundle);
            activityResultHandler.startActivityForResult(21, this, intent);
        } else if (requestCode == 12) {
            Intent intent = AndroidUtil.createAppSettingsIntent(getLifecycleActivity());
            activityResultHandler.startActivityForResult(20, this, intent);
        } else if (requestCode == 13) {
            Intent intent = IntentUtil.createSpeechIntent();
            activityResultHandler.onResult.once(e -> onVoiceSearchResult(e));
            activityResultHandler.startActivity(this, intent);
        }
    }

    /**
     * The UI operation is ended only while search is visible. An unsuccessful result stops there;
     * otherwise the first recognized phrase goes to the view model.
     */
    private void onVoiceSearchResult(ActivityResultController.Result e) {
        LocationSearchFragment fragment = findLocationSearchFragment();
        if (fragment != null && fragment.isVisible()) {
            endUiOperation();
            if (!e.success) {
                return;
            }
            List<String> results = e.data.getStringArrayListExtra("android.speech.extra.RESULTS");
            if (results != null && !results.isEmpty()) {
                String text = results.get(0);
                fragment.getViewModel().onVoiceResult(text);
            }
        }
    }

    /**
     * Below SDK 30 an error is reported and nothing shows. The notification message falls back to
     * the widget message when no localized text exists, and the host records that the permission
     * was requested.
     */
    private void onOngoingNotificationLocationPermission() {
        if (Build.VERSION.SDK_INT < 30) {
            ErrorReporter.report(new IllegalStateException("Ongoing notification background permission asked prior Android R"));
            return;
        }
        String widgetsMessage = RtlConfig.get("YoWindow widgets are not able to display your current location.");
        String message = RtlConfig.find("YoWindow Ongoing Notification is not able to display your current location.") != null
                ? RtlConfig.get("YoWindow Ongoing Notification is not able to display your current location.") : widgetsMessage;
        YoHost.getInstance().ongoingNotificationPermissionRequested = true;
        showLocationPermissionDialog(message);
    }

    /**
     * Below SDK 29 an error is reported and no dialog shows.
     */
    private void onWallpaperLocationPermission() {
        if (Build.VERSION.SDK_INT < 29) {
            ErrorReporter.report(new IllegalStateException("Wallpaper permission asked prior Android Q"));
            return;
        }
        showLocationPermissionDialog(RtlConfig.get("YoWindow Wallpaper is not able to display your current location."));
    }

    /**
     * Any open explanation dialog is dismissed first, and the request time is stored. The new
     * dialog requests through permissionController with code 2, and its dismiss clears the field.
     */
    private void showLocationPermissionDialog(String message) {
        PermissionExplanationDialog dialog = permissionExplanationDialog;
        if (dialog != null) {
            dialog.dismiss();
        }
        long now = TimeUtil.now();
        GeneralOptions.locationPermission.setLastRequestTime(now);
        permissionExplanationDialog = new PermissionExplanationDialog(permissionController, 2);
        permissionExplanationDialog.setMessage(message);
        permissionExplanationDialog.onDismiss.addOnce(ratingDialogDismissListener);
        permissionExplanationDialog.show();
    }

    /**
     * Each set flag posts its action; most wait 1000 ms after ready. The location manager is
     * captured here for the edit test.
     */
    private void runTestingActions() {
        LocationManager lm = YoHost.getInstance().getModel().getLocationManager();
        if (testingSubscriptions) {
            Platform.getInstance().getHandler().post(() -> testSubscriptionsAction());
        }

        if (testingWidgets) {
            Platform.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    getLifecycleActivity().finish();
                }
            });
        }

        if (testingLandscapeCard) {
            Platform.getInstance().getHandler().post(() -> testPanoramaAction());
        }

        if (testingWeatherSettings) {
            Platform.getInstance().getHandler().post(() -> testWeatherSettingsAction());
        }

        if (testingWithTestController) {
            Platform.getInstance().getHandler().postDelayed(() -> testValdeRoAction(), 1000);
        }

        if (testingOpenComment) {
            testController.testOpenComment();
        }

        if (testingAlarm) {
            overflowMenuController.openAlarmSettings();
        }

        if (testingRadar) {
            Platform.getInstance().getHandler().postDelayed(() -> testRadarAction(), 1000);
        }

        if (testingLocationSearch) {
            Platform.getInstance().getHandler().postDelayed(() -> openLocationSearchIfNeeded(), 1000);
        }
        if (testingLandscapeOrganizer) {
            Platform.getInstance().getHandler().postDelayed(() -> refreshLandscapeOrganizer(), 1000);
        }
        if (testingLandscapeOrganizerScroll) {
            Platform.getInstance().getHandler().postDelayed(() -> runTestingPanorama(), 1000);
        }
        if (testingEditLandscape) {
            Platform.getInstance().getHandler().postDelayed(() -> openLandscapeOrganizerTesting(lm), 1000);
        }
    }

    private void runTestingPanorama() {
        testController.testOrganizerScroll();
    }

    private void refreshLandscapeOrganizer() {
        landscapeOrganizerController.openLandscapeOrganizer(null, null);
    }

    /**
     * Opens the organizer for editing the landscape of the main location's resolved city, with
     * result code 22.
     */
    private void openLandscapeOrganizerTesting(LocationManager manager) {
        LandscapeOrganizerFragment.openForEdit(this,
                Uri.parse(LocationInfoCollection.get(manager.resolveCityId(getAppController().getModel().getLocation().getMainId())).getLandscapeId()),
                22, Bundle.EMPTY);
    }

    /**
     * Alarm mode is stopped even when initialisation was skipped. destroyed makes posted callbacks
     * return early.
     */
    @Override
    public void onDestroy() {
        if (getMainActivity().isAlarmMode()) {
            getMainActivity().stopAlarmMode();
        }
        if (shuttingDown || appController == null) {
            super.onDestroy();
            return;
        }
        this.destroyed = true;
        if (debugLog) Logger.log("MainFragment.onDestroy()");
        super.onDestroy();
    }

    /**
     * Sets destroyed first so posted callbacks bail out. It then removes listeners and disposes
     * controllers, detaches the GL view, releases appController, and finally disposes the back
     * stack and organizer.
     */
    @Override
    public void onDestroyView() {
        if (shuttingDown || appController == null) {
            super.onDestroyView();
            return;
        }
        this.destroyed = true;
        if (debugLog) Logger.log("MainFragment.onDestroyView()");
        appController.onSplash.remove(splashListener);
        appController.onBrightnessChange.remove(brightnessListener);
        appController.onUpdate.remove(ignoreListener);
        appController.onReady.remove(resumeListener);
        this.rootLayout = null;

        GeneralOptions.setLastDestroyTime(TimeUtil.now());

        if (this.radarController != null) {
            radarController.dispose();
        }

        if (this.notificationIntentHandler != null) {
            notificationIntentHandler.detach();
            notificationIntentHandler = null;
        }

        if (this.guideController != null) {
            guideController.dismissCurrentGuide();
            guideController = null;
        }

        if (this.offerController != null) {
            this.offerController.dispose();
            this.offerController = null;
        }

        // The idle timer loses its listener and is released; afterAppReady starts it again on a
        // new view.
        this.idleTimer.onTick.removeListener(this.locationRefreshListener);
        this.idleTimer = null;

        overflowMenuController.detach();
        overflowMenuController = null;

        navigationController.dispose();
        navigationController = null;

        this.ratingController.dispose();
        this.ratingController = null;

        if (this.widgetBridge != null) {
            widgetBridge.dispose();
            widgetBridge = null;
        }
        alarmController.dispose();
        alarmController = null;

        this.permissionController.dispose();
        this.permissionController = null;

        this.activityResultHandler.dispose();
        this.activityResultHandler = null;

        this.cityController = null;
        this.testController = null;

        this.intentTracker.dispose();
        this.intentTracker = null;

        if (this.ongoingNotificationController != null) {
            ongoingNotificationController.dispose();
            ongoingNotificationController = null;
        }

        exitAdController.dispose();
        exitAdController = null;

        if (this.subscriptionController != null) {
            this.subscriptionController.dispose();
            this.subscriptionController = null;
        }

        if (this.appUpdateController != null) {
            appUpdateController.dispose();
            appUpdateController = null;
        }

        if (this.openLandscapeTask != null) {
            if (this.openLandscapeTask.isRunning()) this.openLandscapeTask.cancel();
            this.openLandscapeTask = null;
        }

        // The options listener was added only in afterAppReady, so it is removed only when ready.
        if (this.appReady) {
            Options.getRead().onChange.remove(this.locationChangeListener);
        }

        if (BuildConfig.DEBUG) {
            Task2 t = FilePurgeManager.instance.getRunningFileTasks();
            t.onStartSignal.removeListener(fileStartListener);
            t.onFinishSignal.removeListener(fileFinishListener);
        }

        ((MainActivity) this.appController.getFragment().getLifecycleActivity()).onReset.removeListener(resetListener);

        // The GL view is detached only if it was created. The location and title listeners are
        // removed only if attachLocationListeners ran.
        if (this.appController.isGlViewCreated()) {
            ViewController glView = appController.getGlRoot();
            YoGlView view = glView.surfaceView;
            RelativeLayout content = (RelativeLayout) rootView.findViewById(R.id.main_content);
            view.onGlTouch.removeListener(this.glTouchListener);
            view.setOnKeyListener(null);
            content.removeView(view);
            if (this.locationListenerAttached) {
                // The GL thread is marked disposed before the location is read one last time and
                // its listeners removed.
                this.appController.getGlThread().markDisposed(true);
                Location location = this.appController.getModel().getLocation();
                this.mainLocationInfo = location.getMainInfo();
                location.onChange.removeListener(this.locationDeltaListener);
                HudScreen hud = glView.getHud();
                appController.onBack.removeListener(this.backPressListener);
                hud.getHeaderController().getLocationButtonController().onTitles.remove(this.locationSearchListener);
            }
        }

        // From here appController is null, so the lifecycle methods that check it only call super.
        this.appController.dispose();
        this.appController = null;
        rootView = null;

        this.backStackController.dispose();
        this.landscapeOrganizerController.onDestroyView();
        this.landscapeOrganizerController = null;

        super.onDestroyView();
    }

    /**
     * The alarm listener is added and the UI marked active before the shutdown check, so alarms
     * reach this screen even when initialisation was skipped. Then started is set, sessions are
     * counted, and search resumes if ready.
     */
    @Override
    public void onStart() {
        AlarmHost alarmHost = AlarmHost.instance;
        alarmHost.onAlarm.add(this.alarmListener);
        alarmHost.isUiActive = true;
        if (shuttingDown || appController == null) {
            super.onStart();
            return;
        }

        long t = System.currentTimeMillis();
        super.onStart();

        this.started = true;
        countActivitySession();

        appController.onStart();
        if (this.appReady) {
            resumeLocationSearch();
        }
        t = System.currentTimeMillis() - t;
        if (MainFragment.debugLog) Logger.log("MainFragment.onStart(), ms=" + t);
    }

    /**
     * Mirrors onStart: it records the stop time, removes the alarm listener and drops any parked
     * alarm before the shutdown check, then pauses search and stops the controllers.
     */
    @Override
    public void onStop() {
        GeneralOptions.setLastStopTime(TimeUtil.now());
        AlarmHost alarmHost = AlarmHost.instance;
        alarmHost.isUiActive = false;
        alarmHost.onAlarm.remove(this.alarmListener);
        this.pendingAlarmEvent = null;

        if (shuttingDown || appController == null) {
            super.onStop();
            return;
        }

        if (debugLog) Logger.log("MainFragment.onStop()");

        this.started = false;
        if (this.appReady) {
            pauseLocationSearch();
        }

        appController.onStop();
        alarmController.onStop();

        super.onStop();
    }

    /**
     * Sets resumed and handles an options result stored while not resumed, resetting the slot to
     * -1.
     */
    @Override
    public void onPostResume() {
        if (debugLog) Logger.log("MainFragment.onPostResume()");
        resumed = true;
        int resultCode = this.pendingResultCode;
        if (resultCode != -1) {
            handleOptionsResult(resultCode);
            this.pendingResultCode = -1;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (debugLog) Logger.log("onWindowFocusChanged(), hasFocus=" + hasFocus);
    }

    /**
     * IMMERSIVE builds turn back into a reset on the GL thread, and CHECK_DATA_LOSS builds into
     * data-loss handling; true tells the caller back was consumed.
     */
    public boolean interceptBack() {
        if (BuildConfig.IMMERSIVE) {
            appController.getGlThread().post(() -> reset());
            return true;
        }
        if (BuildConfig.CHECK_DATA_LOSS) {
            appController.getGlThread().post(() -> dataLost());
            return true;
        }
        return false;
    }

    /**
     * The GL thread must be ready, otherwise it throws; each call matches one beginUiOperation.
     */
    public void endUiOperation() {
        if (!this.appController.isGlThreadReady()) throw new RuntimeException("gl thread is not ready");
        this.pendingUiCount--;
        this.appController.onUiOperationEnd();
    }

    /**
     * The count rises even before ready, and appController is told only once ready; afterAppReady
     * passes on the earlier total.
     */
    public void beginUiOperation() {
        this.pendingUiCount++;
        if (!appReady) return;
        appController.onUiOperationStart();
    }

    private void onOpenSearchEvent(Object o) {
        onSearchOpened();
    }

    private void onCloseSearchEvent(Object o) {
        onSearchClosed();
    }

    private void showToast(ToastEvent e) {
        Toast.makeText(getLifecycleActivity(), e.text, ToastUtil.toDuration(e.duration)).show();
    }

    /**
     * An empty id is rejected; null means no choice. With a null id and no close, it only
     * re-applies locations after a removal. Otherwise closeAfterChange or a fixed home with geo
     * off selects #home. For example, id X equal to the fixed home with geo off selects #home as
     * home.
     */
    public void onLocationOrganizerFinish(LocationSelection e) {
        String locationId = e.locationId;
        boolean closeAfterChange = e.closeAfterChange;
        boolean locationRemoved = e.locationRemoved;
        StringUtil.check(!"".equals(locationId), "Empty string NOT allowed");
        if (locationId != null) {
            backStackController.onLocationSelect(locationId, closeAfterChange);
        }
        showInterstitial();

        LocationManager manager = YoHost.getInstance().getModel().getLocationManager();
        if (TextUtils.isEmpty(locationId) && !closeAfterChange) {
            if (locationRemoved) {
                manager.apply();
            }
            return;
        }

        String homeId = manager.getFixedHomeId();
        String selectedId = closeAfterChange ? "#home" : locationId;

        // the fixed home location is selected while geo location is disabled, select home
        if (selectedId.equals(homeId) && !manager.isGeoLocationEnabled()) {
            selectedId = "#home";
        }

        // Any id other than #home must exist in LocationInfoCollection; otherwise it throws.
        if (!"#home".equals(selectedId) && null == LocationInfoCollection.get(selectedId)) {
            throw new RuntimeException("LocationInfo not found, selectedId=" + selectedId);
        }
        boolean userFixedHome = e.userFixedHome;
        // Fixing home gives the location a fixed landscape id, makes it the fixed home and turns
        // geo location off.
        if (userFixedHome && locationId != null) {
            LocationInfo info = LocationInfoCollection.get(manager.resolveCityId(locationId));
            info.setLandscapeId(("com.yowindow.village"));
            info.apply();
            manager.setFixedHomeId(locationId);
            // disable geo-location when user wants to fix home
            if (manager.isGeoLocationEnabled()) {
                manager.setGeoLocationEnabled(false);
            }
        }

        if (!TextUtils.isEmpty(selectedId)) {
            manager.selectLocation(selectedId, "#home".equals(selectedId));
        } else {
            String recentLocation = manager.getRecentLocation();
            if (recentLocation != null) {
                manager.selectLocation(recentLocation);
            } else {
                Logger.error("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
            }
        }
        manager.apply();
        appController.onLocationSelected(true);
    }

    /**
     * Does nothing when appController has no interstitial controller.
     */
    public void showInterstitial() {
        InterstitialController m = appController.getInterstitialController();
        if (m != null) {
            m.requestShow();
        }
    }

    /**
     * Holds one activity result received before ready, for afterAppReady to replay.
     */
    public class AppReadyResult {

        private int requestCode;
        private int resultCode;
        private Intent data;

        public AppReadyResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public Intent getData() {
            return this.data;
        }

        public int getRequestCode() {
            return this.requestCode;
        }

        public int getResultCode() {
            return this.resultCode;
        }
    }

    private void testRadarAction() {
        openRadar();
    }

    private void testWeatherSettingsAction() {
        openWeatherSettings();
    }

    private void testValdeRoAction() {
        testController.start();
    }

    private void testPanoramaAction() {
        testController.testLandscapeCard();
    }

    /**
     * With the sale flag the promo opens; otherwise the subscription screen.
     */
    private void testSubscriptionsAction() {
        if (this.testingSale) {
            PromoLauncher.open(this.getLifecycleActivity(), false);
        } else {
            openSubscription(0);
        }
    }

    /** What restricted and embedded builds open instead of the landscape organizer: the options. */
    public void showLandscapeOptions() {
        openOptionsActivity();
    }

    public WidgetBridge getWidgetBridge() {
        return widgetBridge;
    }

    /** The overflow menu's "Problem?": the support e-mail with the device, licence and location summary. */
    public void reportProblem() {
        new BugReportSender(this).sendSupportEmail();
    }
}
