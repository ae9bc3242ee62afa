/*
 * Picks and runs at most one onboarding or promotional guide at a time for the main fragment host.
 * startFirstGuide walks an ordered chain of preference, device and remote-config checks and starts
 * the first guide whose condition holds. startGuide cancels any guide still held in currentGuide
 * and stores the new one. Finish listeners on the location-search, swipe and inspector guides
 * start the next first-run step, so those tutorials run in sequence rather than together. dispose
 * disposes whichever guide is current.
 */
package app.guide;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import c6.IntentLauncher;

import time.TimeUtil;

import app.landscape.organizer.MainFragment;

import java.util.HashMap;
import java.util.Map;

import app.core.YoHost;

import common.Analytics;
import common.BuildConfig;

import device.DeviceFlags;
import platform.Logger;
import platform.Platform;

import kotlin.Unit;

import ads.GdprController;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

import settings.Prefs;
import t9.NotificationUtil;
import options.GuideOptions;
import t9.SessionTimer;
import t9.TutorialSettings;
import t9.PremiumUtil;

import yo.app.R;
import yo.lib.mp.model.LocationLandscapeUtil;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

import locale.RtlConfig;

public class GuideController {
  private final MainFragment host;
  private LocationGuide currentGuide;
  /**
   * Set before an InspectorGuide is created and never reset here, so the inspector tutorial starts
   * at most once per controller, whether it is reached from startFirstGuide or from
   * onTutorialDone.
   */
  private boolean inspectorStarted;
  /**
   * Makes startFirstGuide a once-per-controller call; a second call throws.
   */
  private boolean firstGuideStarted;
  /**
   * Finish listener for the initial location search guide. disposed is read before dispose() so
   * that a guide already disposed elsewhere, for example by dismissCurrentGuide, does not go on to
   * the next step.
   */
  private EventDispatcher onWelcomeDone = new EventDispatcher<LocationGuide>() {
    @Override
    public void onEvent(LocationGuide guide) {
        boolean disposed = guide.disposed;
        guide.dispose();
        if (disposed) {
            return;
        }
        // Tablets skip the swipe tutorial, matching the tablet early return in startFirstGuide;
        // the tutorial is told to start on init and chains to onTutorialDone.
        if (!DeviceFlags.isTablet && !Prefs.isSwipeTutorialSeen()) {
            SwipeTutorial swipeTutorial = new SwipeTutorial(GuideController.this);
            swipeTutorial.shouldStartOnInit = true;
            swipeTutorial.finishEvent.add(GuideController.this.onTutorialDone);
            startGuide(swipeTutorial);
        }
    }
};
  /**
   * Finish listener for the swipe tutorial. It starts the inspector tutorial if that is neither
   * seen nor blocked, and otherwise the landscape discovery guide if its conditions hold.
   */
  private EventDispatcher onTutorialDone = new EventDispatcher<LocationGuide>() {
      @Override
      public void onEvent(LocationGuide guide) {
          boolean disposed = guide.disposed;
          guide.dispose();
          if (disposed) {
              return;
          }
          if (!Prefs.isInspectorTutorialSeen() && !TutorialSettings.isTutorialBlocked()) {
              // Guards against a second inspector tutorial when startFirstGuide already started
              // one.
              if (inspectorStarted) {
                  Logger.warn("Inspector Turorial was already started");
                  return;
              }
              inspectorStarted = true;
              InspectorGuide inspectorGuide = new InspectorGuide(GuideController.this);
              inspectorGuide.finishEvent.add(GuideController.this.onInspectorDone);
              startGuide(inspectorGuide);
              return;
          }
          if (!Prefs.isLandscapeDiscoverySeen() && !Prefs.isFirstLaunchDone()) {
              LandscapeDiscoveryGuide landscapeDiscoveryGuide = new LandscapeDiscoveryGuide(GuideController.this);
              startGuide(landscapeDiscoveryGuide);
          }
      }
  };
  /**
   * Works on currentGuide rather than the event argument. A null slot means the guide was already
   * dismissed, so nothing follows. Otherwise it disposes the guide, clears the slot, and may start
   * landscape discovery.
   */
  private EventDispatcher onInspectorDone = new EventDispatcher<LocationGuide>() {
      @Override
      public void onEvent(LocationGuide e) {
          if (currentGuide == null) {
              Logger.error("Inspector tutorial was interrupted");
              return;
          }
          LocationGuide inspectorGuide = currentGuide;
          boolean disposed = inspectorGuide.disposed;
          currentGuide.dispose();
          currentGuide = null;
          if (disposed) {
              return;
          }
          if (!Prefs.isLandscapeDiscoverySeen() && !Prefs.isFirstLaunchDone()) {
              LandscapeDiscoveryGuide landscapeDiscoveryGuide = new LandscapeDiscoveryGuide(GuideController.this);
              startGuide(landscapeDiscoveryGuide);
          }
      }
  };

  public GuideController(MainFragment host) {
    this.host = host;
  }

  /**
   * Called when OK is pressed; only the checkbox is read, and its checked state is stored as the
   * show-again preference.
   */
  private static void prefSaveShowAgain(CheckBox checkBox, DialogInterface dialog, int which) {
    Prefs.setShowAgain(checkBox.isChecked());
  }

  private void openUrl(String url, DialogInterface dialog, int which) {
    IntentLauncher.openUrl(url);
  }

  private void onUpdateConfirmed(DialogInterface dialog, int which) {
    host.openRatePage();
  }

  /**
   * Returns true only when it started the ocean NewLandscapeOffer, so the caller stops its chain.
   * Example: a last version code of 1040 with the name not dismissed starts the offer; a code of
   * 1046 returns false.
   */
  private boolean showOceanPromoIfNeeded() {
    String landscapeId = "com.yowindow.ocean";
    String name = landscapeId + "-update";
    // The promo stops once the "<landscapeId>-update" name is marked dismissed in GuideOptions.
    boolean notificationWanted = !GuideOptions.isDismissed(name) && Prefs.getLastVersionCode() <= 1045;

    if (notificationWanted) {
      NewLandscapeOffer guide = new NewLandscapeOffer(this, "com.yowindow.ocean", R.drawable.ocean_promo_512);
      guide.setCaptionText(RtlConfig.translate("Updated"));
      guide.setTitle(RtlConfig.translate(LandscapeInfoCollection.get(landscapeId).getManifest().getName()) + " - " + RtlConfig.translate("Updated"));
      guide.setSummary("🐳⛵🛳️ " + RtlConfig.translate("Fish and ships"));
      // Passes the "-update" suffixed name, the same key checked with isDismissed above.
      guide.setLandscapeName(name);
      startGuide(guide);
      return true;
    }
    return false;
  }

  /**
   * Builds the warning dialog on the host activity with a show-again checkbox. The dialog is
   * cancelable, so closing it with back skips the OK handler and leaves the preference unchanged.
   */
  private void showExternalStorageWarning() {
    AlertDialog.Builder builder;
    Context context = host.getLifecycleActivity();
    CheckBox checkBox;
    View checkBoxView = View.inflate(context, R.layout.alert_check_box, null);
    checkBox = checkBoxView.findViewById(R.id.alert_checkbox);
    // Pre-checked, so pressing OK without touching the box stores true.
    checkBox.setChecked(true);
    checkBox.setText(RtlConfig.translate("Show again"));

    builder = new AlertDialog.Builder(host.getLifecycleActivity());
    String title = RtlConfig.translate("YoWindow installed on an external storage.");
    builder.setMessage(RtlConfig.translate("WARNING: YoWindow Wallpaper and Widgets may NOT be available when YoWindow is installed on an external storage (SD card)."))
            .setView(checkBoxView)
            .setCancelable(true)
            .setTitle(title)
            .setPositiveButton("OK", (dialog, which) -> prefSaveShowAgain(checkBox, dialog, which));
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Disposes rather than cancels, and empties the slot so that a later startGuide has nothing to
   * cancel.
   */
  public void dismissCurrentGuide() {
    if (this.currentGuide != null) {
      LocationGuide guide = this.currentGuide;
      guide.dispose();
      this.currentGuide = null;
    }
  }

  public LocationGuide getCurrentGuide() {
    return currentGuide;
  }

  public MainFragment getHost() {
    return host;
  }

  /**
   * Lets a guide free the slot only while it still owns it. A stale guide that finishes after a
   * newer one started cannot clear the newer one.
   */
  void clearGuideIfCurrent(LocationGuide guide) {
    if (currentGuide != guide) return;
    currentGuide = null;
  }

  /**
   * Icon dialog whose Open button hands the url to IntentLauncher.openUrl.
   */
  public void showOpenDialog(String title, String message, String url) {

    AlertDialog.Builder builder = new AlertDialog.Builder(host.getLifecycleActivity());
    builder.setTitle(title).setMessage(message).setCancelable(true)
            .setIcon(R.mipmap.ic_launcher)
            .setPositiveButton(RtlConfig.translate("Open"), (dialog, which) -> openUrl(url, dialog, which));
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Update button routes to host.openRatePage.
   */
  public void showUpdateDialog(String title) {
    String message = RtlConfig.translate("You need to update YoWindow");

    AlertDialog.Builder builder = new AlertDialog.Builder(host.getLifecycleActivity());
    builder.setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher)
            .setTitle(title)
            .setPositiveButton(RtlConfig.translate("Update"), (dialog, which) -> onUpdateConfirmed(dialog, which));
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Priority chain: each branch starts exactly one guide and returns, so earlier checks shadow
   * later ones. Nothing starts while the first launch is not done.
   */
  public void startFirstGuide() {
      if (firstGuideStarted) {
          throw new IllegalStateException("startFirstGuide() called for the second time");
      }
      firstGuideStarted = true;
      if (!Prefs.isFirstLaunchDone()) {
          return;
      }
      YoHost yoHost = YoHost.getInstance();
      LocationManager locationManager = yoHost.getModel().getLocationManager();
      // Without a fixed home, the location search guide runs first, and its finish leads to the
      // swipe tutorial through onWelcomeDone.
      if (locationManager.getFixedHomeId() == null) {
          InitialLocationSearchGuide homeSetupGuide = new InitialLocationSearchGuide(this);
          homeSetupGuide.finishEvent.add(onWelcomeDone);
          startGuide(homeSetupGuide);
          return;
      }
      // Every later guide, including the LandscapeGuide fallback, is phone-only because tablets
      // return here.
      if (DeviceFlags.isTablet) {
          return;
      }
      if (!Prefs.isSwipeTutorialSeen()) {
          SwipeTutorial swipeTutorial = new SwipeTutorial(this);
          swipeTutorial.finishEvent.add(onTutorialDone);
          startGuide(swipeTutorial);
          return;
      }
      // Non-premium users who have not seen the landscape tutorial get it in swipe-down mode, made
      // visible before start.
      if (!PremiumUtil.isPremiumUser() && !Prefs.isLandscapeTutorialSeen()) {
          LandscapeGuide guide = new LandscapeGuide(this);
          guide.setMode(TutorialHudSwipeController.MODE_SWIPE_DOWN);
          guide.visible = true;
          startGuide(guide);
          return;
      }
      if (!Prefs.isInspectorTutorialSeen() && !TutorialSettings.isTutorialBlocked()) {
          if (inspectorStarted) {
              Logger.warn("Inspector Tutorial was already started");
              return;
          }
          inspectorStarted = true;
          InspectorGuide guide = new InspectorGuide(this);
          guide.finishEvent.add(onInspectorDone);
          startGuide(guide);
          return;
      }
      // The consent dialog needs the remote flag and a controller that reports consent is
      // required. This branch does not return, so a guide below may start alongside it.
      if (yoHost.getRemoteConfig().getBooleanParameter("support_gdpr")) {
          GdprController consent = host.getAppController().getGdprController();
          if (consent != null && consent.isConsentRequired()) {consent.showConsent(host);}
      }
      // The home location's time zone gives the local time used for the notable-date check.
      String homeId = locationManager.resolveHomeId();
      LocationInfo locationInfo = LocationInfoCollection.get(homeId);
      String timeZoneId = locationInfo.getTimeZone();
      long now = TimeUtil.getLocalTime(timeZoneId);
      boolean isNotableDate = locationInfo.isNotableDate(now, 4);
      boolean shouldNotify = isNotableDate && Prefs.isNotableDateEnabled();
      // Shown only when the date is notable and the user has the notable-date preference on.
      if (shouldNotify) {
          // The egg hunt dialog is shown on a notable date only when no sale is on.
          if (!(yoHost.getRemoteConfig().getSaleEndTime() > 0 && YoModel.INSTANCE.getLicenseManager().isFree())) {
              EggHuntDialog eggDialogCard = new EggHuntDialog(this);
              startGuide(eggDialogCard);
              return;
          }
      }

      // New landscapes for the home location are shown only if notifications are possible.
      // Otherwise all are marked notified, so they are not offered again.
      boolean newLandscapesWaiting = LocationLandscapeUtil.findLandscapesToNotifyAbout(homeId).length != 0;
      if (newLandscapesWaiting) {
          if (NotificationUtil.canNotify()) {
              NewLandscapesGuide guide = new NewLandscapesGuide(this);
              startGuide(guide);
              return;
          } else {
              LocationLandscapeUtil.markAllLandscapesNotified(homeId);
          }
      }
      // Same pattern for the stored pending flag, which is cleared when notifications are not
      // possible.
      boolean pending = Prefs.getBooleanFlag("new_landscapes_notification_pending", false);
      if (pending) {
          if (NotificationUtil.canNotify()) {
              NewLandscapesGuide guide = new NewLandscapesGuide(this);
              guide.showDialog = true;
              startGuide(guide);
              return;
          } else {
              Prefs.setBooleanFlag("new_landscapes_notification_pending", false);
          }
      }
      if (!Prefs.isLandscapeDiscoverySeen() && !Prefs.isFirstLaunchDone()) {
          LandscapeDiscoveryGuide landscapeDiscoveryGuide = new LandscapeDiscoveryGuide(this);
          startGuide(landscapeDiscoveryGuide);
          return;
      }
      // The storage state is logged to Analytics each time the chain gets this far, before and
      // regardless of the warning preference.
      boolean onExternalStorage = IntentLauncher.isOnExternalStorage(host.getContext());
      Map<String, String> action = new HashMap<>();
      action.put("action", Boolean.toString(onExternalStorage));
      Analytics.logEvent("externalStorage", action);
      if (Prefs.isExternalStorageWarningEnabled() && onExternalStorage) {
          ExternalStorageGuide guide = new ExternalStorageGuide(this);
          startGuide(guide);
          return;
      }
      // && binds tighter than ||, so this reads (rate allowed && photo due) || landscape tutorial
      // seen || feedback due || (launch count < 15 && not debug). Example: a user who has seen the
      // landscape tutorial always enters. If the whole condition is false, the chain drops to the
      // LandscapeGuide fallback at the end.
      if (Prefs.isRatePromptAllowed() && Prefs.isPhotoPromptDue() || Prefs.isLandscapeTutorialSeen() || Prefs.isFeedbackDue() || Prefs.getLaunchCount() < 15 && !BuildConfig.debug) {
          long time = TimeUtil.getCurrentTime();
          long start = SessionTimer.getStartTime();
          // started less than a minute ago
          boolean lately = !TimeUtil.isUnset(start) && time - start < 60000;
          // The store guide needs store linking allowed, the guide enabled, a free license, at
          // least 25 launches and a session older than a minute. Example: launch 30 with the
          // session started 90000 ms ago qualifies; 30000 ms ago does not.
          if (!YoModel.avoidStoreLinking && GuideOptions.isStoreGuideEnabled() && YoModel.isFree() && Prefs.getLaunchCount() >= 25 && !lately) {
              StoreGuide guide = new StoreGuide(host, this);
              startGuide(guide);
              return;
          } else if (showOceanPromoIfNeeded()) {
              return;
          }
          // The photo landscape step needs a scheduled due count (-1 means none), enough launches,
          // and daylight at the home location now.
          boolean isDaylight = locationInfo.isDaylight(TimeUtil.getCurrentTime());
          if (!Prefs.isPhotoLandscapeEnabled()) {
              long time2 = GuideOptions.getDueLaunchCount("photoLandscape");
              if (time2 != -1 && Prefs.getLaunchCount() >= time2 && isDaylight) {
                  PhotoLandscapeStep guide = new PhotoLandscapeStep(this);
                  startGuide(guide);
                  return;
              }
          }
          // Same test that suppresses the egg hunt dialog above.
          boolean isSaleActive = yoHost.getRemoteConfig().getSaleEndTime() > 0 && YoModel.INSTANCE.getLicenseManager().isFree();
          if (isSaleActive) {
              long time3 = TimeUtil.getCurrentTime();
              long cycleStart = GuideOptions.getSaleCycleStart();
              // restart the sale cycle every 30 days
              if ((cycleStart == 0) || cycleStart + 2592000000L < time3) {
                  GuideOptions.setSaleCycleStart(time3);
                  GuideOptions.setCounter("sale", 0);
                  GuideOptions.setDueAfterLaunches("sale", 4);
              }
              // -1 means nothing is scheduled; otherwise the dialog shows once the launch count
              // reaches the due value.
              long time4 = GuideOptions.getDueLaunchCount("sale");
              if (time4 != -1 && Prefs.getLaunchCount() >= time4) {
                  SaleDialogCard guide = new SaleDialogCard(this);
                  startGuide(guide);
                  return;
              }
          }
          if (LocationPermissionStep.shouldShowBackgroundLocation(host.getLifecycleActivity())) {
              LocationPermissionStep guide = new LocationPermissionStep(this);
              startGuide(guide);
              return;
          }
          if (AlarmClockGuide.shouldShowReminder(host.getContext())) {
              LocationGuide guide = new AlarmClockGuide(this);
              startGuide(guide);
              return;
          }
          long dueDate = GuideOptions.getDueLaunchCount("temperatureNotificationMissing");
          if (NotificationPromo.isNotificationMissing() && dueDate != -1 && Prefs.getLaunchCount() >= dueDate) {
              NotificationPromo guide = new NotificationPromo(this);
              startGuide(guide);
              return;
          }
          // Offered whenever the app cannot schedule exact alarms; made visible before start.
          if (!IntentLauncher.canScheduleExactAlarms(host.requireContext())) {
              ExactAlarmPromo guide = new ExactAlarmPromo(this);
              guide.visible = true;
              LocationGuide finalGuide2 = guide;
              startGuide(finalGuide2);
              return;
          }
          if (MigrationStep.shouldShowMigration(host.getLifecycleActivity())) {
              MigrationStep migrationGuide = new MigrationStep(this);
              startGuide(migrationGuide);
              return;
          }
          // The flexible update guide needs the host to have an update controller.
          if (host.getAppUpdateController() != null && FlexibleUpdateGuide.needUpdate()) {
              FlexibleUpdateGuide flexibleUpdateGuide = new FlexibleUpdateGuide(this);
              startGuide(flexibleUpdateGuide);
              return;
          }
          if (Prefs.getLastVersionCode() < 1078 && !GuideOptions.isOpenAnyLandscapeOfferShown()) {
              OpenAnyLandscapeOffer guide = new OpenAnyLandscapeOffer(this);
              startGuide(guide);
              return;
          }
          if (!GuideOptions.isShown("reportWeatherButton")) {
              WeatherButtonGuide guide = new WeatherButtonGuide(this);
              startGuide(guide);
              return;
          }

          // Once inside the block, no matching check means no guide this launch; the fallback
          // below is not reached.
          return;
      }
      LandscapeGuide landscapeGuide = new LandscapeGuide(this);
      startGuide(landscapeGuide);
  }

    /**
     * Only one guide may run: any previous one is logged and cancelled. The new guide is stored
     * before start(), so callbacks made during start already see it as current.
     */
    public void startGuide(LocationGuide guide) {
        Logger.debug("GuideController", "startGuide: %s", guide);
        if (currentGuide != null) {
            Logger.error("startGuide(), myCurrentGuide is not null, value=" + currentGuide + ", cancelled");
            currentGuide.cancel();
        }
        currentGuide = guide;
        guide.start();
    }

    /**
     * Runs the touch inspector tutorial and dismisses itself when that tutorial signals
     * completion. The static instance tracks the live guide, and a second construction only logs a
     * warning and replaces it.
     */
    public static class InspectorGuide extends TimedPromo {
        private static InspectorGuide instance;
        private EventDispatcher inspectorListener = new EventDispatcher<Event>() {
            // Runs on the main thread after completion; it skips a guide already disposed or
            // finished so that dismiss is not repeated.
            private Unit runCheck() {
                if (disposed) return null;
                if (isFinished()) return null;
                dismiss();
                return null;
            }

            @Override
            public void onEvent(Event event) {
                // The listener unsubscribes first; a finished guide then ignores the signal.
                getApp().getController().getInspectorTutorial().completedSignal.remove(this);
                if (isFinished()) return;
                Platform.getInstance().getMainThread().post(() -> runCheck());
            }
        };

        public InspectorGuide(GuideController guideController) {
            super(guideController);
            if (instance != null) {
                Logger.warn("ourInstance is not null");
            }
            instance = this;
        }

        /**
         * Runs via the thread controller. It subscribes before calling start() so that a
         * completion fired during start is not missed, and it does nothing if the guide finished
         * first.
         */
        private Unit subscribeInspector() {
            if (isFinished()) return null;
            TouchInspectorTutorial inspector = getApp().getController().getInspectorTutorial();
            inspector.completedSignal.add(inspectorListener);
            inspector.start();
            return null;
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            TouchInspectorTutorial inspector = getApp().getController().getInspectorTutorial();
            // Unsubscribes on the thread controller, the same route used to subscribe, and drops
            // the static instance.
            getApp().getThreadController().submit(() -> inspector.completedSignal.remove(inspectorListener));
            instance = null;
        }

        @Override
        protected void onLaunch() {
            getApp().getThreadController().submit(() -> subscribeInspector());
        }
    }

    /**
     * Shows the storage dialog and dismisses itself at once, freeing the guide slot while the
     * dialog stays open.
     */
    private class ExternalStorageGuide extends TimedPromo {
        public ExternalStorageGuide(GuideController guideController) {
            super(guideController);
        }

        @Override
        protected void onLaunch() {
            GuideController.this.showExternalStorageWarning();
            dismiss();
        }
    }

    /**
     * Opens the host's rating controller and dismisses itself right away; the static instance is
     * cleared in onFinish.
     */
    public static class StoreGuide extends TimedPromo {
        private static StoreGuide instance;
        private final MainFragment host;

        public StoreGuide(MainFragment host, GuideController guideController) {
            super(guideController);
            if (instance != null) {
                Logger.warn("ourInstance is not null");
            }
            instance = this;
            this.host = host;
        }

        @Override
        protected void onFinish() {
            super.onFinish();
            instance = null;
        }

        @Override
        protected void onLaunch() {
            host.getRatingController().show();
            dismiss();
        }
    }

  public void dispose() {
    dismissCurrentGuide();
  }
}
