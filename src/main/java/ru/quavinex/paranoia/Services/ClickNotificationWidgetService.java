/*
 * Applies the lock preferences saved in PARANOIA_PREFERENCE to the device each time the service is
 * started, then stops itself. The mic lock starts or stops WatcherService and the watcher flag
 * starts or stops MonitoringService. The camera is disabled through DevicePolicyManager when the
 * admin component is active, Wi-Fi is set through WifiManager, and mobile data through a
 * reflective TelephonyManager call. It ends by refreshing the status notification.
 * checkDeviceAdministration returns true when the admin component is not active, and it also
 * clears isCamLocked.
 */
package ru.quavinex.paranoia.Services;

import android.app.AppOpsManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.lang.reflect.Method;

import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.Receivers.AdminReceiver;
import ru.quavinex.paranoia.Utils.IntentManager;
import ru.quavinex.paranoia.Utils.NotificationTools;
import ru.quavinex.paranoia.Utils.Tools;

/**
 * A start-only service: onBind returns null, so nothing can bind to it.
 */
public class ClickNotificationWidgetService extends Service {
    private SharedPreferences sp;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent means a sticky restart, and then no preferences are applied.
        if (intent != null) {
            sp = getSharedPreferences("PARANOIA_PREFERENCE", MODE_PRIVATE);
            handleCommand();
        }

        // stopSelf ends the service right after the work, so the sticky return value only matters
        // if the process dies before that.
        stopSelf();
        return START_STICKY;
    }

    /**
     * Reads all six flags once at the start, so isCamLocked being cleared below does not change
     * the cam value used later.
     */
    private void handleCommand() {
        Boolean mic = sp.getBoolean("isMicLocked", false);
        Boolean sms = sp.getBoolean("isSmsLocked", false);
        Boolean cam = sp.getBoolean("isCamLocked", false);
        Boolean wifi = sp.getBoolean("isWiFiLocked", false);
        Boolean lte = sp.getBoolean("isLteLocked", false);
        Boolean gps = sp.getBoolean("isGpsLocked", false);

        //Check mic state
        if(mic){
           // Uses the application context, so starting the service is not tied to this service's
           // lifetime.
           IntentManager.startWatcherService(getApplicationContext());
        }
        else {
            IntentManager.stopWatcherService(getApplicationContext());
        }
        // The watcher flag decides MonitoringService whatever the mic lock is, so both services
        // can run at once.
        if(sp.getBoolean("isMicWatcherEnabled", false))
            IntentManager.startMonitoringService(getApplicationContext());
        else
            IntentManager.stopMonitoringService(getApplicationContext());

        //Camera lock needs an active device administrator
        if(checkDeviceAdministration() ==true) {
            // Without an active admin the camera lock cannot work, so the saved flag is cleared
            // and a toast is shown if the user had asked for the lock.
            sp.edit().putBoolean("isCamLocked", false).commit();
            if(cam){
                Toast toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.admin_error), Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        else {
            //Check cam state
            DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName mAdminName = new ComponentName(getApplicationContext(), AdminReceiver.class);
            // The camera is disabled only when it is locked and the app is not whitelisted; a
            // whitelisted state enables it again.
            mDPM.setCameraDisabled(mAdminName, cam && !sp.getBoolean("in_whitelist", false));
        }


        //Check wifi state
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Captured before any change, so an unlocked Wi-Fi without auto-on stays as it was.
        int wifiState = wifiManager.getWifiState();
        // ENABLING counts as on, so a radio that is still starting up is not switched off again.
        Boolean currentWiFiState = (wifiState == WifiManager.WIFI_STATE_ENABLED ||
                wifiState == WifiManager.WIFI_STATE_ENABLING);

        // An unlocked Wi-Fi is turned on when wifi_automaticaly_on is set, and otherwise left in
        // its current state.
        if(!wifi)
        {
             if(sp.getBoolean("wifi_automaticaly_on", false)){
                 wifiManager.setWifiEnabled(true);
             }
            else{
                 // Setting Wi-Fi to the state it already has makes no change.
                 wifiManager.setWifiEnabled(currentWiFiState);
             }
        }
        else {
            // wifi is true here, so this turns Wi-Fi off.
            wifiManager.setWifiEnabled(!wifi);
        }

        //Check LTE
        Boolean newState = !lte;


        // setDataEnabled is not called directly, so it is looked up by name; any failure, such as
        // a missing method or a missing permission, is printed and skipped.
        try {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeclaredMethod finds only methods declared on the runtime class itself and throws
        // NoSuchMethodException when none matches.
        Method setMobileDataEnabledMethod = telephonyService.getClass().getDeclaredMethod("setDataEnabled", boolean.class);

        // Runs only when data is locked, which turns it off, or when lte_automaticaly_on is set
        // while unlocked, which turns it on.
        if (null != setMobileDataEnabledMethod && (lte || sp.getBoolean("lte_automaticaly_on", false))) {
            // newState is !lte: for example, lte true passes false and disables mobile data.
            setMobileDataEnabledMethod.invoke(telephonyService, newState);
        }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //Check GPS
        if(gps){
        }

        // When no AccessLevel is saved, the fallback is THEME_SAFE_MON with the watcher enabled
        // and THEME_SAFE_LOCK otherwise.
        int defState = Tools.THEME_SAFE_LOCK;
            if(sp.getBoolean("isMicWatcherEnabled", false))
                defState = Tools.THEME_SAFE_MON;

            // The saved AccessLevel takes precedence over the fallback picked above.
            NotificationTools.showNotification(getApplicationContext(), sp.getInt("AccessLevel",
                    defState), null, null);

    }

    /**
     * Returns true when this app's admin component is not active, or when the check throws; in
     * each of those cases it also clears isCamLocked.
     */
    private Boolean checkDeviceAdministration(){
        Boolean res = false;
        DevicePolicyManager mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminName = new ComponentName(getApplicationContext(), AdminReceiver.class);
        try{
            // API 19 and below checks only isAdminActive; newer levels check the same condition
            // after an app-ops query.
            if(Build.VERSION.SDK_INT<=19){
                if(!mDPM.isAdminActive(mAdminName))
                {
                    res = true;
                    sp.edit().putBoolean("isCamLocked", false).commit();
                }
            }
            else {
                AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                int mode = 0;
                if (Build.VERSION.SDK_INT >= 21) {
                    mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), getPackageName());
                }
                // The result depends only on isAdminActive; mode is not consulted.
                if(!mDPM.isAdminActive(mAdminName) )
                {

                    res = true;
                    sp.edit().putBoolean("isCamLocked", false).commit();

                }
            }
        }
        catch (Exception e){
            // Any exception is handled as if the admin were inactive.
            sp.edit().putBoolean("isCamLocked", false).commit();
            res = true;
        }
        return res;
    }

}
