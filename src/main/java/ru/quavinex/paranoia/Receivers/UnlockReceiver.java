/*
 * On user unlock it starts MonitoringService if the mic watcher preference is set. On every
 * broadcast it received, it then sends an app-widget update for all BaseAppWidget instances.
 */
package ru.quavinex.paranoia.Receivers;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import ru.quavinex.paranoia.Services.MonitoringService;
import ru.quavinex.paranoia.Widgets.BaseAppWidget;

public class UnlockReceiver extends BroadcastReceiver {
    /**
     * Public so that Mute can reach it and call setMicrophoneMute.
     */
    public AudioManager audioManager;
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sp = context.getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);

        // The service starts only on ACTION_USER_PRESENT, which the system sends once the keyguard
        // is dismissed.
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            // Starting a service that is already running just delivers another onStartCommand to
            // it.
            if (sp.getBoolean("isMicWatcherEnabled", false)) {
                context.startService(new Intent(context, MonitoringService.class));
            }
        }
        else if (intent.getAction().equals("android.intent.action.ACTION_SCREEN_ON")) {
        }


       // The widget refresh sits outside the action checks, so it runs for every broadcast this
       // receiver gets.
       Intent wIntent = new Intent(context, BaseAppWidget.class);
                wIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // Looks up the ids of all placed BaseAppWidget instances; with none placed the
                // array is empty.
                int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new
                ComponentName(context, BaseAppWidget.class));
                wIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            // Sending ACTION_APPWIDGET_UPDATE with these ids makes BaseAppWidget redraw each of
            // them.
            context.sendBroadcast(wIntent);

    }


}
