package ru.quavinex.paranoia;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static int drawn(View view) {
        Drawable background = view.getBackground();
        return shadowOf(background).getCreatedFromResId();
    }

    @Test
    public void freshInstallStartsUnsafeWithItsIndicators() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(3, activity.sp.getInt("AccessLevel", 0));
        assertEquals(activity.getString(R.string.unsafe_mode),
                ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        assertEquals(R.drawable.button_mic_unsafe_xml, drawn(activity.findViewById(R.id.micButton)));
        assertEquals(R.drawable.button_sms_unsafe_xml, drawn(activity.findViewById(R.id.smsButton)));
        assertEquals(R.drawable.button_camera_unsafe_xml, drawn(activity.findViewById(R.id.cameraButton)));
        assertEquals(R.drawable.button_wifi_unsafe_xml, drawn(activity.findViewById(R.id.wifiButton)));
        assertEquals(R.drawable.button_lte_unsafe_xml, drawn(activity.findViewById(R.id.lteButton)));
        assertEquals(R.drawable.button_gps_unsafe_xml, drawn(activity.findViewById(R.id.gpsButton)));
    }
}
