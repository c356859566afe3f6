/*
 * Shows a full-screen alert above the lock screen that plays a ringtone, shows missed call and
 * message icons, and runs a timer for the duration passed in the launch intent. Dismissal takes
 * two stages, tracked by mStopClickCount. The first stop action calls prepareFinish to silence the
 * alert and swap layouts; this can be OK, back, volume down, the slide control, an opened ad, or
 * the screen turning off during a pause. A second action, a negative timer event, 60 seconds
 * without interaction, or leaving the screen then calls startFinishOnlyOnce. That method is the
 * single teardown path, and mFinishFlag makes every later call from lifecycle callbacks and timers
 * return at once.
 */
package com.lanvivel.smscollectcall2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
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

public class FindPhoneActivity extends AppCompatActivity {
    final String TAG = "FindPhoneActivity";

    // currently visible
    static public boolean mRunFlag = false;

    private Context mThis = this;
    private AppCompatActivity mActivity = this;

    private TextView mTextViewMessage = null;

    private Button mButtonCallLog = null;
    private Button mButtonOk = null;
    private Button mButtonXmsLog = null;
    /**
     * Counts stop actions taken; it only ever reaches 1, because prepareFinish raises it only
     * while it is 0, and every two-stage check tests it against zero.
     */
    private int mStopClickCount = 0;
    private MyAdView mMyAdView = null;
    private boolean mAdClicked = false;
    private AnimationDrawable mAnimationDrawable = null;

    private LanvivelNewRingtone mRingtone = null;

    /**
     * Every negative msg.what, including expiry and stop, leads to startFinishOnlyOnce; zero and
     * positive codes are ignored here.
     */
    private Lanvivel2Timer2 mTimer = new Lanvivel2Timer2() {
        @Override
        public void processingMessage(Message msg) {
            if (msg.what <  0) {
                if (msg.what == EVENT_TIMER_EXPIRED) {
                    startFinishOnlyOnce();
                } else if (msg.what == EVENT_TIMER_STOPPED) {
                    startFinishOnlyOnce();
                } else {
                    startFinishOnlyOnce();
                }
            }
        }
    };

    private Lanvivel2UserLeaveHint mUserLeaveHint = new Lanvivel2UserLeaveHint();
    /**
     * Set once by startFinishOnlyOnce; while it is set, the slide listener swallows all touches.
     */
    private boolean mFinishFlag = false;

    private int mMissedCallCount = 0;
    private int mMissedSmsCount = 0;
    private int mMissedMmsCount = 0;
    private boolean mClickViewLog = false;

    private Lanvivel2SlideButton mSlideButton = null;
    private FrameLayout mFrameLayoutSlide = null;

    /**
     * Holds the delayed check that onPause posts; onResume removes it when the activity comes back
     * within two seconds.
     */
    private Handler mWatchDogOnPause = new Handler();

    private Messenger mMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    });

    /**
     * Idle limit of 60,000 ms, used only after the alert has been silenced, since the runnable is
     * armed only when mStopClickCount is above zero.
     */
    final int USER_INTERACTION_TIMEOUT = 60 * 1000;
    Handler userInteractionHandler = new Handler();
    Runnable userInteractionRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "userInteractionRunnable() ......................................");
            startFinishOnlyOnce();
        }
    };

    /**
     * Launches the alert with fixed extras: duration 60, one missed SMS, and alertCount and
     * remainCount both 1, so the title reads "<app name> 1/1". FLAG_ACTIVITY_NEW_TASK lets this
     * start from a context that is not an activity.
     */
    static void control(Context context) {
        Intent findIntent = new Intent();
        findIntent.putExtra(Str.alertDuration, 60);
        findIntent.putExtra(Str.missedCallCount, 0);
        findIntent.putExtra(Str.missedSmsCount, 1);
        findIntent.putExtra(Str.missedMmsCount, 0);
        findIntent.putExtra(Str.alertCount, 1);
        findIntent.putExtra(Str.remainCount, 1);
        findIntent.setClass(context, FindPhoneActivity.class);
        findIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(findIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() ...");
        mRunFlag = true;

        // These window flags let the alert wake the display, keep it on, and appear above the
        // keyguard without unlocking.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.activity_find_phone);

        // Opening an ad counts as the first stop action and sets mAdClicked, so the pause watchdog
        // reveals the log buttons instead of finishing.
        mMyAdView = new MyAdView(mActivity) {
            @Override
            public void onMyAdOpened() {
                mAdClicked = true;
                prepareFinish();
            }
        };

        FrameLayout frameLayoutPicture = findViewById(R.id.findPhoneFrameLayoutPicture);
        L.Util.adjustFrameLayoutToDefaultDisplay(this, frameLayoutPicture, 6.0F, 4.0F, 0);

        Button button = findViewById(R.id.findPhoneButtonSlideOk);
        int baseLine = (int) L.Util.dp2px(mThis, -50.0F);
        int diffLimit = (int) L.Util.dp2px(mThis, 50.0F);
        mSlideButton = new Lanvivel2SlideButton(mThis, button, baseLine, diffLimit);
        mFrameLayoutSlide = findViewById(R.id.findPhoneFrameLayoutSlide);
        // Once teardown has begun, touches are swallowed; otherwise the slide helper sees every
        // event, and any non-zero return from it silences the alert. The listener always consumes
        // the event.
        mFrameLayoutSlide.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mFinishFlag) {
                    return true;
                }
                if (mSlideButton.onTouchEvent(event) != 0) {
                    prepareFinish();
                }
                return true;
            }
        });

        ImageView imageViewSlideArrow = findViewById(R.id.findPhoneViewSlideArrow);
        // The arrow's background must be an AnimationDrawable or this cast throws
        // ClassCastException; onResume starts the animation and onPause stops it.
        Drawable drawable = imageViewSlideArrow.getBackground();
        mAnimationDrawable = (AnimationDrawable) drawable;

        mTextViewMessage = findViewById(R.id.findPhoneTextViewMessage);

        // Both log buttons start hidden and appear only through showUnlockScreenMsg.
        mButtonXmsLog = findViewById(R.id.findPhoneButtonXmsLog);
        mButtonXmsLog.setVisibility(View.INVISIBLE);
        mButtonXmsLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickViewLog = true;
                openXmsBox();
            }
        });

        mButtonCallLog = findViewById(R.id.findPhoneButtonCallLog);
        mButtonCallLog.setVisibility(View.INVISIBLE);
        mButtonCallLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickViewLog = true;
                // Opens the call log in the default dialer, looked up with the pref_sktflag
                // string; setting mClickViewLog keeps the pause watchdog from finishing the
                // activity while the log covers it.
                String defaultDialerPackageName = L.Dialer.getDefaultDialerPackageName(mThis, getString(R.string.pref_sktflag));
                L.Util.openCallLog(mThis, defaultDialerPackageName);
            }
        });

        mButtonOk = findViewById(R.id.findPhoneButtonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press only silences, and prepareFinish relabels this button to close;
                // the second press ends the activity.
                if (mStopClickCount == 0) {
                    prepareFinish();
                } else {
                    startFinishOnlyOnce();
                }
            }
        });

        Intent intent = this.getIntent();

        // Missing extras default to 0; with alertCount and remainCount both 0, the title formula
        // gives "<app name> 1/0".
        mMissedCallCount = intent.getIntExtra(Str.missedCallCount, 0);
        mMissedSmsCount = intent.getIntExtra(Str.missedSmsCount, 0);
        mMissedMmsCount = intent.getIntExtra(Str.missedMmsCount, 0);
        int alertDuration = intent.getIntExtra(Str.alertDuration, 0);
        int alertCount = intent.getIntExtra(Str.alertCount, 0);
        int remainCount = intent.getIntExtra(Str.remainCount, 0);

        Application.displayMissedCallInfo(mThis
                , mMissedCallCount
                , mMissedSmsCount
                , mMissedMmsCount
        );

        // Shows which alert this is: for alertCount 3 and remainCount 2, the title is "<app name>
        // 2/3".
        setTitle(String.format(Locale.ENGLISH, "%s %d/%d"
                , getString(R.string.app3_name)
                , alertCount - remainCount + 1
                , alertCount
        ));

        mTextViewMessage.setText(getString(R.string.notification_find_phone_format));
        Application.setImageView3(this, R.id.findPhoneImageViewPicture);
        updateHelpOnScreen();

        ImageView imageViewCall = findViewById(R.id.findPhoneImageViewCall);
        // Each icon is removed from the layout (GONE, not INVISIBLE) when its count is zero; SMS
        // and MMS share one icon.
        if (mMissedCallCount == 0) {
            imageViewCall.setVisibility(View.GONE);
        }

        ImageView imageViewXms = findViewById(R.id.findPhoneImageViewXms);
        if (mMissedSmsCount + mMissedMmsCount == 0) {
            imageViewXms.setVisibility(View.GONE);
        }

        // When MMS is pending, the icon the notification service stored replaces the default, if
        // the service has one.
        if (mMissedMmsCount > 0) {
            if (NotificationScreenService2.mIcon != null) {
                imageViewXms.setImageIcon(NotificationScreenService2.mIcon);
            }
        }

        mRingtone = new LanvivelNewRingtone(mActivity
                , Application.ID_FIND_PHONE
                , null
                , TAG
        );
        // The volume limit is stored as a string and parsed with Integer.valueOf below, so a
        // non-numeric stored value throws NumberFormatException here in onCreate.
        String curLevel = L.Pref.getString(mThis, getString(R.string.pref3_alertvolumelimit), Application.DEF_MAX_VOLUME);
        String ringtoneUri = L.Pref.getString(mThis, getString(R.string.pref3_ringtone), null);
        int ringtoneType = L.Pref.getInt(mThis, getString(R.string.pref3_ringtonetype), -1);

        // A bit-field preference is expanded into a boolean array, and its first three entries go
        // to play.
        int defaultActionBit = L.Pref.getInt(mThis, getString(R.string.pref3_phonestate_default), Application.DEF_PHONESTATE_DEFAULT);
        boolean[] defaultAction = Application.actionArray(defaultActionBit);

        // Silent mode is ignored only when the user's setting is on and Do Not Disturb access is
        // granted; updateHelpOnScreen repeats the same test, so the help line matches what the
        // ringtone does.
        boolean ignoreSilentFlag = L.Pref.getBoolean(mActivity, getString(R.string.pref3_ignoresilentflag), false);
        boolean ignoreSilentPermission = MainPermissionSilent.checkPermission(mActivity);
        ignoreSilentFlag = ignoreSilentFlag && ignoreSilentPermission;

        mRingtone.play(
                100,
                Integer.valueOf(curLevel),
                null,
                ringtoneUri,
                ringtoneType,
                defaultAction[0],
                defaultAction[1],
                defaultAction[2],
                ignoreSilentFlag,
                0L
        );

        // The timer starts last, so by the time any negative event arrives, the ad view and
        // ringtone that teardown stops already exist.
        mTimer.start(1000, alertDuration, true);
    }

    /**
     * With no MMS, the generic message box opens. With MMS, the pending intent stored by the
     * notification service is sent instead, and if none was stored nothing opens. A cancelled
     * pending intent is only logged.
     */
    private void openXmsBox() {
        if (mMissedMmsCount == 0) {
            L.Util.openXmsBox(mThis);
        } else if (NotificationScreenService2.mPendingIntent != null) {
            try {
                NotificationScreenService2.mPendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * First stage of dismissal, acting only while mStopClickCount is 0. It pauses the timer rather
     * than stopping it, stops the ringtone, and swaps the first layout for the second. The count
     * is raised first so restartUserInteractionAction will actually arm the idle timeout. Later
     * calls do nothing.
     */
    private void prepareFinish() {
        if (mStopClickCount == 0) {
            mStopClickCount++;
            mTimer.pause();
            mButtonOk.setText(R.string.dw_btn_close);
            mRingtone.stop();
            LinearLayout linearLayoutParent1 = findViewById(R.id.findPhoneLinearLayoutParent1);
            LinearLayout linearLayoutParent2 = findViewById(R.id.findPhoneLinearLayoutParent2);
            linearLayoutParent1.setVisibility(View.INVISIBLE);
            linearLayoutParent2.setVisibility(View.VISIBLE);
            restartUserInteractionAction();
            updateHelpOnScreen();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.e(TAG, "keyCode=" + keyCode + " event=" + event);
        // Volume down silences the alert but is not consumed, so it still reaches super.onKeyDown;
        // back is consumed and follows the two-stage rule.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                prepareFinish();
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (mStopClickCount == 0) {
                    prepareFinish();
                    return true;
                } else {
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
        // Cancels any pending watchdog and clears both flags, so each later pause needs a fresh ad
        // or log click to keep the activity alive.
        mWatchDogOnPause.removeCallbacksAndMessages(null);
        mClickViewLog = false;
        mAdClicked = false;
        mMyAdView.resume();
        restartUserInteractionAction();
        mAnimationDrawable.start();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause() .................................................");
        mMyAdView.pause();
        // An activity that is already finishing is torn down at once. A screen turning off counts
        // as a stop press: the first time it silences, the second time it ends the activity.
        if (isFinishing()) {
            startFinishOnlyOnce();
        } else if (! L.Sys.isScreenOn(mThis)) {
            if (mStopClickCount == 0) {
                prepareFinish();
            } else {
                startFinishOnlyOnce();
            }
        } else {
            // left while the screen is on: finish unless an ad or a log view was opened
            mWatchDogOnPause.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs two seconds after the pause unless onResume removes it. If an ad or log
                    // was opened, it only reveals the log buttons and leaves the activity alive.
                    if (mAdClicked || mClickViewLog) {
                        showUnlockScreenMsg();
                    } else {
                        startFinishOnlyOnce();
                    }
                }
            } , 2 * 1000);
        }

        // The idle timeout is suspended while paused and armed again by onResume.
        stopUserInteractionAction();
        mAnimationDrawable.stop();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        // Teardown runs here as well; if it has already run, the guard returns at once.
        startFinishOnlyOnce();
        super.onDestroy();
    }

    /**
     * mFinishFlag is set before anything else, so every later caller returns immediately,
     * including the onPause and onDestroy that finish() triggers. The ringtone is stopped before
     * it is destroyed.
     */
    private void startFinishOnlyOnce() {
        if (mFinishFlag) {
            return;
        }
        mFinishFlag = true;

        Log.e(TAG, "startFinishOnlyOnce() ...");
        mRunFlag = false;
        mTimer.stop();
        mMyAdView.destroy();
        mRingtone.stop();
        mRingtone.destroy();
        finish();
    }

    private void showUnlockScreenMsg() {
        // While MMS is pending, the log buttons stay hidden.
        if (mMissedMmsCount == 0) {
            mButtonCallLog.setVisibility(View.VISIBLE);
            mButtonXmsLog.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onUserInteraction () {
        Log.e(TAG, "onUserInteration() ................................................");
        restartUserInteractionAction();
    }

    /**
     * Does nothing before the first stop action, so touches while ringing never start the idle
     * timeout. Afterwards, each interaction removes the pending runnable and posts it again,
     * restarting the 60-second countdown.
     */
    private void restartUserInteractionAction() {
        Log.e(TAG, "restartUserInteractionAction() ....................................");
        if (mStopClickCount > 0) {
            userInteractionHandler.removeCallbacks(userInteractionRunnable);
            userInteractionHandler.postDelayed(userInteractionRunnable, USER_INTERACTION_TIMEOUT);
        }
    }

    private void stopUserInteractionAction() {
        Log.e(TAG, "stopUserInteractionAction() ....................................");
        if (mStopClickCount > 0) {
            userInteractionHandler.removeCallbacks(userInteractionRunnable);
        }
    }

    /**
     * The help line stays visible only when the ringer is silent and silent mode will not be
     * ignored; in every other case it is hidden. For example, a silent ringer with the setting on
     * but no Do Not Disturb access keeps the help shown.
     */
    private void updateHelpOnScreen() {
        AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        int ringerModeInt = audioManager.getRingerMode();
        String help = "";
        switch (ringerModeInt) {
            case AudioManager.RINGER_MODE_SILENT:
                help = "silent";
                boolean ignoreSilentFlag = L.Pref.getBoolean(mActivity, getString(R.string.pref3_ignoresilentflag), false);
                boolean ignoreSilentPermission = MainPermissionSilent.checkPermission(mActivity);
                ignoreSilentFlag = ignoreSilentFlag && ignoreSilentPermission;
                if (ignoreSilentFlag) {
                    help = "";
                }
                break;
            default:
                break;
        }

        TextView textViewHelp = findViewById(R.id.findPhoneTextViewHelp);
        if (!help.equals("")) {
            textViewHelp.setText(getString(R.string.help_ringer_mode_silent));
        } else {
            textViewHelp.setVisibility(View.GONE);
        }
    }
}
