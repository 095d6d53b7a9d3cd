/*
 * Runs the app's background paths: the home-screen widget and the service it starts, the
 * accessibility service watching the front window, the usage-stats poll, the boot and unlock
 * broadcasts, call alerts and the notification helpers. setUp takes the application from
 * Host.newProcess, gets device admin from Host.activateAdmin so camera policy can be set, and
 * switches every module on, so each lock a test flips can take effect. Results are read back
 * through the preference file, Robolectric shadows of system managers, the event types from
 * Host.logTypes and the media sources the shadow player was asked to open. Several tests reset
 * started or stopped services between phases so later checks see only new work.
 */
package ru.quavinex.paranoia;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.quavinex.paranoia.Models.App;
import ru.quavinex.paranoia.Models.EventLog;
import ru.quavinex.paranoia.Receivers.AdminReceiver;
import ru.quavinex.paranoia.Services.ClickNotificationWidgetService;
import ru.quavinex.paranoia.Services.MonitoringService;
import ru.quavinex.paranoia.Services.WatcherService;
import ru.quavinex.paranoia.Services.WindowChangeDetectingService;
import ru.quavinex.paranoia.Utils.DatabaseHelper;
import ru.quavinex.paranoia.Utils.NotificationTools;
import ru.quavinex.paranoia.Widgets.BaseAppWidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
    /**
     * Every module key, each set true before every test.
     */
    private static final String[] MODULES = {"module_mic_on", "module_sms_on", "module_cam_on", "module_wifi_on", "module_lte_on", "module_gps_on"};
    private Application app;
    private SharedPreferences sp;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        app = Host.newProcess();
        sp = app.getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);
        // Tests read camera policy through this manager after the code under test changes it.
        dpm = Host.activateAdmin();
        SharedPreferences.Editor editor = sp.edit();
        // commit writes synchronously, so the values are stored before the code under test reads
        // them.
        for (String module : MODULES) editor.putBoolean(module, true);
        editor.commit();
    }

    /** The sirens the shared player was asked to play, each as its file's offset in the package. */
    private final List<String> sirens = java.util.Collections.synchronizedList(new ArrayList<>());

    /**
     * The provider runs whenever a player is given a data source; it records that source's
     * dataSource field and returns default media info so playback can go ahead.
     */
    private void listenForSirens() {
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sirens.add(org.robolectric.util.ReflectionHelpers.getField(source, "dataSource"));
            return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo();
        });
    }

    /**
     * Waits up to 100 rounds of 20 ms, about two seconds, then requires the exact count, so extra
     * sirens fail as well as missing ones.
     */
    private void awaitSirens(int count) throws InterruptedException {
        for (int i = 0; i < 100 && sirens.size() < count; i++) Thread.sleep(20);
        assertEquals(count, sirens.size());
    }

    /**
     * A raw file inside the package is opened by offset, so its start offset is what a recorded
     * source ends with.
     */
    private String siren(int raw) {
        return String.valueOf(app.getResources().openRawResourceFd(raw).getStartOffset());
    }

    /** Runs the widget service from its last start, as the system would. */
    private static void runWidgetService() {
        // Replays the last intent that started the widget service, with start id 1; if none was
        // started, Host.lastStarted decides what is passed in.
        Robolectric.buildService(ClickNotificationWidgetService.class, Host.lastStarted(ClickNotificationWidgetService.class)).create().startCommand(0, 1);
    }

    @Test
    public void widgetButtonsToggleTapAfterTap() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // Recreated views make getViewFor reflect the latest widget update each time it is read.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int widget = shadowOf(manager).createWidget(BaseAppWidget.class, R.layout.widget_layout);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts on so the lock can be seen turning it off.
        wifi.setWifiEnabled(true);

        // The shield tap sets level 1, locks the camera, logs one event of type 17 and swaps the
        // shield image.
        shadowOf(manager).getViewFor(widget).findViewById(R.id.shieldButton).performClick();
        Host.later(2);
        assertEquals(1, sp.getInt("AccessLevel", 0));
        assertTrue(sp.getBoolean("isCamLocked", false));
        assertEquals(List.of(17), Host.logTypes());
        assertEquals(R.drawable.button_safe_lock_xml, Host.image(shadowOf(manager).getViewFor(widget), R.id.shieldButton));
        // The service then does the device work: it starts the watcher, disables the camera, turns
        // Wi-Fi and mobile data off and posts safe mode as notification 1.
        runWidgetService();
        assertNotNull(Host.lastStarted(WatcherService.class));
        assertTrue(dpm.getCameraDisabled(null));
        assertFalse(wifi.isWifiEnabled());
        assertFalse(((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).isDataEnabled());
        Notification status = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.safe_mode), shadowOf(status).getContentText());

        // Tapping the camera unlocks it and moves to level 4; only after the service runs is the
        // camera enabled again.
        shadowOf(manager).getViewFor(widget).findViewById(R.id.camButton).performClick();
        Host.later(2);
        assertFalse(sp.getBoolean("isCamLocked", true));
        assertEquals(4, sp.getInt("AccessLevel", 0));
        assertEquals(R.drawable.button_camera_unsafe_xml, Host.image(shadowOf(manager).getViewFor(widget), R.id.camButton));
        runWidgetService();
        assertFalse(dpm.getCameraDisabled(null));

        // The main screen is started before the mic tap; afterwards three event types are logged,
        // the first one, 17, listed last.
        Robolectric.buildActivity(MainActivity.class).setup();
        Host.later(2);
        shadowOf(manager).getViewFor(widget).findViewById(R.id.micButton).performClick();
        Host.later(2);
        assertFalse(sp.getBoolean("isMicLocked", true));
        assertEquals(R.drawable.button_mic_unsafe_xml, Host.image(shadowOf(manager).getViewFor(widget), R.id.micButton));
        assertEquals(List.of(31, 23, 17), Host.logTypes());

        // With monitoring on, an unlocked mic tapped again makes the service start
        // MonitoringService; the next tap makes it stop that service.
        sp.edit().putBoolean("mic_in_monitoring", true).commit();
        shadowOf(manager).getViewFor(widget).findViewById(R.id.micButton).performClick();
        Host.later(2);
        runWidgetService();
        assertNotNull(Host.lastStarted(MonitoringService.class));
        Host.stopped();
        shadowOf(manager).getViewFor(widget).findViewById(R.id.micButton).performClick();
        Host.later(2);
        runWidgetService();
        assertTrue(Host.stopped().contains(MonitoringService.class.getName()));
    }

    private void whitelistAndLock(String packageName) {
        // Leaves the state that full protection would: the package whitelisted, level 1, every
        // lock set and the camera disabled through the app's admin component.
        new DatabaseHelper(app).insertApp(new App("", null, packageName, true));
        sp.edit().putInt("AccessLevel", 1).putBoolean("isMicLocked", true).putBoolean("isCamLocked", true)
                .putBoolean("isSmsLocked", true).putBoolean("isWiFiLocked", true).putBoolean("isLteLocked", true)
                .putBoolean("isGpsLocked", true).commit();
        dpm.setCameraDisabled(new ComponentName(app, AdminReceiver.class), true);
    }

    private void toFront(WindowChangeDetectingService service, String packageName) {
        // The front package is given a ".Main" activity so it resolves, then a
        // window-state-changed event naming it reaches the service as the accessibility framework
        // would send it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, packageName + ".Main"));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(packageName + ".Main");
        service.onAccessibilityEvent(event);
    }

    @Test
    public void whitelistedAppInFrontPausesProtectionUntilAnotherFollows() {
        whitelistAndLock("com.example.maps");
        WindowChangeDetectingService service = Robolectric.setupService(WindowChangeDetectingService.class);

        // A whitelisted app in front sets in_whitelist, enables the camera, stops both services
        // and shows the disabled toast.
        toFront(service, "com.example.maps");
        assertTrue(sp.getBoolean("in_whitelist", false));
        assertFalse(dpm.getCameraDisabled(null));
        List<String> stopped = Host.stopped();
        assertTrue(stopped.contains(WatcherService.class.getName()) && stopped.contains(MonitoringService.class.getName()));
        assertEquals(app.getString(R.string.whitelist_paranoia_disabled), ShadowToast.getTextOfLatestToast());

        // Started services are cleared so the check below sees only what the next switch starts.
        shadowOf(app).clearStartedServices();
        // A non-whitelisted app in front restores the camera lock, restarts the watcher and shows
        // the enabled toast.
        toFront(service, "com.example.game");
        assertFalse(sp.getBoolean("in_whitelist", true));
        assertTrue(dpm.getCameraDisabled(null));
        assertNotNull(Host.lastStarted(WatcherService.class));
        assertEquals(app.getString(R.string.whitelist_paranoia_enabled), ShadowToast.getTextOfLatestToast());

        // Without admin rights the pause still stops the watcher and shows its toast.
        dpm.removeActiveAdmin(new ComponentName(app, AdminReceiver.class));
        Host.stopped();
        toFront(service, "com.example.maps");
        assertTrue(Host.stopped().contains(WatcherService.class.getName()));
        assertEquals(app.getString(R.string.whitelist_paranoia_disabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pollingSeesTheWhitelistedAppInFront() {
        whitelistAndLock("com.example.maps");
        Robolectric.buildActivity(MainActivity.class).setup();
        // With the mic locked, the started watcher mutes the microphone.
        Robolectric.buildService(WatcherService.class, new Intent(app, WatcherService.class)).create().startCommand(0, 1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isMicrophoneMute());

        UsageStatsManager usm = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // A foreground event for the whitelisted package, stamped with the current shadow time, is
        // what the poll finds.
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.maps")
                .setTimeStamp(org.robolectric.shadows.ShadowSystem.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        Host.later(3);

        // The poll pauses protection as the accessibility path does, also unmuting the microphone.
        assertTrue(sp.getBoolean("in_whitelist", false));
        assertFalse(dpm.getCameraDisabled(null));
        assertFalse(audio.isMicrophoneMute());
        // Running the widget service while paused must not disable the camera again.
        runWidgetService();
        assertFalse(dpm.getCameraDisabled(null));
    }

    @Test
    public void bootRestoresServicesAndCameraPolicy() {
        // Level 4 with mic and camera locked: boot starts the watcher and disables the camera.
        sp.edit().putInt("AccessLevel", 4).putBoolean("isMicLocked", true).putBoolean("isCamLocked", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Host.lastStarted(WatcherService.class));
        assertTrue(dpm.getCameraDisabled(null));

        shadowOf(app).clearStartedServices();
        // With only the mic watcher flag set, boot starts MonitoringService, starts no watcher and
        // leaves the camera enabled.
        sp.edit().putBoolean("isMicLocked", false).putBoolean("isMicWatcherEnabled", true).putBoolean("isCamLocked", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(Host.lastStarted(MonitoringService.class));
        assertNull(Host.lastStarted(WatcherService.class));
        assertFalse(dpm.getCameraDisabled(null));
    }

    @Test
    public void unlockStartsTheMicrophoneWatcherAndRefreshesTheWidget() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        int widget = shadowOf(manager).createWidget(BaseAppWidget.class, R.layout.widget_layout);
        sp.edit().putBoolean("isMicWatcherEnabled", true).putInt("AccessLevel", 4).commit();

        // Unlocking the device with the watcher flag on starts MonitoringService and updates the
        // widget to the watch and warning images.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(Host.lastStarted(MonitoringService.class));
        assertEquals(R.drawable.button_mic_watch_xml, Host.image(shadowOf(manager).getViewFor(widget), R.id.micButton));
        assertEquals(R.drawable.button_warning_xml, Host.image(shadowOf(manager).getViewFor(widget), R.id.shieldButton));
    }

    /**
     * The number extra is added only when given, as for a ringing call that carries none.
     */
    private void phone(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the event goes straight to the view without hit
        // testing.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
    }

    @Test
    public void hiddenCallOnTheLockScreenShowsTheOverlayAndLogsTheCall() throws InterruptedException {
        listenForSirens();
        sp.edit().putBoolean("call_alert", true).putBoolean("isMicLocked", true).putBoolean("notifyIsEnabled", true)
                .putBoolean("notifyVibration", true).commit();
        Robolectric.buildService(WatcherService.class, new Intent(app, WatcherService.class)).create().startCommand(0, 1);
        // Restricted input mode stands for a locked screen, which the alert path checks.
        shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);

        phone(TelephonyManager.EXTRA_STATE_RINGING, null);
        assertTrue(sp.getBoolean("call_alert_show", false));
        // The overlay is taken as the last view added to the window manager.
        List<View> shown = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windows)).getViews();
        View close = shown.get(shown.size() - 1).findViewById(R.id.buttonClose);
        // Dragging from (100, 200) to (130, 180) stores the move as (130 - 100, 180 - 200) = (30,
        // -20).
        touch(close, MotionEvent.ACTION_DOWN, 100, 200);
        touch(close, MotionEvent.ACTION_MOVE, 130, 180);
        touch(close, MotionEvent.ACTION_UP, 130, 180);
        assertEquals(30, sp.getInt("ALERT_X_COORD", 0));
        assertEquals(-20, sp.getInt("ALERT_Y_COORD", 0));

        // The off-hook call is not logged at once; after Host.later(6) one type 7 event exists,
        // named with the number, and one siren plays, then a second after Host.later(5).
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "+79001234567");
        assertTrue(Host.logTypes().isEmpty());
        Host.later(6);
        assertEquals(List.of(7), Host.logTypes());
        assertTrue(new DatabaseHelper(app).getEvents().get(0).getName().endsWith("+79001234567"));
        awaitSirens(1);
        Host.later(5);
        awaitSirens(2);

        // Going idle hides the overlay and clears its flag.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(sp.getBoolean("call_alert_show", true));

        phone(TelephonyManager.EXTRA_STATE_RINGING, null);
        assertTrue(sp.getBoolean("call_alert_show", false));
        // The new overlay is fetched again; a tap with no move closes it.
        close = shown.get(shown.size() - 1).findViewById(R.id.buttonClose);
        touch(close, MotionEvent.ACTION_DOWN, 10, 10);
        touch(close, MotionEvent.ACTION_UP, 10, 10);
        assertFalse(sp.getBoolean("call_alert_show", true));
    }

    @Test
    public void statusNotificationFollowsTheLevel() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Levels 1, 3 and 4 map to safe, unsafe and warning text and icons, each posted as
        // foreground notification 1.
        int[] levels = {1, 3, 4};
        int[] texts = {R.string.safe_mode, R.string.unsafe_mode, R.string.warning_mode};
        int[] icons = {R.drawable.ic_lock_safe_lock, R.drawable.ic_lock_unsafe, R.drawable.ic_lock_warning};
        for (int i = 0; i < levels.length; i++) {
            sp.edit().putInt("AccessLevel", levels[i]).commit();
            WatcherService watcher = Robolectric.buildService(WatcherService.class, new Intent(app, WatcherService.class)).create().startCommand(0, 1).get();
            Notification status = shadowOf(notifications).getNotification(1);
            assertEquals(1, shadowOf(watcher).getLastForegroundNotificationId());
            assertEquals(app.getString(texts[i]), shadowOf(status).getContentText());
            assertEquals(icons[i], status.getSmallIcon().getResId());
        }
        // Level 1 while a whitelisted app is in front shows the unsafe icon.
        sp.edit().putInt("AccessLevel", 1).putBoolean("in_whitelist", true).commit();
        Robolectric.buildService(WatcherService.class, new Intent(app, WatcherService.class)).create().startCommand(0, 1);
        assertEquals(R.drawable.ic_lock_unsafe, shadowOf(notifications).getNotification(1).getSmallIcon().getResId());

        // With notifyisonhide off, showNotification leaves no notification 1.
        sp.edit().putBoolean("notifyisonhide", false).commit();
        NotificationTools.showNotification(app, 1, null, null);
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void alertsAreLoggedAlwaysAndPostedOnlyWhenEnabled() throws InterruptedException {
        listenForSirens();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An alert is logged even with notifications off, while no notification 777 is posted.
        NotificationTools.showAlertNotification(app, 6, "Paranoia", "GPS");
        assertEquals(List.of(6), Host.logTypes());
        assertNull(shadowOf(notifications).getNotification(777));

        // With notifySound on, the posted alert carries DEFAULT_VIBRATE and no siren plays.
        sp.edit().putBoolean("notifyIsEnabled", true).putBoolean("notifySound", true).commit();
        Host.later(2);
        NotificationTools.showAlertNotification(app, 6, "Paranoia", "GPS");
        Notification alert = shadowOf(notifications).getNotification(777);
        assertEquals("GPS", shadowOf(alert).getContentText());
        assertTrue((alert.defaults & Notification.DEFAULT_VIBRATE) != 0);
        assertTrue(sirens.isEmpty());

        // Once notifyVibration is on, each alert plays a siren: type 6 plays siren_base and type 4
        // siren_wifi.
        sp.edit().putBoolean("notifyVibration", true).commit();
        NotificationTools.showAlertNotification(app, 6, "Paranoia", "GPS");
        awaitSirens(1);
        NotificationTools.showAlertNotification(app, 4, "Paranoia", "Wi-Fi");
        awaitSirens(2);
        assertTrue(sirens.get(0).endsWith(siren(R.raw.siren_base)));
        assertTrue(sirens.get(1).endsWith(siren(R.raw.siren_wifi)));

        // Toasts show by default; turning toastParanoia on suppresses them, so the latest toast
        // stays "shown".
        NotificationTools.showToast(app, "shown");
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
        sp.edit().putBoolean("toastParanoia", true).commit();
        NotificationTools.showToast(app, "hidden");
        assertEquals("shown", ShadowToast.getTextOfLatestToast());
    }
}
