/*
 * Runs a repeating missed-call, SMS and MMS alert as a service that is both started and bound.
 * control() starts it with an event and counts, and onStartCommand reads the alert settings once,
 * adds up the counts and arms mMainTimer. Each timeout acquires the screen wake lock and launches
 * MissedCallActivity. A bind plays the ringtone, and an unbind stops it, lowers mRemainCount and
 * either re-arms the timer or ends. Orientation, power key, unlock, phone-state, stop and activity
 * messages all feed this loop, and every ending goes through startFinishOnlyOnce.
 */
package com.lanvivel.smscollectcall2;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.lanvivel.smscollectcall2.lib.Lanvivel2PowerKeyEvent2;
import com.lanvivel.smscollectcall2.lib.Lanvivel2SensorOrientation;
import com.lanvivel.smscollectcall2.lib.Lanvivel2WakeLock;

import java.util.Locale;

/**
 * All alert state lives in instance fields. Only mRunFlag and mUserMessageAlertModeFlag are
 * static, and startFinishOnlyOnce resets both at the very end.
 */
public class MissedCallService extends Service {

    final String TAG = "MissedCallService";
    final String TAG_1 = TAG + "_1";
    /**
     * firstCreate sets this from the unread MMS count of the first start. It chooses between the
     * pref_ and pref2_ setting keys for the rest of the run.
     */
    public static boolean mUserMessageAlertModeFlag; // MMSアラートモードかどうか

    /**
     * True from onCreate until startFinishOnlyOnce clears it.
     */
    public static boolean mRunFlag;
    /**
     * A context alias so the anonymous listener, timer and handler classes below can pass the
     * service.
     */
    private Context mThis = this;
    /**
     * Set by the first call to startFinishOnlyOnce, so later calls return at once.
     */
    private boolean mFinishFlag = false;
    private SharedPreferences mPrefs = null;

    /**
     * The number of rounds per alert sequence, from the settings with a default of "3".
     */
    private int mAlertCount = 0;  // Alert Count
    /**
     * Held in seconds. Every timer restart multiplies it by 1000 to get milliseconds.
     */
    private int mAlertInterval = 0;
    /**
     * The volume step added per round. getIncreasePercent multiplies it by the round number.
     */
    private int mAlertIncreasePercent = 0;
    private int mAlertDuration = 60; // アラートの持続時間(MissedCallActivityに渡す)
    /**
     * onUnbind repeats the alert only when this is true. An unbind that comes before
     * MSG_ALERT_TIME_EXPIRED therefore ends the service.
     */
    private boolean mAlertDurationExpired = false; // アラートの持続時間が経過したか
    private boolean mAlertStopped = false; // アラートが停止されたか
    /**
     * Zero means no sequence is running, so the next event resets it to mAlertCount.
     */
    private int mRemainCount = 0; // Remain Alert Count(残りのアラート回数)
    /**
     * These counts add up across events and are passed to the activity and the notification text.
     */
    private int mMissedCallCount = 0; // 着信通知回数
    private int mMissedSmsCount = 0; // SMS通知回数
    private int mMissedMmsCount = 0; // MMS通知回数

    private Messenger mActivity = null;
    private LanvivelNewRingtone mRingtone = null;
    /**
     * A CPU-only wake lock held from onCreate until teardown, so the timer and the watcher keep
     * running with the screen off.
     */
    private Lanvivel2WakeLock mWakeLock = new Lanvivel2WakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, TAG);
    /**
     * Turns the screen on and keeps it dim for a round. It is acquired at each timeout and
     * released on unbind, on MSG_ALERT_STOP and at teardown. TAG_1 keeps its tag apart from
     * mWakeLock's.
     */
    private Lanvivel2WakeLock mWakeLockAlert = new Lanvivel2WakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG_1);
    /**
     * True between a bind and the next unbind. While it is set, the power key cannot end the
     * service.
     */
    private boolean mIsBound = false;

    /**
     * Set when an event arrives while the screen is on. The timer then waits for the screen-off
     * timeout instead of alerting.
     */
    private boolean mWaitScreenOffFlag = false;
    /**
     * The time the screen-off wait started, compared by Application.isExceedScreenOffTimeout.
     */
    private long mWaitScreenOffStartTime = 0;

    /**
     * Zero makes the orientation listener end the alert. Any other value is turned by
     * Application.actionArray into the three flags that actionBind passes to the ringtone.
     */
    private int mDeterminedAction = 0; // phone state action (SETTINGS)
    /**
     * Set to true by firstCreate in both modes. The unlock handler checks it.
     */
    private boolean mPrefUnlockScreenFlag = false;
    private boolean mPrefPowerKeyFlag = false;
    /**
     * Makes firstCreate run its setup for the first start command only.
     */
    private boolean mCreateDoneFlag = false;
    private KeyguardManager mKeyGuardManager = null;
    /**
     * Created with the looper of the thread that builds the service. It runs the phone-state check
     * every second.
     */
    private Handler mWatcher = new Handler();

    // 端末の向き(表/裏/その他)から設定のアラート動作を決める
    private Lanvivel2SensorOrientation mOrientation =
        new Lanvivel2SensorOrientation(SensorManager.SENSOR_DELAY_UI) {
        @Override
        public void onChanged(boolean isAvailable, float azimut, float pitch, float roll) {
            Log.d(TAG, "OrientationEventListener: , isAvailable=" + isAvailable + ", " +
                String.format("azimut=%f,  pitch=%f, roll=%f", azimut, pitch, roll));

            if (isAvailable) {
                // Face down needs roll beyond ±165 with pitch inside ±15, for example roll 170 and
                // pitch 5. Face up needs both roll and pitch inside ±15, for example roll 3 and
                // pitch -4. Anything else, such as roll 90, uses the default setting. Each reading
                // overwrites mDeterminedAction, so the last one before a bind decides the ringtone
                // flags.
                if ((165 < roll || roll < -165) && (-15 < pitch && pitch < 15)) {
                    // front DOWN
                    mDeterminedAction = L.Pref.getInt(mThis,
                            getString(R.string.pref_phonestate_facedown),
                            Application.DEF_PHONESTATE_FACEDOWN);
                    Log.e(TAG, String.format(Locale.ENGLISH, "OrientationEventListener: " +
                        "front DOWN ... mDetermindedAction=%d !!!", mDeterminedAction));
                    // An action of 0 ends the alert with the face-down reason code.
                    // startFinishOnlyOnce turns that code into the "stopped by settings" toast and
                    // status.
                    if (mDeterminedAction == 0) {
                        startFinishOnlyOnce(Application.REASON_CODE_FRONT_DOWN);
                    }
                } else if ((-15 < roll && roll < 15) && (-15 < pitch && pitch < 15)){
                    // front UP
                    mDeterminedAction = L.Pref.getInt(mThis,
                            getString(R.string.pref_phonestate_faceup),
                            Application.DEF_PHONESTATE_FACEUP);
                    Log.e(TAG, String.format(Locale.ENGLISH, "OrientationEventListener: " +
                        "front UP ... mDetermindedAction=%d !!!", mDeterminedAction));
                    if (mDeterminedAction == 0) {
                        startFinishOnlyOnce(Application.REASON_CODE_FRONT_UP);
                    }
                } else {
                    // default
                    mDeterminedAction = L.Pref.getInt(mThis,
                            getString(R.string.pref_phonestate_default),
                            Application.DEF_PHONESTATE_DEFAULT);
                    Log.e(TAG, String.format(Locale.ENGLISH, "OrientationEventListener: " +
                        "default ...  mDetermindedAction=%d !!!", mDeterminedAction));
                    if (mDeterminedAction == 0) {
                        startFinishOnlyOnce(Application.REASON_CODE_DEFAULT);
                    }
                }
            } else {
                // default if not available
                mDeterminedAction = L.Pref.getInt(mThis,
                        getString(R.string.pref_phonestate_default),
                        Application.DEF_PHONESTATE_DEFAULT);
                Log.e(TAG, String.format(Locale.ENGLISH, "OrientationEventListener: " +
                    "default ...  mDetermindedAction=%d !!!", mDeterminedAction));
                // Without a usable reading, the same default setting applies as for a tilted
                // device.
                if (mDeterminedAction == 0) {
                    startFinishOnlyOnce(Application.REASON_CODE_DEFAULT);
                }
            }
        }
    }; // mOrientation =

    // 電源キーと画面ロック解除を監視する
    Lanvivel2PowerKeyEvent2 mPowerKeyEvent = new Lanvivel2PowerKeyEvent2() {
        @Override
        public void onPowerKeyEvent(boolean isPowerKeyPressed) {
            // Any power key event ends the screen-off wait, so the next timeout alerts at once
            // instead of waiting again.
            mWaitScreenOffFlag = false;
            Log.e(TAG, "onReceive(): mWaitScreenOffFlag sets to false");
            // While bound, onUnbind decides whether the service repeats or ends, so the power key
            // is ignored.
            if (mIsBound) {
                Log.e(TAG, "onPowerKeyEvent(): mIsBound is true, so it waits to unbind");
                return;
            }

            Log.e(TAG, "onPowerKeyEvent(): PrefPowerKeyFlag is " +
                mPrefPowerKeyFlag + ", isPowerKeyPressed=" + isPowerKeyPressed);

            // The key ends the alert only when it was actually pressed and the power-key option is
            // on. In MMS mode that option is always on.
            if (mPrefPowerKeyFlag && isPowerKeyPressed) {
                startFinishOnlyOnce(Application.REASON_CODE_POWERKEY_EVENT);
            }
        }

        @Override
        public void onUnlockScreenEvent() {
            boolean needKeyguard = true;
            // Before API 23 the check is skipped and unlock always counts. From API 23, unlock
            // counts only if the device is secured with a PIN, pattern or password.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                needKeyguard = mKeyGuardManager.isDeviceSecure();
            }
            // Unlock ends the alert with reason 0 only while MissedCallActivity is not running, so
            // unlocking to look at the alert screen does not end it.
            if (mPrefUnlockScreenFlag && !MissedCallActivity.mRunFlag && needKeyguard) {
                Log.e(TAG, "onUnlockScreenEvent() ...");
                startFinishOnlyOnce(0);
            }
        }
    }; // mPowerKeyEvent =

    // mMessenger : アクティビティから受け取る
    private Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // MSG_REGISTER registers the activity's reply messenger and MSG_UNREGISTER drops it.
            // MSG_ALERT_TIME_EXPIRED marks the round as timed out, which onUnbind uses to decide
            // whether to repeat.
            if (msg.what == Application.MSG_REGISTER) {
                Log.d(TAG, "MSG_RESIGER received");
                mActivity = msg.replyTo;
            } else if (msg.what == Application.MSG_UNREGISTER) {
                Log.d(TAG, "MSG_UNRESIGER received");
                mActivity = null;
            } else if (msg.what == Application.MSG_ALERT_TIME_EXPIRED) {
                Log.d(TAG, "MSG_ALERT_TIME_EXPIRED received");
                mAlertDurationExpired = true;
            } else if (msg.what == Application.MSG_ALERT_STOP) {
                Log.d(TAG, "MSG_ALERT_STOP received");
                // Stopping silences only the current round. The service keeps running until
                // onUnbind decides whether to repeat.
                mAlertStopped = true;
                mRingtone.stop();
                mWakeLockAlert.release(mThis);
            } else if (msg.what == Application.MSG_ALERT_TICK) {
                // 着信音タイプが2のときのみ再生し直す
                Log.d(TAG, "MSG_ALERT_TICK received");
                // TYPE_NOTIFICATION replays on each tick from the activity. Other types are left to
                // play on.
                if (!mUserMessageAlertModeFlag) {
                    // If the ringtone type was never stored, the -1 default never matches
                    // TYPE_NOTIFICATION, so nothing replays.
                    if (L.Pref.getInt(mThis, getString(R.string.pref_ringtonetype), -1) == RingtoneManager.TYPE_NOTIFICATION) {
                        mRingtone.replay(0);
                    }
                } else {
                    if (L.Pref.getInt(mThis, getString(R.string.pref2_ringtonetype), -1) == RingtoneManager.TYPE_NOTIFICATION) {
                        mRingtone.replay(0);
                    }
                }
            }
        }
    }); // mMessenger =

    /**
     * One timer drives every round. restartMissedCallAlert, onUnbind and the screen-off wait all
     * re-arm it with restart.
     */
    private LanvivelNewTimer mMainTimer = new LanvivelNewTimer() {
        @Override
        public void onTimeout() {
            Log.e(TAG, "onTimeout(): mWaitScreenOffFlag=" + mWaitScreenOffFlag +
                    ", mRemainCount=" + mRemainCount);
            if (!mUserMessageAlertModeFlag) {
                // If the screen was on when the event came, the alert waits until the screen-off
                // timeout has passed. With the default 1-minute interval, it checks again every 60
                // s.
                if (mWaitScreenOffFlag) {
                    boolean isExceedScreenOffTimeout = Application.isExceedScreenOffTimeout(mThis,
                            mWaitScreenOffStartTime);
                    Log.e(TAG, "handleMessage(): " +
                            "isExceedScreenOffTimeout=" + isExceedScreenOffTimeout);
                    // スクリーンオフ時間を超えたら解除する
                    if (isExceedScreenOffTimeout) {
                        startFinishOnlyOnce(0);
                    } else {
                        mMainTimer.restart(mAlertInterval * 1000);
                    }
                } else {
                    // Acquiring the screen wake lock before launching the activity turns on the
                    // display for the alert round.
                    mWakeLockAlert.acquire(mThis);
                    MissedCallActivity.control(mThis, mAlertDuration, mMissedCallCount,
                            mMissedSmsCount, mMissedMmsCount, mAlertCount, mRemainCount);
                }
            } else {
                // MMS mode never waits for the screen to go off and alerts on every timeout.
                mWakeLockAlert.acquire(mThis);
                MissedCallActivity.control(mThis, mAlertDuration, mMissedCallCount,
                    mMissedSmsCount, mMissedMmsCount, mAlertCount, mRemainCount);
            }
        }
    }; // mMainTimer =

    /**
     * Starts the service with one event and its counts. From API 26 it uses
     * startForegroundService, which onCreate answers by calling startForeground. The tag only
     * labels the log line.
     */
    static void control(Context context, String event, long missedCall, long unreadSMS,
                        long unreadMMS, long startTimeSMS, long startTimeMMS, String tag) {
        Intent intent = new Intent(context, MissedCallService.class);
        intent.putExtra(Str.event, event);
        intent.putExtra(Str.missedCall, missedCall);
        intent.putExtra(Str.unreadSMS, unreadSMS);
        intent.putExtra(Str.unreadMMS, unreadMMS);
        intent.putExtra(Str.startTimeSMS, startTimeSMS);
        intent.putExtra(Str.startTimeMMS, startTimeMMS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        Log.d(tag, "control(): event=" + event);
    }

    /**
     * Returns the round number times the step. With mAlertCount 3 and a step of 30, mRemainCount 3
     * gives 1*30 = 30, 2 gives 60 and 1 gives 90. Because onUnbind lowers mRemainCount before the
     * next bind, the volume rises each round. A negative result is clamped to 0.
     */
    private int getIncreasePercent() {
        int count = mAlertCount;
        count = count - mRemainCount + 1;
        int increasePercent = count * mAlertIncreasePercent;
        if (increasePercent < 0) {
            increasePercent = 0;
        }
        return increasePercent;
    }

    private NotificationCompat.Builder getMissedCallNotificationBuilder() {
        // 通知領域に着信情報を表示
        Intent intent = new Intent(mThis, MissedCallService.class);
        // Tapping the notification sends the stop event back through onStartCommand, which ends
        // the alert.
        intent.putExtra(Str.event, Str.stop); // stop Alert
        int flags = 0;
        // From API 16, FLAG_CANCEL_CURRENT replaces any earlier pending intent for this service
        // with this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getService(mThis, 0, intent, flags);
        // The first returned string becomes the title and the second the text, built from the
        // current three counts.
        String[] params = Application.displayMissedCallInfo(mThis,
                mMissedCallCount, mMissedSmsCount, mMissedMmsCount);
        String title = params[0];
        String text = params[1];

        // setOnlyAlertOnce keeps later updates to this notification from sounding again.
        // setAutoCancel removes it when tapped.
        return new NotificationCompat.Builder(mThis, C.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_HIGH)
                .setContentTitle(title).setTicker(null)
                .setContentIntent(pendingIntent)
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true);
    }

    /**
     * Plays one alert round with the settings of the current mode. The volume limit is a stored
     * string parsed to an int. The three ringtone flags come from mDeterminedAction, which the
     * orientation listener sets, or from the default firstCreate set before any reading.
     */
    private void actionBind() {
        String volumeLimit;
        String ringtone;
        int ringtoneType;

        // アラートを開始する
        if (!mUserMessageAlertModeFlag) {
            volumeLimit = L.Pref.getString(mThis, getString(R.string.pref_alertvolumelimit), Application.DEF_MAX_VOLUME);
            ringtone = L.Pref.getString(mThis, getString(R.string.pref_ringtone), null);
            ringtoneType = L.Pref.getInt(mThis, getString(R.string.pref_ringtonetype), -1);
            boolean[] actionArray = Application.actionArray(mDeterminedAction);
            // The step is computed again on every bind, so each round plays louder than the one
            // before.
            mRingtone.play(getIncreasePercent(), Integer.valueOf(volumeLimit),
                    getMissedCallNotificationBuilder(), ringtone, ringtoneType,
                    actionArray[0], actionArray[1], actionArray[2],
                    false, 0);
        } else {
            volumeLimit = L.Pref.getString(mThis, getString(R.string.pref2_alertvolumelimit), Application.DEF_MAX_VOLUME);
            ringtone = L.Pref.getString(mThis, getString(R.string.pref2_ringtone), null);
            ringtoneType = L.Pref.getInt(mThis, getString(R.string.pref2_ringtonetype), -1);
            boolean[] actionArray = Application.actionArray(mDeterminedAction);
            mRingtone.play(getIncreasePercent(), Integer.valueOf(volumeLimit),
                    getMissedCallNotificationBuilder(), ringtone, ringtoneType,
                    actionArray[0], actionArray[1], actionArray[2],
                    false, 0);
        }
    }

    // =============================================================================================
    // service lifecycle
    // =============================================================================================

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind():" + "className=" + intent.getComponent().getClassName());
        // This is set before the ringtone starts, so a power key press during the round is
        // ignored.
        mIsBound = true;

        actionBind();
        // The client sends its register, expiry, stop and tick messages to the handler through
        // this binder.
        return mMessenger.getBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind() ...");
        mIsBound = true;
        // The expiry flag is cleared for each round, so only an expiry in this round can make
        // onUnbind repeat.
        mAlertDurationExpired = false; // ここにも必要

        actionBind();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind():mAlertDurationExpired=" + mAlertDurationExpired);
        mIsBound = false;
        // Every unbind stops the round's sound and screen wake lock, whether the alert repeats or
        // not.
        mRingtone.stop();
        mWakeLockAlert.release(mThis);

        // 残りのアラート回数を数える
        if (mRemainCount > 0) {
            // With mAlertCount 3, the first unbind lowers the count 3 to 2 and the second 2 to 1,
            // and each repeats only if that round expired. The third lowers 1 to 0 and ends the
            // service.
            --mRemainCount;
        }
        // An unbind without expiry, such as the user closing the alert, ends the service even if
        // rounds remain.
        if (mRemainCount > 0 && mAlertDurationExpired) {
            Log.e(TAG, "mRemainCount=" + mRemainCount);
            mMainTimer.restart(mAlertInterval * 1000); // 秒をミリ秒に変換
        } else {
            startFinishOnlyOnce(0);
        }

        // Returning true makes later binds arrive through onRebind instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts its notification on API 26 and
        // later.
        Application.createNotificationChannel(mThis);
        // A stop may start this service, and it then posts no alert notification of its own.
        Application.startForeground(this, Application.ID_MISSED_CALL);
        Log.d(TAG, "onCreate()");
        mRunFlag = true;
        // Held until startFinishOnlyOnce releases it.
        mWakeLock.acquire(mThis);

        mKeyGuardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // The ringtone is created here, before any start command, because restartMissedCallAlert
        // and actionBind use it.
        mRingtone = new LanvivelNewRingtone(mThis, Application.ID_MISSED_CALL, this, TAG);

        // get preference data
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mThis);
    }

    /**
     * The first start command picks the mode from its MMS count. A later start with different
     * counts cannot switch modes.
     */
    private void firstCreate(long mms) {
        // 1回のみrequestされるようにする。
        if (mCreateDoneFlag == true) {
            return;
        }
        mCreateDoneFlag = true;

        // MMSの有無で設定を切り替える
        if (mms == 0) {
            mUserMessageAlertModeFlag = false;

            // The stored values are strings. The defaults are 3 rounds, a 1-minute interval and a
            // 30 percent step.
            mAlertCount = Integer.parseInt(mPrefs.getString(getString(R.string.pref_alertcount), "3"));
            // The setting is in minutes, so "1" becomes 60 s here and 60000 ms when the timer
            // starts.
            mAlertInterval = Integer.parseInt(mPrefs.getString(getString(R.string.pref_alertinterval), "1")) * 60;
            mAlertIncreasePercent = Integer.parseInt(mPrefs.getString(getString(R.string.pref_smartalert), "30"));
            Log.w(TAG, "onCreate():" + "alertInterval=" + mAlertInterval + "(sec) " +
                "alertCount=" + mAlertCount + " increasePercent=" + mAlertIncreasePercent);

            // This applies until the first orientation reading replaces it.
            mDeterminedAction = L.Pref.getInt(mThis,
                    getString(R.string.pref_phonestate_default),
                    Application.DEF_PHONESTATE_DEFAULT);
            // Orientation start
            mOrientation.start(mThis, 2000, true);

            // power key event start
            boolean screenLocked = L.Sys.isScreenLocked(mThis);
            // The listener is told whether the screen is locked at start. It then reports power
            // key and unlock events.
            mPowerKeyEvent.start(mThis, screenLocked);
            mPrefUnlockScreenFlag = true;

            // preferences
            mPrefPowerKeyFlag = L.Pref.getBoolean(mThis, getString(R.string.pref_powerkeyflag), false);
        } else { // mms != 0
            // MMS mode starts no orientation listener, so mDeterminedAction stays at the pref2_
            // default.
            mUserMessageAlertModeFlag = true;

            mAlertCount = Integer.parseInt(mPrefs.getString(getString(R.string.pref2_alertcount), "3"));
            mAlertInterval = Integer.parseInt(mPrefs.getString(getString(R.string.pref2_alertinterval), "1")) * 60;
            mAlertIncreasePercent = Integer.parseInt(mPrefs.getString(getString(R.string.pref2_smartalert), "30"));
            Log.w(TAG, "onCreate():" + "alertInterval" + "2=" + mAlertInterval + "(sec) " +
                "alertCount" + "2=" + mAlertCount + " increasePercent" + "2=" + mAlertIncreasePercent);


             // This default decides the ringtone flags for the whole MMS run.
             mDeterminedAction = L.Pref.getInt(mThis,
                    getString(R.string.pref2_phonestate_default),
                    Application.DEF_PHONESTATE_DEFAULT);

            // power key event start
            boolean screenLocked = L.Sys.isScreenLocked(mThis);
            mPowerKeyEvent.start(mThis, screenLocked);
            mPrefUnlockScreenFlag = true;

            // preferences
            mPrefPowerKeyFlag = true;
        }
        // Debug mode overrides both modes: 10 s between rounds and 20 s per round.
        if (Application.isDebugMode(mThis)) {
            mAlertInterval = 10;
            mAlertDuration = 20;
        }

        // check phone state
        mWatcher.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked every second from one second after the first start. A call in progress
                // or airplane mode ends the alert.
                if (!L.Sys.isPhoneIdle(mThis)) {
                    Log.e(TAG, "mWatcher: phone state is not idle");
                    startFinishOnlyOnce(0);
                } else {
                    if (Application.isAirplaneMode(mThis)) {
                        Log.e(TAG, "mWatcher: Airplane mode is true");
                        startFinishOnlyOnce(0);
                    } else {
                        // The runnable reposts itself until teardown removes it from mWatcher.
                        mWatcher.postDelayed(this, 1000);
                    }
                }
            }
        }, 1000);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The counts default to 0 when their extras are absent.
        String event = intent.getStringExtra(Str.event);
        long missedCall = intent.getLongExtra(Str.missedCall, 0);
        long unreadSMS  = intent.getLongExtra(Str.unreadSMS, 0);
        long unreadMMS  = intent.getLongExtra(Str.unreadMMS, 0);

        firstCreate(unreadMMS);

        Log.e(TAG, "onStartCommand(): startId=" + startId + ", event=" + event +
                ", missedCall=" + missedCall + ", unreadSMS=" + unreadSMS +
                ", unreadMMS=" + unreadMMS);

        // リセットする
        if (missedCall + unreadSMS + unreadMMS > 0) {
            // Any new count clears the stored main status, so a stale "no action" status from an
            // earlier run is not shown.
            L.Pref.putString(mThis, getString(R.string.pref_mainstatus), null);
        }

        if (event.equals(Str.incoming)) {
            // If the screen is on when the event arrives, the wait for the screen-off timeout
            // starts now.
            mWaitScreenOffFlag = L.Sys.isScreenOn(mThis);
            mWaitScreenOffStartTime = System.currentTimeMillis();

            // Counts from repeated events add up and are not replaced.
            mMissedCallCount += missedCall;
            restartMissedCallAlert(C.TYPE_CALL);
        }

        // インスタントSMS処理
        else if (event.equals(Str.sms)) {
            mWaitScreenOffFlag = L.Sys.isScreenOn(mThis);
            mWaitScreenOffStartTime = System.currentTimeMillis();

            mMissedSmsCount += unreadSMS;
            restartMissedCallAlert(C.TYPE_SMS);
        }

        // MMS guard
        else if (event.equals(Str.mms)) {
            mWaitScreenOffFlag = L.Sys.isScreenOn(mThis);
            mWaitScreenOffStartTime = System.currentTimeMillis();

            mMissedMmsCount += unreadMMS;
            restartMissedCallAlert(C.TYPE_MMS);
        }

        // 停止アクション
        else if (event.equals(Str.stop)) {
            // Stop comes from the notification's pending intent and ends the whole alert.
            startFinishOnlyOnce(0);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    private void restartMissedCallAlert(int event) {

        // Only an idle service, with no rounds remaining, starts a fresh sequence.
        boolean restart = mRemainCount == 0;

        // 残り回数が0のときだけアラートを初期化する
        if (restart == true) {
            // A new sequence always gets the full round count, and the ringtone gets its
            // notification.
            mRemainCount = mAlertCount; // ここではじめて Alertをリセットする
            mRingtone.create(getMissedCallNotificationBuilder());
        }
        // The first SMS alerts after 3 s if the instant option is on, which is its default.
        // Otherwise it waits one interval.
        if (restart == true && event == C.TYPE_SMS) {
            // instant sms alert
            // setのデフォルトは On = true
            if (L.Pref.getBoolean(mThis, getString(R.string.pref_instantxmsalertflag), true)) {
                mMainTimer.restart(3000L);
            } else {
                mMainTimer.restart(mAlertInterval * 1000);
            }
        } else if (restart == true && event == C.TYPE_MMS) {
            // MMS always alerts after 3 s.
            mMainTimer.restart(3000L);
        } else if (restart == true && event == C.TYPE_CALL) {
            // instant call alert
            // setのデフォルトは Off = false
            if (L.Pref.getBoolean(mThis, getString(R.string.pref_instantcallalertflag), false)) {
                // A first missed call alerts after 3 s only if the instant option is on. It is off
                // by default.
                mMainTimer.restart(3000L);
            } else {
                mMainTimer.restart(mAlertInterval * 1000);
            }
        } else {
            // An event during a running sequence restarts the interval, which postpones the next
            // round without adding rounds.
            mMainTimer.restart(mAlertInterval * 1000);
        }
    }


    // Service Terminated
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // This runs the teardown if no other path has. If one has, mFinishFlag makes this call do
        // nothing.
        startFinishOnlyOnce(0);
        super.onDestroy();
    }

    /**
     * Every teardown path ends here: orientation, power key, unlock, the phone-state watcher, the
     * timer, unbind, the stop event and onDestroy. mFinishFlag makes the teardown run only once.
     * Reason 0 is a plain release, REASON_CODE_DEFAULT to REASON_CODE_FRONT_UP come from the
     * orientation settings, and REASON_CODE_POWERKEY_EVENT comes from the power key.
     */
    private void startFinishOnlyOnce(int reason) {
        if (mFinishFlag == true) {
            return;
        } else {
            mFinishFlag = true;
        }
        Log.e(TAG, "startFinishOnlyOnce() ...");

        // Removes the pending phone-state check so the watcher stops rescheduling itself.
        mWatcher.removeCallbacksAndMessages(null);

        // release objects
        mPowerKeyEvent.stop();
        mOrientation.stop(mThis);

        // A toast appears only if rounds remained, so a sequence that ran to the end ends
        // silently.
        if (mRemainCount > 0) {
            String toast = getString(R.string.toast_missed_call_message_alert_released);
            switch (reason) {
                case Application.REASON_CODE_DEFAULT:
                case Application.REASON_CODE_FRONT_DOWN:
                case Application.REASON_CODE_FRONT_UP:
                    toast = getString(R.string.pref_phonestate_stopped_bysettings);

                    // In an MMS run the main status is left alone.
                    if (mMissedMmsCount == 0) {
                        Application.writeMainStatus(mThis,
                                getString(R.string.status_no_action_by_settings),
                                getString(R.string.pref_phonestate_action_title));
                    }
                    break;
                case Application.REASON_CODE_POWERKEY_EVENT:
                    if (mMissedMmsCount == 0) {
                        Application.writeMainStatus(mThis,
                                getString(R.string.status_no_action_by_function),
                                getString(R.string.pref_powerkeyflag_title));
                    }
                    break;
            }
            // A pending banner click suppresses this one toast and is consumed.
            if (Application.mSelfBannerClicked) {
                Application.mSelfBannerClicked = false;
            } else {
                // Reason 0 always shows the toast. Other reasons show it only when Main4Activity
                // is not in the foreground.
                if (reason == 0 || (reason != 0 && Main4Activity.mResumeFlag == false)) {
                    L.Toast.show(mThis, toast, Toast.LENGTH_SHORT, Gravity.CENTER);
                }
            }
        }
        // The timer is stopped first, so no new round can begin during teardown.
        mMainTimer.stop();
        mRingtone.stop();
        // After destroy, the ringtone is not used again, because the finish flag blocks every path
        // that would play it.
        mRingtone.destroy();
        mWakeLockAlert.release(mThis);
        // Releasing the CPU wake lock last keeps the device awake until the cleanup above is done.
        mWakeLock.release(mThis);
        // stopSelf leads to onDestroy, whose own call to startFinishOnlyOnce then returns at once.
        stopSelf();
        mRunFlag = false;
        // Resetting the static mode flag keeps this run's MMS mode from showing in code that reads
        // it after the service has stopped.
        mUserMessageAlertModeFlag = false;
    }

}
