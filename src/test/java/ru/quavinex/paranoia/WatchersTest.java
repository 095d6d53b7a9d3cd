/*
 * Robolectric tests that start the watcher services and check what they write to the event log,
 * which notifications they post and how many polling messages they send. Each test sets preference
 * flags in sp for the services to read, then builds a service or MainActivity through Robolectric.
 * It then reads the result from log(), from notification 777 (the alert) or from notification 1
 * (the foreground status). The two nested shadows imitate a microphone that another app holds,
 * each at a different API level. Each one applies only to the test that names it in @Config.
 */
package ru.quavinex.paranoia;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.util.List;

import ru.quavinex.paranoia.Models.EventLog;
import ru.quavinex.paranoia.Services.MonitoringService;
import ru.quavinex.paranoia.Services.WatcherSMSService;
import ru.quavinex.paranoia.Services.WatcherService;
import ru.quavinex.paranoia.Utils.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchersTest {
    private Application app;
    /**
     * The services are expected to read this preference file; every flag is written with commit(),
     * which writes at once, so the value is in place before the service is built.
     */
    private SharedPreferences sp;

    /**
     * The device's view of a microphone that another app holds: a recorder can be made, but it
     * does not start.
     */
    @Implements(AudioRecord.class)
    public static class BusyMicrophone {
        /**
         * A positive size lets the code under test go on to build an AudioRecord, since
         * AudioRecord.getMinBufferSize reports errors as negative values.
         */
        @Implementation
        protected static int native_get_min_buff_size(int rate, int channels, int format) {
            return 4096;
        }

        /**
         * A non-zero result keeps AudioRecord.startRecording from entering the recording state,
         * which is how a busy microphone looks to its caller.
         */
        @Implementation
        protected int native_start(int event, int session) {
            return -1;
        }
    }

    /** A microphone that another app holds, as MediaRecorder meets it: it prepares but does not start. */
    @Implements(MediaRecorder.class)
    public static class HeldRecorder extends ShadowMediaRecorder {
        /**
         * These counters are static so they add up across every recorder the service creates;
         * being static, they outlive a test, so the test resets them first.
         */
        static int started;
        static int released;

        /**
         * Each attempt is counted before it fails, so the test can check that every attempt is
         * matched by a release.
         */
        @Implementation
        protected void start() {
            started++;
            throw new IllegalStateException("held");
        }

        /**
         * stop also throws, so a release that the service only reaches after a successful stop is
         * never counted.
         */
        @Implementation
        protected void stop() {
            throw new IllegalStateException("not started");
        }

        @Implementation
        protected void release() {
            released++;
            // The super call keeps ShadowMediaRecorder's own release handling on top of the count.
            super.release();
        }
    }

    @Before
    public void setUp() {
        app = Host.newProcess();
        sp = app.getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);
    }

    /**
     * A new DatabaseHelper is made on every call, so each read returns whatever rows the services
     * have written up to that point.
     */
    private List<EventLog> log() {
        return new DatabaseHelper(app).getEvents();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void monitoringAlertsWhenAnotherAppHoldsTheMicrophone() {
        sp.edit().putBoolean("isMicWatcherEnabled", true).putBoolean("notifyIsEnabled", true).commit();

        // One start command is enough: the alert is expected during startCommand, without the
        // clock being advanced.
        Robolectric.buildService(MonitoringService.class, new Intent(app, MonitoringService.class)).create().startCommand(0, 1);

        assertEquals(1, log().get(0).getType());
        assertTrue(log().get(0).getName().startsWith(app.getString(R.string.log_mic)));
        assertNotNull(shadowOf(notifications()).getNotification(777));
    }

    @Test
    public void monitoringStaysQuietWhileTheMicrophoneIsFree() {
        sp.edit().putBoolean("isMicWatcherEnabled", true).putBoolean("notifyIsEnabled", true).commit();

        ServiceController<MonitoringService> monitoring = Robolectric.buildService(MonitoringService.class, new Intent(app, MonitoringService.class)).create().startCommand(0, 1);

        assertEquals(1, shadowOf(monitoring.get()).getLastForegroundNotificationId());
        assertTrue(log().isEmpty());
        assertNull(shadowOf(notifications()).getNotification(777));
        // Stopping leaves the status notification, which the service had taken as its own.
        monitoring.destroy();
        assertNotNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void eachWatcherKeepsOnePollingLoopHoweverOftenItStarts() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final int[] polls = {0};
        // This replacement handler only counts what it receives, and each message sent to
        // activity.handler is taken as one poll.
        activity.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                polls[0]++;
            }
        };
        // 13 seconds hold six polls of WatcherService (every 2 s) and one of MonitoringService (every 7 s).
        List<Class<? extends Service>> watchers = List.of(WatcherService.class, MonitoringService.class);
        int[] expected = {6, 1};
        for (int i = 0; i < expected.length; i++) {
            ServiceController<? extends Service> service = Robolectric.buildService(watchers.get(i), new Intent(app, watchers.get(i)));
            // Start ids 1 and 2 deliver the command twice; a second loop would double the counts
            // to 12 and 2 and fail the assertion.
            service.create().startCommand(0, 1).startCommand(0, 2);
            // The counter is cleared after the starts, so only messages from the 13 seconds below
            // are counted.
            polls[0] = 0;
            Host.later(13);
            assertEquals(watchers.get(i).getSimpleName(), expected[i], polls[0]);
            // Destroying the service before the next one is built keeps its loop from adding to
            // the next count.
            service.destroy();
        }
    }

    @Test
    @Config(shadows = HeldRecorder.class)
    public void blockingAHeldMicrophoneReleasesEachRecorderItTried() {
        sp.edit().putBoolean("isMicLocked", true).commit();
        HeldRecorder.started = HeldRecorder.released = 0;
        // A home activity with the MAIN, HOME and DEFAULT filter is registered, so a query for the
        // home screen finds one while the service runs.
        ComponentName home = new ComponentName("com.example.home", "com.example.home.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(home, filter);
        Robolectric.buildService(WatcherService.class, new Intent(app, WatcherService.class)).create().startCommand(0, 1);
        Host.later(2);
        // More than one start within 2 seconds shows the service retried; the equality then shows
        // each failed recorder was released.
        assertTrue(HeldRecorder.started > 1);
        assertEquals(HeldRecorder.started, HeldRecorder.released);
    }

    @Test
    public void sentSmsRaisesAnAlertAndOthersDoNot() {
        Robolectric.setupContentProvider(FakeSmsStore.class, "sms");
        ContentValues earlier = new ContentValues();
        earlier.put("address", "+100");
        // This message is sent before the observer exists, so it must never produce an alert.
        app.getContentResolver().insert(Uri.parse("content://sms/sent"), earlier);
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.smsSwitcher).performClick();
        // The switch click is expected to start WatcherSMSService; that started intent is replayed
        // here to run the service.
        Robolectric.buildService(WatcherSMSService.class, Host.lastStarted(WatcherSMSService.class)).create().startCommand(0, 1);
        assertTrue(sp.getBoolean("isSmsObserverRun", false));
        int before = log().size();

        ContentValues received = new ContentValues();
        received.put("address", "+200");
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), received);
        // Idling the main looper runs the observer callbacks posted by the insert; an inbox
        // message must leave the log size unchanged.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, log().size());

        // Notifications are turned on only now, so only the sent messages below can produce
        // notification 777.
        sp.edit().putBoolean("notifyIsEnabled", true).commit();
        for (String address : new String[]{"+300", "+400"}) {
            ContentValues sent = new ContentValues();
            sent.put("address", address);
            app.getContentResolver().insert(Uri.parse("content://sms/sent"), sent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The log keeps the first event of a second, and the notification shows the last alert.
        assertEquals(2, log().get(0).getType());
        assertEquals(app.getString(R.string.log_sms) + "+300", log().get(0).getName());
        assertEquals(app.getString(R.string.log_sms) + "+400",
                shadowOf(shadowOf(notifications()).getNotification(777)).getContentText());
    }
}
