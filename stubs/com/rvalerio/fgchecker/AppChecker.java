/*
 * Stand-in for the foreground-app checker library, which no package registry serves. It answers
 * from what the system reports: the package of the last activity brought to the front in the
 * usage events of the past hour, or "" when there is none (or usage access is refused).
 */
package com.rvalerio.fgchecker;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;

public class AppChecker {
    private static final long WINDOW_MS = 60 * 60 * 1000;

    public String getForegroundApp(Context context) {
        String foreground = "";
        try {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            UsageEvents events = usm.queryEvents(now - WINDOW_MS, now);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events != null && events.hasNextEvent()) {
                events.getNextEvent(event);
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    foreground = event.getPackageName();
                }
            }
        } catch (Exception e) {
            // no usage access: nothing is known
        }
        return foreground;
    }
}
