/*
 * Runs onTimeout() once after the delay given to restart(), on the Looper of the thread that
 * created the timer. Each restart() cancels any pending timeout first, and stop() cancels it
 * without firing.
 */
package com.lanvivel.smscollectcall2;

import android.os.Handler;

public abstract class LanvivelNewTimer {
    private final String TAG = "LanvivelNewTimer";
    private Handler mHandler = new Handler();

    public abstract void onTimeout();

    public void restart(long timeoutInMilliSec) {
    	mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onTimeout();
            }
        }, timeoutInMilliSec);
    }
    public void stop() {
    	mHandler.removeCallbacksAndMessages(null);
    }
}
