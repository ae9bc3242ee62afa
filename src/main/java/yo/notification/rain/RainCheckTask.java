/*
 * Action, run after the host model loads, that asks the host's sync controller to check the rain
 * alarm.
 */
package yo.notification.rain;

import app.core.YoHost;

import m6.Action;

final class RainCheckTask implements Action {
    RainCheckTask() {
    }

    @Override
    public void run() {
        YoHost.getInstance().getSyncController().checkRainAlarm();
    }
}
