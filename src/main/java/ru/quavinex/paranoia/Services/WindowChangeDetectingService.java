/*
 * Accessibility service that reacts to window state changes by resolving each event's package and
 * class to an activity. Only real activities are reported: to the running MainActivity when one
 * exists, otherwise to Tools.changeStateByForegroundTask with the application context. Events
 * whose class is not a declared activity of that package, such as dialogs, are dropped because the
 * lookup returns null.
 */
package ru.quavinex.paranoia.Services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import ru.quavinex.paranoia.MainActivity;
import ru.quavinex.paranoia.Utils.Tools;

public class WindowChangeDetectingService extends AccessibilityService
{
    @Override
    protected void onServiceConnected()
    {
        super.onServiceConnected();

        AccessibilityServiceInfo config = new AccessibilityServiceInfo();
        config.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        config.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;

        // Includes views marked as not important for accessibility, so window changes from such
        // views still arrive.
        if (Build.VERSION.SDK_INT >= 16)
            config.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

        setServiceInfo(config);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event)
    {
        final int eventType = event.getEventType();
        // Any exception, such as from a null package or class name in the event, is swallowed and
        // the event is ignored.
        try {
            if (eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
                ComponentName componentName = new ComponentName(
                        event.getPackageName().toString(), event.getClassName().toString());

                ActivityInfo activityInfo = tryGetActivity(componentName);
                boolean isActivity = activityInfo != null;
                if (isActivity) {
                    MainActivity activity = MainActivity.instance;
                    if(activity != null) {
                        if (componentName != null) {
                            activity.changeStateByForegroundTask(componentName.getPackageName());
                        } else {
                            Tools.changeStateByForegroundTask(getApplicationContext(),componentName.getPackageName());
                        }
                    } else {
                        Tools.changeStateByForegroundTask(getApplicationContext(),componentName.getPackageName());
                    }
                }
            }
        }
            catch (Exception e)
            {
            }
    }

    /**
     * Returns the activity's info, or null when the package manager has no activity under that
     * component name.
     */
    private ActivityInfo tryGetActivity(ComponentName componentName)
    {
        ActivityInfo activityInfo = null;
        try
        {
            activityInfo = getPackageManager().getActivityInfo(componentName, 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
        return activityInfo;
    }

    @Override
    public void onInterrupt() {}

}
