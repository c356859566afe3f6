/*
 * Posts a runnable with a delay when an activity pauses, unless the activity is finishing, and
 * drops it on onResume() or stop(). The runnable runs on the Looper of the thread that created
 * this object.
 */
package com.lanvivel.smscollectcall2.lib;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class Lanvivel2PauseGuard {

    private String TAG = "1#Lanvivel2PauseGuard";

    private Handler mPauseSafeHandler = new Handler();

    public void onResume() {
        Log.e(TAG, "onResume() ...");
        stop();
    }

    public void stop() {
        Log.e(TAG, "stop() ...");
        // A null token removes every pending callback and message, including all runnables posted
        // by earlier onPause() calls.
        mPauseSafeHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns -1 without posting anything when the activity is finishing, and 1 otherwise.
     */
    public int onPause(Activity activity, Runnable runnable, long delayMillis) {
        if (activity.isFinishing()) return -1;

        Log.e(TAG, "onPause() ...");

        mPauseSafeHandler.postDelayed(runnable, delayMillis);

        return 1;
    }
}
