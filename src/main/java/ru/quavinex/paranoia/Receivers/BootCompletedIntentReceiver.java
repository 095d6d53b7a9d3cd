/*
 * Restores the app's protections after the device boots. It reads the saved access level and lock
 * flags from PARANOIA_PREFERENCE. If Tools.checkDeviceAdministration returns false, it sets the
 * camera policy through DevicePolicyManager, then starts or stops MonitoringService and
 * WatcherService to match.
 */
package ru.quavinex.paranoia.Receivers;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ru.quavinex.paranoia.Services.MonitoringService;
import ru.quavinex.paranoia.Services.WatcherService;
import ru.quavinex.paranoia.Utils.IntentManager;
import ru.quavinex.paranoia.Utils.Tools;

/**
 * Acts only on the boot-completed action; the preferences and services are read before the action
 * is checked.
 */
public class BootCompletedIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = context.getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);
        // Tools.unionState turns the saved preferences into one access level, which is compared
        // against Tools.THEME_UNSAFE below.
        int AccessLevel = Tools.unionState(sp);
        DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Names this app's AdminReceiver as the admin component that sets the camera policy.
        ComponentName mAdminName = new ComponentName(context, AdminReceiver.class);

        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            // One of the two services is started on every boot, before the access level is looked
            // at; the branches below may stop it or start it again.
            if(sp.getBoolean("isMicWatcherEnabled", false)){
                context.startService(new Intent(context, MonitoringService.class));
            }
            else {
                context.startService(new Intent(context, WatcherService.class));
            }


            // In the unsafe level the camera is enabled again and both services are stopped.
            if (AccessLevel == Tools.THEME_UNSAFE) {
                // The camera policy is changed only when Tools.checkDeviceAdministration returns
                // false.
                if(!Tools.checkDeviceAdministration(context,sp,mDPM)) {
                    mDPM.setCameraDisabled(mAdminName, false);
                }
                // These stops come after the startService calls above, so the service just started
                // on boot ends up stopped.
                IntentManager.stopWatcherService(context);
                IntentManager.stopMonitoringService(context);
            } else {
                if(!Tools.checkDeviceAdministration(context,sp,mDPM)) {
                    // The saved isCamLocked flag decides whether the camera is disabled or
                    // enabled.
                    if(sp.getBoolean("isCamLocked", false))
                        mDPM.setCameraDisabled(mAdminName, true);
                    else
                        mDPM.setCameraDisabled(mAdminName, false);
                }

                    // If the watcher flag is set, MonitoringService is started even when the mic
                    // is not locked. WatcherService starts only when isMicLocked is set and the
                    // watcher flag is off. Starting a service that is already running just
                    // delivers another onStartCommand.
                    if (sp.getBoolean("isMicWatcherEnabled", false)) {
                        context.startService(new Intent(context, MonitoringService.class));
                    } else if (sp.getBoolean("isMicLocked", false)) {
                        context.startService(new Intent(context, WatcherService.class));
                    }

            }
        }
    }

}
