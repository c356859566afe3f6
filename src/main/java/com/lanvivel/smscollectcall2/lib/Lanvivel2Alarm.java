/*
 * Schedules a single broadcast to a given receiver class after a delay, timed either by the wall
 * clock or by elapsed time since boot. Every public method first runs the lazy setup. Each call
 * rebuilds a PendingIntent from the same explicit Intent, so isSet() can detect a pending alarm by
 * asking for that PendingIntent without creating one.
 */
package com.lanvivel.smscollectcall2.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class Lanvivel2Alarm{

    private String TAG = "Deowave2Alarm";
    public final static int TYPE_RTC = 0;
    public final static int TYPE_ELAPSED = 1;

    private Context mContext = null;
    private Class<?> mClass = null;
    private int mType = TYPE_RTC;
    private AlarmManager mAlarmManager = null;
    private Intent mIntent = null;

    public Lanvivel2Alarm(Context context, Class<?> receiverClass, int type, String name)
    {
        mContext = context;
        mClass = receiverClass;
        mType = type;
        TAG += ":" + name;
    }
    /**
     * Fetches the AlarmManager and builds the Intent only once, because the null check skips the
     * work on later calls.
     */
    private void internal_initialize(){
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            mIntent = new Intent(mContext, mClass);
        }
    }

    public void set(long delay_millisecs)
    {
        internal_initialize();
        if (isSet()) {
            Log.e(TAG, "set(): already set");
            return;
        }
        // With request code 0 and an Intent aimed at the same receiver class, every such instance
        // resolves to one shared PendingIntent, so they see each other's alarm.
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, mIntent, 0);
        if (mType == TYPE_RTC) {
            mAlarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay_millisecs, sender);
        }else{
            mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay_millisecs, sender);
        }
    }

    public void cancel()
    {
        internal_initialize();
        if (!isSet()) {
            Log.e(TAG, "cancel(): already canceled");
            return;
        }
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, mIntent, 0);
        mAlarmManager.cancel(sender);
        // Cancelling the PendingIntent itself is what makes isSet() return false afterwards,
        // because FLAG_NO_CREATE then finds nothing.
        sender.cancel();
    }
    public boolean isSet()
    {
        internal_initialize();
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, mIntent, PendingIntent.FLAG_NO_CREATE);
        return (sender != null);
    }
}
