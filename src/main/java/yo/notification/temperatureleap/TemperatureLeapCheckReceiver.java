package yo.notification.temperatureleap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.YoHost;

import platform.Logger;

/** Woken by the background refresher's alarm; the check runs once the host model is loaded. */
public final class TemperatureLeapCheckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("TemperatureLeapCheckReceiver", "onReceive");
        YoHost.getInstance().loadModelThen(new TemperatureLeapCheckTask());
    }
}
