package ru.quavinex.paranoia.Services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.Utils.NotificationTools;
import ru.quavinex.paranoia.Utils.Tools;

/**
 * Watches the system's SMS store while the SMS lock is on. Each message sent from the phone
 * (a new row in the sent box) raises an SMS alert with its recipient.
 */
public class WatcherSMSService extends Service {
    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");

    private SharedPreferences sp;
    private ContentObserver observer;
    /**
     * The newest sent message already seen; only rows above it raise an alert.
     */
    private long lastSentId = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sp = getSharedPreferences(Tools.PREFERENCE_NAME, MODE_PRIVATE);
        if (observer == null) {
            lastSentId = checkSent(false);
            observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    lastSentId = checkSent(true);
                }
            };
            getContentResolver().registerContentObserver(SMS_URI, true, observer);
            sp.edit().putBoolean(Tools.SMS_OBSERVER_RUN, true).commit();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        if (sp != null) sp.edit().putBoolean(Tools.SMS_OBSERVER_RUN, false).commit();
        super.onDestroy();
    }

    /**
     * Returns the id of the newest sent message, alerting, when asked, on each one newer than the
     * last one seen, oldest first. An unreadable store leaves the last id as it was.
     */
    private long checkSent(boolean alert) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(SMS_SENT_URI, new String[]{"_id", "address"}, null, null, "_id DESC");
            if (cursor == null || !cursor.moveToFirst()) return lastSentId;
            long newest = Math.max(cursor.getLong(0), lastSentId);
            int fresh = 0;
            while (alert && cursor.moveToPosition(fresh) && cursor.getLong(0) > lastSentId) fresh++;
            while (--fresh >= 0 && cursor.moveToPosition(fresh)) {
                String address = cursor.getString(1);
                NotificationTools.showAlertNotification(getApplicationContext(), Tools.EVENT_SMS, address,
                        getResources().getString(R.string.log_sms) + address);
            }
            return newest;
        } catch (Exception e) {
            return lastSentId;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
