/*
 * Runs as a foreground service for each incoming-call event sent through control(), holding a
 * partial wake lock and listening for power-key and screen-unlock events while it is alive. Each
 * incoming call is queued on mInQueue and retried every CHECK_INTERVAL until preCallProcess
 * accepts it. mCallFlag stays true while a call is pending. Once it is false, doPostProcess or
 * doStop ends the service through startFinishOnlyOnce. A watchdog, restarted on every command,
 * ends the service anyway after a period of no commands. onDestroy cancels every delayed task, the
 * key listener and queued runnables, then releases the wake lock.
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

import com.lanvivel.smscollectcall2.lib.Lanvivel2PostDelayed;
import com.lanvivel.smscollectcall2.lib.Lanvivel2PowerKeyEvent2;
import com.lanvivel.smscollectcall2.lib.Lanvivel2WakeLock;

public class ScreenEventService extends Service {
    final static String TAG = "ScreenEventService";

    private Context mThis = this;
    private Lanvivel2WakeLock mWakeLock = new Lanvivel2WakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);

    private boolean mPrefPowerKeyFlag = false;
    private boolean mPrefUnlockScreenFlag = false;

    /**
     * Set only from the power-key callback, and only while the power-key preference is on;
     * postCallProcess reads it.
     */
    private boolean mScreenLockedByPowerButtonFlag = false;
    private boolean mScreenUnlockedByUserFlag = false;

    /**
     * True from the moment an incoming call is queued until its retry runnable succeeds with
     * mCallRcvCount at zero or below; while true, doPostProcess and doStop do not finish the
     * service.
     */
    private boolean mCallFlag = false;
    /**
     * Accumulated once per accepted call in preCallProcess and reset to zero by postCallProcess.
     */
    private int mCallTotCount = 0;
    /**
     * Raised for each start/incoming command and lowered when a queued call is accepted, so
     * several calls arriving together keep mCallFlag set until the last one is processed.
     */
    private int mCallRcvCount = 0;
    /**
     * Raised for each test command; preCallProcess consumes one per accepted call to count it as a
     * test call.
     */
    private int mCallTestCount = 0;

    /**
     * Guards stopSelf so that the watchdog, post-processing and stop paths can all ask to finish
     * without repeating it.
     */
    private boolean mFinishFlag = false;

    private boolean mStopFlag = false;

    /**
     * Created at field initialisation, so the retry runnables run on the thread that constructs
     * the service.
     */
    private Handler mInQueue = new Handler();
    private long CHECK_INTERVAL = (3 * 1000);

    private Lanvivel2PostDelayed mWatchdog = new Lanvivel2PostDelayed() {
        @Override
        public Runnable setAction() {
            return new Runnable() {
                @Override
                public void run() {
                    startFinishOnlyOnce("Watcher finished");
                }
            };
        }
    };

    private Lanvivel2PostDelayed mPostProcess = new Lanvivel2PostDelayed() {
        @Override
        public Runnable setAction() {
            return new Runnable() {
                @Override
                public void run() {
                    doPostProcess(true, true, true);
                }
            };
        }
    };

    Lanvivel2PowerKeyEvent2 mPowerKeyEvent = new Lanvivel2PowerKeyEvent2() {
        @Override
        public void onPowerKeyEvent(boolean isScreenLocked) {
            Log.e(TAG, "onPowerKeyEvent(): " +
                            "mPrefPowerKeyFlag=" + mPrefPowerKeyFlag +
                            ", isPowerKeyPressed=" + isScreenLocked
            );
            // The preference only decides whether the lock state is recorded; post-processing
            // below runs for every power-key event.
            if (mPrefPowerKeyFlag) {
                /**
                 * 단말 전원 버튼을 누르면 Power Key Event 가 Receive
                 * 해당 이벤트가 Receive 되면 Screen 이 Lock 됨
                 * 그런데 Screen Lock 때문에 전화 요청을 막고 싶은 것은 아니기에,
                 * flag 를 표시만 해줌
                 */
                mScreenLockedByPowerButtonFlag = isScreenLocked;
                if (mScreenLockedByPowerButtonFlag) {
                    Application.writeMainStatus(mThis,
                            getString(R.string.status_no_action_by_function),
                            getString(R.string.pref_powerkeyflag_title));
                }
            }
            doPostProcess(true, true, true);
        }

        @Override
        public void onUnlockScreenEvent() {
            Log.e(TAG, "onUnlockScreenEvent(): " +
                            "mPrefUnlockScreenFlag=" + mPrefUnlockScreenFlag
            );
            // Always true after onCreate unless a test command cleared it, so a user unlock
            // normally stops the service or marks it to stop after the pending call.
            if (mPrefUnlockScreenFlag) {
                mScreenUnlockedByUserFlag = true;
                doStop("onUnlockScreenEvent(): Screen is unlocked");
            }
        }
    };

    /**
     * On Android O and later the service is started with startForegroundService, which is why
     * onCreate calls Application.startForeground first thing.
     */
    static void control(Context context,
                        String command,
                        String event,
                        boolean testFlag) {
        Intent intent = new Intent(context, ScreenEventService.class);
        intent.putExtra(Str.command, command);
        intent.putExtra(Str.event, event);
        intent.putExtra(Str.test, testFlag);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

        Log.e(TAG,
                "control(): " +
                        "command=" + command +
                        ", event=" + event +
                        " ,test=" + testFlag);
    }

    /**
     * Runs postCallProcess when checkCallResultHist is set, then finishes the service only if no
     * incoming call is still waiting in the queue.
     */
    private void doPostProcess(
            boolean checkCallFirst,
            boolean checkCallThen,
            boolean checkCallResultHist
    ) {
        if (checkCallResultHist) {
            postCallProcess();
        }

        if (mCallFlag) {
            return;
        }

        startFinishOnlyOnce(
                "doPostProcess(" +
                        checkCallFirst + ", " +
                        checkCallThen + ", " +
                        checkCallResultHist + ") ..."
        );
    }

    private void startFinishOnlyOnce(String reason) {
        if (mFinishFlag) {
            return;
        }
        mFinishFlag = true;
        Log.d(TAG, "startFinishOnlyOnce(): reason=" + reason);
        stopSelf();
    }

    /**
     * mStopFlag is set even when a call is pending; finishing is then left to the doPostProcess
     * that follows the call's processing, or to the watchdog.
     */
    private void doStop(String reason) {
        Log.d(TAG, "doStop(): reason=" + reason);
        mStopFlag = true;
        if (mCallFlag == false) {
            startFinishOnlyOnce("doStop() ...");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        Log.e(TAG, "onCreate() ...");

        // Promotes the service to the foreground before anything else, matching the
        // startForegroundService call in control().
        Application.startForeground(this, C.NOTIFICATION_ID_SCREEN_EVENT_SERVICE);

        mWakeLock.acquire(mThis);

        boolean isScreenLocked = L.Sys.isScreenLocked(mThis);

        // Starts the listener with the lock state at creation time, so later events can be
        // compared against it.
        mPowerKeyEvent.start(mThis, isScreenLocked);

        /**
         * 단말 화면 Lock 을 여는 과정은 사용자가 최초로 단말을 사용하기 위해 PIN,Pattern 등의 User 인증 과정
         * 하지만 "마지막으로" 수신한 전화가 사용자의 인증 과정을 통해 이루워진 것인지는 알수 없다.
         * 따라서, 전화가 와서 단말 Screen 이 ON 이 되었을 때 바로, Screen Lock 이 풀렸다고 판단하면 안된다.
         * mPrefUnlockScreenFlag = !L.Sys.isScreenLocked(mThis);
         * 를 하면 안됨.
         */
        mPrefUnlockScreenFlag = true;

        mPrefPowerKeyFlag = L.Pref.getBoolean(mThis, getString(R.string.pref_powerkeyflag), false);
    }

    @Override
    public int onStartCommand (
            Intent intent, int flags, int startId
    ) {
        String command = intent.getStringExtra(Str.command);
        String event = intent.getStringExtra(Str.event);
        boolean testFlag = intent.getBooleanExtra(Str.test, false);
        Log.d(TAG, "onStartCommand(): " +
                "command=" + command +
                ", event=" + event
        );

        // The watchdog delay is 5 × 60 × 1000 = 300000 ms, or 60000 ms in debug mode; restarting
        // it on every command measures the timeout from the latest command.
        int delayIntervalMin = 5;
        if (Application.isDebugMode(mThis)) {
            delayIntervalMin = 1;
        }
        mWatchdog.restart(delayIntervalMin * 60 * 1000);

        if (command.equals(Str.start)) {
            // Other start events return early but have already restarted the watchdog above.
            if (event.equals(Str.incoming) == false) {
                /**
                 * 수신 전화가 발생한 것만 Screen On 의 원인이 됨
                 */
                return Service.START_NOT_STICKY;
            }

            mCallFlag = true;
            mCallRcvCount++;

            /**
             * 수신 전화는 Queue 에 넣고, 처리될 때까지 CHECK_INTERVAL 마다 다시 시도함
             */
            mInQueue.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Each run tries the call once; on failure it re-posts itself every
                    // CHECK_INTERVAL (3000 ms) until accepted or until onDestroy clears the queue.
                    boolean callProcessed =
                            preCallProcess();

                    if (callProcessed == true) {
                        mCallRcvCount--;
                        if (mCallRcvCount <= 0) {
                            mCallFlag = false;
                        }

                        // With the screen off, post-processing is scheduled 3000 ms later; with it
                        // on, finishing waits for a power-key event, an unlock or the watchdog.
                        if (L.Sys.isScreenOn(mThis) == false) {
                            /**
                             * 화면이 꺼져 있으면 3초 후 후처리를 수행함
                             */
                            mPostProcess.restart(3 * 1000);
                        }
                    }
                    else {
                        mInQueue.postDelayed(this, CHECK_INTERVAL);
                    }
                }
            }, CHECK_INTERVAL);

            if (testFlag) {
                mCallTestCount++;
                /**
                 * test 할꺼면 위 doPostProcess() 가 바로 수행되서 .finish() 됨
                 */
                mPrefPowerKeyFlag = mPrefUnlockScreenFlag = false;
            }
        }
        else if (command.equals(Str.stop)) {
            doStop("onStartCommand(): command is stop");
        }
        else {
            doStop("onStartCommand(): command is " + command);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy(): " +
                "mCallRcvCount=" + mCallRcvCount
        );

        mWatchdog.cancel();
        mPostProcess.cancel();

        mPowerKeyEvent.stop();

        // Passing null removes every pending runnable, which also ends any retry loop still
        // re-posting itself.
        mInQueue.removeCallbacksAndMessages(null);

        mWakeLock.release(mThis);

        super.onDestroy();
    }

    private boolean preCallProcess(
    ) {
        // Slot 0 is the running total; index_manual and index_test both point to slot 2, so either
        // branch adds 1 to slot 0 and 1 to slot 2.
        long[] callResult = new long[3];
        int index_tot = 0;
        int index_manual = 2;
        int index_test = 2;

        if (mCallTestCount > 0) {
            Log.e(TAG,
                    "preCallProcess(): " +
                            "mCallTestCount=" + mCallTestCount);
            callResult[index_tot] += 1;
            callResult[index_test]+= 1;
            mCallTestCount--;
        } else {
            callResult[index_tot] += 1;
            callResult[index_manual] += 1;
        }

        // index_tot + 2 is slot 2, the manual/test count filled above.
        if (callResult[index_tot + 2] == 0) {
            /* test or manual or outgoing = NONE, then ignore */
            return false;
        }

        mCallTotCount += callResult[index_tot];

        return true;
    }

    private void postCallProcess(
    ) {
        Log.d(TAG,
                "postCallProcess(): " +
                        "mCallTotCount=" + mCallTotCount +
                        ", mScreenLockedByPowerButtonFlag=" + mScreenLockedByPowerButtonFlag +
                        ", mScreenUnlockedByUserFlag=" + mScreenUnlockedByUserFlag +
                        ", mStopFlag" + mStopFlag
        );

        // Returns without touching any flag when nothing has been accepted since the last reset.
        if (mCallTotCount < 1) {
            return;
        }

        // The total is reset before the flag checks, so each accepted batch is handled by only one
        // post-process run.
        mCallTotCount = 0;

        if (mScreenLockedByPowerButtonFlag) {
            return;
        }

        if (mScreenUnlockedByUserFlag) {
            return;
        }

        if (mStopFlag) {
            return;
        }


    }
}
