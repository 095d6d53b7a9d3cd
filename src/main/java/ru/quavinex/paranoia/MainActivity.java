/*
 * Runs the main control screen for six protections (microphone lock or watcher, SMS, camera,
 * Wi-Fi, mobile data, GPS) and a master switch that sets them together. State lives in a private
 * SharedPreferences file: per-module lock flags, module_*_on flags that choose which modules the
 * master switch touches, and an AccessLevel integer. Every click runs one chain: a setter applies
 * the change, writes its flag and logs an event; AccessLevel is set or recomputed by
 * Tools.unionState and saved; changeTheme redraws screen and widget; refreshServices updates the
 * ripple and calls Tools.refreshServices. Two public Handlers accept a foreground package name or
 * a toast text.
 */
package ru.quavinex.paranoia;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.skyfishjy.library.RippleBackground;

import java.lang.reflect.Method;
import java.util.List;

import ru.quavinex.paranoia.Receivers.AdminReceiver;
import ru.quavinex.paranoia.Utils.DatabaseHelper;
import ru.quavinex.paranoia.Utils.NotificationTools;
import ru.quavinex.paranoia.Utils.Tools;
import ru.quavinex.paranoia.Widgets.BaseAppWidget;

public class MainActivity extends AppCompatActivity {

    /**
     * Current mode, one of the Tools.THEME_* values. The initial value is replaced in onCreate. It
     * is read by changeTheme, refreshServices and the master switch, which treats every value
     * except THEME_UNSAFE as a protected state.
     */
    private int AccessLevel = Tools.THEME_SAFE_LOCK;
    /**
     * While true, saveSwitchingLog writes nothing. The master switch sets it after logging one
     * summary event, so the per-module setters it calls add no entries of their own, then clears
     * it.
     */
    private Boolean globalSavingLog = false;
    private String lastActivePackage = "";

    private ImageButton micButton;
    private ImageButton smsButton;
    private ImageButton cameraButton;
    private ImageButton wifiButton;
    private ImageButton lteButton;
    private ImageButton gpsButton;

    private LinearLayout bottomPanel;

    private LinearLayout micSwitcher;
    private LinearLayout smsSwitcher;
    private LinearLayout cameraSwitcher;
    private LinearLayout wifiSwitcher;
    private LinearLayout lteSwitcher;
    private LinearLayout gpsSwitcher;

    private TextView titleText;
    private ImageButton switchButton;
    private RippleBackground rippleBackground;

    /**
     * Static reference to the activity, set in onCreate. changeTheme reads its base context for
     * colours, and refreshServices passes it to Tools.refreshServices.
     */
    public static MainActivity instance;

    /**
     * Preferences for the whole screen. Every lock flag, module flag and AccessLevel is read from
     * here and committed here, and changeTheme draws only from these values.
     */
    public SharedPreferences sp;

    private List<String> allowedPackages;

    /**
     * Public so other code can post to them; handler carries a foreground package name,
     * handlerToast a text to show.
     */
    public Handler handler;
    public Handler handlerToast;
    /**
     * System device policy service and this app's admin component, used to request device admin
     * and to disable the camera.
     */
    DevicePolicyManager mDPM;
    ComponentName mAdminName;

    private DatabaseHelper db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // MODE_PRIVATE keeps the file to this app. Any component that opens the same name sees the
        // same values.
        sp = getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);

        // Prepare device admin
        mDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The admin component names AdminReceiver. The same ComponentName is sent in the admin
        // request and used when disabling the camera.
        mAdminName = new ComponentName(getApplicationContext(), AdminReceiver.class);

        // Set default values
        setDefaultValues();

        // Defining app state
        AccessLevel = Tools.unionState(sp);

        // Save activity
        instance = this;

        // Connect to DB
        db = new DatabaseHelper(this);
        // By this point setDefaultValues has written every preference key, AccessLevel has been
        // derived from them, and instance is set. Later calls that go through instance or the
        // preferences therefore find them ready. The package list is loaded once, here, from the
        // database.
        allowedPackages = db.getAppStringArray();

        // Main button
        switchButton = (ImageButton) findViewById(R.id.switchButton);

        // Buttons
        micButton = (ImageButton) findViewById(R.id.micButton);
        smsButton = (ImageButton) findViewById(R.id.smsButton);
        cameraButton = (ImageButton) findViewById(R.id.cameraButton);
        wifiButton = (ImageButton) findViewById(R.id.wifiButton);
        lteButton = (ImageButton) findViewById(R.id.lteButton);
        gpsButton = (ImageButton) findViewById(R.id.gpsButton);

        // Title text panel
        titleText = (TextView) findViewById(R.id.titleText);

        // Bottom panel
        bottomPanel = (LinearLayout) findViewById(R.id.bottomPanel);

        // Panel
        micSwitcher = (LinearLayout) findViewById(R.id.micSwitcher);
        smsSwitcher = (LinearLayout) findViewById(R.id.smsSwitcher);
        cameraSwitcher = (LinearLayout) findViewById(R.id.cameraSwitcher);
        lteSwitcher = (LinearLayout) findViewById(R.id.lteSwitcher);
        wifiSwitcher = (LinearLayout) findViewById(R.id.wifiSwitcher);
        gpsSwitcher = (LinearLayout) findViewById(R.id.gpsSwitcher);

        // Action button
        rippleBackground = (RippleBackground) findViewById(R.id.rippleBackground);


        // Master switch: moves between THEME_UNSAFE and a protected state. Only modules whose
        // module_*_on flag is true are forced. For the rest, the stored lock flag is passed back
        // to its setter, which rewrites it but keeps the user's choice.
        switchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any level other than THEME_UNSAFE takes the else branch and turns protection
                // off, including THEME_WARNING and THEME_SAFE_MON.
                if (AccessLevel == Tools.THEME_UNSAFE) {
                    /*
                            -> Enable Safe mode ->
                    */
                    AccessLevel = Tools.THEME_SAFE_LOCK;
                    // One summary event is logged first. globalSavingLog is set right after, so
                    // the module setters below write no entries of their own.
                    saveSwitchingLog(Tools.SWITCH_ALL_ON);
                    globalSavingLog = true;

                    // Check global settings;
                    // Microphone
                    if (sp.getBoolean("mic_in_monitoring", false)) {
                        /* Microphone watcher */
                        AccessLevel = Tools.THEME_SAFE_MON;
                        // With mic_in_monitoring set, the level becomes THEME_SAFE_MON, the
                        // watcher is armed and the lock is released, so the two microphone modes
                        // never run at once. Without RECORD_AUDIO on Android 6.0+, the setter
                        // turns the arm request into off.
                        setMicrophoneWatcherState(true);
                        setMicrophoneState(false);
                    } else {
                        // Each ternary below means that a module that is on forces the lock, and a
                        // module that is off passes its stored flag back unchanged. Example:
                        // module_sms_on false and isSmsLocked false give setSmsState(false), so
                        // SMS stays open in safe mode. The GPS line is written the other way round
                        // but yields the same result.
                        setMicrophoneWatcherState(false);
                        /* Microphone common */
                        setMicrophoneState(sp.getBoolean("module_mic_on", false) ? true : sp.getBoolean("isMicLocked", false));
                    }
                    // Sms
                    setSmsState(sp.getBoolean("module_sms_on", false) ? true : sp.getBoolean("isSmsLocked", false));
                    // Cam
                    setCameraState(sp.getBoolean("module_cam_on", false) ? true : sp.getBoolean("isCamLocked", false));
                    // Wifi
                    setWiFiState(sp.getBoolean("module_wifi_on", false) ? true : sp.getBoolean("isWiFiLocked", false));
                    // Data
                    setLTEState(sp.getBoolean("module_lte_on", false) ? true : sp.getBoolean("isLteLocked", false));
                    // GPS
                    setGPSState(!sp.getBoolean("module_gps_on", false) ? sp.getBoolean("isGpsLocked", false) : true);

                } else {
                    /*
                            -> Enable Unsafe mode ->
                    */
                    AccessLevel = Tools.THEME_UNSAFE;
                    // The unsafe branch mirrors the safe one. The watcher is always turned off, a
                    // module whose module_*_on is true is unlocked, and the others keep their
                    // stored flag.
                    saveSwitchingLog(Tools.SWITCH_ALL_OFF);
                    // Example: module_wifi_on false and isWiFiLocked true give setWiFiState(true),
                    // so Wi-Fi stays locked even in unsafe mode. With module_wifi_on true, the
                    // call would be setWiFiState(false).
                    globalSavingLog = true;

                    // Set all off
                    // Microphone watchers too;
                    setMicrophoneWatcherState(false);
                    // Microphone
                    setMicrophoneState(sp.getBoolean("module_mic_on", false) ? false : sp.getBoolean("isMicLocked", false));
                    // Sms
                    setSmsState(sp.getBoolean("module_sms_on", false) ? false : sp.getBoolean("isSmsLocked", false));
                    // Cam
                    setCameraState(sp.getBoolean("module_cam_on", false) ? false : sp.getBoolean("isCamLocked", false));
                    // Wifi
                    setWiFiState(sp.getBoolean("module_wifi_on", false) ? false : sp.getBoolean("isWiFiLocked", false));
                    // LTE
                    setLTEState(sp.getBoolean("module_lte_on", false) ? false : sp.getBoolean("isLteLocked", false));
                    // GPS
                    setGPSState(sp.getBoolean("module_gps_on", false) ? false : sp.getBoolean("isGpsLocked", false));
                }

                // Save app state
                sp.edit().putInt("AccessLevel", AccessLevel).commit();

                // The redraw comes only after AccessLevel has been committed, so the widget
                // broadcast and the screen use the new value. refreshServices then reads the same
                // field to pick the ripple state.
                changeTheme(AccessLevel);
                refreshServices(instance, sp, mDPM);

                // Cleared so that later single-module toggles log their events again.
                globalSavingLog = false;
            }
        });

        // A tap toggles whichever microphone mode mic_in_monitoring selects: the watcher when it
        // is set, the lock otherwise. The long press below does the opposite, so both modes stay
        // reachable from one switcher.
        micSwitcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                                -> Microphone switcher ->
                */
                if (sp.getBoolean("mic_in_monitoring", false)) {
                    // Watcher state comes from its own flag, isMicWatcherEnabled, which is kept
                    // separate from isMicLocked.
                    boolean isMicWatcherEnabled = sp.getBoolean("isMicWatcherEnabled", false);
                    setMicrophoneWatcherState(isMicWatcherEnabled ? false : true);
                    // Unlike the master switch, single toggles let Tools.unionState recompute the
                    // level from all stored flags instead of setting it directly.
                    AccessLevel = Tools.unionState(sp);
                } else {
                    boolean isMicLocked = sp.getBoolean("isMicLocked", false);
                    setMicrophoneState(isMicLocked ? false : true);
                    AccessLevel = Tools.unionState(sp);
                }

                // Save app state
                sp.edit().putInt("AccessLevel", AccessLevel).commit();

                changeTheme(AccessLevel);
                refreshServices(instance, sp, mDPM);
            }
        });

        // A long press swaps the roles of the tap: without mic_in_monitoring it toggles the
        // watcher, with it the lock. Each branch repeats the save, redraw and refresh chain.
        micSwitcher.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                /*
                                -> Microphone watcher ->
                */
                if (!sp.getBoolean("mic_in_monitoring", false)) {
                    boolean isMicWatcherEnabled = sp.getBoolean("isMicWatcherEnabled", false);
                    setMicrophoneWatcherState(isMicWatcherEnabled ? false : true);
                    AccessLevel = Tools.unionState(sp);

                    // Save app state
                    sp.edit().putInt("AccessLevel", AccessLevel).commit();

                    changeTheme(AccessLevel);
                    refreshServices(instance, sp, mDPM);
                } else {
                    boolean isMicLocked = sp.getBoolean("isMicLocked", false);
                    setMicrophoneState(isMicLocked ? false : true);
                    AccessLevel = Tools.unionState(sp);

                    // Save app state
                    sp.edit().putInt("AccessLevel", AccessLevel).commit();

                    changeTheme(AccessLevel);
                    refreshServices(instance, sp, mDPM);
                }

                // Returning true consumes the long press, so the tap listener does not also fire.
                return true;
            }
        });

        // Reads the stored flag and passes its inverse. Every single-module switcher below uses
        // the same chain: read, invert, recompute, save, redraw, refresh.
        smsSwitcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                                -> Sms switcher ->
                */
                boolean isSmsLocked = sp.getBoolean("isSmsLocked", false);
                setSmsState(isSmsLocked ? false : true);
                AccessLevel = Tools.unionState(sp);

                // Save app state
                sp.edit().putInt("AccessLevel", AccessLevel).commit();

                changeTheme(AccessLevel);
                refreshServices(instance, sp, mDPM);
            }
        });

        // setCameraState may store false whatever was requested when its device admin branch is
        // taken, so unionState sees the flag as actually written.
        cameraSwitcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                                -> Camera switcher ->
                */
                boolean isCameraLocked = sp.getBoolean("isCamLocked", false);
                setCameraState(isCameraLocked ? false : true);
                AccessLevel = Tools.unionState(sp);

                // Save app state
                sp.edit().putInt("AccessLevel", AccessLevel).commit();

                changeTheme(AccessLevel);
                refreshServices(instance, sp, mDPM);
            }
        });

        wifiSwitcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                                -> WiFi switcher ->
                */
                boolean isWiFiLocked = sp.getBoolean("isWiFiLocked", false);
                setWiFiState(isWiFiLocked ? false : true);
                AccessLevel = Tools.unionState(sp);

                // Save app state
                sp.edit().putInt("AccessLevel", AccessLevel).commit();

                changeTheme(AccessLevel);
                refreshServices(instance, sp, mDPM);
            }
        });

        // Locking mobile data may also open the root warning dialog from setLTEState.
        lteSwitcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                                -> LTE switcher ->
                */
                boolean isLteLocked = sp.getBoolean("isLteLocked", false);
                setLTEState(isLteLocked ? false : true);
                AccessLevel = Tools.unionState(sp);

                // Save app state
                sp.edit().putInt("AccessLevel", AccessLevel).commit();

                changeTheme(AccessLevel);
                refreshServices(instance, sp, mDPM);
            }
        });

        // GPS toggling only flips and logs the stored flag; no system setting is changed in this
        // class.
        gpsSwitcher.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                /*
                                -> GPS switcher ->
                */
                boolean isGpsLocked = sp.getBoolean("isGpsLocked", false);
                setGPSState(isGpsLocked ? false : true);
                AccessLevel = Tools.unionState(sp);

                // Save app state
                sp.edit().putInt("AccessLevel", AccessLevel).commit();

                changeTheme(AccessLevel);
                refreshServices(instance, sp, mDPM);
            }
        });

        // Runs on the main thread, because the no-argument Handler binds to the looper of the
        // thread that creates it, which here is onCreate's.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj must be a String. Any other type throws ClassCastException in this cast,
                // and null is passed on to Tools unchanged.
                final String packageName = (String) msg.obj;
                changeStateByForegroundTask(packageName);
            }
        };

        // Shows the String in msg.obj as a toast through NotificationTools, using the base
        // context.
        handlerToast = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final String message = (String) msg.obj;
                // runOnUiThread runs the block at once when already on the UI thread and posts it
                // otherwise.
                runOnUiThread(new Runnable() {
                    public void run() {
                        NotificationTools.showToast(getBaseContext(), message);
                    }
                });
            }
        };

        // Check device administration
        Tools.checkDeviceAdministration(this, sp, mDPM);

        // Change initial mode
        changeTheme(AccessLevel);

        // Show showcase
        setShowcaseView();

        // Refresh all services
        refreshServices(this, sp, mDPM);

    }

    /**
     * Recomputes the level from preferences on each resume and redraws, so the screen shows the
     * stored flags as they are on return rather than the field's older value. Services are not
     * refreshed here.
     */
    @Override
    protected void onResume() {
        AccessLevel = Tools.unionState(sp);
        changeTheme(AccessLevel);
        super.onResume();
    }

    /**
     * Commits the field before destruction. A later onCreate reads it back through
     * setDefaultValues.
     */
    @Override
    protected void onDestroy() {
        // Save app state
        sp.edit().putInt("AccessLevel", AccessLevel).commit();

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * All three screens are started with request code 1. Settings and log return true; the
     * whitelist branch starts its screen and then falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivityForResult(intent, 1);
            return true;
        } else if (id == R.id.action_log) {
            Intent intent = new Intent(this, LogActivity.class);
            startActivityForResult(intent, 1);
            return true;
        } else if (id == R.id.action_scaner) {
            Intent intent = new Intent(getBaseContext(), WhitelistAppActivity.class);
            startActivityForResult(intent, 1);
        }

        return super.onOptionsItemSelected(item);
    }


    /*
    *   Sending dialog for device permissions;
    * */
    private void setDeviceAdmin() {
        // Opens the system screen that asks the user to make AdminReceiver a device admin, with
        // the app's explanation text. The answer arrives asynchronously, so callers cannot rely on
        // the new admin state right after this returns.
        int REQUEST_ENABLE = 1;

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mAdminName);

        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getResources().getString(R.string.admin_description));

        startActivityForResult(intent, REQUEST_ENABLE);
    }


    /*
    *   Changes everything by application mode;
    * */
    public void changeTheme(int AccessLevel) {
        // Prepare global view
        RelativeLayout background = (RelativeLayout) findViewById(R.id.background);

        // Get color from theme
        TypedValue typedValue = new TypedValue();
        // The theme's colorPrimary is applied first. Each of the five cases below overwrites it,
        // so it remains only for a level outside them.
        this.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);

        background.setBackgroundColor(typedValue.data);

        // Define global indicator states
        Boolean isMicLocked = sp.getBoolean("isMicWatcherEnabled", false) ? false : sp.getBoolean("isMicLocked", false);
        // isMicLocked above is forced false while the watcher is enabled, so the watcher icon
        // wins. Example: watcher on and lock on give the watch icon on screen and isMicLocked
        // false in the widget broadcast.
        Boolean isSmsLocked = sp.getBoolean("isSmsLocked", false);
        Boolean isCamLocked = sp.getBoolean("isCamLocked", false);
        Boolean isWiFiLocked = sp.getBoolean("isWiFiLocked", false);
        Boolean isLteLocked = sp.getBoolean("isLteLocked", false);
        Boolean isGpsLocked = sp.getBoolean("isGpsLocked", false);
        Boolean isMicWatcherEnabled = sp.getBoolean("isMicWatcherEnabled", false);

        // Change app state
        setAppState(AccessLevel);

        // Indicator in widget
        updateWidget(
                AccessLevel,
                isMicLocked,
                isMicWatcherEnabled,
                isSmsLocked,
                isCamLocked,
                isWiFiLocked,
                isLteLocked,
                isGpsLocked);

        // Send broadcast for widget updating
        Intent intent = new Intent(this, BaseAppWidget.class);
        // Besides the direct updateWidget call, a broadcast goes to BaseAppWidget with the ids of
        // all its placed instances and the flags as extras. The watcher flag is not among them;
        // only the adjusted isMicLocked is sent.
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, BaseAppWidget.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        intent.putExtra("AccessLevel", AccessLevel);
        intent.putExtra("isMicLocked", isMicLocked);
        intent.putExtra("isSmsLocked", isSmsLocked);
        intent.putExtra("isCamLocked", isCamLocked);
        intent.putExtra("isWiFiLocked", isWiFiLocked);
        intent.putExtra("isLteLocked", isLteLocked);
        intent.putExtra("isGpsLocked", isGpsLocked);
        sendBroadcast(intent);

        // Changes global view by state
        switch (AccessLevel) {
            // THEME_DEFAULT leaves bottomPanel's colour as it was. The other cases set both
            // colours and the centre button icon.
            case Tools.THEME_DEFAULT:
                background.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorPrimary));
                switchButton.setImageDrawable(getResources().getDrawable(R.drawable.button_safe_xml));
                break;
            case Tools.THEME_SAFE_LOCK:
                background.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorSavedMode));
                bottomPanel.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorSavedModeDark));
                switchButton.setImageDrawable(getResources().getDrawable(R.drawable.button_safe_lock_xml));
                break;
            case Tools.THEME_SAFE_MON:
                background.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorSavedMode));
                bottomPanel.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorSavedModeDark));
                switchButton.setImageDrawable(getResources().getDrawable(R.drawable.button_safe_mon_xml));
                break;
            case Tools.THEME_UNSAFE:
                background.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorUnsavedMode));
                bottomPanel.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorUnsavedModeDark));
                switchButton.setImageDrawable(getResources().getDrawable(R.drawable.button_unsafe_xml));
                break;
            case Tools.THEME_WARNING:
                background.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorWarningMode));
                bottomPanel.setBackgroundColor(ContextCompat.getColor(instance.getBaseContext(), R.color.colorWarningModeDark));
                switchButton.setImageDrawable(getResources().getDrawable(R.drawable.button_warning_xml));
                break;
        }

        // Update internal Indicators
        // Mic indicator
        if (isMicLocked) {
            // The microphone has three icons: locked, watching and open. The watching icon can
            // appear only when the watcher flag is set, since isMicLocked is false then.
            micButton.setBackgroundResource(R.drawable.button_mic_safe_xml);
        } else if (isMicWatcherEnabled) {
            micButton.setBackgroundResource(R.drawable.button_mic_watch_xml);
        } else {
            micButton.setBackgroundResource(R.drawable.button_mic_unsafe_xml);
        }

        // Sms indicator
        if (isSmsLocked) {
            smsButton.setBackgroundResource(R.drawable.button_sms_safe_xml);
        } else {
            smsButton.setBackgroundResource(R.drawable.button_sms_unsafe_xml);
        }

        // Camera indicator
        if (isCamLocked) {
            cameraButton.setBackgroundResource(R.drawable.button_camera_safe_xml);
        } else {
            cameraButton.setBackgroundResource(R.drawable.button_camera_unsafe_xml);
        }

        // Wifi indicator
        if (isWiFiLocked) {
            wifiButton.setBackgroundResource(R.drawable.button_wifi_safe_xml);
        } else {
            wifiButton.setBackgroundResource(R.drawable.button_wifi_unsafe_xml);
        }

        // Lte indicator
        if (isLteLocked) {
            lteButton.setBackgroundResource(R.drawable.button_lte_safe_xml);
        } else {
            lteButton.setBackgroundResource(R.drawable.button_lte_unsafe_xml);
        }

        // GPS indicator
        if (isGpsLocked) {
            gpsButton.setBackgroundResource(R.drawable.button_gps_safe_xml);
        } else {
            gpsButton.setBackgroundResource(R.drawable.button_gps_unsafe_xml);
        }

        // Sizes follow module_*_on rather than lock state, and they are reapplied on every redraw.
        resizeButtons();
    }


    /**
     * Shows which modules the master switch controls. A module with module_*_on set gets full size
     * and opacity; the rest are shrunk and made half transparent. The flags default to false here,
     * but setDefaultValues stores true for any that are missing.
     */
    public void resizeButtons() {
        /*
         *  Refresh button states
         */

        // Change indicator size;
        Boolean is_mic_change = sp.getBoolean("module_mic_on", false);
        Boolean is_sms_change = sp.getBoolean("module_sms_on", false);
        Boolean is_cam_change = sp.getBoolean("module_cam_on", false);
        Boolean is_wifi_change = sp.getBoolean("module_wifi_on", false);
        Boolean is_lte_change = sp.getBoolean("module_lte_on", false);
        Boolean is_gps_change = sp.getBoolean("module_gps_on", false);

        // getDimension returns pixels for the current density as a float, and the cast drops the
        // fraction: 10.5 px becomes 10.
        int button_normal_margin = (int) getResources().getDimension(R.dimen.button_normal_margin);
        int button_small_margin = (int) getResources().getDimension(R.dimen.button_small_margin);
        int button_normal_size = (int) getResources().getDimension(R.dimen.button_normal_size);
        int button_small_size = (int) getResources().getDimension(R.dimen.button_small_size);

        // One LayoutParams object for each size is shared by all buttons of that size.
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(button_normal_size, button_normal_size);
        nlp.setMargins(button_normal_margin, button_normal_margin, button_normal_margin, button_normal_margin);

        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(button_small_size, button_small_size);
        slp.setMargins(button_small_margin, button_small_margin, button_small_margin, button_small_margin);

        if (is_mic_change) {
            micButton.setLayoutParams(nlp);
            micButton.setAlpha(1.0f);
        } else {
            micButton.setLayoutParams(slp);
            micButton.setAlpha(0.5f);
        }

        if (is_sms_change) {
            smsButton.setLayoutParams(nlp);
            smsButton.setAlpha(1.0f);
        } else {
            smsButton.setLayoutParams(slp);
            smsButton.setAlpha(0.5f);
        }

        if (is_cam_change) {
            cameraButton.setLayoutParams(nlp);
            cameraButton.setAlpha(1.0f);
        } else {
            cameraButton.setLayoutParams(slp);
            cameraButton.setAlpha(0.5f);
        }

        if (is_wifi_change) {
            wifiButton.setLayoutParams(nlp);
            wifiButton.setAlpha(1.0f);
        } else {
            wifiButton.setLayoutParams(slp);
            wifiButton.setAlpha(0.5f);
        }

        if (is_lte_change) {
            lteButton.setLayoutParams(nlp);
            lteButton.setAlpha(1.0f);
        } else {
            lteButton.setLayoutParams(slp);
            lteButton.setAlpha(0.5f);
        }

        if (is_gps_change) {
            gpsButton.setLayoutParams(nlp);
            gpsButton.setAlpha(1.0f);
        } else {
            gpsButton.setLayoutParams(slp);
            gpsButton.setAlpha(0.5f);
        }
    }


    /*
    *   Changes application state by foreground task;
    * */
    public void changeStateByForegroundTask(String packageName) {
        // Tools.changeStateByForegroundTask decides from the package name whether the state
        // changed, and the screen is redrawn only when it returns true.
        boolean isUpdated = Tools.changeStateByForegroundTask(getApplicationContext(), packageName);

        if (isUpdated) {
            // Update UI
            runOnUiThread(new Runnable() {
                public void run() {
                    // The field AccessLevel is used as it is; it is not recomputed from
                    // preferences before this redraw.
                    changeTheme(AccessLevel);
                }
            });
        }
    }

    /*
    *   Prepare application state
    * */
    private void setDefaultValues() {
        // Reads every key with its default and writes it straight back. Missing keys thereby get
        // defaults and present ones keep their values. On a first launch that means AccessLevel
        // THEME_UNSAFE, all locks and the watcher off, all six modules on, and call_alert off.
        int appState = sp.getInt("AccessLevel", Tools.THEME_UNSAFE);
        boolean micState = sp.getBoolean("isMicLocked", false);
        boolean smsState = sp.getBoolean("isSmsLocked", false);
        boolean camState = sp.getBoolean("isCamLocked", false);
        boolean wifiState = sp.getBoolean("isWiFiLocked", false);
        boolean lteState = sp.getBoolean("isLteLocked", false);
        boolean gpsState = sp.getBoolean("isGpsLocked", false);
        boolean micWatcherState = sp.getBoolean("isMicWatcherEnabled", false);
        boolean micDefaultState = sp.getBoolean("module_mic_on", true);
        boolean smsDefaultState = sp.getBoolean("module_sms_on", true);
        boolean camDefaultState = sp.getBoolean("module_cam_on", true);
        boolean wifiDefaultState = sp.getBoolean("module_wifi_on", true);
        boolean lteDefaultState = sp.getBoolean("module_lte_on", true);
        boolean gpsDefaultState = sp.getBoolean("module_gps_on", true);
        boolean hiddenCallWarning = sp.getBoolean("call_alert", false);

        // Fifteen separate commits, each written synchronously before the next.
        sp.edit().putInt("AccessLevel", appState).commit();
        sp.edit().putBoolean("isMicLocked", micState).commit();
        sp.edit().putBoolean("isSmsLocked", smsState).commit();
        sp.edit().putBoolean("isCamLocked", camState).commit();
        sp.edit().putBoolean("isWiFiLocked", wifiState).commit();
        sp.edit().putBoolean("isLteLocked", lteState).commit();
        sp.edit().putBoolean("isGpsLocked", gpsState).commit();
        sp.edit().putBoolean("isMicWatcherEnabled", micWatcherState).commit();
        sp.edit().putBoolean("module_mic_on", micDefaultState).commit();
        sp.edit().putBoolean("module_sms_on", smsDefaultState).commit();
        sp.edit().putBoolean("module_cam_on", camDefaultState).commit();
        sp.edit().putBoolean("module_wifi_on", wifiDefaultState).commit();
        sp.edit().putBoolean("module_lte_on", lteDefaultState).commit();
        sp.edit().putBoolean("module_gps_on", gpsDefaultState).commit();
        sp.edit().putBoolean("call_alert", hiddenCallWarning).commit();
    }


    /**
     * THEME_SAFE_LOCK, THEME_DEFAULT and any unknown value fall to default and show the safe-mode
     * title, the same text as THEME_SAFE_MON.
     */
    private void setAppState(int AccessLevel) {
        switch (AccessLevel) {
            case Tools.THEME_SAFE_MON:
                titleText.setText(getString(R.string.safe_mode));
                break;

            case Tools.THEME_UNSAFE:
                titleText.setText(getString(R.string.unsafe_mode));
                break;

            case Tools.THEME_WARNING:
                titleText.setText(getString(R.string.warning_mode));
                break;
            default:
                titleText.setText(getString(R.string.safe_mode));
                break;
        }
    }


    /*
    *   Callback for microphone module;
    * */
    private void setMicrophoneState(Boolean isLocked) {

        // check for permission set;
        if (!checkMarshMallowPermissionsMic()) isLocked = false;

        // Logged after the permission check, so a refused lock is recorded as SWITCH_MIC_OFF.
        if (isLocked) {
            saveSwitchingLog(Tools.SWITCH_MIC_BLOCK);
        } else {
            saveSwitchingLog(Tools.SWITCH_MIC_OFF);
        }

        // Set microphone state
        Tools.setMicrophoneState(getBaseContext(), sp, isLocked);
    }


    /*
    *   Callback for microphone watcher module;
    * */
    private void setMicrophoneWatcherState(Boolean isLocked) {

        // Same rule as the lock: a missing permission turns an arm request into off. It is logged
        // as SWITCH_MIC_OFF, the same event used when the lock is released.
        if (!checkMarshMallowPermissionsMic()) isLocked = false;

        if (isLocked) {
            saveSwitchingLog(Tools.SWITCH_MIC_MON);
        } else {
            saveSwitchingLog(Tools.SWITCH_MIC_OFF);
        }

        // Set microphone watcher state
        Tools.setMicrophoneWatcherState(getBaseContext(), sp, isLocked);
    }


    /*
    *   Callback for sms module;
    * */
    private void setSmsState(Boolean isLocked) {

        // Needs READ_SMS on Android 6.0+. Without it, the request becomes off and the permission
        // dialog is shown.
        if (!checkMarshMallowPermissionsSms()) isLocked = false;

        if (isLocked) {
            saveSwitchingLog(Tools.SWITCH_SMS_ON);
        } else {
            saveSwitchingLog(Tools.SWITCH_SMS_OFF);
        }

        // Unlike camera, Wi-Fi, LTE and GPS, this method writes no flag itself; the state is
        // handed to Tools.setWatcherSMSState together with sp.
        Tools.setWatcherSMSState(getBaseContext(), sp, isLocked);
    }


    /*
    *   Callback for camera module;
    * */
    private void setCameraState(Boolean isLocked) {

        // When Tools.checkDeviceAdministration returns true, the code asks for device admin,
        // stores isCamLocked false and shows the admin error toast, whatever was requested;
        // nothing is logged on that path. Otherwise the camera policy is applied and the requested
        // flag is stored.
        if (Tools.checkDeviceAdministration(getApplicationContext(), sp, mDPM)) {
            // if app don't have device admin rules
            // - show request permissions dialog;
            setDeviceAdmin();

            // - disable camera control
            sp.edit().putBoolean("isCamLocked", false).commit();

            // - show warning
            Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.admin_error), Toast.LENGTH_SHORT);
            toast.show();
        } else {
            if (isLocked) {
                saveSwitchingLog(Tools.SWITCH_CAM_ON);
            } else {
                saveSwitchingLog(Tools.SWITCH_CAM_OFF);
            }

            // disabling camera process;
            DevicePolicyManager mDPM = (DevicePolicyManager)
                    getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The local service handle and admin component are built the same way as the fields in
            // onCreate. setCameraDisabled(true) disables the device cameras while this app is an
            // active admin.
            ComponentName mAdminName = new ComponentName(getApplicationContext(), AdminReceiver.class);
            mDPM.setCameraDisabled(mAdminName, isLocked);

            // Set camera state
            sp.edit().putBoolean("isCamLocked", isLocked).commit();
        }
    }


    /*
    *   Callback for wifi module;
    * */
    private void setWiFiState(Boolean isLocked) {

        // Unlocking keeps the radio as it is unless wifi_automaticaly_on is set, in which case it
        // turns the radio on. Locking turns it off: the ternary in that branch always yields
        // false, because isLocked is true there.
        boolean isOn = true;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        int wifiState = wifiManager.getWifiState();

        // ENABLING counts as on and DISABLING as off, so a radio midway through switching is
        // pushed to where it was heading. Example: unlocking during WIFI_STATE_ENABLING calls
        // setWifiEnabled(true).
        Boolean current_enabled = (wifiState == WifiManager.WIFI_STATE_ENABLING) || (wifiState == WifiManager.WIFI_STATE_ENABLED);

        // Toggle WIFI
        if (!isLocked) {
            if (sp.getBoolean("wifi_automaticaly_on", false)) {
                wifiManager.setWifiEnabled(true);
            } else {
                wifiManager.setWifiEnabled(current_enabled);
            }
        } else {
            wifiManager.setWifiEnabled(isLocked ? false : isOn);
        }

        if (isLocked) {
            saveSwitchingLog(Tools.SWITCH_WIFI_ON);
        } else {
            saveSwitchingLog(Tools.SWITCH_WIFI_OFF);
        }

        // The flag records the request, independent of what setWifiEnabled returned.
        sp.edit().putBoolean("isWiFiLocked", isLocked).commit();
    }


    /*
    *   Callback for LTE module;
    * */
    private void setLTEState(Boolean isLocked) {
        // Toggle mobile data

        Boolean newState = !isLocked;

        // On unlock, mobile data is turned on only when lte_automaticaly_on is set; otherwise it
        // is left as it is. Locking always passes false.

        try {
            // setDataEnabled(boolean) is looked up by reflection among the methods declared
            // directly on the runtime class of the TelephonyManager. getDeclaredMethod does not
            // search superclasses and throws NoSuchMethodException when the method is absent.
            final TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            final Method declaredMethod = systemService.getClass().getDeclaredMethod("setDataEnabled", Boolean.TYPE);

            if (declaredMethod != null && (isLocked || sp.getBoolean("lte_automaticaly_on", false)))
                declaredMethod.invoke(systemService, newState);

        } catch (Exception e) {
            // Any lookup or invocation failure is only printed, including an exception thrown
            // inside the call and wrapped in InvocationTargetException. Logging and the stored
            // flag below still go ahead.
            e.printStackTrace();
        }

        // Log switching
        if (isLocked) {
            saveSwitchingLog(Tools.SWITCH_LTE_ON);
        } else {
            saveSwitchingLog(Tools.SWITCH_LTE_OFF);
        }

        // Stored whether or not the reflective call ran or succeeded.
        sp.edit().putBoolean("isLteLocked", isLocked).commit();


        // The root warning shows on every lock until the dialog's checkbox sets lte_root_warning;
        // unlocking never shows it.
        if (isLocked && !sp.getBoolean("lte_root_warning", false)) {
            showRootAlertDialog();
        }
    }


    /*
    *   Callback for gps module;
    * */
    private void setGPSState(Boolean isLocked) {
        // Only logs and stores isGpsLocked; the location setting itself is not changed here.
        if (isLocked) {
            saveSwitchingLog(Tools.SWITCH_GPS_ON);
        } else {
            saveSwitchingLog(Tools.SWITCH_GPS_OFF);
        }

        sp.edit().putBoolean("isGpsLocked", isLocked).commit();
    }


    /*
    * Initialise showcase
    */

    private void setShowcaseView() {

        // SHOWCASE_ID stores tutorial progress: 0 plays the full seven-step tour, 1 only the
        // microphone step, and any other value nothing. It is set to 2 after the check whatever
        // happened, so each tour plays at most once, even when cancelled part way.
        final String SHOWCASE_ID = "GET_START_SHOWCASE";

        // Check for first launch
        int firstRunShowcase = sp.getInt(SHOWCASE_ID, 0);

        if (firstRunShowcase == 0) {
            final TapTargetSequence tapTargetSequence = new TapTargetSequence(this);

            tapTargetSequence
                    .targets(

                            TapTarget.forView(
                                    switchButton,
                                    getResources().getString(R.string.app_name),
                                    getResources().getString(R.string.tutorial_switch))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true),

                            TapTarget.forView(
                                    micSwitcher,
                                    getResources().getString(R.string.mic_on),
                                    getResources().getString(R.string.tutorial_switch_mic))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true),

                            TapTarget.forView(
                                    smsSwitcher,
                                    getResources().getString(R.string.sms_on),
                                    getResources().getString(R.string.tutorial_switch_sms))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true),
                            TapTarget.forView(
                                    cameraSwitcher,
                                    getResources().getString(R.string.camera_on),
                                    getResources().getString(R.string.tutorial_switch_cam))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true),
                            TapTarget.forView(
                                    wifiSwitcher,
                                    getResources().getString(R.string.wifi_on),
                                    getResources().getString(R.string.tutorial_switch_wifi))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true),
                            TapTarget.forView(
                                    lteSwitcher,
                                    getResources().getString(R.string.lte_on),
                                    getResources().getString(R.string.tutorial_switch_lte))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true),
                            TapTarget.forView(
                                    gpsSwitcher,
                                    getResources().getString(R.string.gps_on),
                                    getResources().getString(R.string.tutorial_switch_gps))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true)
                    )
                    .start();

        } else if (firstRunShowcase == 1) {
            // Level 1 shows just the microphone step; nothing in this class writes 1.
            final TapTargetSequence tapTargetSequence = new TapTargetSequence(this);

            tapTargetSequence
                    .targets(
                            TapTarget.forView(
                                    micSwitcher,
                                    getResources().getString(R.string.mic_on),
                                    getResources().getString(R.string.tutorial_switch_mic))
                                    .tintTarget(true)
                                    .outerCircleColor(R.color.colorDarkTransparent)
                                    .cancelable(true)
                                    .transparentTarget(true))
                    .start();
        }

        // Update showcase ID so the showcase is not shown again
        sp.edit().putInt(SHOWCASE_ID, 2).commit();
    }


    /**
     * Pushes widget icons directly through AppWidgetManager. changeTheme calls it with the
     * microphone flag already adjusted for the watcher.
     */
    private void updateWidget(
            int AccessLevel,
            Boolean isMicLocked,
            Boolean isMicWatcherEnabled,
            Boolean isSmsLocked,
            Boolean isCamLocked,
            Boolean isWiFiLocked,
            Boolean isLteLocked,
            Boolean isGpsLocked) {

        // Get widget manager
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

        // Build the widget update
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);

        // Get component
        ComponentName thisWidget = new ComponentName(this, BaseAppWidget.class);

        // All icons are preset to safe, so a level outside the switch still leaves a complete
        // widget.
        remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
        remoteViews.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
        remoteViews.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
        remoteViews.setImageViewResource(R.id.wifiButton, R.drawable.button_wifi_safe_xml);
        remoteViews.setImageViewResource(R.id.lteButton, R.drawable.button_lte_safe_xml);
        remoteViews.setImageViewResource(R.id.gpsButton, R.drawable.button_gps_safe_xml);
        remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);

        // Only THEME_WARNING uses the individual flags. The other levels paint every module alike:
        // safe for the protected levels and open for THEME_UNSAFE.
        switch (AccessLevel) {
            case Tools.THEME_DEFAULT:
                remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
                remoteViews.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
                remoteViews.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
                remoteViews.setImageViewResource(R.id.wifiButton, R.drawable.button_wifi_safe_xml);
                remoteViews.setImageViewResource(R.id.lteButton, R.drawable.button_lte_safe_xml);
                remoteViews.setImageViewResource(R.id.gpsButton, R.drawable.button_gps_safe_xml);
                remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);
                break;

            case Tools.THEME_SAFE_LOCK:
                remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
                remoteViews.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
                remoteViews.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
                remoteViews.setImageViewResource(R.id.wifiButton, R.drawable.button_wifi_safe_xml);
                remoteViews.setImageViewResource(R.id.lteButton, R.drawable.button_lte_safe_xml);
                remoteViews.setImageViewResource(R.id.gpsButton, R.drawable.button_gps_safe_xml);
                remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);
                break;

            case Tools.THEME_SAFE_MON:
                remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
                remoteViews.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
                remoteViews.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
                remoteViews.setImageViewResource(R.id.wifiButton, R.drawable.button_wifi_safe_xml);
                remoteViews.setImageViewResource(R.id.lteButton, R.drawable.button_lte_safe_xml);
                remoteViews.setImageViewResource(R.id.gpsButton, R.drawable.button_gps_safe_xml);
                remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);
                break;

            case Tools.THEME_UNSAFE:
                remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_unsafe_xml);
                remoteViews.setImageViewResource(R.id.camButton, R.drawable.button_camera_unsafe_xml);
                remoteViews.setImageViewResource(R.id.smsButton, R.drawable.button_sms_unsafe_xml);
                remoteViews.setImageViewResource(R.id.wifiButton, R.drawable.button_wifi_unsafe_xml);
                remoteViews.setImageViewResource(R.id.lteButton, R.drawable.button_lte_unsafe_xml);
                remoteViews.setImageViewResource(R.id.gpsButton, R.drawable.button_gps_unsafe_xml);
                remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_unsafe_xml);
                break;

            // At the warning level the shield shows the warning icon and each module its own
            // state. The microphone uses the same three-way choice as the screen.
            case Tools.THEME_WARNING:
                remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_warning_xml);

                if (isMicLocked) {
                    remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
                } else if (isMicWatcherEnabled) {
                    remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_watch_xml);
                } else {
                    remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_unsafe_xml);
                }

                if (isSmsLocked) {
                    remoteViews.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
                } else {
                    remoteViews.setImageViewResource(R.id.smsButton, R.drawable.button_sms_unsafe_xml);
                }

                if (isCamLocked) {
                    remoteViews.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
                } else {
                    remoteViews.setImageViewResource(R.id.camButton, R.drawable.button_camera_unsafe_xml);
                }

                if (isWiFiLocked) {
                    remoteViews.setImageViewResource(R.id.wifiButton, R.drawable.button_wifi_safe_xml);
                } else {
                    remoteViews.setImageViewResource(R.id.wifiButton, R.drawable.button_wifi_unsafe_xml);
                }

                if (isLteLocked) {
                    remoteViews.setImageViewResource(R.id.lteButton, R.drawable.button_lte_safe_xml);
                } else {
                    remoteViews.setImageViewResource(R.id.lteButton, R.drawable.button_lte_unsafe_xml);
                }

                if (isGpsLocked) {
                    remoteViews.setImageViewResource(R.id.gpsButton, R.drawable.button_gps_safe_xml);
                } else {
                    remoteViews.setImageViewResource(R.id.gpsButton, R.drawable.button_gps_unsafe_xml);
                }
                break;
        }

        // Replaces the views of every placed BaseAppWidget instance with this one RemoteViews.
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
    }


    /*
    * Refresh services function
    */
    public final void refreshServices(Context mContext, SharedPreferences sp, DevicePolicyManager mDPM) {
        // in_whitelist is checked before the level, so when it is set the ripple stops even in a
        // protected mode. The ripple is only touched on API 20 and above. Tools.refreshServices
        // receives the static instance rather than mContext.
        if (sp.getBoolean("in_whitelist", false)) {
            // Disable animation if current app in allowed packages
            if (Build.VERSION.SDK_INT > 19) rippleBackground.stopRippleAnimation();
        } else if (AccessLevel == Tools.THEME_UNSAFE) {
            // Disable animation if app in unsafe mode
            if (Build.VERSION.SDK_INT > 19) rippleBackground.stopRippleAnimation();
        } else {
            // Start animation
            if (Build.VERSION.SDK_INT > 19) rippleBackground.startRippleAnimation();
        }

        // Refresh all services
        Tools.refreshServices(instance, sp, mDPM);
    }

    /*
    *   Permission checker for marshmallow mic permission;
    * */
    private Boolean checkMarshMallowPermissionsMic() {
        // Runtime permissions apply above LOLLIPOP_MR1, that is Android 6.0 and later. The dialog
        // does not block: false is returned at once, before the user answers, so the caller
        // proceeds as off. A grant made in settings only takes effect on the next toggle.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && !Tools.hasPermissions(getApplicationContext(), android.Manifest.permission.RECORD_AUDIO)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.settings_marshmallow_microphone_permissions)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            // Yes opens this app's system details page, where permissions can be
                            // granted; request code 168 is used.
                            startActivityForResult(i, 168);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return false;
        } else {
            return true;
        }
    }


    /*
    *   Permission checker for marshmallow sms permission;
    * */
    private Boolean checkMarshMallowPermissionsSms() {

        // Same flow as the microphone check, but for READ_SMS.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                && !Tools.hasPermissions(getApplicationContext(), android.Manifest.permission.READ_SMS)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.settings_marshmallow_sms_permissions)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + getPackageName()));
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivityForResult(i, 168);
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return false;
        } else {
            return true;
        }
    }

    /*
    *   Display root dialog warning
    * */
    private void showRootAlertDialog() {
        // dialog_once supplies the message view and a checkbox.
        AlertDialog.Builder ad = new AlertDialog.Builder(this);

        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_once, null);

        CheckBox chBox = (CheckBox) view.findViewById(R.id.checkBox);

        // Set listener for checkBox
        chBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each change writes lte_root_warning, so unticking before closing clears it and
                // the dialog returns on the next lock.
                sp.edit().putBoolean("lte_root_warning", isChecked).commit();
            }
        });

        ad.setView(view);

        ad.setPositiveButton(R.string.tutorial_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
            }
        }).show();
    }


    /**
     * Stores an event with empty text fields and a Unix time in seconds, unless the master switch
     * is running.
     */
    private void saveSwitchingLog(int logType) {
        if (!globalSavingLog) {
            // Integer division truncates, so 5,999 ms becomes 5 s.
            Long tsLong = System.currentTimeMillis() / 1000;

            db.addEvent(logType, "", "", tsLong);
        }
    }
}
