/*
 * Runs in-app app updates through the AppUpdater taken from the host's app components, and reports
 * the outcome to the user and to analytics. An update starts from startUpdateSession, which checks
 * availability and the allowed update type, or from setFinishCallback, which may only show a
 * "downloaded" snackbar or relaunch a type-1 flow. Both paths run an update-info task and then
 * call startUpdateFlow. startUpdateFlow saves the type and info, subscribes installStateListener
 * and launches the flow with request code 18. onUpdateComplete later takes the result code, clears
 * the saved state and notifies the pending error callback. The host fragment must stay attached
 * until dispose.
 */
package app.landscape.organizer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import d6.AppUpdater;
import d6.UpdateInfo;
import d6.UpdateInfoTask;

import app.core.YoHost;

import common.Analytics;

import rs.lib.mp.RsError;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.task.Task2;
import rs.lib.mp.task.TaskEvent;

import yo.app.R;
import platform.Logger;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;
import locale.RtlConfig;

/**
 * Controls app update
 */
public class AppUpdateController {
    /**
     * Gets null when the flow ends with RESULT_OK and an RsError otherwise; each path that calls
     * it also clears the field, so a session reports at most once.
     */
    public interface UpdateErrorCallback {
        void onError(RsError error);
    }

    private MainFragment host;
    /**
     * -1 means no flow is running. startUpdateFlow sets it, and onUpdateComplete or install-state
     * event 5 resets it.
     */
    private int updateType = -1;
    private UpdateInfo updateInfo;
    private UpdateErrorCallback errorCallback;

    private final AppUpdater appUpdateManager;

    /**
     * Subscribed in startUpdateFlow. It handles events 5 (error and reset), 11 (snackbar) and 20
     * (unsubscribe), and ignores every other code.
     */
    private EventDispatcher<Integer> installStateListener = new EventDispatcher<Integer>() {
        @Override
        public void onEvent(Integer event) {
            // Clears the callback, type and info together so that a later startUpdateSession
            // begins without stale state.
            if (event == 5) {
                if (errorCallback != null) {
                    errorCallback.onError(new RsError("error", RtlConfig.translate("Error")));
                }
                errorCallback = null;
                updateType = -1;
                updateInfo = null;
            }

            if (event == 11) {
                showUpdateDownloadedSnackbar();
            }

            if (event == 20) {
                // The listener removes itself while the signal is dispatching to it, so it gets no
                // further install-state events until startUpdateFlow adds it again.
                appUpdateManager.getInstallStateSignal().remove(this);
            }
        }
    };

    public AppUpdateController(MainFragment fragment) {
        Logger.log("AppUpdateController()");
        host = fragment;
        appUpdateManager = YoHost.getInstance().appComponents.getAppUpdater();
    }

    /**
     * A failed task is dropped with no callback or message. This path never checks
     * isUpdateTypeAllowed before forcing type 1.
     */
    private void onInfoTaskFinished(UpdateInfoTask task, TaskEvent e) {
        if (!task.isSuccess()) {
            return;
        }

        UpdateInfo info = task.getInfo();

        if (info.getInstallStatus() == 11) {
            showUpdateDownloadedSnackbar();
        }

        if (info.getAvailability() == 3) {
            startUpdateFlow(info, 1);
        }
    }

    public void dispose() {
        Logger.log("AppUpdateController.dispose()");
        host = null;
        appUpdateManager.dispose();
    }

    /**
     * Starts an info request. Its result goes only to onInfoTaskFinished, so this call can at most
     * show the snackbar or start a type-1 flow.
     */
    void setFinishCallback() {
        UpdateInfoTask task = appUpdateManager.requestUpdateInfo();
        task.onFinishCallback = (TaskEvent e) -> onInfoTaskFinished(task, e);
        task.start();
    }

    /**
     * Handles the result of a flow started by startUpdateFlow. host must not be null here, because
     * its activity is used for the toasts.
     */
    void onUpdateComplete(int resultCode) {
        Logger.log("AppUpdateController.onUpdateComplete()");

        FragmentActivity activity = host.getLifecycleActivity();

        appUpdateManager.finishUpdateFlow();

        // The values are copied before the fields are reset so that the cancel branch can relaunch
        // with the same info and type. startUpdateFlow then stores them again.
        int _updateType = updateType;
        UpdateInfo _updateInfo = updateInfo;
        updateType = -1;
        updateInfo = null;
        // Any pending callback is notified and released whatever the result code: with null on
        // RESULT_OK, otherwise with an error.
        if (errorCallback != null) {
            errorCallback.onError(resultCode == Activity.RESULT_OK ? null : new RsError("error", RtlConfig.translate("Error")));
        }
        errorCallback = null;


        if (resultCode == Activity.RESULT_OK) {
            Logger.log("ok");

            Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show();

            Analytics.logEvent("app_update_success", null);
            return;
        }


        // 1 is the in-app update failure result
        if (resultCode == 1) {
            Logger.log("ActivityResult.RESULT_IN_APP_UPDATE_FAILED");
            Analytics.logEvent("app_update_failed", null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logger.log("Activity.RESULT_CANCELED");

            Analytics.logEvent("app_update_cancelled", null);

            // Only type 1 is relaunched after a cancel. For example, a type-1 flow cancelled by
            // the user starts again at once, while any other type just ends.
            if (_updateType == 1) {
                startUpdateFlow(_updateInfo, _updateType);
            }
        } else {
            Logger.log("Unexpected resultCode=" + resultCode);
        }

        // Every result except RESULT_OK reaches this toast, including a cancel that has just
        // relaunched the flow.
        Toast.makeText(activity, "App update error, resultCode=" + resultCode, Toast.LENGTH_LONG).show();
    }

    /**
     * The callback is stored before the checks. If the info task fails, onFinish returns early and
     * the callback stays pending without being called.
     */
    public void startUpdateSession(int updateType, UpdateErrorCallback errorCallback) {
        Logger.log("AppUpdateController.startUpdateSession(), updateType=" + updateType);
        this.errorCallback = errorCallback;

        boolean isHuawei = YoModel.store == Store.HUAWEI;
        // Below API 21 this throws instead of reporting through the callback, except when the
        // store is the one checked above.
        if (!isHuawei && Build.VERSION.SDK_INT < 21) {
            throw new IllegalStateException("App update is only available starting from API 21");
        }

        UpdateInfoTask task = appUpdateManager.requestUpdateInfo();
        task.onFinishCallback = new Task2.OnFinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                if (!task.isSuccess()) {
                    return;
                }

                UpdateInfo info = task.getInfo();

                // Only availability 2 goes on to the type check. Any other value ends the session
                // through the callback.
                if (info.getAvailability() != 2) {
                    Logger.log("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + info.getAvailability());
                    AppUpdateController.this.errorCallback.onError(new RsError("error", RtlConfig.translate("Error")));
                    AppUpdateController.this.errorCallback = null;
                    return;
                }

                if (!info.isUpdateTypeAllowed(updateType)) {
                    Logger.warn("Update type is not allowed, updateType=" + updateType);
                    AppUpdateController.this.errorCallback.onError(new RsError("error", RtlConfig.translate("Error")));
                    AppUpdateController.this.errorCallback = null;
                    return;
                }

                startUpdateFlow(info, updateType);
            }
        };

        task.start();
    }

    private static void restartApp(MainFragment controller, View v) {
        controller.openRatePage();
    }

    /**
     * Static, so it needs only the fragment, not a controller instance.
     */
    public static void showUpdateDialog(MainFragment controller) {

        String title = RtlConfig.translate("Download new version!");
        String text = RtlConfig.translate("You need to update YoWindow");

        AlertDialog.Builder builder = new AlertDialog.Builder(controller.getLifecycleActivity());
        builder.setMessage(text).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title)
                .setPositiveButton(RtlConfig.translate("Update"), null /*listener*/);


        // Overrides the setCancelable(true) in the chain above, so back presses and outside taps
        // do not close the dialog.
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();

        // The listener is set after show() because AlertDialog.getButton returns null until the
        // dialog is created. Because it is set on the button itself, clicking opens the rate page
        // and the dialog stays open.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> restartApp(controller, v));



    }


    /**
     * Needs an attached host whose activity contains coordinatorLayout. Its action button calls
     * completeUpdate on the updater.
     */
    private void showUpdateDownloadedSnackbar() {
        Snackbar snackbar = Snackbar.make(
                host.getLifecycleActivity().findViewById(R.id.coordinatorLayout),
                RtlConfig.translate("YoWindow update has just been downloaded."),
                Snackbar.LENGTH_INDEFINITE);

        // A NullPointerException thrown while setting the action or showing is logged, not
        // propagated.
        try {
            AppUpdateController that = this;
            snackbar.setAction(RtlConfig.translate("Restart").toUpperCase(), view -> that.completeUpdate(view));
            snackbar.show();
        }
        catch(NullPointerException e) {
            Logger.error(e);
        }
    }

    private void completeUpdate(View v) {
        appUpdateManager.completeUpdate();
    }

    /**
     * Saves the state that onUpdateComplete and installStateListener use, and subscribes the
     * listener before launching so that early install-state events are not missed.
     */
    private void startUpdateFlow(UpdateInfo info, int updateType) {
        Logger.log("AppUpdateController.startUpdateFlow(), updateType=" + updateType);

        Analytics.logEvent("app_update_start_flow", null);
        this.updateType = updateType;
        this.updateInfo = info;

        FragmentActivity activity = host.getLifecycleActivity();
        appUpdateManager.getInstallStateSignal().add(installStateListener);
        Logger.log("Before startUpdateFlowForResult()");
        appUpdateManager.startUpdateFlowForResult(info, updateType, activity, 18);
    }
}
