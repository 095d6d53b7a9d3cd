/*
 * Wraps startService and stopService for three services, each named by an explicit intent, so
 * callers need only a Context. Starting a service that already runs gives it another start command
 * instead of a second instance.
 */
package ru.quavinex.paranoia.Utils;

import android.content.Context;
import android.content.Intent;

import ru.quavinex.paranoia.Services.MonitoringService;
import ru.quavinex.paranoia.Services.WatcherSMSService;
import ru.quavinex.paranoia.Services.WatcherService;

/**
 * Starts and stops the protection services.
 */
public class IntentManager {

    public static void startWatcherService(Context context) {
        context.startService(new Intent(context, WatcherService.class));
    }

    public static void stopWatcherService(Context context) {
        context.stopService(new Intent(context, WatcherService.class));
    }

    public static void startMonitoringService(Context context) {
        context.startService(new Intent(context, MonitoringService.class));
    }

    public static void stopMonitoringService(Context context) {
        context.stopService(new Intent(context, MonitoringService.class));
    }

    public static void startWatcherSMSService(Context context) {
        context.startService(new Intent(context, WatcherSMSService.class));
    }

    /**
     * One stop ends the service however often it was started; WatcherSMSService's onDestroy then
     * unregisters its observer and clears its running flag.
     */
    public static void stopWatcherSMSService(Context context) {
        context.stopService(new Intent(context, WatcherSMSService.class));
    }
}
