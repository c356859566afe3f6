/*
 * Wraps one PowerManager wake lock, created on first use with the level/flags and tag given to the
 * constructor. A flag mirrors whether this object holds the lock. A second acquire() therefore
 * returns false, and a second release() only logs, which keeps calls to the underlying lock
 * paired. The context from the first call is kept for the object's life.
 */
package com.lanvivel.smscollectcall2.lib;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class Lanvivel2WakeLock {
    private Context mContext = null;
    private int mLevelAndFlag = 0;
    private String mTag = null;
    private PowerManager.WakeLock mWakeLock = null;
    private boolean mWakeLockFlag = false;

    /**
     * levelAndFlag is passed unchanged to newWakeLock, e.g. PowerManager.PARTIAL_WAKE_LOCK,
     * optionally combined with flags.
     */
    public Lanvivel2WakeLock(int levelAndFlag, String tag) {
        mLevelAndFlag = levelAndFlag;
        mTag = tag;
    }

    /**
     * mContext doubles as the initialized marker, so contexts passed on later calls are ignored.
     */
    private void internal_initialize(Context context) {
        if (mContext != null)
            return;
        mContext = context;

        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(mLevelAndFlag, mTag);
    }

    public boolean acquire(Context context) {
        internal_initialize(context);

        if ( mWakeLockFlag ) { // true is acquired.
            Log.e("LanvivelWakeLock", "acquire(): already used");
            return false;
        }

        mWakeLockFlag = true;
        // Acquired with no timeout; the lock is held until release() is called.
        mWakeLock.acquire();
        Log.e("LanvivelWakeLock", "acquire(): now acquired");
        return true;
    }

    public void release(Context context) {
        internal_initialize(context);

        if ( mWakeLockFlag == false ) { // false is released.
            Log.e("LanvivelWakeLock", "release(): already released");
            return;
        }

        mWakeLockFlag = false;
        mWakeLock.release();
        Log.e("LanvivelWakeLock", "release(): now released");
    }
}
