/*
 * Action that, when run, asks the host's background refresher to refresh.
 */
package yo.notification.temperatureleap;

import app.core.YoHost;

import m6.Action;

final class TemperatureLeapCheckTask implements Action {
    TemperatureLeapCheckTask() {
    }

    @Override
    public void run() {
        YoHost.getInstance().getBackgroundRefresher().refresh();
    }
}
