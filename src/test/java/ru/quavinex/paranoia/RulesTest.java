/*
 * Checks Tools and DatabaseHelper directly, with no activity. The tests cover how unionState maps
 * lock and module flags to a theme and which services and camera policy refreshServices sets for
 * those flags. They also cover how usage access and the foreground package are read, and how the
 * event log and whitelist tables behave. Each test sets flags in the Robolectric application's
 * preferences before calling the code.
 */
package ru.quavinex.paranoia;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.ArrayList;
import java.util.List;

import ru.quavinex.paranoia.Models.App;
import ru.quavinex.paranoia.Models.EventLog;
import ru.quavinex.paranoia.Receivers.AdminReceiver;
import ru.quavinex.paranoia.Services.MonitoringService;
import ru.quavinex.paranoia.Services.WatcherService;
import ru.quavinex.paranoia.Utils.DatabaseHelper;
import ru.quavinex.paranoia.Utils.RunningApps;
import ru.quavinex.paranoia.Utils.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the jobs rest on: the protection level, the services each level runs, and the
 * event log and whitelist tables.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Application app;
    private SharedPreferences sp;
    private DatabaseHelper db;
    private DevicePolicyManager dpm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences(Tools.PREFERENCE_NAME, Context.MODE_PRIVATE);
        db = new DatabaseHelper(app);
        dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    private void lock(String... locks) {
        SharedPreferences.Editor editor = sp.edit();
        for (String lock : locks) editor.putBoolean(lock, true);
        editor.commit();
    }

    /**
     * The six lock keys; setting all of them is the full-lock case.
     */
    private static final String[] ALL = {Tools.MIC_LOCKED, Tools.SMS_LOCKED, Tools.CAM_LOCKED,
            Tools.WIFI_LOCKED, Tools.LTE_LOCKED, Tools.GPS_LOCKED};

    /**
     * No lock gives unsafe and one lock gives warning. All six give safe-lock, and replacing the
     * mic lock with its watcher gives safe-monitoring.
     */
    @Test
    public void unionStateLevels() {
        assertEquals(Tools.THEME_UNSAFE, Tools.unionState(sp));
        lock(Tools.CAM_LOCKED);
        assertEquals(Tools.THEME_WARNING, Tools.unionState(sp));
        lock(ALL);
        assertEquals(Tools.THEME_SAFE_LOCK, Tools.unionState(sp));
        sp.edit().putBoolean(Tools.MIC_LOCKED, false).putBoolean(Tools.MIC_WATCHER_ENABLED, true).commit();
        assertEquals(Tools.THEME_SAFE_MON, Tools.unionState(sp));
    }

    /**
     * Setting MODULE_ON_MIC to false leaves the mic out, so the other five locks count as all
     * locked. A lock on a module that is switched off counts for nothing.
     */
    @Test
    public void unionStateIgnoresModulesSwitchedOff() {
        lock(Tools.SMS_LOCKED, Tools.CAM_LOCKED, Tools.WIFI_LOCKED, Tools.LTE_LOCKED, Tools.GPS_LOCKED);
        sp.edit().putBoolean(Tools.MODULE_ON_MIC, false).commit();
        assertEquals(Tools.THEME_SAFE_LOCK, Tools.unionState(sp));

        // clear wipes the earlier flags first, leaving only a locked camera whose module is off.
        sp.edit().clear().putBoolean(Tools.MODULE_ON_CAM, false).putBoolean(Tools.CAM_LOCKED, true).commit();
        assertEquals(Tools.THEME_UNSAFE, Tools.unionState(sp));
    }



    /**
     * Returns the services started since the previous call, so each refresh step is checked on its
     * own.
     */
    private List<String> startedSinceLast() {
        List<String> names = Host.started();
        shadowOf(app).clearStartedServices();
        return names;
    }

    @Test
    public void refreshServicesFollowsLevelAndWhitelist() {
        Host.activateAdmin();
        lock(ALL);
        // With everything locked and the mic not watched, only WatcherService starts, and the
        // active admin disables the camera.
        Tools.refreshServices(app, sp, dpm);
        assertEquals(List.of(WatcherService.class.getName()), startedSinceLast());
        assertTrue(dpm.getCameraDisabled(null));

        // Watching the mic starts MonitoringService alone instead.
        sp.edit().putBoolean(Tools.MIC_WATCHER_ENABLED, true).commit();
        Tools.refreshServices(app, sp, dpm);
        assertEquals(List.of(MonitoringService.class.getName()), startedSinceLast());

        // IN_WHITELIST stops both watchers and lifts the camera policy while the locks stay set.
        sp.edit().putBoolean(Tools.IN_WHITELIST, true).commit();
        // Drains the stopped-service queue, so the assertion below sees only this refresh.
        Host.stopped();
        Tools.refreshServices(app, sp, dpm);
        assertFalse(dpm.getCameraDisabled(null));
        assertEquals(List.of(WatcherService.class.getName(), MonitoringService.class.getName()), Host.stopped());

        // With every flag cleared and the camera disabled directly, refresh still re-enables it,
        // stops both services and starts none.
        sp.edit().clear().putBoolean(Tools.CAM_LOCKED, false).commit();
        dpm.setCameraDisabled(new ComponentName(app, AdminReceiver.class), true);
        Tools.refreshServices(app, sp, dpm);
        assertFalse(dpm.getCameraDisabled(null));
        assertEquals(List.of(WatcherService.class.getName(), MonitoringService.class.getName()), Host.stopped());
        assertTrue(startedSinceLast().isEmpty());
    }

    /**
     * Without an active admin, refresh cannot set the camera policy; it clears the camera lock so
     * the flag matches the device.
     */
    @Test
    public void refreshServicesWithoutAdminLeavesTheCameraAndClearsItsLock() {
        lock(ALL);
        Tools.refreshServices(app, sp, dpm);
        assertFalse(sp.getBoolean(Tools.CAM_LOCKED, true));
        assertFalse(dpm.getCameraDisabled(null));
    }

    @Test
    public void foregroundAppAndUsageAccessAreReadAsTheSystemGrantsThem() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Both modes of the usage-stats app op are tried, and only MODE_ALLOWED counts as granted.
        for (int mode : new int[]{AppOpsManager.MODE_IGNORED, AppOpsManager.MODE_ALLOWED}) {
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), mode);
            assertEquals(mode == AppOpsManager.MODE_ALLOWED, Tools.isUsageAccessGranted(app));
        }

        // With no usage events, the foreground package reads as "Unknown".
        assertEquals("Unknown", new RunningApps(app).getRunningPackage());
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.maps")
                        .setTimeStamp(org.robolectric.shadows.ShadowSystem.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // Lets a second pass after the foreground event before the package is read back.
        Host.later(1);
        assertEquals("com.example.maps", new RunningApps(app).getRunningPackage());
    }

    /**
     * Two entries in second 100 leave only the first. After an unknown-number call entry in second
     * 200, another call in that second is still kept and listed first.
     */
    @Test
    public void addEventKeepsOneEntryPerSecondUnlessItWasAnUnknownCall() {
        db.addEvent(Tools.SWITCH_MIC_BLOCK, "", "", 100L);
        db.addEvent(Tools.SWITCH_SMS_ON, "", "", 100L);
        assertEquals(1, db.getEvents().size());
        assertEquals(Tools.SWITCH_MIC_BLOCK, db.getEvents().get(0).getType());

        // The name of an unknown call, built from the same two strings the exception compares.
        String call = app.getString(R.string.HiddenCallDetected) + " : " + app.getString(R.string.UNKNOWN_NUMBER);
        db.addEvent(Tools.EVENT_CALL, "", call, 200L);
        db.addEvent(Tools.EVENT_CALL, "", "Call : +7000", 200L);
        List<EventLog> events = db.getEvents();
        assertEquals(2, events.size());
        assertEquals("Call : +7000", events.get(0).getName());
    }

    @Test
    public void addEventKeepsTheNewest250() {
        // Events at seconds 1 to 260 leave 250, newest first: second 260 down to second 11, with
        // the ten oldest dropped.
        for (long t = 1; t <= 260; t++) db.addEvent(Tools.SWITCH_GPS_ON, "", "", t);
        List<EventLog> events = db.getEvents();
        assertEquals(250, events.size());
        assertTrue(events.get(0).getFormatedTime().equals(eventAt(260).getFormatedTime()));
        assertTrue(events.get(249).getFormatedTime().equals(eventAt(11).getFormatedTime()));
    }

    /**
     * EventLog exposes its time only through getFormatedTime, so expected times are built as
     * events and compared as formatted strings.
     */
    private static EventLog eventAt(long time) {
        EventLog event = new EventLog();
        event.setTime(time);
        return event;
    }

    @Test
    public void getEventsIsNewestFirstWithItsLabels() {
        // Inserted out of time order (10, 30, 20), so the result shows sorting by time, not by
        // insertion.
        db.addEvent(Tools.SWITCH_ALL_ON, "", "", 10L);
        db.addEvent(Tools.EVENT_SMS, "+300", "", 30L);
        db.addEvent(Tools.SWITCH_ALL_OFF, "", "", 20L);
        List<EventLog> events = db.getEvents();
        assertEquals(List.of(Tools.EVENT_SMS, Tools.SWITCH_ALL_OFF, Tools.SWITCH_ALL_ON),
                List.of(events.get(0).getType(), events.get(1).getType(), events.get(2).getType()));
        // Each name was stored empty; getEvents returns a label instead, log_sms plus the number
        // for an SMS and unsafe_mode for SWITCH_ALL_OFF.
        assertEquals(app.getString(R.string.log_sms) + "+300", events.get(0).getName());
        assertEquals(app.getString(R.string.unsafe_mode), events.get(1).getName());
        // Checks that a single space separates date and time.
        assertEquals(2, events.get(2).getFormatedTime().split(" ").length);
    }

    @Test
    public void insertAppTogglesTheWhitelist() {
        // insertApp toggles. The first call adds the package and returns a positive value, and a
        // second call with the same package removes it and returns 0.
        App app = new App("Maps", null, "com.example.maps", false);
        assertTrue(db.insertApp(app) > 0);
        assertTrue(db.checkAppAccess("com.example.maps"));
        assertEquals(List.of("com.example.maps"), db.getAppStringArray());

        assertEquals(0, db.insertApp(app));
        assertFalse(db.checkAppAccess("com.example.maps"));
        assertTrue(db.getAppList().isEmpty());
    }
}
