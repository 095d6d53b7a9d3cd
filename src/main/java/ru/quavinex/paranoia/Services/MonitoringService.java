/*
 * Foreground service that polls every 7 seconds. Each tick finds the package in the foreground,
 * passes it to MainActivity's handler and, when the mic watcher is enabled and the app is not
 * whitelisted, probes the microphone and raises an alert if it is busy. Each start also registers
 * a receiver for the SHOW_PHONE_ALERT and HIDE_PHONE_ALERT broadcasts from CallReceiver; while the
 * keyguard is locked it shows a call window through CallAlertManager, and it hides the window on
 * request. onDestroy stops the loop, unblocks the microphone, restores the status notification and
 * unregisters the receiver.
 */
package ru.quavinex.paranoia.Services;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import ru.quavinex.paranoia.Blockers.MicBlocker;
import ru.quavinex.paranoia.MainActivity;
import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.Receivers.AdminReceiver;
import ru.quavinex.paranoia.Utils.CallAlertManager;
import ru.quavinex.paranoia.Utils.NotificationTools;
import ru.quavinex.paranoia.Utils.Tools;

public class MonitoringService extends Service {

    private SharedPreferences sp;
    /**
     * Delay in milliseconds between two runs of mWatcher.
     */
    private int _INTERVAL = 7000;
    /**
     * Replaced in onCreate; Handler() binds to the looper of the thread that creates it, which is
     * the main thread for a service.
     */
    private Handler mHandler = new Handler();
    /**
     * The order in which findAudioRecord tries sample rates: 44100 Hz first, then 8000, 11025 and
     * 22050.
     */
    private static int[] mSampleRates = new int[] {44100, 8000, 11025, 22050 };

    private Context mContext;
    private ActivityManager mActivityManager;
    String activePackage;
    private CallAlertManager caManager;
    private BroadcastReceiver receiver;


    @Override
    public IBinder onBind(Intent arg0) {
        return  null;
    }

    @Override
    public void onCreate() {
       mHandler = new Handler();

    }

    /**
     * stopMonitoring unmutes the microphone through MicBlocker and removes the pending watcher
     * tick, so the loop does not outlive the service.
     */
    @Override
    public void onDestroy() {
        try {
            stopMonitoring();
            stopForeground(true);
            // The foreground notification is the status notification, which stays.
            NotificationTools.showNotification(this, sp.getInt("AccessLevel", Tools.THEME_UNSAFE), null, null);
            // The null check keeps a second unregister from throwing when no receiver was
            // registered.
            if(receiver !=null){
                unregisterReceiver(receiver);
                receiver = null;
            }

        }catch (Exception e){
        }

    }

    /**
     * Runs on every start, including sticky restarts with a null intent, and always returns
     * START_STICKY so the system restarts the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = getApplicationContext();
        // mActivityManager is set only when an intent is present; getActivePackages gets its own
        // ActivityManager.
        if(intent == null)
        {
            handleCommand();
        }
        else
        {
            mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            handleCommand();
        }


        // The CallAlertManager is kept across starts, so a window it has shown can still be closed
        // later.
        if(caManager==null)
        caManager = new CallAlertManager(mContext);
        IntentFilter filter = new IntentFilter();
        filter.addAction("SHOW_PHONE_ALERT");
        filter.addAction("HIDE_PHONE_ALERT");

        // Each start replaces the receiver; unregistering the old one first keeps two receivers
        // from handling the same broadcast.
        if (receiver != null) unregisterReceiver(receiver);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action string picks the branch: show or hide the call window.
                if (intent.getAction().equals("SHOW_PHONE_ALERT")) {
                    KeyguardManager myKM = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
                    // The window is shown only while the keyguard is active, so a call on an
                    // unlocked device gets no window.
                    if(myKM.inKeyguardRestrictedInputMode()) {
                        String phone = intent.getStringExtra("PHONE");
                        caManager.showWindow( phone);
                    }

                }
                else if (intent.getAction().equals("HIDE_PHONE_ALERT")) {
                    // Hiding is unconditional and does not check the keyguard.
                    caManager.closeWindow();
                }
            }
        };
        // RECEIVER_NOT_EXPORTED (API 33 and up) limits senders to this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        return Service.START_STICKY;
    }



    /**
     * Reloads the preferences, builds the notification for the saved or fallback AccessLevel,
     * enters the foreground and starts the watcher loop.
     */
    private void handleCommand() {
        sp = getSharedPreferences("PARANOIA_PREFERENCE", MODE_PRIVATE);

        int defState = Tools.THEME_SAFE_LOCK;
        if(sp.getBoolean("isMicWatcherEnabled", false))
            defState = Tools.THEME_SAFE_MON;

        Notification notification = NotificationTools.getNotification(this, sp.getInt("AccessLevel", defState) , null, null);

        // Whitelisted: the foreground notification is removed and the unsafe notification is shown
        // instead.
        if(!sp.getBoolean("in_whitelist", false))

            startMonitoring();
        else {
            stopForeground(true);
            NotificationTools.showNotification(this, Tools.THEME_UNSAFE, null, null);
        }
            // startForeground with id 1 is skipped when NotificationTools.getNotification returns
            // null.
            if (notification != null) startForeground(1, notification);
        // A second startMonitoring is harmless: its removeCallbacks drops the tick posted by the
        // first call, so only one pending tick stays queued.
        startMonitoring();

    }

    /**
     * Returns the package used most recently, or an empty string when the usage query gives
     * nothing.
     */
    private String getActivePackages() {

        String currentApp = "";

        DevicePolicyManager systemService = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName mAdminName = new ComponentName(getApplicationContext(), AdminReceiver.class);

        // API 21 and up reads usage statistics; older levels ask ActivityManager for the top task.
        if (Build.VERSION.SDK_INT >= 21) {
            UsageStatsManager usm;
            usm = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);

            long time = System.currentTimeMillis();
            // Looks only at the last 2000 ms, so an app that has not been used in that window is
            // missed and the result can be empty.
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    time - 1000*2, time);
            if (appList != null && appList.size() > 0) {

                // Keyed by last-used time, so lastKey gives the newest entry; two apps with the
                // same time keep whichever was put last.
                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                for (UsageStats usageStats : appList) {
                    mySortedMap.put(usageStats.getLastTimeUsed(),
                            usageStats);
                }
                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                    // For example, with entries at 1000 and 1500, lastKey is 1500 and that app's
                    // package name is returned.
                    currentApp = mySortedMap.get(
                            mySortedMap.lastKey()).getPackageName();
                }
            }

        } else {
            // getRunningTasks(1) returns at most the top task, and get(0) takes it.
            currentApp= ( (ActivityManager)getBaseContext().getSystemService (Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).topActivity.getPackageName();
        }

        return currentApp;
    }

    /**
     * Runs the first tick at once on the calling thread; each tick then posts the next one.
     */
    private void startMonitoring() {
        // Removing first keeps a repeated start from leaving two ticks in the queue.
        mHandler.removeCallbacks(mWatcher);
        mWatcher.run();

    }
    private void stopMonitoring() {
        // Unmutes the microphone and frees any recorder held by MicBlocker before the loop is
        // stopped.
        MicBlocker.getInstance().unblock(getApplicationContext());
        mHandler.removeCallbacks(mWatcher);
    }


    /**
     * One tick: report the active package, probe the microphone if the watcher is on and the app
     * is not whitelisted, then schedule the next tick.
     */
    Runnable mWatcher = new Runnable() {

        @Override
        public void run() {
            try
            {
                // The result is kept in a field, and the latest value is also handed to
                // MainActivity.
                activePackage = getActivePackages();

                responseWatcher(activePackage);
                // Both preferences are read on every tick, so changes take effect without
                // restarting the service.
                if(sp.getBoolean("isMicWatcherEnabled", false)) {
                    if(!sp.getBoolean("in_whitelist", false)) {
                        Context context = getApplicationContext();
                        // A failed probe raises an alert on each 7-second tick for as long as the
                        // microphone stays busy.
                        if (!validateMicAvailability()) {
                            NotificationTools.showAlertNotification(context, Tools.EVENT_MIC, context.getResources().getString(R.string.app_name), context.getResources().getString(R.string.warning_mic_monitoring_message));
                        }
                    }
                }
            }
            finally{

                // reschedule even if the check throws
                mHandler.postDelayed(mWatcher, _INTERVAL);

            }
        }

    };


    /**
     * Calls the handler's handleMessage directly on this thread rather than posting the message;
     * nothing happens when MainActivity.instance or its handler is null.
     */
    private void responseWatcher( String activePackage){
        MainActivity act = MainActivity.instance;
        if (act != null) {
            Message localMessage = new Message();
            localMessage.obj = activePackage;
            if (act.handler != null) act.handler.handleMessage(localMessage);
        }
    }


    /**
     * Tries each of the 4 rates with each of the 3 encodings, 12 combinations in all, and returns
     * the first AudioRecord that initializes. The caller owns it and must release it; null means
     * none worked.
     */
    public AudioRecord findAudioRecord() {
        for (int rate : mSampleRates) {
            for (short audioFormat : new short[] { AudioFormat.ENCODING_DEFAULT, AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
                try {

                    // getMinBufferSize returns ERROR_BAD_VALUE for a combination the device does
                    // not support.
                    int _DEFAULT_BUFFER_SIZE = AudioRecord.getMinBufferSize( rate, AudioFormat.CHANNEL_IN_MONO, audioFormat);

                    // Only combinations with a usable buffer size are built; errors while building
                    // are caught and the loop goes on.
                    if (_DEFAULT_BUFFER_SIZE != AudioRecord.ERROR_BAD_VALUE) {
                        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, audioFormat, _DEFAULT_BUFFER_SIZE);

                        // STATE_INITIALIZED means the native recorder was set up; otherwise the
                        // object is unusable.
                        if (recorder.getState() == AudioRecord.STATE_INITIALIZED)

                        return recorder;
                        // One that did not initialize is released before the next combination.
                        recorder.release();

                    }

                }


                catch (Exception e) {

                }
            }

        }

        // Reached only when no combination initialized.
        return null;
    }

    /**
     * Returns false when no recorder could be created, when a new recorder is not in the stopped
     * state, or when startRecording does not reach the recording state. Each of these happens, for
     * example, while another app holds the microphone.
     */
    private boolean validateMicAvailability(){
        Boolean available = true;
        AudioRecord audioRecorder = findAudioRecord();
        if (audioRecorder == null)
            available = false;
        else {
            try {
                //check 1
                if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                    available = false;
                }
                //check 2
                audioRecorder.startRecording();
                // When the microphone is taken, startRecording can return without error and still
                // leave the recorder out of RECORDSTATE_RECORDING, so the state is checked after
                // the call.
                if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecorder.stop();
                    available = false;
                }
                // Stopped on the success path too, so the probe never keeps recording.
                audioRecorder.stop();
            } finally {
                // Released in finally, so the microphone is freed even if startRecording or stop
                // throws.
                audioRecorder.release();
            }

        }
        // Starts as true and is set to false by any failed check.
        return available;
    }

}
