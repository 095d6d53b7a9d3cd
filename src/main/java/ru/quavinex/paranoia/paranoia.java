/*
 * Application subclass that adds nothing to the platform's default startup.
 */
package ru.quavinex.paranoia;

import android.app.Application;

public class paranoia extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
