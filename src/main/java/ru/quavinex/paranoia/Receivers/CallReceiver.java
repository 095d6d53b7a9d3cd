/*
 * Follows phone call state broadcasts to warn about a call. On ringing and on idle it sends
 * SHOW_PHONE_ALERT and HIDE_PHONE_ALERT, which MonitoringService turns into a call window. On
 * off-hook it saves callInProgress and starts a 5-second loop on a Handler. With call_alert_show
 * on, the loop's first tick shows an alert notification and later ticks play a siren while the
 * call lasts. Idle clears the flag and stops the loop.
 */
package ru.quavinex.paranoia.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.telephony.TelephonyManager;

import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.Utils.NotificationTools;
import ru.quavinex.paranoia.Utils.Tools;

public class CallReceiver extends BroadcastReceiver {
    private SharedPreferences sp;
    /**
     * Set to the UNKNOWN_NUMBER string on every broadcast and replaced only by the off-hook
     * incoming-number extra.
     */
    String phoneNumber = "unknown";
    private Context mContext;
    /**
     * Shows the alert notification once per call; later ticks go to the siren branch, and idle
     * resets the flag.
     */
    Boolean alertAlreadyShow = false;
    /**
     * A non-null handler means the loop is running, which keeps repeated off-hook broadcasts from
     * starting a second loop.
     */
    private Handler mHandler;


    /**
     * commit writes synchronously, so callInProgress is already stored when the runnable next
     * reads it.
     */
    private void SetCallInProgress(Boolean flag){
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("callInProgress", flag).commit();
    }

    /**
     * Runs every 5000 ms once off-hook is seen. With call_alert_show on, a call that goes off-hook
     * at 0 s shows the notification at 5 s, then plays the siren at 10 s, 15 s and so on while
     * callInProgress stays true.
     */
    Runnable mAction = new Runnable() {

        @Override
        public void run() {
           // With call_alert_show off, each tick does nothing but reschedule.
           if(sp.getBoolean("call_alert_show", false)){
               if(!alertAlreadyShow) {
                   alertAlreadyShow = true;
                   NotificationTools.showAlertNotification(mContext, Tools.EVENT_CALL, mContext.getResources().getString(R.string.app_name), mContext.getResources().getString(R.string.HiddenCallDetected) +" : " + phoneNumber);
               }
               else{

                   // callInProgress turns false on idle, so a tick that runs before the loop is
                   // removed stays silent.
                   if(sp.getBoolean("callInProgress", false)){
                       NotificationTools.playSiren();
                   }

               }
            }

            // Reschedules itself on every tick; only removeCallbacks in the idle branch ends the
            // loop.
            mHandler.postDelayed(this, 5000);
        }

    };



    /**
     * The broadcast's EXTRA_STATE is compared with the ringing, off-hook and idle constants in
     * turn, and each matching branch runs.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        mContext = context;
        sp = mContext.getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);
        // Reset on every broadcast, so the ringing branch always sends this placeholder string
        // instead of a real number.
        phoneNumber = mContext.getResources().getString(R.string.UNKNOWN_NUMBER);


        String stringExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (stringExtra.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            // The PHONE extra carries the number that MonitoringService's receiver passes to
            // CallAlertManager.showWindow.
            Intent in = new Intent("SHOW_PHONE_ALERT");
            in.putExtra("PHONE", phoneNumber);
            mContext.sendBroadcast(in);
        }
        if (stringExtra.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

            SetCallInProgress(true);
            // The number is replaced only when the extra is present; otherwise the placeholder
            // stays.
            if(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)!=null)
                phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // The first tick runs 5000 ms after off-hook, not at once.
            if(mHandler == null) {
                mHandler = new Handler();
                mHandler.postDelayed(mAction, 5000);
            }
        }
        if (stringExtra.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            SetCallInProgress(false);
            // Resets the once-per-call flag so that the next call shows its notification again.
            alertAlreadyShow = false;
            Intent in = new Intent("HIDE_PHONE_ALERT");
            in.putExtra("PHONE", phoneNumber);
            mContext.sendBroadcast(in);

            // Removing the callbacks and nulling the handler stops the loop and lets a later
            // off-hook start a new one.
            if(mHandler!= null) {
                mHandler.removeCallbacks(mAction);
                mHandler = null;
            }
        }
    }

}
