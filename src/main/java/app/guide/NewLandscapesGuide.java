/*
 * Announces newly added landscapes and then opens a landscape discovery guide for the home
 * location. With showDialog false, onLaunch opens discovery directly; otherwise it shows a dialog
 * holding a fragment whose NewLandscapeViewModel supplies the showcase groups and item picks.
 * Picking an item, tapping Try or cancelling the dialog chooses the landscape to scroll to and
 * opens discovery. Dismissing the dialog removes the fragment, unregisters from the model and
 * completes this guide, while doFinish cancels a dialog still open and tells the model whether the
 * guide was cancelled.
 */
package app.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import items.ItemGroup;
import items.LandscapeItem;

import util.ListUtil;

import app.landscape.organizer.AppViewController;
import app.core.YoHost;

import java.util.List;

import m6.Action;
import common.Analytics;
import common.BuildConfig;
import m6.ErrorReporter;

import platform.Logger;

import rs.lib.mp.event.EventDispatcher;

import util.StringUtil;

import yo.app.R;
import yo.lib.mp.model.LocationLandscapeUtil;

import locale.RtlConfig;

public class NewLandscapesGuide extends TimedPromo {
    /**
     * When set, the "No new items found" log line is suppressed.
     */
    public boolean silent;
    private NewLandscapeViewModel model;
    private Button okButton;
    public boolean showDialog = false;
    private Dialog dialog;
    /**
     * isNewLandscape and landscapeId are set just before openCollections, which passes them on as
     * the discovery scroll-to-middle flag and scroll target.
     */
    private boolean isNewLandscape;
    private String landscapeId;
    private EventDispatcher<LandscapeItem> selectionListener = new EventDispatcher<LandscapeItem>() {
        @Override
        public void onEvent(final LandscapeItem item) {
            // The dialog is dismissed first; isNewLandscape becomes true only when the picked
            // item's group, looked up among the showcase groups by id, has the id "newww".
            dialog.dismiss();
            landscapeId = item.landscapeId;
            final String groupId = item.groupId;
            ItemGroup group = ListUtil.find(model.showcaseItems.getValue(), new ListUtil.Matcher<ItemGroup>() {
                @Override
                protected boolean matches() {
                    return ((ItemGroup) element).id.equals(groupId);
                }
            });
            isNewLandscape = group.id.equals("newww");
            openCollections();
        }
    };

    private EventDispatcher<List<ItemGroup>> listListener = new EventDispatcher<List<ItemGroup>>() {
        @Override
        public void onEvent(List<ItemGroup> list) {
            if (!silent) {
                StringUtil.logIf(list.isEmpty(), "No new items found");
            }
            // An empty list closes the dialog, and its dismiss handler then completes the guide;
            // otherwise Try is shown and enabled.
            if (list.isEmpty()) {
                dialog.dismiss();
                return;
            }
            okButton.setVisibility(View.VISIBLE);
            okButton.setEnabled(true);
        }
    };


    public NewLandscapesGuide(GuideController controller) {
        super(controller);
    }

    /**
     * Try uses the model's initial landscape rather than a picked item.
     */
    private void onTryClicked(Dialog dialog, View view) {
        applySelection();
        dialog.dismiss();
    }

    /**
     * Runs after every close, including a cancel; when the guide was cancelled it returns at once
     * and leaves the fragment and model listeners in place. Clearing dialog stops doFinish from
     * cancelling a dialog that is already closed.
     */
    private void onDialogDismissed(FragmentManager fm, DialogInterface di) {
        Logger.logFormat("NewLandscapesGuide", "dialog.onDismiss(), isCancelled=%b", isCancelled);
        if (isCancelled) return;
        Fragment f = fm.findFragmentById(R.id.fragment_container);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
        model.landscapeItemEvent.remove(selectionListener);
        model.showcaseItems.remove(listListener);
        dialog = null;
        complete();
    }

    /**
     * Back or an outside tap counts as accepting: the initial landscape is opened, and Android
     * then dismisses the dialog, which runs onDialogDismissed.
     */
    private void onDialogCancelled(DialogInterface di) {
        if (isCancelled) return;
        applySelection();
    }

    private void onDialogShown(Dialog dialog, DialogInterface di) {
        Logger.log("NewLandscapesGuide, dialog.onShow()");
        if (controller.getHost().isDestroyed()) {
            ErrorReporter.report(new IllegalStateException("dialog.onShow() called after parent Activity destroyed"));
            return;
        }
        // The model is taken from the fragment in fragment_container, so that fragment must be in
        // place by the time the dialog shows.
        model = ViewModelProviders.of(controller.getHost().getFragmentManager().findFragmentById(R.id.fragment_container)).get(NewLandscapeViewModel.class);
        model.landscapeItemEvent.add(selectionListener);
        model.showcaseItems.add(listListener);
        List<ItemGroup> list = model.showcaseItems.getValue();
        // A null list means the items have not loaded yet, and listListener handles their arrival;
        // a loaded empty list closes the dialog straight away.
        if (list != null) {
            okButton.setEnabled(true);
            if (list.isEmpty()) {
                dialog.dismiss();
            }
        }
    }

    private void applySelection() {
        landscapeId = model.getInitialLandscapeId();
        isNewLandscape = true;
        openCollections();
    }

    private void showCollectionsDialog() {
        Logger.log("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()");
        Analytics.logEvent("new_landscapes_open_intern_notif", null);
        String title = RtlConfig.translate("New landscapes added");

        final View view = LayoutInflater.from(controller.getHost().getContext()).inflate(R.layout.new_landscapes_dialog_layout, null);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(controller.getHost().getLifecycleActivity());
        builder.setView(view).setTitle(title).setCancelable(true);
        final Dialog dialog = builder.create();
        okButton = (Button)view.findViewById(R.id.ok_button);
        // Try stays disabled until the showcase list arrives in onDialogShown or listListener.
        okButton.setEnabled(false);
        okButton.setText(RtlConfig.translate("Try"));
        okButton.setOnClickListener(v -> onTryClicked(dialog, v));

        FragmentManager fm = controller.getHost().getFragmentManager();
        // Without a FragmentManager, debug builds throw; other builds log and return without
        // showing anything and without completing the guide.
        if (fm == null) {
            if (BuildConfig.DEBUG) {
                throw new IllegalStateException("FragmentManager null in NewLandscapesGuide");
            } else {
                Logger.error("FragmentManager null in NewLandscapesGuide");
                return;
            }
        }

        dialog.setOnDismissListener(
            (di) -> onDialogDismissed(fm, di));
        dialog.setOnCancelListener(
            (di) -> onDialogCancelled(di));
        dialog.setOnShowListener(
            (di) -> onDialogShown(dialog, di));
        // The field is set before show() so the listeners and doFinish see this dialog.
        this.dialog = dialog;
        dialog.show();
    }

    private void openCollections() {
        AppViewController app = controller.getHost().getAppController();

        // If home is not the selected location, it is selected on the app's thread; the posted
        // action skips this when the guide has finished in the meantime.
        if (!"#home".equals(YoHost.getInstance().getModel().getLocationManager().getSelectedId())) {
            app.getThreadController().postAction(new Action() {
                @Override
                public void run() {
                    if (isFinished()) return;
                    app.selectLocation("#home", true);
                }
            });
        }

        // open landscape discovery
        LandscapeDiscoveryGuide discoveryGuide = new LandscapeDiscoveryGuide(controller);
        discoveryGuide.title = RtlConfig.translate("New landscapes added");
        discoveryGuide.scrollTarget = landscapeId;
        discoveryGuide.scrollToMiddle = isNewLandscape;
        // When the discovery guide reports its result, every landscape of the fixed home is marked
        // as notified.
        discoveryGuide.resultSignal.add(new EventDispatcher<Object>() {
            @Override
            public void onEvent(Object o) {
                LocationLandscapeUtil.markAllLandscapesNotified(YoHost.getInstance().getModel().getLocationManager().getFixedHomeId());
            }
        });
        discoveryGuide.visible = true;
        discoveryGuide.start();
    }

    @Override
    protected void doFinish() {
        super.doFinish();
        Logger.log("NewLandscapesGuide.doFinish(), myDialog=" + dialog);
        if (dialog != null) {
            // The show listener is cleared before cancelling, so a dialog not yet shown never
            // attaches to the model after finish; the cancel and dismiss handlers both return
            // early when isCancelled is set.
            dialog.setOnShowListener(null);
            dialog.cancel();
        }
        if (model != null) {
            model.onGuideFinish(isCancelled);
        }
    }

    @Override
    protected void doStart() {
        super.doStart();
        Logger.log("NewLandscapesGuide.doStart()");
    }

    @Override
    protected void onLaunch() {
        Logger.log("NewLandscapesGuide.launch(), this.instant=" + this.visible);
        Logger.log("log...\n" + this.log);
        // Without the dialog, discovery opens with landscapeId and isNewLandscape at their current
        // values.
        if (!showDialog) {
            openCollections();
            return;
        }
        showCollectionsDialog();
    }
}
