/*
 * Abstract base for editor fragments: it loads photo data from the hosting activity, shows
 * progress, shows transient hints, and runs a save-and-close flow. Progress appears in the
 * activity's shared progress view when one exists, and in a ProgressDialog otherwise. In
 * standalone mode, saving goes saveLandscapeIfNeeded, then LandscapeSaver, then onSaveResult, then
 * an optional document migration through DataRequest, then closeEditor. Otherwise it goes
 * requestStoragePermission, then onStoragePermissionResult, then closeEditor. State is shared
 * through an activity-scoped PhotoDataViewModel whose callbacks this fragment installs in
 * onCreate. The handler, view model and DataRequest are created in onCreate, so onViewCreated and
 * the save flow depend on onCreate having run first.
 */
package app.valdero.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;

import saver.LandscapeSaver;

import toast.ToastDuration;

import state.DataChange;
import state.Message;

import holder.DataHolder;

import photo.PhotoData;

import platform.Logger;

import shared.HostSettings;

import kotlin.Unit;

import insets.InsetsHelper;

import viewmodel.PhotoDataViewModel;

import util.StringUtil;

import java.util.Map;
import java.util.Objects;

import request.DataRequest;

import result.ActivityResultDispatcher;

import migration.Migration;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import locale.RtlConfig;

import navigation.NavigationClickListener;

import livedata.EventLiveData;

import rs.lib.mp.event.EventDispatcher;

import yo.app.R;
import yo.lib.android.view.ProgressView;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.valdero.activity.ValdeRoActivity;
import yo.valdero.ui.view.TransientNotification;

public abstract class ValdeRoBaseFragment extends Fragment {
    /**
     * Set to true in onSaveInstanceState, so a recreated fragment reads restored as true in
     * onCreate.
     */
    private final static String EXTRA_RESTORED = "extra_restored";
    protected final String tag;
    /**
     * Taken from the activity in onAttach; while it is null, showProgress falls back to a
     * ProgressDialog.
     */
    private ProgressView progressContainer;
    /**
     * Hint view currently shown, or null; hideToast nulls it right away while the fade-out still
     * runs on a local reference.
     */
    private View toastView;
    /**
     * Time of the latest hint; hideToast resets it to 0, so any pending HideToastTask sees a
     * mismatch and does nothing.
     */
    private long toastShownTime;
    /**
     * Created in onCreate and disposed and nulled in onDestroy; migratePhotoDataIfNeeded and the
     * migration lookup use it in between.
     */
    private DataRequest dataRequest;
    /**
     * DataRequest publishes progress here, and the fragment's observer turns it into showProgress
     * or hideProgress through onDataChanged.
     */
    private MutableLiveData<DataChange> photoDataLiveData;
    private ProgressDialog progressDialog;
    private boolean saveOnExit;
    private boolean finishOnExit;
    private PhotoDataViewModel viewModel;
    private boolean restored;
    private Handler handler;
    /**
     * Installed as the view model's saveLandscapeCallback; it always starts a save with save set
     * to true.
     */
    private final Function0<Unit> retryAction = () -> {
        onSaveLandscapeAction();
        return null;
    };

    /**
     * Kept as a field so onDestroy can check by identity that the view model still holds this
     * listener before clearing it.
     */
    private final Function1<Message, Unit> messageListener = (Message message) -> {
        onMessage(message);
        return null;
    };

    private final Function1<Boolean, Unit> landscapeUpdateListener = (Boolean it) -> {
        onLandscapeUpdated(it);
        return null;
    };

    /**
     * Added to the view model's progressChanged dispatcher; removed while the fragment is hidden
     * and in onDestroy.
     */
    private EventDispatcher<Boolean> dataListener = this::onProgressToggle;
    private ActivityResultDispatcher activityResultDispatcher;
    /**
     * Holds at most one outstanding request; a new requestPermission call that must ask the user
     * replaces it.
     */
    private PermissionRequest pendingPermissionRequest;
    private boolean landscapeUpdated;
    private LandscapeSaver landscapeSaver;
    /**
     * Remembers the save flag across the asynchronous LandscapeSaver run, so the result subscriber
     * can pass it to onSaveResult.
     */
    private boolean pendingSave;

    /**
     * The result dispatcher and saver are built here, before any lifecycle call. The subscriber
     * reads pendingSave when the result arrives, not when it subscribes. onActivityResult forwards
     * results to the dispatcher that the saver uses.
     */
    public ValdeRoBaseFragment(String tag) {
        this.tag = tag;
        int requestCodeNumber = 11;
        activityResultDispatcher = new ActivityResultDispatcher(requestCodeNumber);
        landscapeSaver = new LandscapeSaver(this, activityResultDispatcher);
        landscapeSaver.onResult.subscribe((LandscapeSaver.Result saveResult) -> {
            onSaveResult(pendingSave, saveResult);
        });
    }

    /**
     * No-op handler; the dialog closes itself when the button is pressed.
     */
    private static void onDialogOk(DialogInterface dialog, int which) {
    }

    private static void onDialogCancel(DialogInterface dialog, int which) {
    }

    /**
     * Static, so any activity can show it without a fragment instance; the dialog cannot be
     * cancelled and offers only OK.
     */
    public static void showMemoryError(Activity activity) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setMessage(RtlConfig.localize("Not enough memory.") + "\n" + RtlConfig.localize("Editing is not available."));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", ValdeRoBaseFragment::onDialogOk);
        builder.show();
    }

    private void showToast(Message message) {
        Toast.makeText(getLifecycleActivity(), message.text, ToastDuration.toToastLength(message.duration)).show();
    }

    /**
     * Looks up a migrated document by the landscape id and points the photo data at its new Uri;
     * when the id is absent, the photo data is left unchanged. Both dataRequest and the photo data
     * must be non-null.
     */
    private void updateDocumentUriAfterMigration() {
        PhotoData photoData = getPhotoData();
        Map<String, Migration.Entry> photoDatas = dataRequest.getMigratedDocuments();
        String id = photoData.landscapeInfo.getId();
        if (!photoDatas.containsKey(id)) {
            return;
        }
        Migration.Entry entry = photoDatas.get(id);
        Uri uri = entry.document.getUri();
        Logger.info(tag, "updatePhotoDataUriAfterMigration: setting document path to %s", uri.toString());
        photoData.setUri(uri);
    }

    private void retryStoragePermission(boolean save, DialogInterface dialog, int which) {
        requestStoragePermission(save);
    }

    private Unit onSaveLandscapeAction() {
        saveLandscapeIfNeeded(true);
        return null;
    }

    private Unit onMessage(Message it) {
        showToast(it);
        return null;
    }

    /**
     * Only a true value acts: it stores the preference flag, marks the landscape updated and hides
     * progress. False is ignored. This relies on the host activity implementing PreferenceHost.
     */
    private Unit onLandscapeUpdated(Boolean it) {
        if (it) {
            getPreferenceHost().putBoolean("param_landscape_updated", true);
            setLandscapeUpdated(true);
            finishLandscapeUpdate();
        }
        return null;

    }

    /**
     * Progress driven by the view model's progressChanged dispatcher; onDataChanged handles the
     * separate DataRequest stream the same way.
     */
    private void onProgressToggle(Boolean progressON) {
        if (progressON) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    private void onDataChanged(DataChange dataChange) {
        if (dataChange.inProgress) {
            showProgress();
        } else {
            hideProgress();
        }
    }

    /**
     * Runs once per migration, because it is registered with subscribeOnce; the Uri is updated
     * before the editor closes.
     */
    private void onDocumentMigrated(boolean save, Object unused) {
        updateDocumentUriAfterMigration();
        closeEditor(save);
    }

    /**
     * Posted through the handler when data is already present, so onPhotoDataLoaded runs after
     * onViewCreated returns, the same way as when a load completes.
     */
    private void onPhotoDataReady() {
        notifyPhotoDataLoaded();
    }

    private void onPhotoRequestFinished(PhotoData photoData) {
        Logger.info(tag, "onRequestFinished");
        onPhotoDataLoaded(photoData);
    }

    /**
     * Only Result.OK counts as saved; any other result skips both migration and closing.
     */
    private void onSaveResult(boolean save, LandscapeSaver.Result saveResult) {
        boolean saved = saveResult == LandscapeSaver.Result.OK;
        migratePhotoDataIfNeeded(saved, save);
    }

    /**
     * A denial shows a dialog whose Retry asks again, so the flow repeats until the permission is
     * granted or the user cancels.
     */
    private void onStoragePermissionResult(boolean save, boolean granted) {
        if (!granted) {
            showStoragePermissionDialog(save);
        } else {
            closeEditor(save);
        }
    }

    /**
     * When no photo data is available, nothing is called and any progress already shown stays up.
     */
    private void notifyPhotoDataLoaded() {
        PhotoData photoData = getPhotoData();
        if (photoData != null) {
            onPhotoDataLoaded(photoData);
        }
    }

    /**
     * Example: saved is true and migration is needed, so the one-shot listener is registered
     * before start, and the finish is handled by onDocumentMigrated. When migration is not needed,
     * the editor closes at once. A failed save returns without closing.
     */
    private void migratePhotoDataIfNeeded(boolean saved, boolean save) {
        if (!saved) {
            return;
        }
        boolean needsMigration = Migration.needsMigration(getLifecycleActivity());
        if (needsMigration) {
            dataRequest.onFinish.subscribeOnce(unused -> {
                onDocumentMigrated(save, unused);
            });
            dataRequest.start();
        } else {
            closeEditor(save);
        }
    }

    /**
     * When the host options skip saving, the editor closes at once without LandscapeSaver.
     * Otherwise pendingSave is set before perform, so the result subscriber sees this call's flag.
     */
    private void saveLandscapeIfNeeded(boolean save) {
        if (HostSettings.options.isSaveSkipped()) {
            closeEditor(save);
        } else {
            pendingSave = save;
            landscapeSaver.perform(LandscapeSaver.Action.SAVE_LANDSCAPE);
        }
    }

    /**
     * Ends editing on the activity-scoped view model, which every fragment sharing that view model
     * observes.
     */
    private void closeEditor(boolean save) {
        viewModel.finishEditing();
    }


    /**
     * The save flag is captured in the callback and reaches onStoragePermissionResult whether the
     * answer is immediate or comes later from onRequestPermissionsResult.
     */
    private void requestStoragePermission(boolean save) {
        requestPermission((boolean granted) -> {
            onStoragePermissionResult(save, granted);
        }, "android.permission.WRITE_EXTERNAL_STORAGE", 11);
    }

    /**
     * Needs the fragment view, so it is called from onViewCreated. It makes the layout's toolbar
     * the action bar and enables the up arrow. setHasOptionsMenu makes onCreateOptionsMenu inflate
     * the menu.
     */
    private void setupToolbar() {
        Toolbar toolbar = getView().findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getLifecycleActivity();
        activity.setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(getLifecycleActivity()));
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(true);
    }

    protected boolean isSaveOnExit() {
        return saveOnExit;
    }

    protected abstract String getToolbarTitle();

    /**
     * Retry re-enters requestStoragePermission with the same save flag; Cancel does nothing
     * further and leaves the editor open.
     */
    public void showStoragePermissionDialog(final boolean save) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
        String title = RtlConfig.localize(RtlConfig.localize("New landscape"));
        builder.setMessage(RtlConfig.localize("YoWindow requires a permission to store the landscape before using it."))
                .setCancelable(true)
                .setTitle(title)
                .setNegativeButton(RtlConfig.localize("Cancel"), ValdeRoBaseFragment::onDialogCancel)
                .setPositiveButton(RtlConfig.localize("Retry"), (dialog, which) -> {
                    retryStoragePermission(save, dialog, which);
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A duration of -1 means the hint stays until hidden, because showTransientHint schedules an
     * auto-hide only for positive durations.
     */
    protected void showHint(ViewGroup viewGroup, String message) {
        boolean emphasized = false;
        long duration = -1;
        showTransientHint(viewGroup, message, emphasized, duration);
    }

    /**
     * Throws NullPointerException when there is no photo data or its landscapeInfo is null.
     */
    protected LandscapeInfo getLandscape() {
        LandscapeInfo result = getPhotoData().landscapeInfo;
        Objects.requireNonNull(result);
        return result;
    }


    protected void showHintWithDuration(ViewGroup viewGroup, String message, long duration) {
        showTransientHint(viewGroup, message, false, duration);
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Fades out any hint already shown, then reuses the group's first child or inflates and adds a
     * notification view. It returns early while detached. The fade-in is linear over 500 ms, the
     * style is chosen at the start of the animation, and the view is made visible at its end.
     * Example: hint A at t=1000 with 3000 ms, then hint B at t=2000; A's task posts 1000 but finds
     * 2000 and leaves B alone.
     */
    protected void showTransientHint(ViewGroup viewGroup, String message, boolean emphasized, long duration) {
        Logger.debug(tag, "showHint: message=%s", message);
        if (toastView != null) {
            hideToast();
        }
        Activity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        TransientNotification target;
        if (viewGroup.getChildCount() == 0) {
            LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            target = (TransientNotification) layoutInflater.inflate(R.layout.view_transient_notification, viewGroup, false);
            viewGroup.addView(target);
        } else {
            target = (TransientNotification) viewGroup.getChildAt(0);
        }
        TextView messageView = target.findViewById(R.id.message);
        messageView.setText(message);
        toastView = target;
        // The local copy shadows the field, so the listener keeps acting on this view even after
        // the field changes or is nulled.
        TransientNotification toastView = target;
        Animation fadeIn = AnimationUtils.loadAnimation(toastView.getContext(), R.anim.fade_in);
        fadeIn.setDuration(500);
        fadeIn.setInterpolator(new LinearInterpolator());
        fadeIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (emphasized) {
                    target.showHighlighted();
                } else {
                    target.showNormal();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toastView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

        });
        toastView.startAnimation(fadeIn);
        // Captured by HideToastTask so it can later tell whether this hint is still the latest
        // one.
        long toastShownTime = System.currentTimeMillis();
        this.toastShownTime = toastShownTime;
        if (duration > 0) {
            handler.postDelayed(new HideToastTask(toastShownTime), duration);
        }
    }

    /**
     * Returns null while detached or when the activity does not implement PreferenceHost.
     */
    public PreferenceHost getPreferenceHost() {
        if (getLifecycleActivity() instanceof PreferenceHost) {
            return (PreferenceHost) getLifecycleActivity();
        }
        return null;
    }

    // Hides the hint only if no newer hint has been shown since it was posted
    private class HideToastTask implements Runnable {

        private HideToastTask(long toastShownTime) {
            postedTime = toastShownTime;
        }

        @Override
        public void run() {
            // The task skips when a newer hint has replaced this one or when hideToast has already
            // run, since that run zeroes the time and nulls the view.
            if (toastShownTime != postedTime || toastView == null) {
                return;
            }
            hideToast();
        }

        private long postedTime;
    }

    /**
     * Returns null while detached or when the activity does not implement DataHolder.
     */
    protected PhotoData getPhotoData() {
        FragmentActivity activity = getLifecycleActivity();
        if (activity != null && activity instanceof DataHolder) {
            return ((DataHolder) activity).getPhotoData();
        }
        return null;
    }

    /**
     * Prefers the activity's shared progress view; the dialog is used only when onAttach found no
     * view.
     */
    protected void showProgress() {
        Logger.info(tag, "showProgress");
        if (progressContainer != null) {
            showProgressView();
        } else {
            showProgressDialog();
        }
    }

    /** The activity this fragment is attached to, or null when it is detached. */
    public FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

    protected ValdeRoActivity getValdeRoActivity() {
        return (ValdeRoActivity) getLifecycleActivity();
    }

    /**
     * At most one dialog exists; calls while one is showing do nothing. The dialog cannot be
     * cancelled, so it stays until dismissProgressDialog runs.
     */
    protected void showProgressDialog() {
        FragmentActivity activity = getLifecycleActivity();
        if (activity == null) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(RtlConfig.localize("Please wait..."));
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }

    /**
     * A detached fragment yields null, because casting null succeeds. Any other activity that does
     * not implement DataHolder raises a ClassCastException naming its class.
     */
    public synchronized DataHolder getDataHolder() {
        Object activity = getLifecycleActivity();
        try {
            return (DataHolder) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement ValdeRoDataHolder");
        }
    }

    /**
     * Shows the shared view as an indeterminate bar with the localized waiting text.
     */
    protected void showProgressView() {
        if (progressContainer == null) {
            return;
        }
        progressContainer.setVisibility(View.VISIBLE);
        final ProgressBar progressBar = progressContainer.findViewById(R.id.progress_bar);
        progressBar.setIndeterminate(true);
        final TextView text = progressContainer.findViewById(R.id.progress_text);
        text.setText(RtlConfig.localize("Please wait..."));
    }

    protected PhotoDataViewModel getViewModel() {
        return viewModel;
    }


    /**
     * Does nothing while detached or without a support action bar; the title comes from the
     * subclass.
     */
    protected void updateToolbarTitle() {
        AppCompatActivity activity = (AppCompatActivity) getLifecycleActivity();
        if (activity == null || activity.getSupportActionBar() == null) {
            return;
        }
        activity.getSupportActionBar().setTitle(getToolbarTitle());
    }

    /**
     * Returns true to consume Back while the progress view is visible. Otherwise it cancels a
     * cancellable view-model operation and returns false so Back continues.
     */
    public boolean handleBackPressed() {
        if (isProgressViewVisible()) {
            return true;
        }
        if (viewModel.isCancellable()) {
            viewModel.cancel();
        }
        return false;
    }

    public boolean isLandscapeUpdated() {
        return landscapeUpdated;
    }

    /**
     * The time is zeroed first, so any pending HideToastTask skips its run. The field is cleared
     * right away, letting a new hint start while the old one fades over 500 ms.
     */
    protected void hideToast() {
        toastShownTime = 0;
        if (toastView != null) {
            Logger.debug(tag, "hideToast");
            View toastView = this.toastView;
            Animation fadeOut = AnimationUtils.loadAnimation(this.toastView.getContext(), R.anim.fade_out);
            fadeOut.setDuration(500);
            fadeOut.setInterpolator(new LinearInterpolator());
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toastView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });
            toastView.startAnimation(fadeOut);
            this.toastView = null;
        }
    }

    /**
     * The dialog is always dismissed, even when the shared view exists, so a dialog shown earlier
     * cannot outlive the progress state.
     */
    protected void hideProgress() {
        Logger.info(tag, "hideProgress");
        if (progressContainer != null) {
            hideProgressView();
        }
        dismissProgressDialog();
    }

    protected void dismissProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        // Nulled after cancel so the next showProgressDialog builds a fresh dialog.
        progressDialog.cancel();
        progressDialog = null;
    }

    protected void hideProgressView() {
        if (progressContainer == null) {
            return;
        }
        progressContainer.setVisibility(View.GONE);
    }

    protected boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    protected boolean isProgressViewVisible() {
        return progressContainer != null && progressContainer.getVisibility() == View.VISIBLE;
    }

    public boolean isRestored() {
        return restored;
    }

    /**
     * Called from onCreate and whenever the fragment is shown again. The callbacks set here
     * replace any installed by another fragment that shares the same view model.
     */
    protected void registerDataListener() {
        viewModel.progressChanged.add(dataListener);
        viewModel.messageCallback = messageListener;
        viewModel.landscapeUpdatedCallback = landscapeUpdateListener;
        viewModel.saveLandscapeCallback = retryAction;
    }

    /**
     * Hook for subclasses, run after a landscape update; by default it only hides progress.
     */
    protected void finishLandscapeUpdate() {
        hideProgress();
    }

    protected boolean isFullScreen() {
        return false;
    }

    /**
     * Subclasses override this to use the data; the base version only hides the progress that
     * requestPhotoData showed.
     */
    public void onPhotoDataLoaded(PhotoData photoData) {
        Logger.info(tag, "onPhotoDataLoaded");
        hideProgress();
    }

    /**
     * Only fragments that report full screen apply insets; the argument decides how they are
     * applied.
     */
    public void applyWindowInsets(boolean fullScreen) {
        if (isFullScreen()) {
            InsetsHelper.apply(getLifecycleActivity(), (ViewGroup) (getLifecycleActivity()).getWindow().getDecorView(), fullScreen, false);
        }
    }

    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    /**
     * Before API 23 there are no runtime permissions, so the callback gets true at once, as it
     * does when the permission is already granted. Otherwise the request is stored and answered in
     * onRequestPermissionsResult.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestPermission(PermissionCallback callback, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT < 23) {
            callback.onResult(true);
        } else {
            int check = getLifecycleActivity().checkSelfPermission(permission);
            if (check == PackageManager.PERMISSION_GRANTED) {
                callback.onResult(true);
            } else {
                pendingPermissionRequest = new PermissionRequest(requestCode, callback, permission);
                requestPermissions(new String[]{permission}, requestCode);
            }
        }
    }

    protected void recycle() {
        Logger.debug(tag, "recycle");
    }

    /**
     * Requests data with no flags; onViewCreated calls this when requiresPhotoData is true.
     */
    public final void requestPhotoDataNow() {
        final int flags = 0;
        requestPhotoData(flags);
    }

    public abstract boolean usesPhotoDataLoader();

    /**
     * Results go to the dispatcher that LandscapeSaver was built with, so the saver can finish its
     * flow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        activityResultDispatcher.onActivityResult(requestCode, resultCode, data, null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ValdeRoActivity activity = (ValdeRoActivity) requireActivity();
        progressContainer = activity.getProgressView();
    }

    /**
     * The view model must exist before registerDataListener. The handler is made here because
     * onViewCreated posts to it. The LiveData observer is bound to the fragment lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(tag, "onCreate: state=%s", savedInstanceState);
        viewModel = ViewModelProviders.of(requireActivity()).get(PhotoDataViewModel.class);
        registerDataListener();
        handler = new Handler();
        Bundle args = getArguments();
        if (args != null) {
            saveOnExit = args.getBoolean("arg_save_on_exit", false);
            finishOnExit = args.getBoolean("arg_finish_on_exit", false);
        }
        restored = savedInstanceState != null && savedInstanceState.getBoolean(EXTRA_RESTORED, false);
        photoDataLiveData = new EventLiveData<>();
        photoDataLiveData.observe(this, this::onDataChanged);
        dataRequest = new DataRequest();
        dataRequest.setProgressData(photoDataLiveData);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.sky_eraser_forward, menu);
    }

    /**
     * Each callback is cleared only if it is still this fragment's, since another fragment may
     * have installed its own.
     */
    @Override
    public void onDestroy() {
        Logger.debug(tag, "onDestroy");
        activityResultDispatcher.dispose();
        dataRequest.dispose();
        dataRequest = null;
        viewModel.progressChanged.remove(dataListener);
        if (viewModel.messageCallback == messageListener) {
            viewModel.messageCallback = null;
        }
        if (viewModel.landscapeUpdatedCallback == landscapeUpdateListener) {
            viewModel.landscapeUpdatedCallback = null;
        }
        if (viewModel.saveLandscapeCallback == retryAction) {
            viewModel.saveLandscapeCallback = null;
        }
        super.onDestroy();
    }

    /**
     * Hides progress so no dialog or progress view outlives the fragment view.
     */
    @Override
    public void onDestroyView() {
        Logger.debug(tag, "onDestroyView");
        recycle();
        hideProgress();
        super.onDestroyView();
    }

    /**
     * While hidden, only the progress listener is removed; the message and landscape callbacks
     * stay installed. Showing the fragment again re-registers everything and refreshes the title.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        Logger.debug(tag, "onHiddenChanged: hidden=%s", hidden);
        super.onHiddenChanged(hidden);
        if (hidden) {
            viewModel.progressChanged.remove(dataListener);
        } else {
            registerDataListener();
            updateToolbarTitle();
        }
    }

    /**
     * Results that have no pending request or do not name its permission are ignored. Only
     * grantResults[0] is read, because a single permission is requested. The pending request is
     * cleared after its callback runs.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (pendingPermissionRequest == null) {
            return;
        }
        if (!StringUtil.contains(permissions, pendingPermissionRequest.permission)) {
            return;
        }
        if (pendingPermissionRequest.requestCode == requestCode) {
            boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            pendingPermissionRequest.callback.onResult(granted);
            pendingPermissionRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.info(tag, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug(tag, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_RESTORED, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info(tag, "onStart");
        updateToolbarTitle();
    }

    @Override
    public void onStop() {
        Logger.info(tag, "onStop");
        super.onStop();
    }

    /**
     * Either starts a data load, which shows progress, or posts the ready path through the
     * handler. Insets and the toolbar are set up after that.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean requiresPhotoData = requiresPhotoData();
        Logger.info(tag, "onViewCreated: requiresPhotoData=%b", requiresPhotoData);
        if (requiresPhotoData) {
            requestPhotoDataNow();
        } else {
            handler.post(this::onPhotoDataReady);
        }
        InsetsHelper.apply(getLifecycleActivity(), (ViewGroup) (getLifecycleActivity()).getWindow().getDecorView(), isFullScreen(), false);
        setupToolbar();
    }


    /**
     * Progress is shown before asking the DataHolder; the result goes through
     * onPhotoRequestFinished to onPhotoDataLoaded, which hides it.
     */
    public void requestPhotoData(final int dataFlags) {
        Logger.info(tag, "requestPhotoData");
        showProgress();
        boolean usesPhotoDataLoader = usesPhotoDataLoader();
        getDataHolder().requestPhotoData(dataFlags, usesPhotoDataLoader, (PhotoData photoData) -> {
            onPhotoRequestFinished(photoData);
        });
    }

    /**
     * A load is needed when data is missing, stale, or has no photo.
     */
    protected boolean requiresPhotoData() {
        PhotoData photoData = getPhotoData();
        return photoData == null || photoData.isStale() || photoData.photo == null;
    }

    /**
     * Standalone mode saves through LandscapeSaver; otherwise only the storage permission flow
     * runs before the editor closes.
     */
    protected void saveLandscape(boolean finishOnExit) {
        if (HostSettings.isStandalone) {
            saveLandscapeIfNeeded(finishOnExit);
        } else {
            requestStoragePermission(finishOnExit);
        }
    }

    /**
     * Holds the request code, permission and callback of the single pending permission request.
     */
    private class PermissionRequest {
        private int requestCode;
        private PermissionCallback callback;
        private final String permission;

        public PermissionRequest(int requestCode, PermissionCallback callback, String permission) {
            this.callback = callback;
            this.requestCode = requestCode;
            this.permission = permission;
        }

    }

    protected void setLandscapeUpdated(boolean landscapeUpdated) {
        this.landscapeUpdated = landscapeUpdated;
    }

    protected boolean isFinishOnExit() {
        return finishOnExit;
    }
}
