/*
 * Shows a short message either as a floating overlay window, when the app may draw over other
 * apps, or as a standard system toast. The overlay path keeps a Handler, a WindowManager and a
 * TextView in fields. show() tears down any earlier overlay before adding a new one. Each overlay
 * is removed after 3 or 5 seconds, on a touch outside it, or by destroy(). Removal nulls the view
 * and window manager, so every overlay show builds a fresh styled view while the Handler is
 * reused.
 */
package com.lanvivel.smscollectcall2.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvivel.smscollectcall2.L;
import com.lanvivel.smscollectcall2.R;

public class Lanvivel2Toast {
    private String TAG = "Deowave2Toast";

    private WindowManager mWindowManager = null; // overlay toast
    private TextView mTextView = null; // overlay toast
    private Handler mShowHandler = null; // hides the overlay toast after a delay

    /**
     * The overlay is used only while the overlay permission is granted. destroyTopView runs first
     * so a new message replaces the previous overlay instead of stacking on it, and the previous
     * overlay's pending hide is cancelled.
     */
    public void show(Context context, String text, int duration, int offset) {
        Log.e(TAG, "show() ...");

        boolean useLanvivelToast = Settings.canDrawOverlays(context); // overlay permission decides which toast is used.

        if (useLanvivelToast) {
            destroyTopView(context);
            createTopView(context, text, duration);
        } else { // SystemToast
            SystemToast(context, text, duration);
        }
    }

    public void destroy(Context context) {
        destroyTopView(context);
    }

    /**
     * Centering is applied only below API 30; from API 30 the text toast keeps the system
     * position.
     */
    private void SystemToast(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) { // Build.VERSION_CODES.R == API30
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.show();
    }

    private void createTopView(Context context, String text, int duration) {
        // The Handler binds to the calling thread's looper, so the overlay path expects to be
        // called on a thread that has one, such as the main thread.
        if (mShowHandler == null)
            mShowHandler = new Handler(Looper.myLooper());
        if (mWindowManager == null)
            mWindowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

        // Because destroyTopView clears mTextView, this block runs on every overlay show. The 10dp
        // padding scales with density, e.g. 20px at density 2.0.
        if (mTextView == null) {
            mTextView = new TextView(context);

            LinearLayout.LayoutParams textparam = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mTextView.setLayoutParams(textparam);
            int dp10 = (int) L.Util.dp2px(context, 10);
            mTextView.setPadding(dp10, dp10, dp10, dp10);
            mTextView.setBackgroundResource(R.drawable.bg_toast_whiteline);
            mTextView.setTextColor(Color.parseColor("#000000")); // black

            mTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_launcher, 0, 0, 0); // left, top, right, bottom
            mTextView.setCompoundDrawablePadding((int) L.Util.dp2px(context, 10));
        }

        Log.d(TAG, "createTopView(): start");
        mTextView.setText(text);

        int type;
        // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Build.VERSION_CODES.O == API26
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // Not focusable leaves key input with the window underneath. Watching outside touches
        // delivers ACTION_OUTSIDE to the listener below. Show-when-locked lets the message appear
        // over the lock screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;

        // If adding the window fails, both fields are reset and no hide is scheduled, so nothing
        // is left pending.
        try {
            mWindowManager.addView(mTextView, params);
        } catch (Exception e) {
            Log.e(TAG, "createTopView(): Exception e=" + e.getMessage());
            mWindowManager = null;
            mTextView = null;
            return;
        }

        // A touch outside the overlay dismisses it; returning false leaves the event unconsumed.
        mTextView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                Log.e(TAG, "createTopView(): motionEvent=" +  motionEvent);
                if ( motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE ) {
                    destroyTopView(context);
                }
                return false;
            }
        });

        // Toast.LENGTH_SHORT maps to 3000 ms; any other value, including LENGTH_LONG or a raw
        // number, maps to 5000 ms.
        long millis;
        if (duration == Toast.LENGTH_SHORT) {
            millis = 3000;
        } else {
            millis = 5000;
        }
        // The delayed hide is posted on the handler whose callbacks destroyTopView clears, so an
        // older message's timer cannot remove a newer overlay.
        mShowHandler.postDelayed(new Runnable(){
            @Override
            public void run(){
                destroyTopView(context);
            }
        }, millis);
    }

    /**
     * Works even when nothing is shown: it cancels pending hides and nulls both fields. A failure
     * to remove the view is logged and ignored, and the fields are cleared regardless.
     */
    private void destroyTopView(Context context){ // to kill prev messages.
        if (mShowHandler != null)
            mShowHandler.removeCallbacksAndMessages(null);

        if (mWindowManager != null && mTextView != null) {
            Log.d(TAG, "destroyTopView(): start");

            try {
                mWindowManager.removeView(mTextView);
            } catch (Exception e) {
                Log.e(TAG, "destroyTopView(): Exception e=" + e.getMessage());
            }
        }

        mWindowManager = null;
        mTextView = null;
    }
}
