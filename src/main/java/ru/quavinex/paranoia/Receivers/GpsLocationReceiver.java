/*
 * Raises an alert notification when GPS is switched on while the GPS lock preference is set. It
 * reacts only to the GPS_ENABLED_CHANGE action and checks the provider's current state through
 * LocationManager.
 */
package ru.quavinex.paranoia.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;

import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.Utils.NotificationTools;
import ru.quavinex.paranoia.Utils.Tools;

/**
 * Keeps the context and preferences in fields, which are set on every onReceive.
 */
public class GpsLocationReceiver extends BroadcastReceiver {
    private SharedPreferences sp;
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        sp = mContext.getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);
        LocationManager manager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // Any other action is ignored.
        if(intent.getAction().equals("android.location.GPS_ENABLED_CHANGE")) {
            // isGpsLocked is read from PARANOIA_PREFERENCE and is false when it was never saved.
            Boolean state = sp.getBoolean("isGpsLocked", false);
            // Both conditions must hold, so turning GPS off, or turning it on with the lock unset,
            // raises no alert.
            if (state && manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                NotificationTools.showAlertNotification(mContext, Tools.EVENT_GPS, mContext.getResources().getString(R.string.app_name), mContext.getResources().getString(R.string.gps_alert));
        }
    }
}
