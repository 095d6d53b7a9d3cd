/*
 * Builds and posts the app's notifications: getNotification fills a shared status builder from
 * preferences and a theme code, showAlertNotification logs the event to the database and, when
 * enabled, posts an alert and may play a siren, and showToast shows a toast unless a preference
 * mutes it. Both builders are static and reused, so settings from one call carry over to later
 * calls unless overwritten. getNotification and showAlertNotification store the context in a
 * static field that SoundTask reads in the background, so playSiren and playSirenWIFI need one of
 * them to have run first. All preferences come from the PARANOIA_PREFERENCE file.
 */
package ru.quavinex.paranoia.Utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import java.util.Random;

import ru.quavinex.paranoia.MainActivity;
import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.WhitelistAppActivity;

/**
 * The shared static builders back fixed notification ids: 1 for the status notification (which the
 * watcher services also take as their foreground notification), 777 for alerts and 999 for the
 * whitelist prompt.
 */
public class NotificationTools {

    /**
     * Created on the first getNotification call that is not hidden. setIconNotify writes to it, so
     * it must be non-null before that method runs.
     */
    private static Notification.Builder notification;
    /**
     * Created on the first enabled alert and reused for every later one.
     */
    private static Notification.Builder alert;

    @SuppressLint("NewApi")
    public static void showNotification(Context context, int access,
                                        String title, String text) {

        Notification n = getNotification(context, access, title, text);
        if (n != null) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, n);
        }
    }

    public static Notification getNotification(Context context, int access,
                                               String title, String text) {

        SharedPreferences sp = context.getSharedPreferences(
                "PARANOIA_PREFERENCE", Context.MODE_PRIVATE);

        Boolean onGoingNotification = false;

        // SoundTask opens raw resources through this static context.
        mContext = context;

        boolean isNotifyShow = sp.getBoolean("notifyisonhide", true);
        // When hidden, any posted status notification (id 1) is cancelled and null is returned, so
        // showNotification posts nothing.
        if (!isNotifyShow) {

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1);

            return null;

        }

        // Alert-once and the zero timestamp are set once here; every other field is rewritten per
        // call, except the ongoing flag, which is touched only when text is null, so a call with
        // explicit text keeps whatever the previous call left.
        if (notification == null) {
            notification = new Notification.Builder(context);
            notification.setOnlyAlertOnce(true);
            notification.setWhen(0);
        }

        // With in_whitelist set, the icon is the unsafe one whatever access is, while the default
        // text below still follows access.
        if (!sp.getBoolean("in_whitelist", false)) {
            setIconNotify(context, access);
        } else {
            // set unsafe icon
            setIconNotify(context, Tools.THEME_UNSAFE);
        }

        // Contents
        if (title == null) {
            title = context.getResources().getString(R.string.app_name);
        }
        // Default text is chosen from access only when text is null. The two safe themes make the
        // notification ongoing, while unsafe and warning make it dismissable. Any other code
        // leaves text null and the flag unchanged.
        if (text == null) {
            if (access == Tools.THEME_SAFE_LOCK) {
                text = context.getResources().getString(R.string.safe_mode);

                notification.setOngoing(true);
                onGoingNotification = true;
            }

            if (access == Tools.THEME_SAFE_MON) {
                text = context.getResources().getString(R.string.safe_mode);
                notification.setOngoing(true);
                onGoingNotification = true;
            }
            if (access == Tools.THEME_UNSAFE) {
                text = context.getResources().getString(R.string.unsafe_mode);
                notification.setOngoing(false);
            }
            if (access == Tools.THEME_WARNING) {
                text = context.getResources().getString(R.string.warning_mode);
                notification.setOngoing(false);
            }
        }

        notification.setContentTitle(title);
        notification.setContentText(text);

        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward, clearing activities
        // above it, rather than starting another instance.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        notification.setContentIntent(intent);

        return notification.build();
    }

    @SuppressLint("NewApi")
    public static void showApplicationNotification(Context context,
                                                   String packageName) {
        Notification.Builder n = new Notification.Builder(context);
        n.setWhen(0);
        n.setSmallIcon(R.drawable.ic_stat_action_help);

        // The body tap and both action buttons share this one PendingIntent, which opens
        // WhitelistAppActivity in a new task.
        Intent intent = new Intent(context, WhitelistAppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);

        String nText = "Приложения нет в списке разрешенных. Разрешить однократно или добавить к исключениям?";

        n.setContentTitle("Paranoia").setContentText(nText)
                .setStyle(new Notification.BigTextStyle().bigText(nText))
                .setAutoCancel(true)
                .addAction(R.drawable.ic_stat_navigation_close, "Однократно", pIntent)
                .addAction(R.drawable.ic_stat_navigation_check, "Добавить в разрешенные", pIntent)
                .setContentIntent(pIntent).setOngoing(true).build();

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 999 means a later prompt replaces an earlier one instead of stacking.
        notificationManager.notify(999, n.build());

    }

    public static void showAlertNotification(Context context, int access,
                                             String title, String text) {
        SharedPreferences sp = context.getSharedPreferences(
                "PARANOIA_PREFERENCE", Context.MODE_PRIVATE);

        // SoundTask opens the siren through the static context, which an alert may be the first
        // to need.
        mContext = context;

        // The event is stored before the enabled check, so the history keeps alerts even while
        // notifyIsEnabled is false, which is its default.
        InsertEvent(context, access, title, text);

        Boolean notifyIsEnabled = sp.getBoolean("notifyIsEnabled", false);

        if (notifyIsEnabled) {

            if (alert == null) {
                alert = new Notification.Builder(context);
            }
            // The large icon is added only from Lollipop on; the small icon is the same on both
            // branches.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                alert.setSmallIcon(R.drawable.ic_alert_mini);
                alert.setLargeIcon(BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.ic_alert));
            } else {
                alert.setSmallIcon(R.drawable.ic_alert_mini);
            }
            int defaults = 20;

            if (sp.getBoolean("notifyVibration", false)) {
                try {

                    // EVENT_WIFI plays the Wi-Fi sound and any other code plays the base siren. An
                    // error starting the task is printed and the alert still goes out.
                    if (access == Tools.EVENT_WIFI) {
                        playSirenWIFI();
                    } else {
                        playSiren();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            if (sp.getBoolean("notifySound", false)) {
                // DEFAULT_VIBRATE is ORed into the starting defaults rather than replacing them.
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            // Set on every alert, so an earlier alert's defaults never carry over.
            alert.setDefaults(defaults);

            alert.setContentTitle(title);
            alert.setContentText(text);

            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // All alerts share id 777, so each new one replaces the one before it.
            notificationManager.notify(777, alert.build());

        }

    }

    public static void InsertEvent(Context context, int access, String title,
                                   String text) {
        DatabaseHelper db = new DatabaseHelper(context);

        // The timestamp is kept in whole seconds, so 12345678 ms is stored as 12345.
        Long tsLong = System.currentTimeMillis() / 1000;

        db.addEvent(access, title, text, tsLong);

    }

    public static void showToast(Context context, String text) {
        SharedPreferences sp = context.getSharedPreferences(
                "PARANOIA_PREFERENCE", Context.MODE_PRIVATE);

        Boolean toastParanoia = sp.getBoolean("toastParanoia", false);
        // Toasts show only while toastParanoia is false, its default; setting it true mutes them.
        if (!toastParanoia) {
            Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);

            toast.show();
        }
    }

    /**
     * Writes to the shared status builder, so getNotification must have created it first.
     */
    @SuppressLint("NewApi")
    public static void setIconNotify(Context mContext, int access) {
        // Below Lollipop the mini drawables are used. Any code outside these five themes leaves
        // the previous icon in place.
        switch (access) {

            case Tools.THEME_SAFE_LOCK:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.setSmallIcon(R.drawable.ic_lock_safe_lock);
                } else {
                    notification
                            .setSmallIcon(R.drawable.ic_lock_safe_mini_lock);
                }
                break;

            case Tools.THEME_SAFE_MON:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.setSmallIcon(R.drawable.ic_lock_safe_mon);
                } else {
                    notification.setSmallIcon(R.drawable.ic_lock_safe_mini_mon);
                }
                break;

            case Tools.THEME_UNSAFE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.setSmallIcon(R.drawable.ic_lock_unsafe);
                } else {
                    notification.setSmallIcon(R.drawable.ic_lock_unsafe_mini);
                }
                break;

            case Tools.THEME_WARNING:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.setSmallIcon(R.drawable.ic_lock_warning);
                } else {
                    notification.setSmallIcon(R.drawable.ic_lock_warning_mini);
                }
                break;
            case Tools.THEME_ALERT:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    notification.setSmallIcon(R.drawable.ic_alert);
                } else {
                    notification.setSmallIcon(R.drawable.ic_alert_mini);
                }
                break;
            default:
                break;

        }
    }

    private static int getRandomInt() {
        Random random = new Random();
        // nextInt(8999) gives 0 to 8998, so the result runs from 1000 to 9998.
        return random.nextInt(9999 - 1000) + 1000;
    }

    /**
     * One player is shared by all sounds. Each SoundTask resets it, so a new siren cuts off one
     * still playing.
     */
    private static MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Set by getNotification and showAlertNotification and read by SoundTask on its background
     * thread.
     */
    private static Context mContext;

    public static void playSiren() {
        new SoundTask().execute(R.raw.siren_base);
    }

    public static void playSirenWIFI() {
        new SoundTask().execute(R.raw.siren_wifi);
    }

    protected static class SoundTask
            extends
            AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {

            // params[0] is the raw resource id passed to execute. The descriptor points into the
            // APK, which is why the offset and declared length are passed along with it.
            AssetFileDescriptor afd = mContext.getResources()
                    .openRawResourceFd(params[0]);
            // Any failure while loading or preparing is swallowed, so the task ends without sound.
            try {
                // Resetting returns the shared player to the idle state, which setDataSource needs
                // even after an earlier siren.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(afd.getFileDescriptor(),
                        afd.getStartOffset(), afd.getDeclaredLength());
                mediaPlayer.prepare();
                mediaPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer arg0) {

                                mediaPlayer.seekTo(0);

                                mediaPlayer.start();

                            }
                        });
                afd.close();
            } catch (Exception e) {
            }

            return null;
        }

    }
}
