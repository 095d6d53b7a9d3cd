/*
 * Drives MainActivity under Robolectric as a user would. Each test grants chosen permissions, taps
 * or long-presses a module switch or the shield, then checks the preferences, the logged event
 * types, the button backgrounds, the started and stopped services and the shadowed system
 * managers. setUp resets process state through Host.newProcess. start drains startup work, so each
 * check sees only the effects of the action under test.
 */
package ru.quavinex.paranoia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.quavinex.paranoia.Models.EventLog;
import ru.quavinex.paranoia.Services.ClickNotificationWidgetService;
import ru.quavinex.paranoia.Services.MonitoringService;
import ru.quavinex.paranoia.Services.WatcherSMSService;
import ru.quavinex.paranoia.Services.WatcherService;
import ru.quavinex.paranoia.Utils.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        app = Host.newProcess();
        // This is the file the app reads, opened by its literal name so tests can preset and read
        // flags by key.
        sp = app.getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);
    }

    /**
     * Tells which state a module button shows by the drawable resource its background was created
     * from.
     */
    static int drawn(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /**
     * Grants the permissions, then builds the activity and runs it through setup.
     */
    private MainActivity start(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets two seconds of posted main-looper work run, so startup has finished before the test
        // acts.
        Host.later(2);
        // Forgets services started during startup, so Host.started reports only what the tested
        // action started.
        shadowOf(app).clearStartedServices();
        return activity;
    }

    /**
     * With no stored flags the level reads 3, shown as unsafe mode, and every module button uses
     * its unsafe drawable.
     */
    @Test
    public void freshInstallStartsUnsafeWithItsIndicators() {
        MainActivity activity = start();

        assertEquals(3, activity.sp.getInt("AccessLevel", 0));
        assertEquals(activity.getString(R.string.unsafe_mode),
                ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        assertEquals(R.drawable.button_mic_unsafe_xml, drawn(activity.findViewById(R.id.micButton)));
        assertEquals(R.drawable.button_sms_unsafe_xml, drawn(activity.findViewById(R.id.smsButton)));
        assertEquals(R.drawable.button_camera_unsafe_xml, drawn(activity.findViewById(R.id.cameraButton)));
        assertEquals(R.drawable.button_wifi_unsafe_xml, drawn(activity.findViewById(R.id.wifiButton)));
        assertEquals(R.drawable.button_lte_unsafe_xml, drawn(activity.findViewById(R.id.lteButton)));
        assertEquals(R.drawable.button_gps_unsafe_xml, drawn(activity.findViewById(R.id.gpsButton)));
    }

    /**
     * The shield taps once to lock every module and once more to unlock them, checking flags, log,
     * title, widget, services and camera policy each time.
     */
    @Test
    public void shieldLocksEveryModuleThenUnlocksThem() {
        // Activated before the tap because, as the camera test shows, without an active admin the
        // camera switch only asks for one and leaves the lock off.
        Host.activateAdmin();
        MainActivity activity = start(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_SMS);
        // A placed home-screen widget, so the test can see the shield's state reach it as well.
        int widget = shadowOf(android.appwidget.AppWidgetManager.getInstance(app))
                .createWidget(ru.quavinex.paranoia.Widgets.BaseAppWidget.class, R.layout.widget_layout);

        activity.findViewById(R.id.switchButton).performClick();
        Host.later(2);

        // Level 1 means all six locks are set.
        assertEquals(1, sp.getInt("AccessLevel", 0));
        for (String lock : new String[]{"isMicLocked", "isSmsLocked", "isCamLocked", "isWiFiLocked", "isLteLocked", "isGpsLocked"})
            assertTrue(lock, sp.getBoolean(lock, false));
        // Exactly one log row, type 17, for the shield; the six locks add no entries of their own.
        assertEquals(List.of(17), Host.logTypes());
        assertEquals(activity.getString(R.string.safe_mode), ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        assertEquals(R.drawable.button_gps_safe_xml, drawn(activity.findViewById(R.id.gpsButton)));
        View widgetView = shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).getViewFor(widget);
        assertEquals(R.drawable.button_safe_lock_xml, Host.image(widgetView, R.id.shieldButton));
        assertTrue(Host.started().contains(WatcherService.class.getName()));
        assertTrue(Host.started().contains(WatcherSMSService.class.getName()));
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        assertTrue(dpm.getCameraDisabled(null));

        // Drains the stopped-service queue, so the next call reports only what the second tap
        // stops.
        Host.stopped();
        activity.findViewById(R.id.switchButton).performClick();
        Host.later(2);

        assertEquals(3, sp.getInt("AccessLevel", 0));
        assertFalse(sp.getBoolean("isMicLocked", true));
        // Newest first: 27 for the unlock above the earlier 17.
        assertEquals(List.of(27, 17), Host.logTypes());
        List<String> stopped = Host.stopped();
        assertTrue(stopped.contains(WatcherService.class.getName()));
        assertTrue(stopped.contains(MonitoringService.class.getName()));
        assertTrue(stopped.contains(WatcherSMSService.class.getName()));
        assertFalse(dpm.getCameraDisabled(null));
    }

    /**
     * With mic_in_monitoring set, the shield watches the microphone instead of blocking it, giving
     * level 2 and starting MonitoringService.
     */
    @Test
    public void shieldInMonitoringModeGoesToLevelTwo() {
        sp.edit().putBoolean("mic_in_monitoring", true).commit();
        MainActivity activity = start(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_SMS);

        activity.findViewById(R.id.switchButton).performClick();

        assertEquals(2, sp.getInt("AccessLevel", 0));
        assertTrue(sp.getBoolean("isMicWatcherEnabled", false));
        assertTrue(Host.started().contains(MonitoringService.class.getName()));
    }

    /**
     * A tap blocks the microphone, a long press switches between watching and not watching, and a
     * tap while watching ends the watch.
     */
    @Test
    public void microphoneTapBlocksItAndLongPressWatchesIt() {
        MainActivity activity = start(Manifest.permission.RECORD_AUDIO);
        View mic = activity.findViewById(R.id.micSwitcher);

        // The tap locks the microphone alone, which gives level 4 rather than the shield's 1.
        mic.performClick();
        assertTrue(sp.getBoolean("isMicLocked", false));
        assertEquals(4, sp.getInt("AccessLevel", 0));
        assertEquals(R.drawable.button_mic_safe_xml, drawn(activity.findViewById(R.id.micButton)));
        Intent watcher = shadowOf(app).getNextStartedService();
        assertEquals(WatcherService.class.getName(), watcher.getComponent().getClassName());
        // Only the intent was recorded, so the service is built and sent a start command here to
        // check that it mutes the microphone.
        Robolectric.buildService(WatcherService.class, watcher).create().startCommand(0, 1);
        assertTrue(((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
        // addEvent keeps one entry per second, so without these waits the next actions' log rows
        // would be dropped.
        Host.later(2);

        // From blocked, a long press clears the lock and turns watching on.
        mic.performLongClick();
        assertTrue(sp.getBoolean("isMicWatcherEnabled", false));
        assertFalse(sp.getBoolean("isMicLocked", true));
        assertTrue(Host.started().contains(MonitoringService.class.getName()));
        assertEquals(R.drawable.button_mic_watch_xml, drawn(activity.findViewById(R.id.micButton)));
        Host.later(2);

        mic.performLongClick();
        assertFalse(sp.getBoolean("isMicWatcherEnabled", true));
        // Newest first: 31 for the long press that ended watching, 21 for the one that began it,
        // 11 for the blocking tap.
        assertEquals(List.of(31, 21, 11), Host.logTypes());

        // Blocking ends watching: its flag and its service alike.
        mic.performLongClick();
        // Drains the stopped-service queue, so only the tap's stops are reported below.
        Host.stopped();
        mic.performClick();
        assertFalse(sp.getBoolean("isMicWatcherEnabled", true));
        assertTrue(Host.stopped().contains(MonitoringService.class.getName()));
    }

    /**
     * Without RECORD_AUDIO, a tap shows a dialog and leaves the lock off, but it still logs a 31
     * entry.
     */
    @Test
    public void microphoneWithoutPermissionAsksAndStaysOff() {
        MainActivity activity = start();

        activity.findViewById(R.id.micSwitcher).performClick();

        assertFalse(sp.getBoolean("isMicLocked", true));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(List.of(31), Host.logTypes());
    }

    @Test
    public void smsTapStartsTheWatcherAndNeedsReadSms() {
        // The first start grants nothing. The second grants READ_SMS in the same application, so
        // each case is tried on its own activity.
        MainActivity denied = start();
        denied.findViewById(R.id.smsSwitcher).performClick();
        assertFalse(sp.getBoolean("isSmsLocked", true));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(Host.started().contains(WatcherSMSService.class.getName()));

        // start cleared the started list, so the assertions below see only this tap.
        MainActivity activity = start(Manifest.permission.READ_SMS);
        activity.findViewById(R.id.smsSwitcher).performClick();
        assertTrue(sp.getBoolean("isSmsLocked", false));
        assertTrue(Host.started().contains(WatcherSMSService.class.getName()));
        Host.later(2);

        activity.findViewById(R.id.smsSwitcher).performClick();
        assertFalse(sp.getBoolean("isSmsLocked", true));
        // A stop shows up in the stopped-service queue, not in the started list.
        assertTrue(Host.stopped().contains(WatcherSMSService.class.getName()));
    }

    /**
     * Without an active admin, a tap requests one through ACTION_ADD_DEVICE_ADMIN, shows the
     * admin_error toast and leaves the lock off. After activation, taps disable and then re-enable
     * the camera.
     */
    @Test
    public void cameraNeedsDeviceAdminThenTogglesThePolicy() {
        MainActivity activity = start();
        activity.findViewById(R.id.cameraSwitcher).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(activity.getString(R.string.admin_error), ShadowToast.getTextOfLatestToast());
        assertFalse(sp.getBoolean("isCamLocked", true));

        Host.activateAdmin();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        activity.findViewById(R.id.cameraSwitcher).performClick();
        assertTrue(sp.getBoolean("isCamLocked", false));
        assertTrue(dpm.getCameraDisabled(null));

        activity.findViewById(R.id.cameraSwitcher).performClick();
        assertFalse(dpm.getCameraDisabled(null));
    }

    /**
     * Locking turns Wi-Fi off. Unlocking leaves it off unless wifi_automaticaly_on is set.
     */
    @Test
    public void wifiLockTurnsItOffAndUnlockFollowsTheSetting() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        MainActivity activity = start();
        View switcher = activity.findViewById(R.id.wifiSwitcher);

        switcher.performClick();
        assertFalse(wifi.isWifiEnabled());
        switcher.performClick();
        assertFalse(wifi.isWifiEnabled());

        // With the setting on, a lock and then an unlock turn Wi-Fi back on.
        sp.edit().putBoolean("wifi_automaticaly_on", true).commit();
        switcher.performClick();
        switcher.performClick();
        assertTrue(wifi.isWifiEnabled());
    }

    /**
     * Locking turns mobile data off and shows a notice until its checkbox is ticked. Unlocking
     * leaves data as it is unless lte_automaticaly_on is set.
     */
    @Test
    public void mobileDataLockTurnsItOffWithTheRootNoticeUntilTicked() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDataEnabled(true);
        MainActivity activity = start();
        Robolectric.buildService(ClickNotificationWidgetService.class, new Intent(app, ClickNotificationWidgetService.class))
                .create().startCommand(0, 1);
        assertTrue(telephony.isDataEnabled());
        View switcher = activity.findViewById(R.id.lteSwitcher);

        switcher.performClick();
        assertFalse(telephony.isDataEnabled());
        // Ticking the notice's checkbox stores lte_root_warning, which stops the notice from
        // appearing again.
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.checkBox).performClick();
        assertTrue(sp.getBoolean("lte_root_warning", false));
        notice.dismiss();

        // Data is switched on again, so this unlock leaves it on and the next lock has something
        // to turn off.
        shadowOf(telephony).setDataEnabled(true);
        switcher.performClick();
        assertTrue(telephony.isDataEnabled());
        // Clears the recorded dialogs, so the null check below proves that this lock showed no
        // notice.
        ShadowAlertDialog.reset();
        switcher.performClick();
        assertFalse(telephony.isDataEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // As with Wi-Fi, the automatic setting makes the unlock switch data back on.
        sp.edit().putBoolean("lte_automaticaly_on", true).commit();
        switcher.performClick();
        assertTrue(telephony.isDataEnabled());
    }

    /**
     * Once GPS is locked, the GPS broadcast raises an alert that is logged next to the lock entry.
     */
    @Test
    public void gpsLockTurnsTheGpsBroadcastIntoAnAlert() {
        MainActivity activity = start();
        activity.findViewById(R.id.gpsSwitcher).performClick();
        assertTrue(sp.getBoolean("isGpsLocked", false));
        // Puts the alert in a later second than the lock's entry, so addEvent keeps both.
        Host.later(2);

        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.sendBroadcast(new Intent("android.location.GPS_ENABLED_CHANGE"));
        // Delivers the broadcast on the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Newest first: 6 for the alert, 16 for the lock tap.
        assertEquals(List.of(6, 16), Host.logTypes());
    }
}
