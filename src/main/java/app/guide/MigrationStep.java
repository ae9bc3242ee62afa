/*
 * Offers the storage migration wizard and, if the user agrees, starts a StorageMigrationTask after
 * the step finishes. shouldShowMigration gates launches with a 24-hour throttle and stored flags.
 * onLaunch records the prompt time, the wizard's finish event stores whether to ask again, and
 * onStop disposes a wizard left open by cancellation.
 */
package app.guide;

import android.content.Context;
import android.os.Build;

import wizard.StorageWizard;

import java.io.File;

import settings.Prefs;

import rs.lib.mp.event.EventDispatcher;

import time.TimeUtil;

import options.AppOptions;

import migration.StorageMigrationTask;

import util.StringUtil;

import c6.IntentLauncher;

public class MigrationStep extends TimedPromo {

  private StorageWizard wizard;

  private EventDispatcher<StorageWizard.Result> wizardListener = new EventDispatcher<StorageWizard.Result>() {
    @Override
    public void onEvent(StorageWizard.Result event) {
      // The ask-again answer is stored before the field is cleared; a cancelled step neither
      // finishes nor migrates.
      AppOptions.migrationPrompt.setEnabled(wizard.shouldAskAgain());
      wizard = null;
      if (isCancelled) {
        return;
      }
      finish();
      // Migration starts only after finish() and only for an OK result.
      if (StorageWizard.Result.OK.equals(event)) {
        startMigrationTask();
      }
    }
  };

  public MigrationStep(GuideController controller) {
    super(controller);
  }

  private void startMigrationTask() {
    StorageMigrationTask task = new StorageMigrationTask();
    task.start();
  }

  public static boolean shouldShowMigration(Context context) {
    if (Build.VERSION.SDK_INT < 29) {
      return false;
    }
    if (!AppOptions.migrationPrompt.isEnabled()) {
      return false;
    }
    // A completed migration suppresses the prompt whatever the other options say.
    Boolean storageIcon = Prefs.getBoolean("migration_complete", false);
    if (storageIcon) {
      return false;
    }

    long now = TimeUtil.getCurrentTime();
    long lastTime = AppOptions.migrationPrompt.getLastTime();
    // 86400000 ms is 24 hours; an unset last time skips this check.
    if (!TimeUtil.isUnset(lastTime) && (now - lastTime) < 86400000L) {
      return false;
    }

    if (!IntentLauncher.hasPermission(context, "android.permission.READ_EXTERNAL_STORAGE")) {
      return false;
    }

    // Once migration is not required, prompting is switched off so later checks stop at the
    // enabled test.
    if (!StorageMigrationTask.isRequired(context)) {
      AppOptions.migrationPrompt.setEnabled(false);
      return false;
    }

    return true;
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (this.isCancelled && this.wizard != null) {
      this.wizard.dispose();
      this.wizard = null;
    }
  }

  @Override
  protected void onLaunch() {
    // Launch expects no wizard left from an earlier run.
    StringUtil.assertNull(this.wizard, "Wizard NOT null");
    this.wizard = new StorageWizard(this.controller.getHost(), this.controller.getHost().getPermissionController());
    this.wizard.onFinish.once(this.wizardListener);
    this.wizard.start(StorageWizard.Mode.MIGRATION);
    AppOptions.migrationPrompt.setLastTime(TimeUtil.getCurrentTime());
  }
}
