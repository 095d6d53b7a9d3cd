package ru.quavinex.paranoia;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.quavinex.paranoia.Blockers.MicBlocker;
import ru.quavinex.paranoia.Models.EventLog;
import ru.quavinex.paranoia.Receivers.AdminReceiver;
import ru.quavinex.paranoia.Utils.DatabaseHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests ask of the host (Robolectric): a new process, time passing, and what the app
 * started, stopped and logged.
 */
final class Host {

    /** The app as a new process finds it: no main screen and no held microphone from an earlier test. */
    static Application newProcess() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity.instance = null;
        MicBlocker.getInstance().unblock(app);
        return app;
    }

    static void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static List<Integer> logTypes() {
        List<Integer> types = new ArrayList<>();
        for (EventLog event : new DatabaseHelper(RuntimeEnvironment.getApplication()).getEvents()) types.add(event.getType());
        return types;
    }

    /** The services started so far, by class name. */
    static List<String> started() {
        List<String> names = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            names.add(intent.getComponent().getClassName());
        return names;
    }

    /** The services stopped since the last call, by class name. */
    static List<String> stopped() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null)
            names.add(intent.getComponent().getClassName());
        return names;
    }

    /** Makes AdminReceiver the active device administrator, as the user's consent would. */
    static DevicePolicyManager activateAdmin() {
        Application app = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        return dpm;
    }

    /** The drawable resource an ImageView under root shows. */
    static int image(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static Intent lastStarted(Class<?> service) {
        Intent found = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices())
            if (intent.getComponent().getClassName().equals(service.getName())) found = intent;
        return found;
    }
}
