/*
 * Drives the app's screens under Robolectric as a user would. Each test builds the main screen,
 * clicks a menu item or preference, catches the intent that click started and builds the target
 * screen from it, then checks what the screen shows and what it wrote to the "PARANOIA_PREFERENCE"
 * file or the app database. Helpers add fake launchable packages to the shadow package manager,
 * click preference rows, wait for the scanner list to get its adapter, and lay lists out so rows
 * have real positions for clicks and long presses. Some steps must stay in order, such as pausing
 * the main screen before changing a setting and resuming it before checking the buttons.
 */
package ru.quavinex.paranoia;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.quavinex.paranoia.Adapters.ApplicationsListAdapter;
import ru.quavinex.paranoia.Models.App;
import ru.quavinex.paranoia.Utils.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        // Robolectric gives each test a fresh application, so preferences and the database start
        // empty unless a test writes them.
        app = RuntimeEnvironment.getApplication();
        // Same file name and mode the code under test reads, so assertions here see its writes
        // directly.
        sp = app.getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);
    }


    /**
     * setup() runs create, start and resume, then Host.later(2) is called before the screen is
     * handed to the test; menu clicks below depend on this fully started activity.
     */
    private MainActivity main() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.later(2);
        return activity;
    }

    /** Opens the screen that a menu item of the main screen starts, as the system would. */
    private <T extends Activity> T open(Activity from, int menuItem, Class<T> screen) {
        // The shadow records the started intent instead of launching anything, and follow picks it
        // up from there.
        shadowOf(from).clickMenuItem(menuItem);
        return follow(from, screen);
    }

    /**
     * Takes the next intent started by the given activity, asserts it names the expected screen,
     * and builds that screen from the same intent so its extras arrive; a null intent fails at
     * getComponent, and each call consumes one started intent.
     */
    private <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs everything posted to the main looper during setup so the screen's lists and views
        // are filled before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Registers a package with its label and requested permissions, plus a "<package>.Main"
     * activity answering MAIN/LAUNCHER, so any lookup of launchable apps finds it; for
     * "com.example.maps" the launcher is "com.example.maps.Main".
     */
    private void install(String packageName, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // With no permissions the field is left null, as the platform leaves it for a package that
        // requests none, rather than an empty array.
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).installPackage(info);
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Matches by object identity against the top-level preference list and clicks that row through
     * the list, so the activity's own click handling runs; a preference absent from that list is
     * silently not clicked.
     */
    private static void clickPreference(Activity settings, Preference preference) {
        ListView list = ((android.preference.PreferenceActivity) settings).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference) shadowOf(list).performItemClick(i);
    }

    @Test
    public void settingsEditTheKeysTheCodeReads() {
        // The controller is kept so the main screen can be paused here and resumed later with the
        // changed setting.
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        controller.pause();
        SettingsActivity settings = open(activity, R.id.action_settings, SettingsActivity.class);

        // These seven checkboxes are expected on by default.
        for (String key : new String[]{"module_mic_on", "module_sms_on", "module_cam_on", "module_wifi_on",
                "module_lte_on", "module_gps_on", "notifyisonhide"})
            assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        // These ten are expected off by default.
        for (String key : new String[]{"notifyIsEnabled", "notifyVibration", "notifySound", "toastParanoia",
                "notifyParanoia", "call_alert", "mic_in_monitoring", "wifi_automaticaly_on",
                "lte_automaticaly_on", "lte_root_warning"})
            assertFalse(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
        assertEquals(app.getString(R.string.pref_notifyVibration), settings.findPreference("notifyVibration").getTitle());

        // Clicking the checked GPS module unchecks it; the default of true in getBoolean means a
        // missing key also fails.
        clickPreference(settings, settings.findPreference("module_gps_on"));
        assertFalse(sp.getBoolean("module_gps_on", true));

        // After resume the disabled module's button is faded to half alpha and shrunk to
        // button_small_size, while the mic button stays fully opaque.
        controller.resume();
        View gps = activity.findViewById(R.id.gpsButton);
        assertEquals(0.5f, gps.getAlpha(), 0);
        assertEquals((int) app.getResources().getDimension(R.dimen.button_small_size), gps.getLayoutParams().width);
        assertEquals(1f, activity.findViewById(R.id.micButton).getAlpha(), 0);
        // The main switch then leaves the disabled GPS module unlocked yet locks Wi-Fi; each
        // default is the opposite of the expected value so an unwritten key fails.
        activity.findViewById(R.id.switchButton).performClick();
        assertFalse(sp.getBoolean("isGpsLocked", true));
        assertTrue(sp.getBoolean("isWiFiLocked", false));
    }

    @Test
    public void logShowsTheEventsNewestFirstAndClears() {
        // The log is checked empty first, since each test starts with a fresh database.
        LogActivity empty = open(main(), R.id.action_log, LogActivity.class);
        assertEquals(0, ((ListView) empty.findViewById(R.id.logList)).getAdapter().getCount());

        MainActivity activity = main();
        // Two taps on the GPS switch give two events, with Host.later(2) called between them.
        activity.findViewById(R.id.gpsSwitcher).performClick();
        Host.later(2);
        activity.findViewById(R.id.gpsSwitcher).performClick();
        LogActivity log = open(activity, R.id.action_log, LogActivity.class);
        ListView list = log.findViewById(R.id.logList);
        // Rows come newest first: row 0 is the second tap (GPS off) and row 1 the first (GPS on).
        assertEquals(2, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.Switch_GPS_OFF), ((TextView) newest.findViewById(R.id.appName)).getText().toString());
        // The time column is expected to hold exactly two lines.
        assertEquals(2, ((TextView) newest.findViewById(R.id.time)).getText().toString().split("\n").length);
        assertEquals(R.drawable.button_gps_unsafe_pressed, Host.image(newest, R.id.appIcon));
        View oldest = list.getAdapter().getView(1, null, list);
        assertEquals(app.getString(R.string.Switch_GPS_ON), ((TextView) oldest.findViewById(R.id.appName)).getText().toString());

        // Clearing must empty both the shown adapter and the stored events.
        log.findViewById(R.id.clearButton).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(new DatabaseHelper(app).getEvents().isEmpty());
    }

    /**
     * Polls up to 200 times, sleeping 20 ms and then running what reached the main looper, so
     * about four seconds at most for the list to get its adapter; the list is returned even if it
     * never does, and callers then fail on the null adapter.
     */
    private ListView scan(WhitelistAppActivity scanner) throws InterruptedException {
        ListView list = scanner.findViewById(R.id.listViewApp);
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return list;
    }

    /**
     * Package names in adapter order; each item must be an App or the cast fails.
     */
    private static List<String> packages(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((App) adapter.getItem(i)).getPackageName());
        return names;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void scannerListsFiltersWhitelistsAndUninstalls() throws InterruptedException {
        install("com.example.recorder", "Recorder", "android.permission.RECORD_AUDIO", "android.permission.INTERNET");
        install("com.example.camera", "Camera", "android.permission.CAMERA", "android.permission.INTERNET");
        // Descriptions exist only for CAMERA and INTERNET; RECORD_AUDIO gets none.
        for (String name : new String[]{"android.permission.CAMERA", "android.permission.INTERNET"}) {
            android.content.pm.PermissionInfo permission = new android.content.pm.PermissionInfo();
            permission.name = name;
            permission.nonLocalizedDescription = "Allows the app to use " + name + " whenever it likes";
            shadowOf(app.getPackageManager()).addPermissionInfo(permission);
        }
        WhitelistAppActivity scanner = open(main(), R.id.action_scaner, WhitelistAppActivity.class);
        ListView list = scan(scanner);
        List<String> all = packages(list.getAdapter());
        assertTrue(all.containsAll(Arrays.asList("com.example.recorder", "com.example.camera")));

        // Tab 1 keeps the recorder but not the camera app, tab 2 holds only the camera app, tab 3
        // nothing; tab 0 must restore the full list in its first order.
        ViewGroupTabs.tap(scanner.findViewById(R.id.ntb), 1);
        assertTrue(packages(list.getAdapter()).contains("com.example.recorder"));
        assertFalse(packages(list.getAdapter()).contains("com.example.camera"));
        ViewGroupTabs.tap(scanner.findViewById(R.id.ntb), 2);
        assertEquals(List.of("com.example.camera"), packages(list.getAdapter()));
        ViewGroupTabs.tap(scanner.findViewById(R.id.ntb), 3);
        assertEquals(0, list.getAdapter().getCount());
        ViewGroupTabs.tap(scanner.findViewById(R.id.ntb), 0);
        assertEquals(all, packages(list.getAdapter()));

        // Laying out gives rows child views; with 320 by 2000 px the test treats a row's position
        // as its child index, which holds while every row fits on screen.
        layOut(list);
        int camera = all.indexOf("com.example.camera");
        // A first click whitelists the camera app and a second click removes it again.
        shadowOf(list).performItemClick(camera);
        assertTrue(new DatabaseHelper(app).checkAppAccess("com.example.camera"));
        shadowOf(list).performItemClick(camera);
        assertFalse(new DatabaseHelper(app).checkAppAccess("com.example.camera"));

        // A long press opens the details dialog and must not change the whitelist.
        longPress(list, list.getChildAt(camera));
        assertFalse(new DatabaseHelper(app).checkAppAccess("com.example.camera"));
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Camera", ((TextView) details.findViewById(R.id.appName)).getText().toString());
        // The dialog's permission list fills after posted work runs, giving one row for each of
        // the camera app's two permissions.
        shadowOf(Looper.getMainLooper()).idle();
        ListView permissions = details.findViewById(R.id.appPermissions);
        assertEquals(2, permissions.getChildCount());
        // At 320 px wide, each of these texts and each permission title must fit on one line, and
        // each description on at most three.
        List<TextView> oneLine = new ArrayList<>(List.of(details.findViewById(R.id.appName),
                details.findViewById(R.id.appPackageName), details.findViewById(R.id.btnUninstall), details.findViewById(R.id.btnOk)));
        for (int i = 0; i < 2; i++) {
            oneLine.add(permissions.getChildAt(i).findViewById(android.R.id.text1));
            assertTrue(((TextView) permissions.getChildAt(i).findViewById(android.R.id.text2)).getLineCount() <= 3);
        }
        for (TextView text : oneLine) assertEquals(text.getText().toString(), 1, text.getLineCount());
        // Uninstall asks the system with ACTION_DELETE and a "package:" URI for the app; in this
        // scanner the row's switch stays hidden.
        details.findViewById(R.id.btnUninstall).performClick();
        Intent uninstall = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.camera", uninstall.getDataString());
        assertEquals(View.GONE, list.getChildAt(camera).findViewById(R.id.switchApp).getVisibility());

        // Whitelisting the recorder straight in the database checks that the chooser reads
        // existing entries.
        new DatabaseHelper(app).insertApp(new App("", null, "com.example.recorder", true));
        SettingsActivity settings = open(main(), R.id.action_settings, SettingsActivity.class);
        clickPreference(settings, settings.findPreference("choose_allowed_applications"));
        // Opened from settings, the scanner shows a checkbox on each row reflecting the whitelist.
        ListView choose = scan(follow(settings, WhitelistAppActivity.class));
        layOut(choose);
        CheckBox recorderBox = choose.getChildAt(all.indexOf("com.example.recorder")).findViewById(R.id.switchApp);
        CheckBox cameraBox = choose.getChildAt(camera).findViewById(R.id.switchApp);
        assertEquals(View.VISIBLE, cameraBox.getVisibility());
        assertTrue(recorderBox.isChecked());
        assertFalse(cameraBox.isChecked());
        // Checking the camera app and unchecking the recorder leaves only the camera app stored.
        cameraBox.performClick();
        recorderBox.performClick();
        assertEquals(List.of("com.example.camera"), new DatabaseHelper(app).getAppStringArray());
        assertTrue(cameraBox.isChecked());
    }

    /** Lays a list out as a frame would, on a screen 320 px wide. */
    private static void layOut(ListView list) {
        // Exact specs force the list to 320 by 2000 px whatever its layout parameters ask for.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
    }

    /** Holds a finger on a row of the list, laid out afresh as a frame would, past the long-press time, then lifts it. */
    private static void longPress(ListView list, View row) {
        // A fresh layout is requested first so row positions match the current adapter before the
        // touch lands.
        list.requestLayout();
        layOut(list);
        // The touch point is 10 px in from the row's left edge, at its vertical middle.
        float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // One second of looper time passes while held, longer than the long-press timeout, so the
        // long-press callback fires before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The lift keeps the down time of the press so the list treats both events as one gesture.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a tab of the tab bar as a user would. */
    static class ViewGroupTabs {
        /**
         * Each tab must be a direct child of the bar, in tab order.
         */
        static void tap(android.view.ViewGroup bar, int index) {
            bar.getChildAt(index).performClick();
        }
    }

    @Test
    public void scannerRowsShowRiskAndPermissionCount() {
        // Rows are built straight from the adapter, with no activity; the last flag is passed as
        // false.
        ApplicationsListAdapter adapter = new ApplicationsListAdapter(app, 0, Arrays.asList(
                app("red", "android.permission.RECORD_AUDIO", "android.permission.CAMERA", "android.permission.INTERNET", "android.permission.VIBRATE"),
                app("yellow", "android.permission.RECORD_AUDIO", "android.permission.CAMERA", "android.permission.READ_SMS"),
                app("green", "android.permission.CAMERA", "android.permission.INTERNET"),
                app(app.getPackageName(), "android.permission.RECORD_AUDIO", "android.permission.CAMERA", "android.permission.INTERNET"),
                app("none")), false);
        // Expected background per row: red, yellow, green, and green for both the app's own
        // package and the app with no permissions.
        int[] panels = {R.drawable.panel_red, R.drawable.panel_yellow, R.drawable.panel_green, R.drawable.panel_green, R.drawable.panel_green};
        // Row 0 with four permissions shows " + 1"; an app with none shows the no_permissions_need
        // text instead of a count.
        String[] counts = {" + 1", " + 0", " + 0", " + 0", app.getString(R.string.no_permissions_need)};
        for (int i = 0; i < panels.length; i++) {
            View row = adapter.getView(i, null, null);
            assertEquals("row " + i, panels[i], shadowOf(row.findViewById(R.id.background).getBackground()).getCreatedFromResId());
            assertEquals("row " + i, counts[i], ((TextView) row.findViewById(R.id.textPermisionsCount)).getText().toString());
        }
        View red = adapter.getView(0, null, null);
        // The red row shows its microphone icon but hides the SMS icon, since it requests no SMS
        // permission.
        assertEquals(View.VISIBLE, red.findViewById(R.id.imMicPerm).getVisibility());
        assertEquals(View.GONE, red.findViewById(R.id.imSmsPerm).getVisibility());
    }

    /**
     * The package name fills both the name field and the package field, and the flag is false.
     */
    private static App app(String packageName, String... permissions) {
        App app = new App(packageName, null, packageName, false);
        for (String permission : permissions) app.addAppPermission(permission);
        return app;
    }

    /**
     * The allowed-apps screen's list has no id, so it is taken as the first child of the content
     * view.
     */
    private static ListView allowedList(Activity allowed) {
        return (ListView) ((android.view.ViewGroup) allowed.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void allowedAppsListTheWhitelistAndDeleteFromIt() {
        install("com.example.maps", "Maps");
        DatabaseHelper db = new DatabaseHelper(app);
        SettingsActivity settings = open(main(), R.id.action_settings, SettingsActivity.class);
        clickPreference(settings, settings.findPreference("allowed_applications"));
        AllowedApplicationsActivity none = follow(settings, AllowedApplicationsActivity.class);
        // With an empty whitelist the list has no rows.
        assertEquals(0, allowedList(none).getCount());

        // One installed and one uninstalled package are whitelisted; both must still be listed.
        db.insertApp(new App("", null, "com.example.maps", true));
        db.insertApp(new App("", null, "com.example.gone", true));
        clickPreference(settings, settings.findPreference("allowed_applications"));
        AllowedApplicationsActivity allowed = follow(settings, AllowedApplicationsActivity.class);
        ListView list = allowedList(allowed);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 gets its label and icon from the package manager for the installed app.
        View maps = list.getAdapter().getView(0, null, list);
        assertEquals("Maps", ((TextView) maps.findViewById(R.id.appName)).getText().toString());
        assertNotNull(((ImageView) maps.findViewById(R.id.appIcon)).getDrawable());

        // Delete removes the row from the adapter and the entry from the database, leaving only
        // the uninstalled package.
        maps.findViewById(R.id.delButton).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(List.of("com.example.gone"), db.getAppStringArray());
    }
}
