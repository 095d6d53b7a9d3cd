/*
 * Runs as a sticky foreground service that polls every two seconds. Each poll finds the foreground
 * app and passes it to MainActivity's handler. When "isMicLocked" is set and "in_whitelist" is
 * not, the poll asks MicBlocker to block the microphone; otherwise it unblocks it. Block results
 * feed two throttled reporters: callNotify raises alert notifications and callViolation shows a
 * toast in MainActivity. The loop lives in mWatcher, which reposts itself on mHandler, and each
 * start command also registers a receiver that shows or hides CallAlertManager's lock-screen
 * window.
 */
package ru.quavinex.paranoia.Services;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.rvalerio.fgchecker.AppChecker;

import java.io.IOException;

import ru.quavinex.paranoia.Blockers.MicBlocker;
import ru.quavinex.paranoia.MainActivity;
import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.Utils.CallAlertManager;
import ru.quavinex.paranoia.Utils.NotificationTools;
import ru.quavinex.paranoia.Utils.Tools;

public class WatcherService extends Service {
    private Context mContext;
    /**
     * Delay in milliseconds between the end of one poll and the next, used by the postDelayed at
     * the end of mWatcher.
     */
    private int _INTERVAL = 2000; // 2 seconds
    /**
     * Replaced in onCreate; polls posted to it run on the looper of the thread that created it.
     */
    private Handler mHandler = new Handler();
    /**
     * Start of the current 10-second throttle window for callNotify; -1 means no window is open.
     */
    private long latestNotificationTime = -1;
    /**
     * Start of the current 10-second throttle window for callViolation, kept apart from the
     * notification window.
     */
    private long latestToastTime = -1;
    private BroadcastReceiver receiver;
    private ActivityManager mActivityManager;
    private SharedPreferences sp;
    private CallAlertManager caManager;

    /**
     * Foreground package from the latest poll; callNotify uses it, not its parameter, for the
     * system-app and launcher checks.
     */
    String activePackage;
    String currentLauncher;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // sp and receiver are only set once onStartCommand has run; if it never did, the sp read
        // throws and the catch ends the cleanup early.
        try{
            stopWatcher();
            stopForeground(true);
            NotificationTools.showNotification(this, sp.getInt("AccessLevel", Tools.THEME_UNSAFE), null, null);

            if (receiver != null) {
                unregisterReceiver(this.receiver);
                receiver = null;
            }
        }
        catch (Exception e){
            // Nothing to do
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = getApplicationContext();
        // A null intent takes the same path except that mActivityManager is not fetched.
        if (intent == null)
        {
            handleCommand();
        } else {
            mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
            handleCommand();
        }


        // A new alert manager and receiver are created on every start command; the previous
        // receiver is unregistered.
        caManager = new CallAlertManager(mContext);

        // create intent receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction("SHOW_PHONE_ALERT");
        filter.addAction("HIDE_PHONE_ALERT");

        if (receiver != null) unregisterReceiver(receiver);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The "PHONE" extra goes unchanged to showWindow, which also checks the
                // "call_alert" preference and ignores a show while a window is already open.
                if (intent.getAction().equals("SHOW_PHONE_ALERT")) {
                    KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    if( myKM.inKeyguardRestrictedInputMode() ) {
                        // Only shown on the lock screen
                        String phone = intent.getStringExtra("PHONE");
                        caManager.showWindow(phone);
                    }
                } else if (intent.getAction().equals("HIDE_PHONE_ALERT")) {
                    caManager.closeWindow();
                }
            }
        };
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    private void handleCommand() {
        // Loaded here rather than in onCreate, so every method that reads sp needs a start command
        // to have run first.
        sp = getSharedPreferences("PARANOIA_PREFERENCE", MODE_PRIVATE);
        Notification notification;
        // Fallback when "AccessLevel" is unset: THEME_SAFE_MON if the mic watcher preference is
        // on, otherwise THEME_SAFE_LOCK.
        int defState = Tools.THEME_SAFE_LOCK;
        if(sp.getBoolean("isMicWatcherEnabled", false)){
            defState = Tools.THEME_SAFE_MON;
        }
        notification = NotificationTools.getNotification(this, sp.getInt("AccessLevel", defState),
                null, null);

        // In the whitelisted case the service leaves the foreground and shows the THEME_UNSAFE
        // notification, but the lines below still show the stored level and return to the
        // foreground.
        if(!sp.getBoolean("in_whitelist", false)) {
            startWatcher();
        } else {
            stopForeground(true);
            NotificationTools.showNotification(this, Tools.THEME_UNSAFE, null, null);
        }
        NotificationTools.showNotification(this, sp.getInt("AccessLevel", defState),
                null, null);
        if (notification != null) startForeground(1, notification);

        // startWatcher drops any pending poll before running one, so reaching it twice in the
        // non-whitelisted case still leaves a single loop.
        startWatcher();
    }

    private String getActivePackages() {
        AppChecker appChecker = new AppChecker();
        return appChecker.getForegroundApp(mContext);
    }

    /**
     * Runs the first poll synchronously on the caller's thread. mWatcher reposts itself, so one
     * call starts a repeating loop; a pending poll is dropped first, so only one loop runs.
     */
    private void startWatcher() {
        mHandler.removeCallbacks(mWatcher);
        mWatcher.run();
    }

    private void stopWatcher() {
        // Releases the microphone block before cancelling the pending poll.
        MicBlocker.getInstance().unblock(getApplicationContext());
        mHandler.removeCallbacks(mWatcher);
    }

    /**
     * Calls handleMessage directly, so MainActivity handles the package name at once on the
     * polling thread rather than through its queue; without an activity or handler nothing
     * happens.
     */
    private void responseWatcher(String packageName){
        MainActivity activity = MainActivity.instance;
        if(activity != null){
            Message msg = new Message();
            msg.obj = packageName;
            if(activity.handler != null)
                activity.handler.handleMessage(msg);
        };
    }

    /**
     * Throttles alerts to one per 10-second window: the first qualifying call opens the window,
     * calls inside it do nothing, and the first call 10 s or more later shows the alert and closes
     * it. With 2-second polls qualifying at t=0,2,…,10 s, the alert appears at t=10 s and the next
     * window opens at t=12 s.
     */
    private void callNotify(String packageName){
        currentLauncher="";
        PackageManager localPackageManager = getPackageManager();
        Intent homeIntent = new Intent("android.intent.action.MAIN");
        homeIntent.addCategory("android.intent.category.HOME");
        // Resolves the default home activity so the launcher can be told apart from other apps.
        String launcherPackage = localPackageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        currentLauncher = launcherPackage;

        /** Check system application */
        if(sp.getBoolean("notifyParanoia",false)) {
            try {
                ApplicationInfo app = getApplicationContext().getPackageManager().getApplicationInfo(activePackage, 0);
                if (((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM )
                        && !activePackage.equals(currentLauncher)) {
                    return; //system application - return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Java groups this as (neither this app nor the launcher) or an unknown-application event,
        // so unknown events qualify even when this app or the launcher is in front.
        if(!activePackage.equals(getApplicationContext().getPackageName()) && !activePackage.equals(currentLauncher)
                || packageName.equals("Unknown application")) {
            if (latestNotificationTime == -1) {
                latestNotificationTime = System.currentTimeMillis();
            } else {
                if (System.currentTimeMillis() - latestNotificationTime >= 10 * 1000) {
                    latestNotificationTime = -1;
                    // At THEME_UNSAFE no alert is shown, but the window has already been reset.
                    if (sp.getInt("AccessLevel", Tools.THEME_UNSAFE) != Tools.THEME_UNSAFE) {
                        String message = getResources().getString(R.string.alert_warning);
                        if (packageName.equals("Unknown application")) {
                            if (sp.getInt("AccessLevel", Tools.THEME_UNSAFE) != Tools.THEME_UNSAFE) {
                                message = getResources().getString(R.string.alert_warning_with_restart);
                            }
                        }
                        NotificationTools.showAlertNotification(this, Tools.EVENT_MIC, getResources().getString(R.string.app_name) +
                                ": " + packageName, message);
                    }
                }
            }
        }
    }

    /**
     * Uses the same 10-second throttle as callNotify with its own timestamp; the window resets
     * even when the toast is skipped for lack of an activity or at THEME_UNSAFE.
     */
    private void callViolation(){
        if (latestToastTime == -1) {
            latestToastTime = System.currentTimeMillis();
        } else {
            if (System.currentTimeMillis() - latestToastTime >= 10 * 1000) {
                latestToastTime = -1;
                MainActivity activity = MainActivity.instance;
                if (activity != null) {
                    if(sp.getInt("AccessLevel", Tools.THEME_UNSAFE) != Tools.THEME_UNSAFE){
                        Message msg = new Message();
                        msg.obj = getResources().getString(R.string.alert_mic_cant_be_blocked);
                        activity.handlerToast.handleMessage(msg);
                    }
                }
            }
        }
    }

    Runnable mWatcher = new Runnable() {
        // Set by tryRecordStart so that tryRecordStop only stops a recorder on which a start was
        // attempted.
        Boolean alreadyRecordCall = false;

        // Configures the recorder to capture the microphone into /dev/null and start; any setup or
        // start failure is reported as an unknown-application event.
        private void tryRecordStart(final MediaRecorder micRecorder)
        {
            alreadyRecordCall = true;
            try {
                micRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                micRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                micRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                micRecorder.setOutputFile("/dev/null");
            } catch (Exception e) {
                callNotify("Unknown application");
            }
            try {
                micRecorder.prepare();
                micRecorder.start();
            } catch (IllegalStateException | IOException e) {
                callNotify("Unknown application");
            }
        }

        // Stops, resets and releases the recorder once per start, swallowing errors from a
        // recorder that never reached the recording state.
        private void tryRecordStop(final MediaRecorder micRecorder) {
            if(alreadyRecordCall) {
                alreadyRecordCall = false;
                try {
                    micRecorder.stop();
                    micRecorder.reset();
                    micRecorder.release();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void run() {
            try {
                activePackage = getActivePackages();

                responseWatcher(activePackage);

                // If block throws InterruptedException, callNotify runs with the polled package
                // and res keeps this initial value.
                int res = 1000;
                if (sp.getBoolean("isMicLocked", false) && !sp.getBoolean("in_whitelist", false)) {

                        try {
                            // RESULT_WARNING raises the unknown-application alert, RESULT_ERROR
                            // the violation toast; any other value does nothing.
                            res = MicBlocker.getInstance().block(getApplicationContext());
                        } catch (InterruptedException e) {
                            callNotify(activePackage);
                        }

                    if (res == Tools.RESULT_WARNING) {
                        callNotify("Unknown application");
                    }
                    if (res == Tools.RESULT_ERROR) {
                        callViolation();
                    }
                } else {
                    // Outside the locked, non-whitelisted state every poll releases the block, so
                    // switching either preference takes effect within one interval.
                    MicBlocker.getInstance().unblock(getApplicationContext());
                }
            } finally {
                // Scheduling happens in finally, so the next poll is queued even when a step above
                // throws; stopWatcher ends the loop by removing this pending post.
                mHandler.postDelayed(mWatcher, _INTERVAL);
            }
        }
    };

}
