/*
 * Home-screen widget provider that turns button clicks into lock flags stored in the
 * PARANOIA_PREFERENCE shared preferences, logs each change through DatabaseHelper, and redraws
 * every widget instance. Each button's PendingIntent broadcasts a custom action back to this same
 * class. onReceive loads the current flags, applies the clicked action, commits the result and
 * recomputes the overall level with Tools.unionState before calling updateWidget. updateWidget
 * rebuilds the whole layout from those flags and reattaches the click bindings through
 * setButtonPendingIntents, which onUpdate also uses. The preferences are the only state kept
 * between clicks, and ClickNotificationWidgetService is started on enable and on every broadcast,
 * and stopped when the last widget is removed.
 */
package ru.quavinex.paranoia.Widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import ru.quavinex.paranoia.R;
import ru.quavinex.paranoia.Services.ClickNotificationWidgetService;
import ru.quavinex.paranoia.Utils.DatabaseHelper;
import ru.quavinex.paranoia.Utils.Tools;

public class BaseAppWidget extends AppWidgetProvider {
    /**
     * Action strings that tie each button's PendingIntent to its branch in onReceive, so the
     * builder and the equals check must use the same constant. They are also the only difference
     * between the otherwise identical broadcast intents, which keeps the seven PendingIntents
     * apart.
     */
    private static final String MIC_BUTTON_CLICK_ACTION = "MicButtonCustomAction";
    private static final String SHIELD_BUTTON_CLICK_ACTION = "ShieldButtonCustomAction";
    private static final String CAM_BUTTON_CLICK_ACTION = "CamButtonCustomAction";
    private static final String SMS_BUTTON_CLICK_ACTION = "SmsButtonCustomAction";
    private static final String WIFI_BUTTON_CLICK_ACTION = "WiFiButtonCustomAction";
    private static final String LTE_BUTTON_CLICK_ACTION = "LteButtonCustomAction";
    private static final String GPS_BUTTON_CLICK_ACTION = "GpsButtonCustomAction";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs first so the base class still dispatches the standard widget broadcasts, such as
        // the update broadcast to onUpdate. The custom button actions pass through it unhandled
        // and are processed below, and every broadcast, standard or custom, still reaches the
        // state refresh at the end.
        super.onReceive(context, intent);

        String action = intent.getAction();

        SharedPreferences sp;

        // The same preferences object is later handed to Tools.unionState, so every key read and
        // written below feeds the overall level.
        sp = context.getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();

        // Инициализация переменных текущего состояния приложения
        Long tsLong = System.currentTimeMillis() / 1000;
        // tsLong is Unix time in seconds and is shared by every event logged in this call.
        // isMicLocked starts false and is only loaded while the watcher is off, so after this read
        // the two mic flags are not both true.
        Boolean isMicWatcherEnabled = sp.getBoolean("isMicWatcherEnabled", false),
                isMicLocked = false,
                isSmsLocked = sp.getBoolean("isSmsLocked", false),
                isCamLocked = sp.getBoolean("isCamLocked", false),
                isWiFiLocked = sp.getBoolean("isWiFiLocked", false),
                isLteLocked = sp.getBoolean("isLteLocked", false),
                isGpsLocked = sp.getBoolean("isGpsLocked", false);

        // A missing level defaults to THEME_UNSAFE, so with no stored level the first shield click
        // takes the locking branch.
        int accessLevel = sp.getInt("AccessLevel", Tools.THEME_UNSAFE);

        if (!isMicWatcherEnabled)
            isMicLocked = sp.getBoolean("isMicLocked", false);

        // Opened on every broadcast, even those that log no event.
        DatabaseHelper db = new DatabaseHelper(context);

        // The shield is a two-way switch keyed only on the stored level: exactly THEME_UNSAFE
        // locks, and any other value, including THEME_WARNING or THEME_DEFAULT, unlocks.
        if (SHIELD_BUTTON_CLICK_ACTION.equals(action)) {
            // The value given to every module whose module_*_on flag is set: true when locking,
            // false when unlocking.
            Boolean setState = false;
            if (accessLevel == Tools.THEME_UNSAFE) {
                setState = true;
                accessLevel = Tools.THEME_SAFE_LOCK;

                // With mic monitoring chosen, the mic goes to the watcher state instead of being
                // locked, and the level becomes THEME_SAFE_MON rather than THEME_SAFE_LOCK.
                if (sp.getBoolean("mic_in_monitoring", false)) {
                    isMicLocked = false;
                    isMicWatcherEnabled = true;
                    accessLevel = Tools.THEME_SAFE_MON;
                } else {
                    isMicWatcherEnabled = false;
                    // Without monitoring, the mic is locked only if its module is enabled;
                    // otherwise it keeps its stored lock flag.
                    if (sp.getBoolean("module_mic_on", false))
                        isMicLocked = true;
                    else
                        isMicLocked = sp.getBoolean("isMicLocked", false);
                }
            } else {
                // Unlocking clears both mic flags regardless of module_mic_on, unlike the other
                // modules below, which are only touched when enabled.
                isMicLocked = false;
                isMicWatcherEnabled = false;
                accessLevel = Tools.THEME_UNSAFE;
            }

            // Each module follows the shield only if its module flag is set; a disabled module
            // keeps its stored flag. Example: with module_sms_on true and module_cam_on false, a
            // locking click sets isSmsLocked true and leaves isCamLocked as stored.
            if (sp.getBoolean("module_sms_on", false))
                isSmsLocked = setState;
            else
                isSmsLocked = sp.getBoolean("isSmsLocked", false);

            if (sp.getBoolean("module_cam_on", false))
                isCamLocked = setState;
            else
                isCamLocked = sp.getBoolean("isCamLocked", false);

            if (sp.getBoolean("module_wifi_on", false))
                isWiFiLocked = setState;
            else
                isWiFiLocked = sp.getBoolean("isWiFiLocked", false);

            if (sp.getBoolean("module_lte_on", false))
                isLteLocked = setState;
            else
                isLteLocked = sp.getBoolean("isLteLocked", false);

            if (sp.getBoolean("module_gps_on", false))
                isGpsLocked = setState;
            else
                isGpsLocked = sp.getBoolean("isGpsLocked", false);

            // Each commit writes synchronously, and the editor keeps earlier edits, so every
            // commit stores all puts made so far. The level written here is overwritten at the end
            // with the result of unionState.
            ed.putInt("AccessLevel", accessLevel).commit();
            ed.putBoolean("isMicLocked", isMicLocked).commit();
            ed.putBoolean("isMicWatcherEnabled", isMicWatcherEnabled).commit();
            ed.putBoolean("isSmsLocked", isSmsLocked).commit();
            ed.putBoolean("isCamLocked", isCamLocked).commit();
            ed.putBoolean("isWiFiLocked", isWiFiLocked).commit();
            ed.putBoolean("isLteLocked", isLteLocked).commit();
            ed.putBoolean("isGpsLocked", isGpsLocked).commit();

            // The event follows the direction of the switch, not which modules changed, so a
            // shield click with every module disabled still logs SWITCH_ALL_ON or SWITCH_ALL_OFF.
            if (setState)
                db.addEvent(Tools.SWITCH_ALL_ON, "", "", tsLong);
            else
                db.addEvent(Tools.SWITCH_ALL_OFF, "", "", tsLong);
        }

        // Обработчики по клику на кнопки
        if (MIC_BUTTON_CLICK_ACTION.equals(action)) {

            // Cleared first so that in monitoring mode the lock always ends false and only the
            // watcher flag toggles.
            isMicLocked = false;

            if (sp.getBoolean("mic_in_monitoring", false)) // Если включён режим прослушки разговоров
                isMicWatcherEnabled = !isMicWatcherEnabled; // меняем этот режим, вне зависимости от остальных состояний устройства
            else {
                // Flips the stored value rather than the local one, since the local flag was left
                // false when the watcher was on; the watcher flag keeps its loaded value here. The
                // logging below checks the watcher first, so if both flags are true the event is
                // SWITCH_MIC_MON.
                isMicLocked = !sp.getBoolean("isMicLocked", false);
            }

            // Запись событий в журнал
            if (isMicWatcherEnabled)
                db.addEvent(Tools.SWITCH_MIC_MON, "", "", tsLong); // Микрофон перешёл в режим мониторинга окружения
            else if (isMicLocked)
                db.addEvent(Tools.SWITCH_MIC_BLOCK, "", "", tsLong); // Микрофон заблокирован
            else
                db.addEvent(Tools.SWITCH_MIC_OFF, "", "", tsLong); // Микрофон разблокирован

            // Both flags are written because the monitoring branch also clears the lock.
            ed.putBoolean("isMicWatcherEnabled", isMicWatcherEnabled).commit();
            ed.putBoolean("isMicLocked", isMicLocked).commit();
        }

        // The action checks are separate ifs, but an action can equal only one constant, so at
        // most one branch runs per broadcast.
        if (SMS_BUTTON_CLICK_ACTION.equals(action)) {
            // Each single-module button flips the value loaded at the top of onReceive, ignoring
            // the module_*_on flag that the shield honours, then logs the new state and persists
            // it. The CAM, WIFI, LTE and GPS branches below work the same way.
            isSmsLocked = !isSmsLocked;

            // Запись событий в журнал
            if (isSmsLocked)
                db.addEvent(Tools.SWITCH_SMS_ON, "", "", tsLong); // sms заблокирован
            else
                db.addEvent(Tools.SWITCH_SMS_OFF, "", "", tsLong); // sms разблокирован

            ed.putBoolean("isSmsLocked", isSmsLocked).commit();
        }

        if (CAM_BUTTON_CLICK_ACTION.equals(action)) {
            isCamLocked = !isCamLocked;

            // Запись событий в журнал
            if (isCamLocked)
                db.addEvent(Tools.SWITCH_CAM_ON, "", "", tsLong); // камера заблокирована
            else
                db.addEvent(Tools.SWITCH_CAM_OFF, "", "", tsLong); // камера разблокирована

            ed.putBoolean("isCamLocked", isCamLocked).commit();
        }

        if (WIFI_BUTTON_CLICK_ACTION.equals(action)) {
            isWiFiLocked = !isWiFiLocked;

            // Запись событий в журнал
            if (isWiFiLocked)
                db.addEvent(Tools.SWITCH_WIFI_ON, "", "", tsLong); // wifi заблокирован
            else
                db.addEvent(Tools.SWITCH_WIFI_OFF, "", "", tsLong); // wifi разблокирован

            ed.putBoolean("isWiFiLocked", isWiFiLocked).commit();
        }

        if (LTE_BUTTON_CLICK_ACTION.equals(action)) {
            isLteLocked = !isLteLocked;

            // Запись событий в журнал
            if (isLteLocked)
                db.addEvent(Tools.SWITCH_LTE_ON, "", "", tsLong); // LTE заблокирован
            else
                db.addEvent(Tools.SWITCH_LTE_OFF, "", "", tsLong); // LTE разблокирован

            ed.putBoolean("isLteLocked", isLteLocked).commit();
        }

        if (GPS_BUTTON_CLICK_ACTION.equals(action)) {
            isGpsLocked = !isGpsLocked;

            // Запись событий в журнал
            if (isGpsLocked)
                db.addEvent(Tools.SWITCH_GPS_ON, "", "", tsLong); // GPS заблокирован
            else
                db.addEvent(Tools.SWITCH_GPS_OFF, "", "", tsLong); // GPS разблокирован

            ed.putBoolean("isGpsLocked", isGpsLocked).commit();
        }

        // Runs for every broadcast, including standard updates that match no branch, and reads the
        // preferences after all the commits above. Its result is the level that is stored and that
        // picks the widget theme.
        accessLevel = Tools.unionState(sp); // Собираем статус всего устройства
        ed.putInt("AccessLevel", accessLevel).commit();

        // Обновляем интерфейс
        updateWidget(context,
                accessLevel,
                isMicLocked,
                isMicWatcherEnabled,
                isSmsLocked,
                isCamLocked,
                isWiFiLocked,
                isLteLocked,
                isGpsLocked
        );

        // Sent after every broadcast, not only on enable; for a service that is already running,
        // startService just delivers another start command.
        Intent startNotificationService = new Intent(context.getApplicationContext(), ClickNotificationWidgetService.class);
        context.startService(startNotificationService);

    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance of this widget is placed.
        Intent startNotificationService = new Intent(context.getApplicationContext(), ClickNotificationWidgetService.class);
        context.startService(startNotificationService);

        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Runs when the last instance is removed and stops the service that onEnabled and
        // onReceive start.
        Intent stopNotificationService = new Intent(context.getApplicationContext(), ClickNotificationWidgetService.class);
        context.stopService(stopNotificationService);

        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            // A fresh RemoteViews per instance carrying only click bindings, with no images or
            // background. Since super.onReceive dispatches the update here, onReceive then calls
            // updateWidget, which draws the images for every instance. Each instance's intents
            // carry the whole appWidgetIds array, not just its own id.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

            setButtonPendingIntents(context, remoteViews, appWidgetIds);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

    /**
     * Привязывает PendingIntent к Widget на клики по графическим кнопкам. Every full update
     * replaces the bindings, so each one sets them again.
     */
    private static void setButtonPendingIntents(Context context, RemoteViews remoteViews, int[] appWidgetIds) {
        // The view ids must exist in widget_layout, and each builder's action must match a branch
        // in onReceive, or the click is broadcast but changes nothing.
        remoteViews.setOnClickPendingIntent(R.id.shieldButton, buildShieldButtonPendingIntent(context, appWidgetIds));
        remoteViews.setOnClickPendingIntent(R.id.micButton, buildMicButtonPendingIntent(context, appWidgetIds));
        remoteViews.setOnClickPendingIntent(R.id.smsButton, buildSmsButtonPendingIntent(context, appWidgetIds));
        remoteViews.setOnClickPendingIntent(R.id.camButton, buildCamButtonPendingIntent(context, appWidgetIds));
        remoteViews.setOnClickPendingIntent(R.id.wifiButton, buildWifiButtonPendingIntent(context, appWidgetIds));
        remoteViews.setOnClickPendingIntent(R.id.lteButton, buildLteButtonPendingIntent(context, appWidgetIds));
        remoteViews.setOnClickPendingIntent(R.id.gpsButton, buildGpsButtonPendingIntent(context, appWidgetIds));
    }


    /**
     * Request code 0 is shared by all seven builders; their PendingIntents stay distinct only
     * because the actions differ, since extras take no part in intent matching.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so the latest
     * appWidgetIds array wins.
     */
    public static PendingIntent buildShieldButtonPendingIntent(Context context, int[] appWidgetIds) {
        Intent intentShield = new Intent(context, BaseAppWidget.class);
        intentShield.setAction(SHIELD_BUTTON_CLICK_ACTION);
        intentShield.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return PendingIntent.getBroadcast(context, 0, intentShield, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent buildMicButtonPendingIntent(Context context, int[] appWidgetIds) {
        Intent intentMic = new Intent(context, BaseAppWidget.class);
        intentMic.setAction(MIC_BUTTON_CLICK_ACTION);
        intentMic.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return PendingIntent.getBroadcast(context, 0, intentMic, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent buildCamButtonPendingIntent(Context context, int[] appWidgetIds) {
        Intent intentCam = new Intent(context, BaseAppWidget.class);
        intentCam.setAction(CAM_BUTTON_CLICK_ACTION);
        intentCam.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return PendingIntent.getBroadcast(context, 0, intentCam, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent buildSmsButtonPendingIntent(Context context, int[] appWidgetIds) {
        Intent intentSms = new Intent(context, BaseAppWidget.class);
        intentSms.setAction(SMS_BUTTON_CLICK_ACTION);
        intentSms.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return PendingIntent.getBroadcast(context, 0, intentSms, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent buildWifiButtonPendingIntent(Context context, int[] appWidgetIds) {
        Intent intentWifi = new Intent(context, BaseAppWidget.class);
        intentWifi.setAction(WIFI_BUTTON_CLICK_ACTION);
        intentWifi.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return PendingIntent.getBroadcast(context, 0, intentWifi, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent buildLteButtonPendingIntent(Context context, int[] appWidgetIds) {
        Intent intentLte = new Intent(context, BaseAppWidget.class);
        intentLte.setAction(LTE_BUTTON_CLICK_ACTION);
        intentLte.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return PendingIntent.getBroadcast(context, 0, intentLte, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent buildGpsButtonPendingIntent(Context context, int[] appWidgetIds) {
        Intent intentGps = new Intent(context, BaseAppWidget.class);
        intentGps.setAction(GPS_BUTTON_CLICK_ACTION);
        intentGps.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        return PendingIntent.getBroadcast(context, 0, intentGps, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Обновляет фон и картинки кнопок виджета по текущему состоянию
     * @param context     контекст виджета
     * @param accessLevel общий статус устройства
     */

    private void updateWidget(Context context,
                              int accessLevel,
                              Boolean isMicLocked,
                              Boolean isMicWatcherEnabled,
                              Boolean isSmsLocked,
                              Boolean isCamLocked,
                              Boolean isWiFiLocked,
                              Boolean isLteLocked,
                              Boolean isGpsLocked
    ) {
        // One RemoteViews is built and applied to every instance of this widget.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        ComponentName thisWidget = new ComponentName(context, BaseAppWidget.class);

        // Установка фона виджета
        remoteViews.setInt(R.id.widgetBackground, "setBackgroundResource", R.color.colorSavedMode);

        // Установка картинок
        remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
        // The defaults are set before the switch so that a level matching no case still yields a
        // full layout with the saved background and safe shield; the per-button images set here
        // are overwritten again below.
        remoteViews.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
        remoteViews.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
        remoteViews.setImageViewResource(R.id.wifiButton, R.drawable.button_wifi_safe_xml);
        remoteViews.setImageViewResource(R.id.lteButton, R.drawable.button_lte_safe_xml);
        remoteViews.setImageViewResource(R.id.gpsButton, R.drawable.button_gps_safe_xml);
        remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);

        // Only the background and shield image depend on the level. THEME_DEFAULT, THEME_SAFE_LOCK
        // and THEME_SAFE_MON share the saved background and differ only in the shield image.
        switch (accessLevel) {
            case Tools.THEME_DEFAULT:
                remoteViews.setInt(R.id.widgetBackground, "setBackgroundResource", R.color.colorSavedMode);
                remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_xml);
                break;
            case Tools.THEME_SAFE_LOCK:
                remoteViews.setInt(R.id.widgetBackground, "setBackgroundResource", R.color.colorSavedMode);
                remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_lock_xml);
                break;
            case Tools.THEME_SAFE_MON:
                remoteViews.setInt(R.id.widgetBackground, "setBackgroundResource", R.color.colorSavedMode);
                remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_safe_mon_xml);
                break;
            case Tools.THEME_UNSAFE:
                remoteViews.setInt(R.id.widgetBackground, "setBackgroundResource", R.color.colorUnsavedMode);
                remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_unsafe_xml);
                break;
            case Tools.THEME_WARNING:
                remoteViews.setInt(R.id.widgetBackground, "setBackgroundResource", R.color.colorWarningMode);
                remoteViews.setImageViewResource(R.id.shieldButton, R.drawable.button_warning_xml);
                break;
        }
        // The lock takes priority over the watcher here: if both flags are true, the locked image
        // is shown, whereas the mic branch of onReceive logs the watcher event in that case.
        if (isMicLocked)
            remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_safe_xml);
        else if (isMicWatcherEnabled)
            remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_watch_xml);
        else
            remoteViews.setImageViewResource(R.id.micButton, R.drawable.button_mic_unsafe_xml);

        if (isSmsLocked)
            remoteViews.setImageViewResource(R.id.smsButton, R.drawable.button_sms_safe_xml);
        else
            remoteViews.setImageViewResource(R.id.smsButton, R.drawable.button_sms_unsafe_xml);

        if (isCamLocked)
            remoteViews.setImageViewResource(R.id.camButton, R.drawable.button_camera_safe_xml);
        else
            remoteViews.setImageViewResource(R.id.camButton, R.drawable.button_camera_unsafe_xml);

        if (isWiFiLocked)
            remoteViews.setImageViewResource(R.id.wifiButton, R.drawable.button_wifi_safe_xml);
        else
            remoteViews.setImageViewResource(R.id.wifiButton, R.drawable.button_wifi_unsafe_xml);

        if (isLteLocked)
            remoteViews.setImageViewResource(R.id.lteButton, R.drawable.button_lte_safe_xml);
        else
            remoteViews.setImageViewResource(R.id.lteButton, R.drawable.button_lte_unsafe_xml);

        if (isGpsLocked)
            remoteViews.setImageViewResource(R.id.gpsButton, R.drawable.button_gps_safe_xml);
        else
            remoteViews.setImageViewResource(R.id.gpsButton, R.drawable.button_gps_unsafe_xml);

        // Ids come from every instance of this provider rather than from the broadcast extras, so
        // one click redraws all placed widgets, and the bindings go onto the same views before the
        // full update is applied.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        setButtonPendingIntents(context, remoteViews, appWidgetIds);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
}
