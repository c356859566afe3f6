/*
 * Foreground service that keeps the outside-touch overlay alive only while the phone rings.
 * control starts it with a command extra: the incoming command creates the overlay, and any other
 * command ends the service. onCreate takes a partial wake lock and starts a watchdog that polls
 * every 2 s and finishes once ringing stops. mTopViewState only moves forward, from none to
 * started to stopped, so each service instance creates and destroys the overlay at most once.
 */
package com.lanvivel.smscollectcall2;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.lanvivel.smscollectcall2.lib.Lanvivel2WakeLock;

public class MissedMonitorService extends Service {

    static final String TAG = "MissedMonitorService";

    /**
     * On API 26 and later the service starts through startForegroundService, which obliges it to
     * enter the foreground soon; onCreate calls Application.startForeground before any other work.
     */
    static void control(Context context, String command) {
        Intent intent = new Intent(context, MissedMonitorService.class);
        intent.putExtra(Str.command, command);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        Log.e(TAG, "control(): command=" + command);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private Context mThis;

    private Lanvivel2WakeLock mWakeLock = null;

    final int TOPVIEW_NONE = 0;
    final int TOPVIEW_STARTED = 1;
    final int TOPVIEW_STOPPED = 2;
    private int mTopViewState = TOPVIEW_NONE;

    private MissedCallTopView mTopView;

    /**
     * Runs before the service has a base context, so only objects that need none are built here;
     * the wake lock gets its context later, in acquire and release.
     */
    public MissedMonitorService() {
        mThis = this;

        mWakeLock = new Lanvivel2WakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

        mTopView = new MissedCallTopView();
    }

    private Handler mWatchDog = new Handler();
    /**
     * First check comes 2 s after onCreate, then every 2 s while ringing; the first check that
     * finds no ringing finishes the service and stops rescheduling.
     */
    private void watchDog() {
        mWatchDog.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!L.Sys.isPhoneRinging(mThis)) {
                    Log.d(TAG, "mWatchDog: isPhoneRinging is false");

                    startFinishOnlyOnce();
                }
                else {
                    mWatchDog.postDelayed(this, 2000L);
                }
            }
        }, 2000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects the command extra set by control; START_NOT_STICKY keeps the system from
        // restarting the service with a null intent.
        String command = intent.getStringExtra(Str.command);
        Log.d(TAG, "onStartCommand(): command=" + command);

        // Case is ignored; every command other than incoming, stop included, finishes the service.
        if (command.equalsIgnoreCase(Str.incoming)) {
            startOnlyOnce();
        }
        else {
            startFinishOnlyOnce();
        }

        return START_NOT_STICKY;
    }

    private void startOnlyOnce() {
        Log.d(TAG, "startOnlyOnce(): mTopViewState=" + mTopViewState);

        if (mTopViewState >= TOPVIEW_STARTED) return;
        mTopViewState = TOPVIEW_STARTED;

        mTopView.createTopView(mThis);
    }

    private void startFinishOnlyOnce() {
        Log.d(TAG, "startFinishOnlyOnce(): mTopViewState=" + mTopViewState);

        if (mTopViewState >= TOPVIEW_STOPPED) return;
        mTopViewState = TOPVIEW_STOPPED;

        mTopView.destroyTopView(mThis);

        // stopSelf leads to onDestroy, where startFinishOnlyOnce returns at once because the state
        // is already stopped.
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e(TAG, "onCreate() ...");

        Application.startForeground(this, C.NOTIFICATION_ID_SMART_MANAGER_SERVICE);

        mWakeLock.acquire(mThis);

        watchDog();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy() ...");

        // Covers destruction by the system without a finish command, so the overlay and its
        // receiver are still removed.
        startFinishOnlyOnce();

        mWakeLock.release(mThis);

        // Drops the pending watchdog runnable so it cannot fire after the service is gone.
        mWatchDog.removeCallbacksAndMessages(null);

        super.onDestroy();
    }
}
