/*
 * YoHost is the process-wide host singleton that configures the app's global state and then loads
 * its model on demand. The private constructor, reached through createInstance, records the
 * instance, sets build flags, fills the shared HostSettings and YoModel holders, registers the
 * lifecycle tracker and screen receiver, and builds ad owners for free editions. loadModelThen
 * starts a single ModelLoadTask; when it finishes, modelLoadCallback wires up licensing, remote
 * config, location listeners and the schedulers, then posts onLoadFinished. setModel must be
 * called before that callback runs, because the callback throws when no model is assigned. Options
 * saves and write transactions are gathered in a watcher task, so awaitWorkThen can defer work
 * until they finish.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.WorkManager;

import com.android.deskclock.AlarmInitReceiver;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import time.DelayedTimer;
import time.TimeUtil;

import app.landscape.organizer.FileUriResolver;
import app.landscape.organizer.MainFragment;

import app.fragment.BaseFragment;
import app.fragment.ReadyFragment;

import app.core2.App;

import async.Deferred;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import home.HomeScreenController;

import shortcut.ShortcutManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import reporting.AnalyticsService;
import common.Analytics;
import m6.Action;
import common.BuildConfig;
import core.DebugLog;
import m6.ErrorReporter;
import reporting.CrashLogger;
import common.ModelAccess;
import common.ReleaseFlags;

import framework.ActivityRegistry;
import framework.AlarmCallback;
import framework.FeatureFlags;

import shared.ActivityBridgeFactory;
import shared.HostSettings;
import shared.UriResolver;

import device.DeviceFlags;
import platform.Platform;
import platform.Logger;

import schedule.AlarmScheduler;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import sync.SyncController;

import refresh.BackgroundRefresher;

import util.BoolUtil;
import util.StringUtil;

import settings.LocationIds;
import options.NotificationOptions;
import settings.OptionsLoader;
import settings.Prefs;

import rs.lib.json.JsonUtil;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.json.JsonConvertersKt;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.host.YoWindowApplication;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.Edition;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.Version;
import yo.lib.mp.model.YoAdvertisingModel;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LoadShowcaseTask;
import yo.lib.mp.model.location.GeoLocationMonitor;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.repository.Options;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherManager;
import yo.notification.rain.WeatherUpdateWorker;

import c6.IntentLauncher;
import androidutil.ThemeUtil;

import hostmodel.HostModel;
import hostmodel.ModelLoadTask;

import cache.CacheManager;

import ads.AdsHelper;

import widget.WidgetData;

import notification.NotificationUpdater;

import billing.BillingManager;

import config.RemoteConfig;

import signal.Signal;

import http.HttpHolder;
import http.NetworkTimeouts;
import http.RadiusSettings;

import ads.AdsFactory;
import ads.InterstitialOwner;
import ads.NativeSplashOwner;
import ads.RewardedVideoOwner;

import ads.GdprController;

import bridge.ActivityBridge;

import crash.CrashReporting;

import permission.PermissionHelper;

import networking.NetworkInit;

import deskclock.DeskClockProvider;

import nativecrash.CrashConfig;

import rs.lib.mp.thread.ThreadAssert;

import layout.LayoutConfig;

import errors.ErrorFlags;

import trace.TraceConfig;

import startup.Bootstrap;

import content.ContentUriProvider;

import resources.ResourceCache;

import geo.PlatformProvider;

import aspects.AspectStore;

public class YoHost {
    /**
     * Assigned at the very start of the constructor, so getInstance already works for code that
     * runs later in the same constructor.
     */
    private static YoHost instance;

    private final YoWindowApplication application;
    private ActivityTracker activityTracker;
    private HostModel model;

    private LocaleManager localeManager;
    private RemoteConfig remoteConfig;
    private AlarmScheduler alarmScheduler;
    private SyncController syncController;
    private BackgroundRefresher backgroundRefresher;
    private CacheManager cacheManager;
    /**
     * Holds a BillingManager and stays null unless YoModel.isFree() is true when the constructor
     * runs; modelLoadCallback checks for null before reading the billing model from it.
     */
    private BillingManager adsManager;
    /**
     * Created lazily by loadModelThen and never replaced; isModelLoaded and getModelTask both
     * depend on this single instance.
     */
    private ModelLoadTask modelLoadTask;
    private HomeScreenController homeController;

    private NotificationUpdater notificationUpdater;

    private RandomLandscapeManager landscapeManager;
    private ShortcutManager shortcutManager;
    /**
     * Created only through initWeather, which modelLoadCallback calls when BuildConfig.isDebug is
     * set; otherwise it stays null.
     */
    public MomentWeather currentWeather;
    private WidgetData widgetData;
    private StartupHelper startupHelper;

    /**
     * Captured from the resource configuration in the constructor, and replaced only when the
     * night-mode bits change, so onConfigurationChanged can tell a night-mode flip from other
     * configuration changes.
     */
    private int uiMode;
    private StartupController startupController;
    private TasksController tasksController;
    /**
     * Built on the first idle event and reused afterwards, so repeated saves restart one timer
     * instead of stacking several.
     */
    private DelayedTimer idleTimer;
    private NotificationController notificationController;

    public interface OrientationListener {
        void onOrientationChanged(boolean portrait);
    }

    /**
     * Registered on remoteConfig.changeSignal in modelLoadCallback, so every remote config change
     * re-applies the values read by reloadSettings.
     */
    private EventDispatcher settingsChangedSignal = o -> onSettingsSignal(o);
    /**
     * Listens to every change of the read options. Below API 31 it refreshes the notification on
     * each change. It swaps the geo-location provider only when the current location id differs
     * from the cached one: with "A" cached and "A" current, it returns right after the
     * notification update.
     */
    private EventDispatcher locationChangeListener = new EventDispatcher() {
        @Override
        public void onEvent(Object event) {
            if (Build.VERSION.SDK_INT < 31) {
                notificationUpdater.update();
            }
            String locationId = LocationIds.getCurrentLocationId();
            // Unrelated options changes stop here, so a new platform provider is built only on a
            // real location switch.
            if (StringUtil.isEqual(myCachedLocation, locationId)) return;
            myCachedLocation = locationId;
            GeoLocationMonitor monitor = YoHost.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
            monitor.setLocationService(appComponents.createPlatformProvider(YoHost.this.application, myCachedLocation));
        }
    };
    public String label;
    /**
     * Registered in the constructor for screen on and off broadcasts. SCREEN_ON re-reads the real
     * screen state instead of trusting the action, and events fire only when the state really
     * changes, so a repeated broadcast does not fire screenOnEvents or screenOffEvents twice.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                boolean screenOn = IntentLauncher.isScreenOn(getContext());
                if (myScreenOn != screenOn) {
                    myScreenOn = screenOn;
                    if (screenOn) {
                        screenOnEvents.fire();
                    } else {
                        screenOffEvents.fire();
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action) && myScreenOn) {
                myScreenOn = false;
                screenOffEvents.fire();
            }
        }
    };
    private String myCachedLocation;
    private boolean myScreenOn;
    /**
     * Adds each weather cache save task to myWorkWatcher, so awaitWorkThen waits for pending cache
     * writes.
     */
    private EventDispatcher weatherCacheListener = new EventDispatcher<Event>() {
        public void onEvent(Event e) {
            Task2 task = ((TaskEvent)e).getTask();
            myWorkWatcher.add(task);
        }
    };
    /**
     * Besides tracking the save, it attaches idleListener once to the task's finish, so every
     * completed options save re-arms the idle timer.
     */
    private EventDispatcher optionsSaveListener = new EventDispatcher<Event>() {
        public void onEvent(Event e) {
            Task2 task = ((TaskEvent)e).getTask();
            myWorkWatcher.add(task);
            task.onFinishSignal.addOnce(idleListener);
        }
    };
    /**
     * Tracks location repository write transactions in the same watcher as the saves.
     */
    private EventDispatcher<Event> writeTransactionListener = new EventDispatcher<Event>() {
        public void onEvent(Event e) {
            Task2 task = ((TaskEvent)e).getTask();
            myWorkWatcher.add(task);
        }
    };
    /**
     * Created in modelLoadCallback before any of the listeners that add tasks to it are
     * registered; before the model loads it is null.
     */
    private CompositeTask myWorkWatcher;
    /**
     * Debounces options saves. Each finished save resets and restarts a 20000 ms timer, so
     * tasksController.start runs only after 20 s with no further save: saves finishing at 0 s and
     * 5 s lead to a start at about 25 s.
     */
    private EventDispatcher idleListener = new EventDispatcher<Event>() {

        private void onIdle(Event e) {
            tasksController.start();
        }

        public void onEvent(Event e) {
            if (idleTimer == null) {
                idleTimer = new DelayedTimer(20000L, 1);
                idleTimer.timeoutSignal.add(e2 -> onIdle(e2));
            }
            idleTimer.reset();
            idleTimer.start();
        }
    };
    /**
     * Added to the logger dispatcher in the constructor; it ignores every event it receives.
     */
    private EventDispatcher<Event> noopListener = e -> noop(e);

    private static void noop(Event e) {

    }

    @SuppressWarnings("rawtypes")
    private void modelLoadCallback(Task2 task) {
        ModelLoadTask loadTask = (ModelLoadTask)task;
        if (loadTask.getError() != null) {
            throw new IllegalStateException(loadTask.getError().toString());
        }
        Logger.info("Host.onLoad(), launchCount=" + Prefs.getLaunchCount());
        ThreadAssert.assertMainThread();
        if (model == null) {
            throw new IllegalStateException("myModel is null");
        }
        // When tracingLoad is set, the load is traced into a file capped at 80*1024*1024 =
        // 83,886,080 bytes.
        if (tracingLoad) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 80*1024*1024);
        }
        long t = System.currentTimeMillis();
        // Time calculations measure from the stored install time rather than from this process
        // start.
        TimeUtil.setStartTime(Prefs.getInstallTime());

        // Only free editions create adsManager, so only they connect its billing model to the
        // license manager.
        if (adsManager != null) {
            YoModel.INSTANCE.getLicenseManager().billingModel = adsManager.getBillingModel();
        }
        int versionCode = IntentLauncher.getVersionCode(application);

        // A value of -1 means unknown. The stored code is updated whenever the current code is
        // known and differs. Remote config is reset only when both codes are known and differ.
        int lastVersionCode = Prefs.getInt("last_version_code", -1);
        if (versionCode != -1 && versionCode != lastVersionCode) {
            Prefs.putInt("last_version_code", versionCode);
            // Example: stored -1 with current 101 stores 101 and keeps remote config; stored 100
            // with current 101 stores 101 and resets it.
            if (lastVersionCode != -1) {
                RemoteConfig.resetForNewVersion();
            }
        }

        myWorkWatcher = new CompositeTask();
        myWorkWatcher.setWatcher(true);

        // The lambda reads the client id from prefs on every call, so a later change of
        // "client_id" is picked up without rebuilding the provider.
        LocationServer.paramsProvider = () -> getClientId();

        // The client is stored in HttpHolder first, and that same instance is handed to
        // NetworkInit, so both use one connection pool and one set of timeouts.
        HttpHolder.httpClient = buildHttpClient();

        NetworkInit.initialize(application.getApplicationContext(), HttpHolder.httpClient);

        if (BuildConfig.isDebug) {
            CrashReporting.init(application);
        }

        // The push token is fetched only in debug builds and not for the store named here;
        // onFirebaseToken only logs the result.
        if (BuildConfig.isDebug && YoModel.store != Store.HUAWEI) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task1 -> onFirebaseToken(task1));
        }
        // Guarded so that a failure while reading the license state is reported and does not abort
        // the rest of the load.
        try {
            Analytics.setUserProperty("subscription_powered", BoolUtil.toText(YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered()));
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }

        // Native crash handling is turned off only for devices below LOLLIPOP made by the one
        // manufacturer matched here; every other device keeps it enabled.
        boolean myIsNativeCrashDevice = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && "MOTOROLA".equalsIgnoreCase(Build.MANUFACTURER);
        Logger.info("isNativeCrashDevice=" + myIsNativeCrashDevice);
        CrashConfig.enabled = !myIsNativeCrashDevice;

        // Load, then subscribe, then apply at once: reloadSettings uses the current values right
        // away instead of waiting for the first change signal.
        remoteConfig.load();
        remoteConfig.changeSignal.add(settingsChangedSignal);
        reloadSettings();

        // The constructor creates adsManager under the same isFree check, so it is started only
        // when it exists.
        if (YoModel.isFree()) {
            adsManager.start();
        }
        startupController = new StartupController();
        startupController.start();
        // Each license change is written into the options JSON by saveLicense.
        YoModel.INSTANCE.getLicenseManager().onChange.add(new EventDispatcher<Object>() {

            @Override
            public void onEvent(Object event) {
                saveLicense();
            }
        });
        // Started after the change listener is registered, so the license state produced during
        // start is already saved.
        YoModel.INSTANCE.getLicenseManager().start();
        WeatherManager.getCache().onSaveTaskLaunch.add(weatherCacheListener);
        LocationManager locationManager = model.getLocationManager();
        tasksController = new TasksController();
        notificationController = new NotificationController();
        notificationController.start();

        // Registered after myWorkWatcher exists, because both listeners add tasks to it.
        Options.getRead().onChange.add(locationChangeListener);
        Options.getRead().onSaveTaskLaunch.add(optionsSaveListener);
        locationManager.repository.getWriteTransactionTask().onStartSignal.add(writeTransactionListener);
        // The cache is filled before the first provider is built, so locationChangeListener
        // compares later ids against the location used here.
        myCachedLocation = LocationIds.getCurrentLocationId();
        PlatformProvider platformProvider = appComponents.createPlatformProvider(this.application, myCachedLocation);
        locationManager.getGeoLocationMonitor().setLocationService(platformProvider);
        int installVersion = Prefs.getInstallVersionCode();
        BuildConfig.installVersion = installVersion;
        // An install version of -1 marks the first launch. The current version is stored only if
        // it is known, so a launch whose version is unknown is treated as first again next time.
        boolean isFirstLaunch = installVersion == -1;
        if (isFirstLaunch) {
            if (versionCode != -1) {
                Prefs.setInstallVersionCode(versionCode);
                LoadShowcaseTask.ourInstallVersionCode = versionCode;
            }
            refreshOptions();
            Analytics.logEvent("host_first_launch", null);
        }
        // The notification counts as displayed only when both option flags are on and the system
        // allows notifications for the app.
        boolean displayed = NotificationOptions.isEnabled()
                && NotificationOptions.isTemperatureEnabled()
                && NotificationManagerCompat.from(Platform.getInstance().getContext()).areNotificationsEnabled();
        Map<String, String> properties = new HashMap<>();
        properties.put("displayed", BoolUtil.toText(displayed));
        Analytics.logEvent("temperature_notification", properties);

        // Selects the "#home" location before YoModel.start and model.launch run.
        locationManager.selectLocation("#home", true);
        homeController = new HomeScreenController();
        YoModel.start();

        model.launch();

        landscapeManager.startController();

        if (BuildConfig.isDebug) {
            initWeather();
        }

        if (BuildConfig.isDebug) {
        }

        widgetData = new WidgetData();

        getShortcutManager().start();

        alarmScheduler = new AlarmScheduler(application);
        // The scheduler is always constructed so it can be referenced, but it is started only when
        // WorkManager is not used.
        if (!DeviceFlags.useWorkManager) alarmScheduler.start();

        cacheManager = new CacheManager();
        syncController = new SyncController(application);
        // DeviceFlags.useWorkManager chooses the mechanism: the weather update worker replaces the
        // sync controller, and the "temperature_change_check" work is cancelled in place of
        // starting the background refresher.
        if (DeviceFlags.useWorkManager) {
            WeatherUpdateWorker.schedule(this.application);
        }
        else {
            syncController.start();
        }

        backgroundRefresher = new BackgroundRefresher(application);
        if (DeviceFlags.useWorkManager) {
            WorkManager.getInstance(this.application).cancelUniqueWork("temperature_change_check");
        }
        else {
            backgroundRefresher.start();
        }

        // Posted rather than called, so onLoadFinished() runs after this callback has returned. It
        // does nothing when findMissingResource() has set Platform.missingResource.
        Platform.getInstance().getDispatcher().post(() -> onLoadFinished());

        if (tracingLoad) {
            Debug.stopMethodTracing();
        }
    }

    /**
     * Posted from modelLoadCallback; the two starts that follow need every resource, so they are
     * skipped when a missing resource was recorded in the constructor.
     */
    private Unit onLoadFinished() {
        String loadError = Platform.missingResource;
        if (loadError != null) {
            return null;
        }
        notificationUpdater.start();
        homeController.start();
        return null;
    }

    /**
     * Adapts the task's finish callback to modelLoadCallback.
     */
    private void onModelTaskFinished(TaskEvent event) {
        modelLoadCallback(event.getTask());
    }

    /**
     * A failed token request is logged as an error unless quiet mode is on; a successful one logs
     * the token.
     */
    private static void onFirebaseToken(Task<String> task) {
        if (!task.isSuccessful()) {
            if (!IntentLauncher.isQuiet()) {
                Logger.error("Firebase.getInstanceId failed", task.getException());
            }
            return;
        }
        Logger.info("Firebase token: " + task.getResult());
    }

    private static String getClientId() {
        return Prefs.getString("client_id");
    }

    /**
     * Builds the shared HTTP client. Up to API 21 a missing internet permission is reported but
     * the client is still built. Log level is BODY in debug builds, HEADERS in beta builds and
     * NONE otherwise; timeouts come from NetworkTimeouts, in milliseconds.
     */
    private OkHttpClient buildHttpClient() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            boolean hasInternetPermission = ContextCompat.checkSelfPermission(application, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
            Logger.logf("Host", "buildOkHttpClient: hasInternetPermission=%b", hasInternetPermission);
            if (!hasInternetPermission) {
                ErrorReporter.logException(new IllegalStateException("Internet permission missing"));
            }
        }
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor(message -> logOkHttp(message));
        logger.setLevel(BuildConfig.isDebug ? HttpLoggingInterceptor.Level.BODY : (BuildConfig.isBeta ? HttpLoggingInterceptor.Level.HEADERS : HttpLoggingInterceptor.Level.NONE));
        builder.addInterceptor(new Interceptor() {
            // Only debug builds reach the upload check below; all other builds go straight to the
            // main logger.
            private boolean logBodies = BuildConfig.isDebug;
            // Gets no message callback, unlike the main logger, and logs headers only.
            private HttpLoggingInterceptor bodyLogger = new HttpLoggingInterceptor();
            {
                bodyLogger.setLevel(HttpLoggingInterceptor.Level.HEADERS);
            }

            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                if (!logBodies) return logger.intercept(chain);
                String url = chain.request().url().toString();
                // Sky mask uploads are logged without bodies
                if (url.startsWith("https://ml.example/q_sky_mask") && (!url.endsWith("done")) && chain.request().method().equals("POST"))
                    return bodyLogger.intercept(chain);
                else return logger.intercept(chain);
            }
        });
        builder.connectTimeout(NetworkTimeouts.connectTimeoutMs, TimeUnit.MILLISECONDS);
        builder.readTimeout(NetworkTimeouts.readTimeoutMs, TimeUnit.MILLISECONDS);
        builder.writeTimeout(NetworkTimeouts.writeTimeoutMs, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    /**
     * The finish event is ignored; only the action runs.
     */
    private static void runOnFinish(Action action, Event e) {
        action.run();
    }

    /**
     * Posts f at once when no tracked work is pending, otherwise when the watcher finishes. In
     * both cases f is posted instead of called, so it never runs inside the current call.
     */
    private Unit awaitWork(Function0<Unit> f) {
        Logger.info("myWorkWatcher.isFinished()=" + myWorkWatcher.isFinished());
        if (myWorkWatcher.isFinished()) {
            Platform.getInstance().getDispatcher().post(f);
        }
        else {
            // addOnce means the handler is removed after the first finish, so f is posted once
            // even if the watcher finishes again later.
            myWorkWatcher.onFinishSignal.addOnce((event) -> onWorkWatcherFinished(f, event));
        }
        return null;
    }

    private static void onWorkWatcherFinished(Function0<Unit> f, Event e) {
        Logger.info("myWorkWatcher.onFinishSignal()");
        Platform.getInstance().getDispatcher().post(f);
    }

    /**
     * Serializes the license into a kotlinx map, converts it to text and parses that into an
     * org.json object, then replaces the "license" key of the write options and invalidates them
     * so the change is picked up.
     */
    private void saveLicense() {
        Map<String, JsonElement> serialized = new HashMap<>();
        YoModel.INSTANCE.getLicenseManager().writeJson(serialized);
        JSONObject json = JsonUtil.parse(JsonConvertersKt.toJson(new JsonObject(serialized)));
        Options options = Options.getWrite();
        // The old entry is removed first so the new object takes its place instead of being merged
        // into it.
        JsonUtil.remove(options.getJson(), "license");
        JsonUtil.put(options.getJson(), "license", json);
        options.invalidate();
    }

    /**
     * Applies three remote config values: the transient weather radius, the radius options, and
     * whether the first home weather provider is the default.
     */
    private void reloadSettings() {
        model.getLocationManager()
                .setTransientWeatherRadiusMeters(remoteConfig.getInt("transient_weather_radius_meters"));
        RadiusSettings.apply(remoteConfig.getTransientOptions());
        WeatherManager.firstHomeProviderIsDefault = remoteConfig.getBooleanParameter("first_home_weather_provider_is_default");
    }

    public CacheManager getCacheManager() {
        return cacheManager;
    }

    public HomeScreenController getHomeController() {
        return homeController;
    }

    /**
     * The signal's payload is ignored; every change re-reads all values.
     */
    private void onSettingsSignal(Object object) {
        reloadSettings();
    }

    /**
     * Analytics receives the category as the event name, with action and text under the "action"
     * and "label" keys.
     */
    private static void sendAnalyticsEvent(String category, String action, String text) {
        Map<String, String> params = new HashMap();
        params.put("action", action);
        params.put("label", text);
        Analytics.logEvent(category, params);
    }

    public SyncController getSyncController() {
        return syncController;
    }

    public WidgetData getWidgetData() {
        return widgetData;
    }

    public NotificationUpdater getNotificationUpdater() {
        return notificationUpdater;
    }

    public ActivityTracker getActivityTracker() {
        return activityTracker;
    }

    public HostModel getModel() {
        return model;
    }

    /**
     * Can be called only once; a second call throws. It must precede the end of the model load,
     * whose callback throws on a null model.
     */
    public void setModel(HostModel value) {
        Logger.info("Host.init()");
        if (model != null) {
            throw new IllegalStateException("myModel is already assigned");
        }

        model = value;
    }

    public static boolean isCreated() {
        return instance != null;
    }

    /**
     * The constructor stores itself in instance, so the returned object is not needed here.
     */
    public static void createInstance(YoWindowApplication application) {
        new YoHost(application);
    }

    /**
     * Throws until createInstance has run, instead of returning null.
     */
    public static YoHost getInstance() {
        if (instance == null) {
            throw new IllegalStateException("ourInstance is null");
        }
        return instance;
    }

    public Context getContext() {
        return application;
    }

    /**
     * The order matters: analytics and error reporting are set up before Platform.init, and
     * configureEdition runs before the flags derived from Version.RELEASE and the store. If
     * checkFloatMath reports a problem, initError is set and only the ad setup at the end runs.
     */
    private YoHost(YoWindowApplication application) {
        instance = this;

        this.application = application;
        BuildConfig.isTesting = false;

        // The assignments inside the arguments also keep both objects in public fields.
        Analytics.init(analyticsConfig = this.appComponents.createAnalyticsTracker());
        ErrorReporter.init(loggingConfig = this.appComponents.createCrashlyticsLogger());

        Platform.init(application);

        configureEdition();

        startTimeMillis = System.currentTimeMillis();

        if (tracing) {
            Debug.startMethodTracing("/sdcard/host_start.trace", 80*1024*1024);
        }

        // Most of the initialization is gated on this check passing; its error stays readable in
        // initError.
        initError = checkFloatMath();
        if (initError == null) {
            // Portrait is the fallback when resources or their configuration are null; each null
            // case is reported.
            lastOrientation = Configuration.ORIENTATION_PORTRAIT;
            Resources resources = this.application.getResources();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    lastOrientation = resources.getConfiguration().orientation;
                    uiMode = resources.getConfiguration().uiMode;
                }
                else {
                    ErrorReporter.logException(new IllegalStateException("myApplication.getResources().getConfiguration() is null"));
                }
            }
            else {
                ErrorReporter.logException(new IllegalStateException("myApplication.getResources() is null"));
            }

            // With the values configureEdition assigns, RELEASE true and store BETA, isDebug comes
            // out false and isBeta true.
            BuildConfig.isDebug = !Version.RELEASE;
            BuildConfig.isBeta = YoModel.store == Store.BETA || !Version.RELEASE;
            // isTesting was set false at the top of the constructor, so fragment debug logging is
            // on here.
            boolean logging = !BuildConfig.isTesting;
            MainFragment.debugLog = logging;
            BaseFragment.debugLog = logging;
            ReadyFragment.DEBUG = logging;
            App.isTesting = BuildConfig.isTesting;
            LayoutConfig.enabled = true;
            FeatureFlags.enabled = true;
            ErrorFlags.enabled = true;
            if (BuildConfig.isDebug) {
                configureDebugFlags();
            }
            if (BuildConfig.isBeta) {
                ReleaseFlags.enabled = true;
            }

            // The factory looks up the singleton on each call and delegates to appComponents.
            HostSettings.activityBridgeFactory = new ActivityBridgeFactory() {
                @Override
                public ActivityBridge create(Activity activity) {
                    return YoHost.getInstance().appComponents.createActivityBridge(activity);
                }
            };

            // Resolution is delegated to the FileUriResolver instance on each call.
            HostSettings.uriResolver = new UriResolver() {
                @Override
                public Deferred<Uri> resolve(String path) {
                    return FileUriResolver.instance.resolve(path);
                }
            };
            HostSettings.fileProviderAuthority = "yo.app.fileprovider";
            // Scoped storage is assumed from API 29 (Q) on.
            HostSettings.scopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            if (BuildConfig.isBeta) {
                Logger.logf("Host", "init: using scoped storage %b", HostSettings.scopedStorage);
            }
            HostSettings.contentUriProvider = new ContentUriProvider(application);
            TraceConfig.INSTANCE.setEnabled(BuildConfig.isDebug || BuildConfig.isTesting);
            if (BuildConfig.isBeta) {
                enableForegroundService();
            }

            Logger.getDispatcher().addListener(noopListener);
            LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644;

            this.localeManager = new LocaleManager();

            if (YoModel.isFree()) {
                adsManager = new BillingManager();
            }

            // Options live in "options.json" inside the app's files directory, and OptionsLoader
            // becomes their load task.
            Options.instantiate(getContext().getFilesDir().getAbsolutePath() + "/options.json").loadTask = new OptionsLoader();
            AdsFactory.instance = adsHelper.createFactory();
            // Memory figures are bytes divided by 1048576, truncated: 268435456 bytes prints as
            // 256MB.
            String message = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT;
            message += ", total memory: " + (Runtime.getRuntime().maxMemory() / 1048576L) + "MB";
            message += ", memory consumed: " + (Runtime.getRuntime().totalMemory() / 1048576L) + "MB";
            message += ", flavor: unlimitedBeta";
            if (!BuildConfig.isTesting) {
                message += ", arch: " + System.getProperty("os.arch");
                Logger.info(message);
            }

            HostSettings.mapFactory = this.appComponents.createMapFactory();

            // One instance is shared: YoModel gets both the manager and its random controller.
            landscapeManager = new RandomLandscapeManager();
            YoModel.landscapeManager = landscapeManager;
            YoModel.randomLandscapeController = landscapeManager.getRandomController();

            remoteConfig = new RemoteConfig(this.appComponents.createSystemProvider());
            YoModel.remoteConfig = remoteConfig;
            YoModel.options = OptionsLoader.createOptions();
            HostSettings.optionsStore = OptionsLoader.createOptionsStore();
            HostSettings.resourceCache = new ResourceCache();
            // Registered for lifecycle callbacks here, before any activity can start.
            activityTracker = new ActivityTracker();
            this.application.registerActivityLifecycleCallbacks(activityTracker);

            notificationUpdater = new NotificationUpdater();
            HostSettings.notificationUpdater = notificationUpdater;

            startupHelper = new StartupHelper();
            startupHelper.start();
            // Seeded from the real screen state, so the receiver's first comparison is correct.
            myScreenOn = IntentLauncher.isScreenOn(this.application.getApplicationContext());
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            this.application.getApplicationContext().registerReceiver(screenReceiver, filter);

            // One callback is shared by the alarm classes; each alarm first makes sure the model
            // is loaded, then runs its action.
            AlarmCallback alarmCallback = new AlarmCallback() {
                @Override
                public void onAlarm(Action action) {
                    loadModelThen(action);
                }
            };
            AlarmService.debug = BuildConfig.isDebug;
            AlarmService.alarmCallback = alarmCallback;
            AlarmInitReceiver.alarmCallback = alarmCallback;
            AlarmStateManager.alarmCallback = alarmCallback;
            AlarmStateManager.debug = BuildConfig.isDebug;
            AlarmStateManager.analyticsCallback = (category, action, text) -> sendAnalyticsEvent(category, action, text);

            ActivityRegistry.register(MainActivity.class);
            DeskClockProvider.init("yo.app.deskclock.provider");

            if (tracing) {
                Debug.stopMethodTracing();
            }

            // A missing resource is recorded in Platform.missingResource, and onLoadFinished() then
            // skips starting notifications and the home controller.
            String failedResource = findMissingResource();
            if (failedResource != null) {
                Platform.missingResource = failedResource;
                Logger.warn("Host", "init: failedToLoadResources!");
            }
            PermissionHelper.init(application);
            // Beta builds log the ids of active notifications, which the system can list only from
            // API 23.
            if (BuildConfig.isBeta) {
                NotificationManager manager = (NotificationManager) this.application.getSystemService(Context.NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    StatusBarNotification[] notifications = manager.getActiveNotifications();
                    if (notifications != null) {
                        Logger.logf("Host", "init: active notifications count %d", notifications.length);
                        for (int i = 0; i < notifications.length; i++) {
                            Logger.logf("Host", "init: active notification: id=%d", notifications[i].getId());
                        }
                    }
                }
            }

            // Picasso allows its singleton to be set only once, and throws otherwise, so this code
            // must not run a second time in a process.
            Picasso.Builder picassoBuilder = new Picasso.Builder(this.application);
            if (BuildConfig.isDebug) {
            }
            Picasso.setSingletonInstance(picassoBuilder.build());
            Logger.info("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMillis));
        }

        // Runs even when initError is set. Each ad owner gets a default unit id, replaced by a
        // store-specific one when the store matches and by a testing id when isTesting is set; all
        // three share one GDPR controller.
        if (YoModel.isFree()) {
            GdprController controller = AdsFactory.instance.createGdprController();
            YoAdvertisingModel yoAdvertisingModel = YoModel.ad;
            yoAdvertisingModel.gdprController = controller;

            String rewardedId = "YOUR_ADMOB_REWARDED_AD_UNIT_ID";
            if (BuildConfig.isTesting) {
                rewardedId = "ca-app-pub-3940256099942544/5224354917";
            }
            if (YoModel.store == Store.HUAWEI) {
                rewardedId = "YOUR_HUAWEI_REWARDED_AD_ID";
                if (BuildConfig.isTesting) {
                    rewardedId = "testx9dtjwj8hp";
                }
            }
            yoAdvertisingModel.rewardedVideoOwner = new RewardedVideoOwner(rewardedId, controller);

            String interstitialId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
            if (YoModel.store == Store.HUAWEI) {
                interstitialId = "YOUR_HUAWEI_INTERSTITIAL_AD_ID";
                if (BuildConfig.isTesting) {
                    interstitialId = "testb4znbuh3n2";
                }
            }

            yoAdvertisingModel.interstitialOwner = new InterstitialOwner(interstitialId, controller);

            String nativeSplashId = "YOUR_ADMOB_NATIVE_SPLASH_AD_UNIT_ID";
            if (BuildConfig.isTesting) {
                nativeSplashId = "YOUR_ADMOB_NATIVE_SPLASH_AD_UNIT_ID";
            }
            if (YoModel.store == Store.HUAWEI) {
                nativeSplashId = "YOUR_HUAWEI_NATIVE_AD_ID";
                if (BuildConfig.isTesting) {
                    nativeSplashId = "testy63txaom86";
                };
            }
            yoAdvertisingModel.nativeSplashOwner = new NativeSplashOwner(nativeSplashId, controller);
        }
    }

    /**
     * Loads and saves the aspect data, then invalidates the write options; called only on first
     * launch.
     */
    private void refreshOptions() {
        AspectStore.save(AspectStore.load());
        Options.getWrite().invalidate();
    }

    private void configureEdition() {
        // The second store assignment overrides the first, so the store ends up BETA.
        YoModel.edition = Edition.UNLIMITED;
        Version.RELEASE = true;
        YoModel.store = Store.PLAY_STORE;
        YoModel.store = Store.BETA;
        // Native landscape infos are loaded through the Bootstrap loader when requested.
        YoModel.landscapeRepo.loadNativeLandscapeInfos = () -> {
            Bootstrap.loader.load();
            return null;
        };
    }

    private void createCurrentWeather() {
        currentWeather = new MomentWeather();
    }

    private void initWeather() {
        createCurrentWeather();
    }

    /**
     * Verbose, regular and file logging are switched off, while console logging is switched on.
     */
    private void configureDebugFlags() {
        BuildConfig.verboseLogs = false;
        Logger.enabled = false;
        Logger.fileEnabled = false;
        RemoteConfig.verbose = false;
        Logger.consoleEnabled = true;
    }

    private void enableForegroundService() {
        OngoingNotificationService.foregroundEnabled = true;
    }

    // Returns an error when NaN handling of floats is broken on this device, else null
    private Exception checkFloatMath() {
        if (!Float.isNaN(Float.NaN)) {
            return new RuntimeException("NaN test failed");
        }
        return null;
    }

    // Returns the name of the first resource that could not be loaded, or null if all are present
    private String findMissingResource() {
        // The name is updated before each drawable lookup, so the catch reports the resource whose
        // lookup threw.
        String resourceName = "settings";
        try {
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.ic_settings_grey600_24dp) == null) {
                return "settings";
            }
            resourceName = "ic_yowindow";
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.ic_yowindow) == null) {
                return "ic_yowindow";
            }
            resourceName = "weatherIcon";
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.weather_icons_color_large_01) == null) {
                return "weatherIcon";
            }
            resourceName = "temperatureIcon";
            if (ContextCompat.getDrawable(application, yo.app.R.drawable.t0) == null) {
                return "temperatureIcon";
            }
        } catch (Exception e) {
            return resourceName;
        }
        // getIdentifier returns 0 when no raw resource has that name, which marks the UI atlas as
        // missing.
        if (getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", getContext().getPackageName()) == 0) {
            return "uiAtlas";
        }
        return null;
    }

    private static void logOkHttp(String s) {
        DebugLog.log("OkHttp", s);
    }

    /**
     * Listeners are kept in a HashSet, so adding one twice registers it once, and the call order
     * is not defined.
     */
    public void addOrientationListener(OrientationListener orientationListener) {
        orientationListeners.add(orientationListener);
    }

    public void removeOrientationListener(OrientationListener orientationListener) {
        orientationListeners.remove(orientationListener);
    }

    /**
     * The locale manager sees every change first. Orientation listeners are told only when the
     * orientation differs from the last one, with true meaning portrait. Night mode is compared
     * against the stored uiMode: going from UI_MODE_NIGHT_NO to a night configuration stores the
     * new uiMode, refreshes shortcuts and fires configEvents.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.warn("Host", "onConfigurationChanged");
        localeManager.onConfigurationChanged(newConfig);
        if (newConfig.orientation != lastOrientation) {
            lastOrientation = newConfig.orientation;
            Iterator<OrientationListener> it = orientationListeners.iterator();
            while (it.hasNext()) {
                it.next().onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
        boolean oldNightMode = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        boolean isNightMode = ThemeUtil.isNightMode(newConfig);
        if (oldNightMode != isNightMode) {
            Logger.logf("Host", "nightModeChanged: %b", !oldNightMode);
            uiMode = newConfig.uiMode;
            getShortcutManager().refresh();
            configEvents.fire();
        }
    }

    /**
     * Not a plain getter: it creates and starts the load task if none exists.
     */
    public ModelLoadTask getModelTask() {
        return loadModelThen(null);
    }

    /**
     * Created lazily, so the constructor can run without it; both the load callback and
     * configuration changes reach it through this method.
     */
    public ShortcutManager getShortcutManager() {
        if (this.shortcutManager == null) {
            shortcutManager = new ShortcutManager(application);
        }
        return shortcutManager;
    }

    /**
     * Repeated calls leave the state unchanged.
     */
    public void markPaused() {
        if (paused) return;
        paused = true;
    }

    public void markResumed() {
        if (!paused) return;
        paused = false;
    }

    public RemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    public LocaleManager getAppStateTracker() {
        return localeManager;
    }

    public RandomLandscapeManager getLandscapeManager() {
        return landscapeManager;
    }

    public boolean isModelLoaded() {
        return modelLoadTask != null && modelLoadTask.isFinished();
    }

    /**
     * Fires activityEvents when the count drops to 0: two started activities that both stop fire
     * once, on the second stop. An app-level stop also records the resume time.
     */
    public void onActivityStopped(boolean isAppStop) {
        if (isAppStop) {
            resumeTimeMillis = TimeUtil.now();
        }
        activeCount--;
        if (activeCount == 0) {
            activityEvents.fire(null);
        }
    }

    public long getResumeTimeMillis() {
        return resumeTimeMillis;
    }

    /**
     * Must run on the main thread. The first call creates and starts the task. If it has finished,
     * onFinish runs synchronously before returning; otherwise it is queued once on the finish
     * signal. A null action just starts or returns the load.
     */
    public ModelLoadTask loadModelThen(Action onFinish) {
        ThreadAssert.assertMainThread();
        if (modelLoadTask == null) {
            modelLoadTask = new ModelLoadTask();
            modelLoadTask.onFinishCallback = event -> onModelTaskFinished(event);
            modelLoadTask.start();
        }
        if (modelLoadTask.isFinished()) {
            if (onFinish != null) {
                onFinish.run();
            }
            return modelLoadTask;
        }
        if (onFinish != null) {
            modelLoadTask.onFinishSignal.addOnce(e -> runOnFinish(onFinish, e));
        }
        if (!modelLoadTask.isStarted()) {
            modelLoadTask.start();
        }
        return modelLoadTask;
    }

    /**
     * Fires activityEvents only on the 0 to 1 transition, the counterpart of onActivityStopped.
     */
    public void onActivityStarted() {
        activeCount++;
        if (activeCount == 1) {
            activityEvents.fire(null);
        }
    }

    /**
     * The count comes from activity start and stop calls, not from background tasks.
     */
    public boolean hasActiveWork() {
        return activeCount != 0;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The watcher is checked on a later dispatcher turn, so tasks started in the current call are
     * tracked before it is checked.
     */
    public void awaitWorkThen(Function0<Unit> f) {
        Platform.getInstance().getDispatcher().post(() -> awaitWork(f));
    }

    public BillingManager getAdsManager() {
        return adsManager;
    }

    public StartupHelper getStartupHelper() {
        return startupHelper;
    }

    public BackgroundRefresher getBackgroundRefresher() {
        return backgroundRefresher;
    }

    {
        // These objects are created and discarded. Instance initializers run before the
        // constructor body, in order with the field initializers below.
        new Signal<>();
        new LegacyHelper();
    }

    /**
     * Fired when night mode flips in onConfigurationChanged.
     */
    public Signal<Object> configEvents = new Signal();
    /**
     * Fired when the active activity count goes from 0 to 1 and back to 0.
     */
    public Signal<Object> activityEvents = new Signal();
    public Signal<Object> screenOnEvents = new Signal();
    public Signal<Object> screenOffEvents = new Signal();
    /**
     * Filled and emptied by the add and remove methods.
     */
    private Set<OrientationListener> orientationListeners = new HashSet<>();
    private int lastOrientation;
    /**
     * Static and set in the constructor; the final "Host.init()" log reports the time elapsed
     * since it.
     */
    public static long startTimeMillis;
    public AdsHelper adsHelper = new AdsHelper();
    /**
     * Field initializers run before the constructor body, so appComponents and adsHelper are ready
     * when the constructor uses them.
     */
    public ServiceFactory appComponents = new ServiceFactory();
    public Exception initError;

    public AnalyticsService analyticsConfig;
    public CrashLogger loggingConfig;
    /**
     * Both methods go through the singleton, so isLoaded reflects the one shared load task.
     */
    public ModelAccess modelAccess = new ModelAccess() {
        @Override
        public boolean isLoaded() {
            return YoHost.getInstance().isModelLoaded();
        }

        @Override
        public void load(Action onLoad) {
            YoHost.getInstance().loadModelThen(onLoad);
        }
    };
    /**
     * No shown code sets tracingLoad or tracing, so both start false.
     */
    private boolean tracingLoad;
    private boolean started;
    private boolean tracing;
    /**
     * Changed only by onActivityStarted and onActivityStopped.
     */
    private int activeCount;
    private boolean paused;
    /**
     * Set from TimeUtil.now on an app-level stop; 0 until the first one.
     */
    private long resumeTimeMillis;
    public boolean ready;
    public boolean ongoingNotificationPermissionRequested;

    /** True while the live wallpaper's engine draws (yo.wallpaper.Wallpaper sets it). */
    private boolean wallpaperRunning;

    public boolean isWallpaperRunning() {
        return wallpaperRunning;
    }

    public void setWallpaperRunning(boolean running) {
        wallpaperRunning = running;
    }
}
