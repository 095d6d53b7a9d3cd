package ru.quavinex.paranoia.Utils;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.support.annotation.NonNull;

import java.util.List;

import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.Receivers.AdminReceiver;

public class Tools {

	//Constants
	public static final String PREFERENCE_NAME = "PARANOIA_PREFERENCE";
	public static final String ACC_LEVEL = "AccessLevel";
	public static final String SMS_OBSERVER_RUN = "isSmsObserverRun";
	public static final String MIC_WATCHER_ENABLED = "isMicWatcherEnabled";
	public static final int RESULT_ERROR = 0;
	public static final int RESULT_WARNING = 1;
	public static final int RESULT_SUCCESS = 10;
	public static final int EVENT_MIC = 1;
	public static final int EVENT_SMS = 2;
	public static final int EVENT_CAM = 3;
	public static final int EVENT_WIFI = 4;
	public static final int EVENT_LTE = 5;
	public static final int EVENT_GPS = 6;
	public static final int EVENT_CALL = 7;

	//Switch destination
	public static final int SWITCH_ALL_ON = 17;
	/**
	 * The ones digit matches the EVENT_ id of the feature (mic 1, SMS 2, camera 3 and so on). The
	 * tens digit picks the action, for example 11 blocks the mic, 21 monitors it and 31 turns it
	 * off.
	 */
	public static final int SWITCH_MIC_BLOCK = 11;
	public static final int SWITCH_MIC_MON = 21;
	public static final int SWITCH_MIC_OFF = 31;
	public static final int SWITCH_SMS_ON = 12;
	public static final int SWITCH_SMS_OFF = 22;
	public static final int SWITCH_CAM_ON = 13;
	public static final int SWITCH_CAM_OFF = 23;
	public static final int SWITCH_WIFI_ON = 14;
	public static final int SWITCH_WIFI_OFF = 24;
	public static final int SWITCH_LTE_ON = 15;
	public static final int SWITCH_LTE_OFF = 25;
	public static final int SWITCH_GPS_ON = 16;
	public static final int SWITCH_GPS_OFF = 26;
	public static final int SWITCH_ALL_OFF = 27;

	//Service whitelist/blacklist flags
	public static final String IN_WHITELIST = "in_whitelist";
	public static final String KILL_BACKGROUND = "killBackground";

	//Main settings id
	public static final String MODULE_ON_CAM = "module_cam_on";
	public static final String MODULE_ON_SMS = "module_sms_on";
	public static final String MODULE_ON_MIC = "module_mic_on";
	public static final String MODULE_ON_GPS = "module_gps_on";
	public static final String MODULE_ON_LTE = "module_lte_on";
	public static final String MODULE_ON_WIFI = "module_wifi_on";
	public static final String CAM_LOCKED = "isCamLocked";
	public static final String SMS_LOCKED = "isSmsLocked";
	public static final String MIC_LOCKED = "isMicLocked";
	public static final String GPS_LOCKED = "isGpsLocked";
	public static final String LTE_LOCKED = "isLteLocked";
	public static final String WIFI_LOCKED = "isWiFiLocked";
	public static final String CALL_IN_PROGRESS = "callInProgress";
	public static final String CALL_ALERT_SHOW = "call_alert_show";

	//Theme ids
	public static final int THEME_DEFAULT = 0;
	/**
	 * unionState returns only ids 1 to 4, never THEME_DEFAULT or THEME_ALERT.
	 */
	public static final int THEME_SAFE_LOCK = 1;	// all security
	public static final int THEME_SAFE_MON = 2;		// safe monitor microphone
	public static final int THEME_UNSAFE = 3;		// unsecure
	public static final int THEME_WARNING = 4;		// warning
	public static final int THEME_ALERT = 5;		// critical

	//Settings
	public static final String SETTINGS_LEVEL_NOTIFICATION = "notifyParanoia";
	public static final String SETTINGS_LEVEL_TOAST = "toastParanoia";
	public static final String SETTINGS_NOTIFY_ICON = "notifyisonhide";
	public static final String SETTINGS_NOTIFY = "notifyIsEnabled";
	public static final String SETTINGS_VIBRO = "notifySound";
	public static final String SETTINGS_SOUND = "notifyVibration";
	public static final String SETTINGS_FREQUENCY = "frequency";
	public static final String SETTINGS_CALL_ALERT = "call_alert";
	public static final String SETTINGS_LTE_ROOT_WARNING = "lte_root_warning";
	public static final String SETTINGS_LTE_ON = "lte_automaticaly_on";
	public static final String SETTINGS_WIFI_ON = "wifi_automaticaly_on";
	public static final String SETTINGS_MIC_IN_MONITORING = "mic_in_monitoring";

	//Checkers unknown pkg
	public static final String UNDEFINED = "Unknown application";

	private static int sTheme;

    public static int unionState(SharedPreferences prefs){
        // System state
        Boolean camModuleOn = prefs.getBoolean(MODULE_ON_CAM, true);
        Boolean smsModuleOn = prefs.getBoolean(MODULE_ON_SMS, true);
        Boolean micModuleOn = prefs.getBoolean(MODULE_ON_MIC, true);
        Boolean wifiModuleOn = prefs.getBoolean(MODULE_ON_WIFI, true);
        Boolean lteModuleOn = prefs.getBoolean(MODULE_ON_LTE, true);
        Boolean gpsModuleOn = prefs.getBoolean(MODULE_ON_GPS, true);
        // A disabled module keeps its lock value true, so it never stops the union state from
        // reaching a safe theme. The warning test pairs each lock with its module flag, so a
        // disabled module never raises a warning either.
        Boolean camLocked = true;
        Boolean micLocked = true;
        Boolean micMonLocked = false;
        Boolean smsLocked = true;
        Boolean wifiLocked = true;
        Boolean lteLocked = true;
        Boolean gpsLocked = true;
        Boolean security = false;
        Boolean warning = false;

        if(camModuleOn)camLocked = prefs.getBoolean(CAM_LOCKED, false);
        if(micModuleOn)micLocked = prefs.getBoolean(MIC_LOCKED, false);
        // Monitoring is read even when the mic module is off, and on its own it satisfies the mic
        // part of the security test.
        micMonLocked = prefs.getBoolean(MIC_WATCHER_ENABLED, false);
        if(smsModuleOn)smsLocked = prefs.getBoolean(SMS_LOCKED, false);
        if(wifiModuleOn)wifiLocked = prefs.getBoolean(WIFI_LOCKED, false);
        if(lteModuleOn)lteLocked = prefs.getBoolean(LTE_LOCKED, false);
        if(gpsModuleOn)gpsLocked = prefs.getBoolean(GPS_LOCKED, false);

        // Security union state
        security = (micLocked || micMonLocked) && smsLocked && camLocked && lteLocked && wifiLocked && gpsLocked;

        // Check active modules when theme warning
        warning = (micLocked && micModuleOn) || (smsLocked && smsModuleOn) || (camLocked && camModuleOn) ||
                (lteLocked && lteModuleOn) || (wifiLocked && wifiModuleOn) || (gpsLocked && gpsModuleOn) || micMonLocked;

        // Yields only THEME_SAFE_MON, THEME_SAFE_LOCK, THEME_WARNING or THEME_UNSAFE. For example,
        // with every module on and only the camera locked, security is false and warning is true,
        // so the result is THEME_WARNING.
        return security ? micMonLocked ? THEME_SAFE_MON : THEME_SAFE_LOCK  : warning ? THEME_WARNING : THEME_UNSAFE;
    }

	/**
	 * Check if this device has Marshmallow Permissions APPS_USAGE.
	 */

    public static boolean isUsageAccessGranted(Context mContext) {
		// Usage access is an app-op, not a runtime permission: true only when the op is allowed.
		AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
		if (appOps.checkOpNoThrow("android:get_usage_stats", Process.myUid(), mContext.getPackageName()) == AppOpsManager.MODE_ALLOWED){
			return true;
		}
		else
			return false;
    }

	/**
	 * Changes service state when the foreground application changes.
	 */

	public static boolean changeStateByForegroundTask(final Context mContext, final String packageName){
		DevicePolicyManager mDPM = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean result = false;
		if(packageName == null)return false;
		// Events for this app itself and for an empty package name are ignored, so the previous
		// foreground package stays recorded.
		if((!packageName.equals("ru.quavinex.paranoia")) && !packageName.equals("")) {
			DatabaseHelper db = new DatabaseHelper(mContext);
			SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
			List<String> allowedPackages = db.getAppStringArray();
			String lastActivePackage = sp.getString("lastActivePackage", "");
			if(!lastActivePackage.equals(packageName))
			{
				Boolean dbAccess, dbAccessPrev;
				dbAccess = allowedPackages.contains(packageName);
				dbAccessPrev = allowedPackages.contains(lastActivePackage);
				lastActivePackage = packageName;
				// The package is recorded before the access level check, so the next call compares
				// against it even when this call changes nothing.
				sp.edit().putString("lastActivePackage", lastActivePackage).commit();
				// An access level of 3, which is also the value when the key is missing, stops
				// here without touching the camera or any services.
				if (sp.getInt(ACC_LEVEL, THEME_UNSAFE) == THEME_UNSAFE){
					return false;
				}

				if (dbAccess) {
					sp.edit().putBoolean(IN_WHITELIST, true).commit();
				} else
					sp.edit().putBoolean(IN_WHITELIST, false).commit();

				// A toast appears on entering a whitelisted app, or on moving from a whitelisted
				// app to one that is not. Moving between two whitelisted apps shows the disabled
				// toast again.
				if (dbAccess)
					NotificationTools.showToast(mContext, mContext.getResources().getString(R.string.whitelist_paranoia_disabled));
				else if (dbAccessPrev)
					NotificationTools.showToast(mContext, mContext.getResources().getString(R.string.whitelist_paranoia_enabled));
				refreshServices(mContext, sp, mDPM);
				result = true;
			}
		}
		return result;

	}

	/**
	 * Called by #changeStateByForegroundTask() to change service status due to whitelist or blacklist.
	 */

	public static final void refreshServices(Context mContext, SharedPreferences sp, DevicePolicyManager mDPM) {
		ComponentName mAdminName = new ComponentName(mContext, AdminReceiver.class);
		int accessLevel = unionState(sp);
		if(sp.getBoolean(IN_WHITELIST, false) ){
			// The camera is changed only when device administration is active, that is, when the
			// check returns false.
			if(!Tools.checkDeviceAdministration(mContext, sp, mDPM)) {
				mDPM.setCameraDisabled(mAdminName, false);
			}
			IntentManager.stopWatcherService(mContext);
			IntentManager.stopMonitoringService(mContext);
		} else if(accessLevel == THEME_UNSAFE){
			if(!Tools.checkDeviceAdministration(mContext, sp, mDPM)) {
				mDPM.setCameraDisabled(mAdminName, false);
			}
			IntentManager.stopWatcherService(mContext);
			IntentManager.stopMonitoringService(mContext);
		} else {
			if(!Tools.checkDeviceAdministration(mContext, sp, mDPM)) {
				if (sp.getBoolean(CAM_LOCKED, false)) {
					mDPM.setCameraDisabled(mAdminName, true);
				} else {
					mDPM.setCameraDisabled(mAdminName, false);
				}
			}
			// Monitoring takes priority over blocking. Only when monitoring is off does the stored
			// mic lock get applied.
			if(sp.getBoolean(MIC_WATCHER_ENABLED, false))
				setMicrophoneWatcherState(mContext, sp, true);
			else
				setMicrophoneState(mContext, sp, sp.getBoolean(MIC_LOCKED, false));
		}
	}

	/**
	 * Returns true if device administration is not active (or cannot be checked);
	 * the camera lock flag is reset in that case.
	 */

	public static Boolean checkDeviceAdministration(Context mContext, SharedPreferences sp, DevicePolicyManager mDPM) {
		ComponentName mAdminName = new ComponentName(mContext, AdminReceiver.class);
		Boolean res = false;
		try {
			if (Build.VERSION.SDK_INT <= 19) {
				if (!mDPM.isAdminActive(mAdminName)) {
					res = true;
					sp.edit().putBoolean(CAM_LOCKED, false).commit();
				}
			} else {
				AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
				int mode = 0;
				if (Build.VERSION.SDK_INT >= 21) {
					mode = appOps.checkOpNoThrow("android:get_usage_stats",
							Process.myUid(), mContext.getPackageName());
				}
				if (!mDPM.isAdminActive(mAdminName)) {
					res = true;
					sp.edit().putBoolean(CAM_LOCKED, false).commit();
				}
			}
		} catch (Exception e) {
			sp.edit().putBoolean(CAM_LOCKED, false).commit();
			res = true;
		}

		return res;
	}

	/**
	 * Switches microphone blocking on or off.
	 */

	public static void setMicrophoneState(Context context, SharedPreferences prefs, Boolean state){
		if(state)
			IntentManager.startWatcherService(context);
		else
			IntentManager.stopWatcherService(context);
		Boolean micState = prefs.getBoolean(MIC_WATCHER_ENABLED, false);
		// Blocking and monitoring are exclusive, so enabling the block clears the monitoring flag
		// and stops its service. Disabling the block leaves it unchanged.
		if(state && micState) {
			prefs.edit().putBoolean(MIC_WATCHER_ENABLED, false).commit();
			IntentManager.stopMonitoringService(context);
		}
		prefs.edit().putBoolean(MIC_LOCKED, state).commit();
	}

	/**
	 * Switches microphone monitoring on or off.
	 */

	public static void setMicrophoneWatcherState(Context context, SharedPreferences prefs, Boolean state){
		// The blocking service is stopped before monitoring starts, so the two never run together.
		if(state)
			IntentManager.stopWatcherService(context);
		// The mic lock is cleared whether monitoring is being turned on or off.
		prefs.edit().putBoolean(MIC_LOCKED, false).commit();
		prefs.edit().putBoolean(MIC_WATCHER_ENABLED, state).commit();
		if(state)
			IntentManager.startMonitoringService(context);
		else
			IntentManager.stopMonitoringService(context);
	}

	/**
	 * Switches the SMS watcher on or off.
	 */

	public static void setWatcherSMSState(Context context, SharedPreferences prefs, Boolean state){

		// The flag is stored before the service is started or stopped.
		prefs.edit().putBoolean(SMS_LOCKED, state).commit();
		if(state)
			IntentManager.startWatcherSMSService(context);
		else
			IntentManager.stopWatcherSMSService(context);
	}

	// Audio permission check CheckMarshmallowPermissionsMic
	public static Boolean checkMarshMallowPermissionsMic(Context context){
		// Runtime permissions exist only from API 23. Below that, the mic permission counts as
		// granted.
		if (Build.VERSION.SDK_INT > 22 && !hasPermissions(context,  Manifest.permission.RECORD_AUDIO))
			return false;
		return true;
	}

	/**
	 * Returns true below API 23, and also when no permissions are passed.
	 */
	public static boolean hasPermissions(Context context, @NonNull String... permissions){
		if (Build.VERSION.SDK_INT >= 23) {
			for (String permission : permissions) {
				if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
					return false;
			}
		}
		return true;
	}
}
