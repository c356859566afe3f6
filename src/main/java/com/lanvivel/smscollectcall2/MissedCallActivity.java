/*
 * Shows a full-screen missed call, SMS and MMS alert that can appear over the lock screen,
 * launched through control() with the counts and alert settings as intent extras. On creation it
 * binds to MissedCallService, registers a reply messenger and starts a timer whose ticks and
 * expiry are sent to the service as messages. A first user action (OK, slide, back, volume-down,
 * opening the ad, or the screen turning off) goes through prepareFinish, which tells the service
 * to stop alerting, pauses the timer and reveals the log buttons. A second action or 60 seconds
 * without interaction then closes the screen. The close paths shown all end in
 * startFinishOnlyOnce, which mFinishFlag limits to one run: it stops the timer, destroys the ad,
 * unbinds and finishes.
 */
package com.lanvivel.smscollectcall2;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvivel.smscollectcall2.lib.Lanvivel2SlideButton;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Timer2;
import com.lanvivel.smscollectcall2.lib.Lanvivel2UserLeaveHint;

import java.util.Locale;

public class MissedCallActivity extends AppCompatActivity {
    final String TAG = "MissedCallActivity";

    /**
     * Both alias this so anonymous listeners and runnables below can reach the activity, where
     * their own this would be the inner object.
     */
    private Context         mThis       = this;
    private AppCompatActivity mActivity = this;

    private TextView mTextViewMessage   = null;
    private Button   mButtonCallLog     = null;
    private Button   mButtonOk          = null;
    private Button   mButtonXmsLog      = null;

    /**
     * True only between a successful bindService in onCreate and the unbind in
     * startFinishOnlyOnce, so unbindService is never called twice.
     */
    private boolean   mIsBound    = false;
    /**
     * Null until onServiceConnected and again after a disconnect; sendMsgToMainService drops
     * messages while it is null.
     */
    private Messenger mService    = null;

    /**
     * 0 while the alert runs and 1 after the first stop; prepareFinish only increments it from 0,
     * so it never goes above 1. OK, back and the inactivity timeout all branch on it.
     */
    private int       mStopClickCount = 0;

    private MyAdView    mMyAdView     = null;
    /**
     * Set when the ad opens and cleared in onResume; the pause watchdog reads it to keep the
     * screen instead of closing it.
     */
    private boolean     mAdClicked    = false;

    private LinearLayout mLinearLayoutToast = null;
    private Handler     mInQueue        = new Handler();
    /**
     * Non-null while a delayed log opening is waiting on mInQueue, which lets a second click open
     * the log at once.
     */
    private Runnable    mRunnable       = null;

    private AnimationDrawable mAnimationDrawable = null;

    public static boolean mRunFlag    = false;

    /**
     * Any negative code other than EVENT_TIMER_EXPIRED, EVENT_TIMER_STOPPED included, also closes
     * the screen; only expiry notifies the service first.
     */
    private Lanvivel2Timer2 mTimer = new Lanvivel2Timer2() {
        @Override
        public void processingMessage(Message message) {
            // Non-negative values are elapsed ticks; negative values signal the end of the timer
            if (message.what >= 0) {
                // Every tick divisible by 5, including 0, sends MSG_ALERT_TICK.
                if (((message.what % 5) == 0))
                    sendMsgToMainService(Application.MSG_ALERT_TICK);
            }

            else if (message.what == EVENT_TIMER_EXPIRED) {
                // MSG_ALERT_TIME_EXPIRED goes out while the service is still bound, before startFinishOnlyOnce
                // unbinds it.
                sendMsgToMainService(Application.MSG_ALERT_TIME_EXPIRED);

                startFinishOnlyOnce();
            }
            else if (message.what == EVENT_TIMER_STOPPED)
                startFinishOnlyOnce();
            else
                startFinishOnlyOnce();
        }
    };

    private Lanvivel2UserLeaveHint mUserLeaveHint = new Lanvivel2UserLeaveHint();

    /**
     * Set once by startFinishOnlyOnce; also stops the slide button from reacting while the screen
     * closes.
     */
    private boolean mFinishFlag = false;

    private int     mMissedCallCount = 0;
    private int     mMissedSmsCount  = 0;
    /**
     * A non-zero MMS count switches the screen to MMS mode: another picture, the notification
     * icon, and a message button that fires the stored pending intent.
     */
    private int     mMissedMmsCount  = 0;

    /**
     * Set by either log button and cleared in onResume; the pause watchdog reads it like
     * mAdClicked.
     */
    private boolean         mClickViewLog  = false;

    private Lanvivel2SlideButton mSlideButton      = null;
    private FrameLayout         mFrameLayoutSlide = null;

    /**
     * Posted in onPause and cleared in onResume, so coming back within 2000 ms cancels the pending
     * check.
     */
    private Handler mWatchDogOnPause = new Handler();

    static void control(Context context, int alertDuration, int missedCallCount,
                        int missedSmsCount, int missedMmsCount, int alertCount, int remainCount) {
        Intent intent = new Intent();

        intent.putExtra(Str.alertDuration        , alertDuration);
        intent.putExtra(Str.missedCallCount     , missedCallCount);
        intent.putExtra(Str.missedSmsCount      , missedSmsCount);
        intent.putExtra(Str.missedMmsCount      , missedMmsCount);

        intent.putExtra(Str.alertCount          , alertCount);
        intent.putExtra(Str.remainCount         , remainCount);

        intent.setClass(context, MissedCallActivity.class);

        // Needed so a non-activity context, such as a service, can start this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    private Messenger               mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    });

    private ServiceConnection       mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "Connected to " + name);

            mService = new Messenger(service);

            // MSG_REGISTER carries mMessenger as replyTo. Replies reach a handler that does nothing
            // with them.
            Message msg = Message.obtain(null, Application.MSG_REGISTER);
            msg.replyTo = mMessenger;
            try {
                mService.send(msg);
            } catch (RemoteException re) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "Disconnected from " + name);

            mService = null;

            // Losing the service connection closes the screen.
            startFinishOnlyOnce();
        }
    };

    private void sendMsgToMainService(int msgCode) {
        if (mService == null) return;

        Message msg = Message.obtain(null, msgCode);

        try {
            mService.send(msg);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 1000*60 = 60000 ms.
     */
    final int USER_INTERACTION_TIMEOUT  = 1000*60;
    Handler userInteractionHandler       = new Handler();
    Runnable  userInteractionRunnable    = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "userInteractionRunnable() ......................................");

            startFinishOnlyOnce();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() ...");

        // Set first, so the flag is already up while the rest of onCreate runs.
        mRunFlag = true;

        // These flags let the window show over the lock screen, turn the screen on and keep it on
        // while shown.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        );

        setContentView(R.layout.activity_missed_call);

        mLinearLayoutToast = findViewById(R.id.missedCallLinearLayoutToast);
        mLinearLayoutToast.setVisibility(View.INVISIBLE);

        // Opening the ad counts as the first stop action.
        mMyAdView = new MyAdView(mActivity) {
            @Override
            public void onMyAdOpened() {
                mAdClicked = true;
                prepareFinish();
            }
        };
        mMyAdView.create();

        FrameLayout flP = findViewById(R.id.missedCallFrameLayoutPicture);
        L.Util.adjustFrameLayoutToDefaultDisplay(this, flP, 6, 4, 0);

        // Slide bounds are -50 and 50 dp, converted to pixels.
        mSlideButton = new Lanvivel2SlideButton(mThis,
                findViewById(R.id.missedCallButtonSlideOk),
                (int)L.Util.dp2px(mThis, -50), (int)L.Util.dp2px(mThis, 50));
        mFrameLayoutSlide = findViewById(R.id.missedCallFrameLayoutSlide);
        mFrameLayoutSlide.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent evt) {
                // A non-zero result from the slide button starts the first stage; returning true
                // consumes every touch on this frame.
                if (mFinishFlag == false) {
                    int res = mSlideButton.onTouchEvent(evt);
                    if (res != 0)
                        prepareFinish();
                }

                return true;
            }
        });

        ImageView iv = findViewById(R.id.missedCallViewSlideArrow);
        mAnimationDrawable = (AnimationDrawable) iv.getBackground();

        mTextViewMessage = findViewById(R.id.missedCallTextViewMessage);

        mButtonXmsLog = findViewById(R.id.missedCallButtonXmsLog);
        mButtonXmsLog.setVisibility(View.INVISIBLE);
        mButtonXmsLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickViewLog = true;

                // On a locked screen the first click shows the toast layout and delays the opening
                // by 3000 ms; a second click in that window clears everything queued on mInQueue
                // and opens at once.
                if (L.Sys.isScreenLocked(mThis) == true) {
                    if (mRunnable == null) {
                        mRunnable = new Runnable() {
                            @Override
                            public void run() {
                                openXmsBox();
                                mRunnable = null;
                            }
                        };

                        mLinearLayoutToast.setVisibility(View.VISIBLE);

                        mInQueue.postDelayed(mRunnable, 3000);
                    }
                    else {
                        mInQueue.removeCallbacksAndMessages(null);
                        mRunnable = null;
                        openXmsBox();
                    }
                }
                else
                    openXmsBox();
            }
        });

        mButtonCallLog = findViewById(R.id.missedCallButtonCallLog);
        mButtonCallLog.setVisibility(View.INVISIBLE);
        mButtonCallLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickViewLog = true;

                // Resolved before branching so the delayed runnable captures the same package
                // name.
                String dialer = L.Dialer.getDefaultDialerPackageName(mThis,
                        getString(R.string.pref_sktflag));

                if (L.Sys.isScreenLocked(mThis) == true) {
                    if (mRunnable == null) {
                        mRunnable = new Runnable() {
                            @Override
                            public void run() {
                                L.Util.openCallLog(mThis, dialer);
                                mRunnable = null;
                            }
                        };

                        mLinearLayoutToast.setVisibility(View.VISIBLE);

                        mInQueue.postDelayed(mRunnable, 3000);
                    }
                    else {
                        mInQueue.removeCallbacksAndMessages(null);
                        mRunnable = null;
                        L.Util.openCallLog(mThis, dialer);
                    }
                }
                else
                    L.Util.openCallLog(mThis, dialer);
            }
        });

        mButtonOk = findViewById(R.id.missedCallButtonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press stops the alert and the second closes the screen.
                if (mStopClickCount == 0)
                    prepareFinish();
                else
                    startFinishOnlyOnce();
            }
        });

        Intent intent = getIntent();

        mMissedCallCount = intent.getIntExtra(Str.missedCallCount, 0);
        mMissedSmsCount  = intent.getIntExtra(Str.missedSmsCount , 0);
        mMissedMmsCount  = intent.getIntExtra(Str.missedMmsCount , 0);

        int alertDuration = intent.getIntExtra(Str.alertDuration , 0);
        int alertCount    = intent.getIntExtra(Str.alertCount    , 0);
        int remainCount   = intent.getIntExtra(Str.remainCount   , 0);

        String[] texts = Application.displayMissedCallInfo(
                mThis, mMissedCallCount, mMissedSmsCount, mMissedMmsCount);

        // Counts below 100 show position and total, e.g. alertCount 3 and remainCount 3 gives
        // "1/3", remainCount 1 gives "3/3"; from 100 upward only the position is shown, with the
        // infinite label.
        if (alertCount < 100)
            setTitle(String.format(Locale.ENGLISH, "%s %d/%d",
                    texts[0],
                    alertCount-remainCount+1, alertCount ));
        else
            setTitle(String.format(Locale.ENGLISH, "%s %d (%s)",
                    texts[0],
                    alertCount-remainCount+1, getString(R.string.screen_alert_count_infinite)));

        mTextViewMessage.setText(texts[1]);

        Application.setImageView(this, R.id.missedCallImageViewPicture,
                (mMissedMmsCount == 0) ? C.APP_MISSED_CALL : C.APP_SMS_COLLECT_CALL2);

        updateHelpOnScreen();

        ImageView ivC = findViewById(R.id.missedCallImageViewCall);
        if (mMissedCallCount == 0)
            ivC.setVisibility(View.GONE);

        ImageView ivS = findViewById(R.id.missedCallImageViewXms);
        // Each icon is hidden when its count is zero; SMS and MMS share one icon.
        if ((mMissedSmsCount + mMissedMmsCount) == 0)
            ivS.setVisibility(View.GONE);

        if (mMissedMmsCount > 0) {
            if (NotificationScreenService2.mIcon != null)
                ivS.setImageIcon(NotificationScreenService2.mIcon);
        }

        // Flags 0 omit BIND_AUTO_CREATE, so this binding does not itself create the service; if
        // binding fails, the timer never starts and the screen closes at once.
        mIsBound = bindService(new Intent(mThis, MissedCallService.class),
                mServiceConnection, 0);

        if (mIsBound == true)
            mTimer.start(1000, alertDuration, true);
        else {
            Log.e(TAG, "onCreate():bindService=" + mIsBound);

            startFinishOnlyOnce();
        }
    }

    /**
     * In MMS mode this sends the stored pending intent and does nothing if it is null.
     */
    private void openXmsBox() {
        if (mMissedMmsCount == 0)
            L.Util.openXmsBox(mThis);
        else if (NotificationScreenService2.mPendingIntent != null) {
            try {
                NotificationScreenService2.mPendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the first call acts; later calls from OK, back, volume-down, slide or ad do nothing.
     */
    private void prepareFinish() {
        if (mStopClickCount == 0) {
            mStopClickCount++;

            sendMsgToMainService(Application.MSG_ALERT_STOP);
            // Paused rather than stopped, so no timer callback closes the screen here.
            mTimer.pause();

            mButtonOk.setText(R.string.dw_btn_close);

            // Outside MMS mode each log button appears only when its count is non-zero; in MMS
            // mode only the message button appears.
            if (mMissedMmsCount == 0) {
                if (mMissedCallCount > 0)
                    mButtonCallLog.setVisibility(View.VISIBLE);

                if (mMissedSmsCount > 0)
                    mButtonXmsLog.setVisibility(View.VISIBLE);
            }
            else
                mButtonXmsLog.setVisibility(View.VISIBLE);

            LinearLayout ll1 = findViewById(R.id.missedCallLinearLayoutParent1);
            LinearLayout ll2 = findViewById(R.id.missedCallLinearLayoutParent2);

            ll1.setVisibility(View.INVISIBLE);
            ll2.setVisibility(View.VISIBLE);

            // Must come after the increment, because the restart does nothing while
            // mStopClickCount is 0.
            restartUserInteractionAction();

            updateHelpOnScreen();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG, "keyCode=" + keyCode + " event=" + event);

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Volume-down is not consumed, so the event still reaches super after the first stage
            // is triggered.
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
                prepareFinish();
            else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (mStopClickCount == 0) {
                    prepareFinish();
                    return true;
                }
                else {
                    startFinishOnlyOnce();
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onUserLeaveHint() {
        Log.d(TAG, "onUserLeaveHint()");
        mUserLeaveHint.push();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() ...............................................");

        // Returning before the 2000 ms watchdog runs cancels its close.
        mWatchDogOnPause.removeCallbacksAndMessages(null);

        mClickViewLog = false;
        mAdClicked    = false;

        mMyAdView.resume();

        // Reposts the inactivity timeout removed in onPause, once the first stage has happened.
        restartUserInteractionAction();

        mAnimationDrawable.start();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause() .................................................");

        mLinearLayoutToast.setVisibility(View.INVISIBLE);

        mMyAdView.pause();

        // A finishing activity closes now; a screen turned off acts like the OK button; otherwise
        // the 2000 ms watchdog decides later.
        if (isFinishing() == true)
            startFinishOnlyOnce();
        else {
            if (L.Sys.isScreenOn(mThis) == false) {
                if (mStopClickCount == 0)
                    prepareFinish();
                else
                    startFinishOnlyOnce();
            }
            else {
                mWatchDogOnPause.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Leaving through the ad or a log button keeps the screen open and shows
                        // the log buttons; any other leave closes it.
                        if (mAdClicked == true || mClickViewLog == true)
                            showUnlockScreenMsg();
                        else
                            startFinishOnlyOnce();
                    }
                }, 2000);
            }
        }

        stopUserInteractionAction();

        mAnimationDrawable.stop();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // Runs the cleanup if no earlier path has.
        startFinishOnlyOnce();

        super.onDestroy();
    }

    /**
     * Later calls, including ones re-entering from timer or connection callbacks, return at the
     * flag.
     */
    private void startFinishOnlyOnce() {
        if (mFinishFlag == true)
            return;
        else
            mFinishFlag = true;

        Log.e(TAG, "startFinishOnlyOnce() ...");

        // A pending delayed log opening is posted to run at once rather than dropped, so a click
        // on the locked screen still opens the log.
        if (mRunnable != null) {
            mInQueue.removeCallbacksAndMessages(null);
            mInQueue.postDelayed(mRunnable, 0);
            mRunnable = null;
        }

        mRunFlag = false;

        mTimer.stop();
        mMyAdView.destroy();

        // Unbinds only after a successful bind, then clears the flag so it happens once.
        if (mIsBound == true) {
            Log.e(TAG, "startFinishOnlyOnce(): unbind service");

            unbindService(mServiceConnection);

            mIsBound = false;
        }

        finish();
    }

    /**
     * Outside MMS mode both log buttons are shown whatever the counts; in MMS mode nothing
     * changes.
     */
    private void showUnlockScreenMsg() {
        if (mMissedMmsCount == 0) {
            mButtonCallLog.setVisibility(View.VISIBLE);
            mButtonXmsLog.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUserInteraction() {
        Log.e(TAG, "onUserInteration() ................................................");

        restartUserInteractionAction();
    }

    private void restartUserInteractionAction() {
        Log.e(TAG, "restartUserInteractionAction() ....................................");

        // The inactivity timeout applies only after the first stage; before that, the timer ends
        // the screen. Removing first keeps at most one pending timeout, so each touch pushes the
        // close back by a full USER_INTERACTION_TIMEOUT, 60000 ms.
        if (mStopClickCount > 0) {
            // Only one timeout stays pending, so each interaction pushes the close back a full
            // 60000 ms.
            userInteractionHandler.removeCallbacks(userInteractionRunnable);
            userInteractionHandler.postDelayed(userInteractionRunnable, USER_INTERACTION_TIMEOUT);
        }
    }

    private void stopUserInteractionAction() {
        Log.e(TAG, "stopUserInteractionAction() ....................................");

        // Does nothing before the first stage, when no timeout was posted.
        if (mStopClickCount > 0)
            userInteractionHandler.removeCallbacks(userInteractionRunnable);
    }

    private void updateHelpOnScreen() {
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int ringerMode  = am.getRingerMode();
        int phoneState  = L.Pref.getInt(mThis, getString(R.string.pref_phonestate_facedown), Application.DEF_PHONESTATE_FACEDOWN);
        boolean sensor  = L.Pref.getBoolean(mThis, Str.sensorAvailableFlag, false);

        TextView tv = findViewById(R.id.missedCallTextViewHelp);

        String help = "";

        // Before the stop, a silent ringer takes priority; afterwards only the sensor and
        // phone-state setting count. In MMS mode the sensor help is hidden in both stages.
        if (mStopClickCount == 0) {
            if (ringerMode == AudioManager.RINGER_MODE_SILENT)
                help = getString(R.string.help_ringer_mode_silent);
            else if (sensor == true && phoneState == 0) {
                help = getString(R.string.help_missed_call_screen);
                if (mMissedMmsCount > 0)
                    tv.setVisibility(View.GONE);
            }
            else {
                tv.setVisibility(View.GONE);
                help = "";
            }
        }
        else {
            if (sensor == true && phoneState == 0) {
                help = getString(R.string.help_missed_call_screen);
                if (mMissedMmsCount > 0) {
                    tv.setVisibility(View.GONE);
                    help = "";
                }
            }
            else {
                tv.setVisibility(View.GONE);
                help = "";
            }
        }

        // Text is set only when non-empty; once the view is GONE nothing here makes it visible
        // again.
        if (help.equals("") == false)
            tv.setText(help);
    }
}
