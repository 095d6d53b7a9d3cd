package ru.quavinex.paranoia.Utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import com.rvalerio.fgchecker.AppChecker;

import java.util.List;

/**
 * Класс для получения информации о запущенных приложениях
 */
public class RunningApps {
    private static final String TAG = RunningApps.class.getSimpleName();
    private Context mContext;
    private ActivityManager mActivityManager;

    public RunningApps(Context mContext) {
        this.mContext = mContext;
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    }

    @SuppressWarnings("deprecation")
    public String getRunningPackage() {
        String res = "Unknown";
        // On API 21 and up the process list holds only this app's own processes, so the foreground
        // app is read from the usage events, as the watcher reads it. None, or any exception,
        // leaves "Unknown".
        if (Build.VERSION.SDK_INT > 20) {
            try {
                String foreground = new AppChecker().getForegroundApp(mContext);
                if (!foreground.isEmpty()) res = foreground;
            } catch (Exception e) {
            }
        } else {
            // Below API 21 the top task's package is used, with "Unknown" when no task is
            // returned.
            List<ActivityManager.RunningTaskInfo> infoPack = mActivityManager.getRunningTasks(1);
            if (infoPack.size() > 0) {
                ActivityManager.RunningTaskInfo info = infoPack.get(0);
                res = info.topActivity.getPackageName();
            }
        }
        return res;
    }

}
