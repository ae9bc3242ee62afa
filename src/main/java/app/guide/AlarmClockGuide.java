/*
 * Reminds the user, on Android 10 and later, that alarms may not ring, using an alert dialog that
 * leads to the alarm settings. shouldShowReminder decides whether the reminder is due from the
 * saved alarms, two permission checks and a stored reminder timestamp. onLaunch records the time
 * before showing the dialog, and dismissing the dialog in any way completes the guide. buildDialog
 * is public and static, so the same dialog can also be built outside the guide, with or without a
 * Skip button.
 */
package app.guide;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import c6.IntentLauncher;

import alarm.AlarmProvider;

import settings.Prefs;

import time.TimeUtil;

import yo.app.R;

import locale.RtlConfig;

public class AlarmClockGuide extends TimedPromo {

    public AlarmClockGuide(GuideController controller) {
        super(controller);
    }

    /**
     * Skip does nothing itself: the AlertDialog closes after any button press, and the dismiss
     * listener then completes the guide.
     */
    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    private static void openAlarmSettings(Activity activity, DialogInterface dialog, int which) {
        IntentLauncher.launchAlarmSettings(activity);
    }

    private void onDismissed(DialogInterface di) {
        complete();
    }

    public static boolean shouldShowReminder(Context context) {
        if (Build.VERSION.SDK_INT < 29) return false;
        // An empty alarm list means there is nothing to ring, so no reminder is due whatever the
        // permissions are.
        boolean hasAlarms = AlarmProvider.query(context.getContentResolver(), null, null, null).size() != 0;
        if (!hasAlarms) return false;
        boolean canSchedule = IntentLauncher.canScheduleExactAlarms(context);
        boolean hasPermission = IntentLauncher.hasPermission(context, "alarms");
        // When both checks pass the stored time is reset to 0, so if the permission is lost later,
        // now - 0 is far over a day and the reminder is due at once.
        if (canSchedule && hasPermission) {
            // no need to show reminder because of permission is granted
            Prefs.alarmReminderTime.setValue(0L);
            return false;
        }
        long now = TimeUtil.now();
        long lastReminder = Prefs.alarmReminderTime.getValue();
        // Due if the last reminder fell on an earlier day or at least 86,400,000 ms (24 hours)
        // ago; for example, a reminder at 23:00 is due again just after midnight.
        return TimeUtil.isBeforeToday(lastReminder) || now - lastReminder >= 24 * 60 * 60 * 1000;
    }

    private void showDialog() {
        AlertDialog.Builder builder = buildDialog(controller.getHost().getLifecycleActivity(), true);
        builder.setOnDismissListener((dialog) -> onDismissed(dialog));
        builder.create().show();
    }

    @TargetApi(29)
    public static AlertDialog.Builder buildDialog(Activity context, boolean skipButton) {
        String title = RtlConfig.translate("Alarm Clock");
        String message = RtlConfig.translate("Alarm Clock is not able to ring.") + " " + RtlConfig.translate("Please, enable \"Alarm Clock\" notification");
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setTitle(title);
        builder.setIcon(R.drawable.ic_alarm_gray600_24dp);
        builder.setCancelable(true);

        if (skipButton) {
            builder.setNegativeButton(RtlConfig.translate("Skip"), AlarmClockGuide::ignoreClick);
        }
        builder.setPositiveButton(RtlConfig.format("Open {0}", RtlConfig.getAppName()), (dialog, which) -> openAlarmSettings(context, dialog, which));
        return builder;
    }

    @Override
    protected void onLaunch() {
        long now = TimeUtil.now();
        // The time is stored before the dialog appears, so shouldShowReminder reports nothing due
        // for the next 24 hours whether the user skips, opens settings or cancels.
        Prefs.alarmReminderTime.setValue(now);
        showDialog();
    }

}
