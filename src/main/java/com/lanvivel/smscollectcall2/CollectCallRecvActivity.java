/*
 * Shows a full-screen incoming collect-call screen over the lock screen, plays a ringtone at no
 * less than a stored minimum volume, and runs a one-second timer whose ticks blink a message and
 * whose expiry closes the screen. The user slides right to call the number back, or slides left to
 * dismiss. Back, pause, destroy, a non-idle phone and timer events also close the screen. Every
 * exit goes through startFinishOnlyOnce, which stops the timer, ringtone and pause guard and calls
 * finish once. The static run flag is true from onCreate until that teardown starts.
 */
package com.lanvivel.smscollectcall2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvivel.smscollectcall2.lib.Lanvivel2PauseGuard;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Timer;

public class CollectCallRecvActivity extends AppCompatActivity {

    private static String TAG = "1#CollectCallRecvActivity";

    /**
     * Public and static, so other code can tell whether this screen is up; it is set in onCreate
     * and cleared in startFinishOnlyOnce.
     */
    public static boolean mRunFlag = false;

    /**
     * Set when the answer slide passes its threshold, just before the number is dialed back.
     */
    private boolean mLastCallStateFlag = false;
    private Lanvivel2PauseGuard mPauseGuard = new Lanvivel2PauseGuard();

    private Context mContext = this;
    private AppCompatActivity mActivity = this;

    private Lanvivel2Timer mTimer = new Lanvivel2Timer();
    private LanvivelNewRingtone mRingtone = null;
    private TextView mTextViewCallingNumber = null;
    private TextView mTextViewDisplayName = null;
    private TextView mTextViewMessage = null;
    private String mCallingNumber = "";
    private String mDisplayName = "";

    private ImageView mImageViewAnswer = null;
    private ImageView mImageViewCancel = null;
    private RelativeLayout mRelativeLayoutSlide = null;
    private float mStartX = 0;
    /**
     * Slide phase: 0 means no direction is chosen yet, 1 means the drag is tracking one icon, and
     * 2 means the threshold was crossed and the action taken. ACTION_UP resets the icons only
     * while this is below 2.
     */
    private int mStep = 0;
    private boolean mSelectAnswerFlag = false;
    /**
     * Drag length in pixels needed to trigger answer or dismiss; it is recomputed on every
     * ACTION_DOWN.
     */
    private int mDistance = 0;
    /**
     * The base margins are read from the layout once, so later drags offset from the original
     * position rather than from a margin that was already moved.
     */
    private boolean mImageViewPositionInitFlag = false;
    private int mImageViewAnswerMargin = 0;
    private int mImageViewCancelMargin = 0;

    /**
     * Guards the teardown so it runs once, and makes the touch listener ignore input after closing
     * has begun.
     */
    private boolean mFinishFlag = false;
    private final int MY_REASON_NONE = 0;
    private final int MY_REASON_USER_ACTION = 1;
    private final int MY_REASON_TIMER_EXPIRED = 2;
    private final int MY_REASON_STOP_BY_ERROR = 3;

    /**
     * Both reject lists keep the same index order, so the index the dialog returns maps to the
     * same meaning in either language.
     */
    private String [] mRejectMessageKor = {
            "지금 전화를 받을 수 없습니다. 나중에 연락주세요.",
            "운전 중이니 나중에 전화하겠습니다.",
            "회의 중이니 나중에 전화하겠습니다.",
            "수업 중이니, 나중에 전화하겠습니다."
    };
    private String [] mRejectMessageDef = {
            "Sorry, I am busy. Please call back later.",
            "I'm driving. I'll call you later.",
            "I'm in a meeting. I'll call you later.",
            "I'm in class now. I'll call you later."
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when the context passed in is not an Activity, for
     * example a receiver or service context.
     */
    static void start(Context context, String command, String callingNumber) {
        Log.e(TAG, "start():command=" + command + ", callingNumber=" + callingNumber);

        Intent intent = new Intent(context, CollectCallRecvActivity.class);
        intent.putExtra(Str.command, command);
        intent.putExtra(Str.callingNumber, callingNumber);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");

        String command = intent.getExtras().getString(Str.command);
        String calledNumber = intent.getExtras().getString(Str.calledNumber);
        String callingNumber = intent.getExtras().getString(Str.callingNumber);
        if(callingNumber == null) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Raised before any view setup, so other code sees the screen as running as soon as
        // creation starts.
        mRunFlag = true;

        Log.d(TAG, "onCreate");

        // 잠금화면 뚫고 계속하기.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // These flags keep the display on and wake it, so the ringing screen stays visible for the
        // whole ringing period.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Set main layout view
        setContentView(R.layout.activity_collectcallin);

        // Created here, played at the end of onCreate, and released by startFinishOnlyOnce.
        mRingtone = new LanvivelNewRingtone(mContext, Application.ID_COLLECT_CALL, null, TAG);

        mTextViewCallingNumber = findViewById(R.id.collectCallInTextViewCallerNumber);
        mTextViewDisplayName = findViewById(R.id.collectCallInTextViewCallerName);
        mTextViewMessage = findViewById(R.id.collectCallInTextViewMessage);
        mImageViewAnswer = findViewById(R.id.imageViewIncomingAnswer);
        mImageViewCancel = findViewById(R.id.imageViewIncomingCancel);
        mImageViewAnswer.bringToFront();
        mImageViewCancel.bringToFront();

        mRelativeLayoutSlide = findViewById(R.id.collectCallInRelativeLayoutSlide);
        // Touches go to the slide container, not to the icons; the icons move only through their
        // margins.
        mRelativeLayoutSlide.setOnTouchListener(mOnTouchListenerSlide);

        // The number put in by start(); it is shown on screen and is also the target for the call
        // back and the reject SMS.
        mCallingNumber = getIntent().getExtras().getString(Str.callingNumber);

        final TextView textViewReject = findViewById(R.id.collectCallInTextViewReject);

        String packageName = Telephony.Sms.getDefaultSmsPackage(mContext);
        if(packageName != null && !packageName.equalsIgnoreCase("")) {
            textViewReject.setVisibility(View.GONE);
        } else {
            textViewReject.setVisibility(View.GONE);
        }

        mTextViewCallingNumber.setText(mCallingNumber);
        mTextViewDisplayName.setText(mDisplayName);

        ImageView callerImageView = findViewById(R.id.collectCallInImageView);
        L.Util.adjustImageViewToDefaultDisplay(this, callerImageView, 1.0f, 1.0f);
        callerImageView.setScaleType(ImageView.ScaleType.CENTER);
        callerImageView.setImageResource(R.drawable.ic_person_11);

        // mHandler receives this timer's messages. Debug mode passes a fixed 30 in the slot where
        // other builds pass the configured ringing time.
        if(Application.isDebugMode(mContext) == true) {
            mTimer.start(mHandler, 1000, 30, true);
        } else {
            mTimer.start(mHandler, 1000, C.COLLECT_CALL_RINGING_TIME, true);
        }

        String ringtone = L.Pref.getString(mContext, getString(R.string.pref4_ringtone), null);
        int ringtoneType = L.Pref.getInt(mContext, getString(R.string.pref4_ringtonetype), -1);
        int allowed = L.Pref.getInt(mContext, getString(R.string.pref4_phonestate_default), Application.DEF_PHONESTATE_DEFAULT);
        boolean [] actionArray = Application.actionArray(allowed);
        AudioManager audioManager = (AudioManager) getSystemService(AppCompatActivity.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
        // The float division keeps the fraction that integer division would lose: a ring volume of
        // 5 out of 7 gives 71.4, which is stored as 71.
        int percentVolume = (int) ((float) currVolume / maxVolume * 100);
        // The minimum is stored as a string; a value that is not numeric makes parseInt throw.
        int alertvolumeminvalue = Integer.parseInt(L.Pref.getString(mContext, getString(R.string.pref4_alertvolumemin), Application.DEF_MIN_VOLUME));
        // 최소 볼륨보다 작지 않도록 함.
        percentVolume = percentVolume > alertvolumeminvalue ? percentVolume : alertvolumeminvalue;
        // The play volume is clamped to the stored minimum: with a minimum of 50 and a ring volume
        // of 3 out of 15, the computed 20 is raised to 50. The three action flags come from the
        // phone-state preference.
        mRingtone.play(percentVolume, 100, null, ringtone, ringtoneType, actionArray[0], actionArray[1], actionArray[2], false, 1000L);
    }

    private void controlRejectAndReminderTextView(final TextView textView) {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String [] messageArray = mRejectMessageDef;
                if(L.Util.localeEqualsKorea(mContext) == true) {
                    messageArray = mRejectMessageKor;
                }
                // A final copy is needed so the anonymous click listener can capture the chosen
                // array.
                final String [] finalRejectMessage = messageArray;

                new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.popup_title_reject_message))
                        .setIcon(R.drawable.ic_btn_message_line)
                        .setItems(messageArray, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The message is sent before the screen closes; which is the index
                                // into whichever list the dialog showed.
                                CollectCall.sendSmsMessage(mContext, mCallingNumber, finalRejectMessage[which]);
                                startFinishOnlyOnce(MY_REASON_USER_ACTION);
                            }
                        })
                        .setNegativeButton(R.string.dw_btn_cancel, null)
                        .show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.e(TAG, "keyCode=" + keyCode + " event=" + event);

        // Volume down silences the ringtone but leaves the screen and timer running, while back
        // closes the screen. Both keys still reach super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mRingtone.stop();
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            startFinishOnlyOnce(MY_REASON_USER_ACTION);
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Bound to the looper of the thread that builds the activity, so timer messages are handled on
     * that thread and can touch views.
     */
    Handler mHandler = new Handler(Looper.myLooper()){
        @Override
        public void handleMessage(Message msg) {
            // This check runs before the event type is looked at, so any timer message that
            // arrives while the phone is not idle closes the screen.
            if(L.Sys.isPhoneIdle(mContext) == false) {
                startFinishOnlyOnce(MY_REASON_STOP_BY_ERROR);
                return;
            }

            if(msg.what == mTimer.EVENT_TIMER_EXPIRED) {
                Log.e(TAG, "handleMessage(): timer expired !!!");
                startFinishOnlyOnce(MY_REASON_TIMER_EXPIRED);
            } else if(msg.what == mTimer.EVENT_TIMER_STOPPED) {
                Log.e(TAG, "handleMessage(): timer stopped !!!");
                startFinishOnlyOnce(MY_REASON_STOP_BY_ERROR);
            } else {
                // Other ticks toggle the message by parity, giving a blink. For
                // example, what=3 shows it and what=4 clears it.
                if(msg.what % 2 > 0 ) {
                    mTextViewMessage.setText(R.string.screen_incoming_collect_call);
                } else {
                    mTextViewMessage.setText("");
                }
            }
        }
    };

    View.OnTouchListener mOnTouchListenerSlide = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Once teardown has started, touches are consumed and ignored.
            if(mFinishFlag == true) return true;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:{
                    Log.d(TAG, "onTouchEvent(): ACTION_DOWN");
                    initImageViewLayout();
                    mStartX = event.getX();
                    // Two thirds of the gap between the icons. For example, a cancel left edge of
                    // 800 and an answer right edge of 200 give a 600 px gap and a 400 px
                    // threshold.
                    mDistance = (mImageViewCancel.getLeft() - mImageViewAnswer.getRight()) * 2 / 3;
                    mStep = 0;
                    break;
                }

                case MotionEvent.ACTION_MOVE:{
                    Log.d(TAG, "onTouchEvent(): ACTION_MOVE");
                    int distance = (int)(event.getX() - mStartX);
                    Log.e(TAG, "step=" + mStep + ", distance=" + distance);
                    if(mStep == 0) {
                        // A 10 px dead zone decides the direction: a move of +12 picks answer, a
                        // move of -12 picks dismiss, and +5 picks neither yet.
                        if(distance > 10) {
                            mSelectAnswerFlag = true;
                            ++mStep;
                        } else if(distance < -10) {
                            mSelectAnswerFlag = false;
                            ++mStep;
                        }
                    } else if(mStep == 1) {
                        if(mSelectAnswerFlag) {
                            // Dragging back past the start point is clamped to 0, so the icon
                            // never moves left of its base margin.
                            distance = distance >= 0 ? distance: 0;
                            if (distance > mDistance) {
                                L.Toast.show(mContext, getString(R.string.toast_start_call_to_caller), Toast.LENGTH_LONG, Gravity.CENTER);

                                mLastCallStateFlag = true;
                                // Moving to step 2 makes later moves in this gesture match no
                                // branch, and stops ACTION_UP from snapping the icons back.
                                ++mStep;
                                String sktFlag = getString(R.string.pref_sktflag);
                                String dialerPackage = L.Dialer.getDefaultCallPackageName(mContext, sktFlag);
                                // Dials the caller back through the default dialer package, looked
                                // up using the string resource passed in.
                                L.Phone.startCall(mContext, mCallingNumber, dialerPackage);
                                startFinishOnlyOnce(MY_REASON_USER_ACTION);
                                break;
                            }

                            changeImageViewAnswerLayout(distance);
                        } else {
                            // The dismiss drag is negative. Negating it widens the right margin,
                            // so a drag of -150 pushes the cancel icon 150 px further from the
                            // right edge.
                            distance = distance <= 0 ? distance: 0;
                            if(distance < -mDistance) {
                                ++mStep;
                                startFinishOnlyOnce(MY_REASON_USER_ACTION);
                                break;
                            }

                            changeImageViewCancelLayout(-distance);
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:{
                    Log.d(TAG, "onTouchEvent(): ACTION_UP");

                    // When the finger is released before the threshold, both icons return to their
                    // base margins.
                    if(mStep < 2) {
                        changeImageViewAnswerLayout(0);
                        changeImageViewCancelLayout(0);
                    }
                    break;
                }
            }

            // Returning true consumes ACTION_DOWN, which is needed for the later MOVE and UP
            // events of the gesture to arrive here.
            return true;
        }
    };

    private void initImageViewLayout() {
        // The margins are captured only on the first touch, because every later drag rewrites
        // them.
        if(mImageViewPositionInitFlag == false) {
            mImageViewPositionInitFlag = true;
            mImageViewAnswerMargin = ((RelativeLayout.LayoutParams)mImageViewAnswer.getLayoutParams()).leftMargin;
            mImageViewCancelMargin = ((RelativeLayout.LayoutParams)mImageViewCancel.getLayoutParams()).rightMargin;
        }
    }

    private void changeImageViewAnswerLayout(int marginAdd) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mImageViewAnswer.getLayoutParams();
        // The new margin is the base plus the offset, not a running total, so each move sets an
        // absolute position.
        lp.leftMargin = mImageViewAnswerMargin + marginAdd;
        mImageViewAnswer.setLayoutParams(lp);
    }

    private void changeImageViewCancelLayout(int marginAdd) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mImageViewCancel.getLayoutParams();
        lp.rightMargin = mImageViewCancelMargin + marginAdd;
        mImageViewCancel.setLayoutParams(lp);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() ...");
        mPauseGuard.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause() ...");
        // A return of 0 closes the screen at once. Otherwise closing is left to the runnable
        // handed to the guard along with 2000 ms.
        if(mPauseGuard.onPause(mActivity, new Runnable() {
            @Override
            public void run() {
                startFinishOnlyOnce(MY_REASON_USER_ACTION);
            }
        }, 2000L) == 0) {
            startFinishOnlyOnce(MY_REASON_USER_ACTION);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy() ...");
        // This covers destruction without an earlier close. After any earlier close, the flag
        // makes the call do nothing.
        startFinishOnlyOnce(MY_REASON_STOP_BY_ERROR);
    }

    /**
     * The flag makes repeated calls no-ops. The timer is stopped before finish so that no further
     * handler messages act on a closing screen.
     */
    private void startFinishOnlyOnce(int myReason) {
        if(mFinishFlag == true) return;
        mFinishFlag = true;

        Log.e(TAG, "startFinishOnlyOnce() ...");

        mRunFlag = false;
        mTimer.stop();
        mRingtone.destroy();

        mPauseGuard.stop();

        finish();
    }
}
