/*
 * When an alarm broadcast is received, logs the event and queues a RainCheckTask to run once the
 * host model has loaded.
 */
package yo.notification.rain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.YoHost;

import platform.Logger;

public final class CheckAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("RainCheckAlarmReceiver", "onReceiver");
        YoHost.getInstance().loadModelThen(new RainCheckTask());
    }

}
