/*
 * Shows a floating overlay above other apps that holds a close button and a pulsing circle. The
 * window is dragged by its button, and its offset is stored in preferences and reused the next
 * time it opens; a single tap closes it. isAlertShowing and windowLayout keep at most one window
 * added, and the "call_alert_show" preference mirrors whether it is on screen.
 */
package ru.quavinex.paranoia.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import at.markushi.ui.CircleButton;

import ru.quavinex.paranoia.R;

public class CallAlertManager {
    private Context mContext;
    /**
     * Stops showWindow from adding a second window and closeWindow from removing one that is not
     * there.
     */
    private boolean isAlertShowing;
    private ViewGroup windowLayout;
    private final WindowManager windowManager;
    private final GestureDetector gestureDetector;
    private int viewX = -1;
    private int viewY = -1;
    private SharedPreferences sp;

    public CallAlertManager(Context context){
        this.mContext=context;
        sp=mContext.getSharedPreferences("PARANOIA_PREFERENCE", Context.MODE_PRIVATE);
        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        this.gestureDetector = new GestureDetector(context, new SingleTapConfirm());
    }

    public void showWindow(String phone) {
        if(!isAlertShowing && sp.getBoolean("call_alert", false)) {
            Log.wtf("================>>>", "**********************   SHOW BUTTON   ********************");
            // Saved offset from the screen centre, 0,0 on first use, written back when a drag
            // ends.
            viewX=sp.getInt("ALERT_X_COORD",0);
            viewY=sp.getInt("ALERT_Y_COORD",0);

            isAlertShowing = true;

            LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A system-level overlay that never takes focus and, being not touch-modal, lets
            // touches outside it reach the windows below.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);

            // With centred gravity, x and y are offsets from the screen centre rather than from a
            // corner.
            params.gravity = Gravity.CENTER | Gravity.CENTER_HORIZONTAL;
            params.x = viewX;
            params.y = viewY;

            windowLayout = (ViewGroup)layoutInflater.inflate(R.layout.info, null);
            CircleButton buttonClose = (CircleButton) windowLayout.findViewById(R.id.buttonClose);
            ImageView bottomCircle = (ImageView) windowLayout.findViewById(R.id.bottomCircle);
            // Scales the circle from 100% to 108% about its centre; a 1-second duration with
            // infinite reverse repeats makes it pulse for as long as the window is shown.
            ScaleAnimation fade_in =  new ScaleAnimation( 1f, 1.08f, 1f, 1.08f,Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);

            fade_in.setDuration(1000);
            fade_in.setFillAfter(true);
            fade_in.setRepeatCount(Animation.INFINITE);
            fade_in.setRepeatMode(Animation.REVERSE);
            bottomCircle.startAnimation(fade_in);

            buttonClose.setOnTouchListener(new View.OnTouchListener() {
                private WindowManager.LayoutParams paramsF = params;
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A single tap is confirmed on ACTION_UP, so a tap closes the window before
                    // the up case below could save coordinates.
                    if (gestureDetector.onTouchEvent(event)) {
                        closeWindow();
                        return true;
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            initialX = paramsF.x;
                            initialY = paramsF.y;
                            initialTouchX = event.getRawX();
                            initialTouchY = event.getRawY();
                            break;
                        case MotionEvent.ACTION_UP:
                            sp.edit().putInt("ALERT_X_COORD", paramsF.x).commit();
                            sp.edit().putInt("ALERT_Y_COORD", paramsF.y).commit();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // The new offset is the start offset plus the finger's raw travel; for
                            // example, x=0 with touch down at rawX 300 and a move to rawX 350
                            // gives x=50.
                            paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
                            paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(windowLayout, paramsF);
                            break;
                    }
                    // Returning false leaves the event to the button's own handling.
                    return false;
                }
            });

            // Set just before the view is added, so the flag is true while the window is on
            // screen.
            sp.edit().putBoolean("call_alert_show",true).commit();

            windowManager.addView(windowLayout, params);
        }
    }

    public void closeWindow() {
        if(windowLayout != null && isAlertShowing) {
            WindowManager windowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(windowLayout);

            sp.edit().putBoolean("call_alert_show",false).commit();

            // Clearing both lets the next showWindow build a fresh window.
            windowLayout = null;
            isAlertShowing = false;
        }
    }

    private class SingleTapConfirm extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            return true;
        }
    }
}
