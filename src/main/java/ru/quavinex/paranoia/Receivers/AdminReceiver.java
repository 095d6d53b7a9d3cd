package ru.quavinex.paranoia.Receivers;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device administrator whose policy (res/xml/device_admin.xml) lets the app disable the
 * camera.
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
