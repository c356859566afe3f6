/*
 * Runs one settings and collect-call screen with two panels: an answering side holding the service
 * flag, alert types, minimum alert volume and ringtone rows, and a calling side holding my number,
 * its generated code and the called number. onCreate stores first-run defaults, wires each
 * settings row to a dialog that writes default SharedPreferences and refreshes its own view, stops
 * the missed-call and screen services, and then starts the permission check. Initialization that
 * needs permissions (initializeLastTime) runs from the permission callback. Results from the
 * ringtone picker, the contact picker and the permission screens arrive in onActivityResult. The
 * field mResumeRunnable lets a service-flag edit finish after the user comes back from the
 * notification-access screen. controlScreen switches panels on title taps and horizontal swipes
 * and saves the chosen panel.
 */
package com.lanvivel.smscollectcall2;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvivel.smscollectcall2.lib.Lanvivel2RingtoneManager;

import java.util.Locale;

/**
 * Most handlers here are anonymous listeners that capture final row ids and views from their setup
 * method, so each settings row keeps its own preference key and display view.
 */
public class Main4Activity extends AppCompatActivity {
    /**
     * Set true in onResume and false in onPause; being static, it is shared by every instance and
     * can be read without one.
     */
    static boolean mResumeFlag;
    private final String TAG = "Main4Activity";
    /**
     * mActivity and mThis both point at this activity, so anonymous listeners can pass it to
     * helpers without writing Main4Activity.this.
     */
    private AppCompatActivity mActivity = this;
    private Context mThis = this;

    private SharedPreferences mPrefs = null;

    private LinearLayout mLayoutDebug = null;

    /**
     * Deferred work armed by the service-flag edit button when notification access is missing;
     * onResume runs it once and then clears it.
     */
    private Runnable mResumeRunnable = null;

    /**
     * Resource id of the settings row that is currently highlighted, or 0 when none is;
     * selectedTableRow and unselectedTableRow keep at most one row highlighted.
     */
    private int mSelectedTableRowId = 0;

    private TextView mTextViewMyPhoneNumber = null;
    private TextView mTextViewCode = null;
    private TextView mTextViewCalledNumber = null;
    private TextView mTextViewCalledName = null;

    /**
     * Panel shown by controlScreen: 1 is the answering panel and any other value is the calling
     * panel; it is saved under prefCollectCallScreenIndex.
     */
    private int mScreenIndex = 0;

    /**
     * Ringtone type chosen in the type dialog just before the picker opens; it stays -1 until a
     * choice is made, and onActivityResult stores it along with the picked URI.
     */
    private int mSavedRingtoneType = -1;

    private MyAdView mMyAdView = null;

    /**
     * X position of the last ACTION_DOWN on the scroll view; ACTION_UP compares against it to
     * detect a horizontal swipe.
     */
    private float mTouchX = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity; it is
     * used only to delay the toast shown after an SMS is sent.
     */
    private Handler mHandlerToast = new Handler();

    /**
     * Continues startup only through the callback below, so initializeLastTime never runs before a
     * permission result arrives.
     */
    private MainPermission mMainPermission = new MainPermission(this) {
        @Override
        public void onResultMainPermission(int eventID, int requestID, boolean granted) {
            // Only REQUEST_ID_DEFAULT is acted on. PERMISSION_ALREADY_GRANTED always continues
            // startup. PERMISSION_REQUEST_RESULT continues only when granted, and otherwise shows a
            // toast asking for all permissions.
            if (requestID != MainPermission.REQUEST_ID_DEFAULT) {
                return;
            }

            if (eventID == MainPermission.PERMISSION_ALREADY_GRANTED) {
                initializeLastTime();
            } else if (eventID == MainPermission.PERMISSION_REQUEST_RESULT) {
                if (granted) {
                    initializeLastTime();
                } else {
                    L.Toast.show(mThis, getString(R.string.toast_permission_all_allowed), Toast.LENGTH_LONG, Gravity.CENTER);
                }
            }
        }
    };

    /**
     * Loaded from R.array.alerttype in onCreate; the dialog indexes 0, 1 and 2 are mapped to the
     * melody, vibrate and flash bits, so the array order must follow that mapping.
     */
    String[] mAlertTypeItemTitle = null;

    /**
     * Index 0 means false and index 1 means true; setBooleanEventListener converts the chosen item
     * with item == 1, so this order matters.
     */
    String[] mBooleanItemTitle = { "OFF", "ON" };

    /**
     * Plays the volume preview; it is stopped on the volume dialog's OK and cancel, and in
     * onPause.
     */
    private Lanvivel2RingtoneManager mRingtoneManager = null;

    /**
     * Handles an event extra on an intent delivered to a running instance; a missing extra is
     * ignored.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        Log.d("Main4Activity", "onNewIntent() ...");

        String event = intent.getStringExtra(Str.event);
        if (event == null) {
            return;
        }

        // Repeats the same service shutdown that onCreate performs, so a stop request has the same
        // effect on an existing screen.
        if (event.equals(Str.stop)) {
            RobotService.missedCallService(mThis, Str.stop, 0, 0, 0, 0, 0, TAG);

            // C.BIG_CHANGE_FLAG picks which screen-watching service is stopped; onCreate makes the
            // same choice.
            if (C.BIG_CHANGE_FLAG) {
                RobotService.control(mThis, Str.NotificationScreenService, Str.stop, "", false);
            } else {
                RobotService.control(mThis, Str.ScreenEventService, Str.stop, "", false);
            }
        } else if (event.equals(Str.updateServiceFlag)) {
            // Only the flag text is refreshed here; the panel title's ON/OFF suffix changes only
            // when controlScreen runs again.
            updateServiceFlag();
            // Service Flag를 변경하도록 한다.
            selectedTableRow(R.id.main4TableRowServiceFlag);
        }
    }

    /**
     * Turns horizontal swipes on the scroll view into panel switches: a move right of more than
     * thresh shows panel 1, and a move left of more than thresh shows panel 2.
     */
    private void setLeftRightScrollEvent() {
        ScrollView scroll = findViewById(R.id.main4ScrollView);
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only DOWN and UP are handled, so intermediate moves do not matter; only
                        // the net horizontal distance counts.
                        mTouchX = event.getX();
                        break;

                    case MotionEvent.ACTION_UP:
                        float touchX = event.getX();

                        // thresh is L.Util.dp2px(mThis, 50); if it comes out as 150, a lift at
                        // x=300 after a press at x=100 gives change 200 and selects panel 1, while
                        // 100 after 300 gives -200 and selects panel 2.
                        float thresh = L.Util.dp2px(mThis, 50);

                        float change = touchX - mTouchX;

                        if (change > thresh) {
                            controlScreen(1);
                        } else if (change < -thresh) {
                            controlScreen(2);
                        }

                        break;
                }

                // Returning false leaves the event unconsumed, so the ScrollView still gets it and
                // keeps its normal vertical scrolling.
                return false;
            }
        });
    }

    /**
     * The order matters: views and preferences are prepared first, the row listeners then read
     * preferences that may have just been defaulted, and the permission check comes last, because
     * its callback touches views set up above.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() ...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main4);
        // 통화에 관한 부분에서 Status를 보여주게 됨
        if (!L.isMissedCallAlertPlus(mActivity)) {
            // The status area is shown only when L.isMissedCallAlertPlus returns true for this
            // activity.
            LinearLayout linearLayoutStatus = findViewById(R.id.main4LinearLayoutStatus);
            linearLayoutStatus.setVisibility(View.GONE);
        }

        // 좌우로 넘기는 기능
        setLeftRightScrollEvent();

        // onMyAdOpened is left empty; the ad view's lifecycle follows this activity through create
        // here and resume, pause and destroy further down.
        mMyAdView = new MyAdView(mActivity) {
            @Override
            public void onMyAdOpened() {
            }
        };
        mMyAdView.create();

        mTextViewMyPhoneNumber = findViewById(R.id.main4TextViewMyNumber);
        mTextViewCode = findViewById(R.id.main4TextViewCode);
        mTextViewCalledName = findViewById(R.id.main4TextViewCalledName);
        mTextViewCalledNumber = findViewById(R.id.main4TextViewCalledNumber);

        // Both called-party views start empty; onResume fills them from preferences.
        mTextViewCalledName.setText("");
        mTextViewCalledNumber.setText("");

        // The volume preview uses this; it is created before setVolumeEventListener wires the seek
        // bar that plays through it.
        mRingtoneManager = new Lanvivel2RingtoneManager(mThis);

        // Loaded before setEnumMultiEventListener below, which receives this array as its dialog
        // titles.
        mAlertTypeItemTitle = getResources().getStringArray(R.array.alerttype);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mThis);

        // 자동 환경설정
        if (! mPrefs.contains(getString(R.string.pref4_serviceflag))) {
            // The service-flag key serves as the marker for the whole group, so these defaults are
            // written only on a first run and never overwrite existing settings. They must be
            // written before the listeners below read the same keys, or the rows would show
            // fallback values. The volume is stored as the string "70", the same format the volume
            // seek bar writes.
            L.Pref.putBoolean(mThis, getString(R.string.pref4_serviceflag), true);
            L.Pref.putString(mThis, getString(R.string.pref4_alertvolumemin), "70");
            L.Pref.putInt(mThis, getString(R.string.pref4_ringtonetype), RingtoneManager.TYPE_RINGTONE);
            L.Pref.putInt(mThis, getString(R.string.pref4_phonestate_default), Application.DEF_PHONESTATE_DEFAULT);
        }

        mLayoutDebug = findViewById(R.id.main4LayoutDebug);

        // Service Flag
        setBooleanEventListener(R.string.pref4_serviceflag, R.string.pref_serviceflag_title, R.string.pref_serviceflag_summary, R.id.main4TextViewServiceFlagValue,
                R.id.main4ImageViewServiceFlagEdit, R.id.main4ImageViewServiceFlagHelp, R.id.main4TableRowServiceFlag);

        // 전화 기본
        setEnumMultiEventListener(R.string.pref4_phonestate_default, Application.DEF_PHONESTATE_DEFAULT, R.string.pref_phonestate_default_title, R.string.pref_phonestate_default_summary_basic,
                new int[] {R.id.main4ImageViewPhoneStateDefaultRingtone, R.id.main4ImageViewPhoneStateDefaultVibration, R.id.main4ImageViewPhoneStateDefaultFlash},
                R.id.main4ImageViewPhoneStateDefaultEdit, R.id.main4ImageViewPhoneStateDefaultHelp, mAlertTypeItemTitle,
                R.id.main4TableRowPhoneStateDefault);

        // 경보 최소 볼륨
        setVolumeEventListener(R.string.pref4_alertvolumemin, R.string.pref_alertvolumemin_title, R.string.pref_alertvolumemin_summary,
                R.id.main4TextViewAlertVolumeMinValue, R.id.main4ImageViewAlertVolumeMinEdit, R.id.main4ImageViewAlertVolumeMinHelp,
                R.array.alertvolumemin, R.array.alertvolumemin_value,
                R.id.main4TableRowAlertVolumeMin, Application.DEF_MIN_VOLUME, true);

        // 벨소리 설정
        setRingtoneEventListener(R.string.pref4_ringtone, R.string.pref_ringtone_title, R.string.pref_ringtone_summary, R.id.main4TextViewRingtoneSelectedTitle,
                R.id.main4ImageViewRingtoneEdit, R.id.main4ImageViewRingtoneHelp, R.id.main4TableRowRingtone);

        // Test Call
        Button buttonTestCall = findViewById(R.id.main4ButtonTestCall);
        buttonTestCall.setText("InitTrc");
        buttonTestCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the receive screen with the incoming event and a fixed number.
                CollectCallRecvActivity.start(mThis, Str.incoming, "01012345678");
            }
        });

        // Test Sms
        Button buttonTestSms = findViewById(R.id.main4ButtonTestSms);
        buttonTestSms.setText("PopUp");
        buttonTestSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands control to FindPhoneActivity using this activity.
                FindPhoneActivity.control(mActivity);
            }
        });

        // Test Mms
        Button buttonTestMms = findViewById(R.id.main4ButtonTestMms);
        buttonTestMms.setText("InXms");
        buttonTestMms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Button buttonTestSmsX = findViewById(R.id.main4ButtonTestSmsX);
        buttonTestSmsX.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Stops the missed-call service and the screen service on each creation, using the same
        // C.BIG_CHANGE_FLAG choice as onNewIntent.
        RobotService.missedCallService(mThis, Str.stop, 0, 0, 0, 0, 0, TAG);
        if (C.BIG_CHANGE_FLAG) {
            RobotService.control(mThis, Str.NotificationScreenService, Str.stop, "", false);
        } else {
            RobotService.control(mThis, Str.ScreenEventService, Str.stop, "", false);
        }

        ImageButton imageButtonCall = findViewById(R.id.main4ImageButtonCall);
        // Sends the code message to the called number. Both values are read from the views rather
        // than from preferences, and each empty value stops the send with its own toast.
        imageButtonCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textViewCalledNumber = findViewById(R.id.main4TextViewCalledNumber);
                String calledNumber = textViewCalledNumber.getText().toString();
                // The number is normalized with L.PhoneLookup.getPurePhoneNumber before the empty
                // check, so input that normalizes to nothing counts as missing.
                calledNumber = L.PhoneLookup.getPurePhoneNumber(calledNumber, false, false);
                if (calledNumber.equalsIgnoreCase("")) {
                    L.Toast.show(mThis, getString(R.string.toast_input_called_number), Toast.LENGTH_SHORT, Gravity.CENTER);

                    return;
                }

                TextView textViewCode = findViewById(R.id.main4TextViewCode);
                String code = textViewCode.getText().toString();
                // The code view holds text only when my number is stored (see
                // updateMyPhoneNumberOnScreen), so an empty code here means my number is missing
                // and the toast asks for it.
                if (code.equalsIgnoreCase("")) {
                    L.Toast.show(mThis, getString(R.string.toast_input_my_number), Toast.LENGTH_SHORT, Gravity.CENTER);

                    return;
                }

                // CollectCall.code2Msg builds the message text from the code; the copy button
                // builds its clipboard text the same way.
                String codeMsg = CollectCall.code2Msg(mThis, code);

                // 메세지 전송 안내 메세지
                mHandlerToast.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        L.Toast.show(mThis, getString(R.string.toast_send_sms), Toast.LENGTH_LONG, Gravity.CENTER);
                    }
                }, 1000);

                CollectCall.sendSmsMessage(mThis, calledNumber, codeMsg);
            }
        });

        // HELP
        setHelpListener(R.string.screen_title_call, R.string.screen_title_call_help, R.id.main4ImageViewCallHelp);

        // 나의 전화 번호
        ImageView imageButtonMyNumberEdit = findViewById(R.id.main4ImageViewMyNumberEdit);
        // Opens a phone-input dialog that starts empty instead of showing the stored number. OK
        // stores the normalized input, and cancel changes nothing.
        imageButtonMyNumberEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout inputText = (LinearLayout) inflater.inflate(R.layout.dialog_input_text, null);

                final EditText userInput = inputText.findViewById(R.id.dialogInputTextEditTextUserInput);
                userInput.setInputType(InputType.TYPE_CLASS_PHONE);

                userInput.setText("");

                new AlertDialog.Builder(mThis)
                        .setTitle(getString(R.string.screen_title_my_number))
                        .setIcon(R.drawable.ic_btn_edit_no_trim)
                        .setView(inputText)
                        .setNegativeButton(R.string.dw_btn_cancel, null)
                        .setPositiveButton(R.string.dw_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String userInputText = userInput.getText().toString();

                                userInputText = L.PhoneLookup.getPurePhoneNumber(userInputText, false, false);

                                // Storing an empty result clears my number, and the refresh that
                                // follows then clears the code as well.
                                L.Pref.putString(mActivity, Str.prefCollectCallMyPhoneNumber, userInputText);

                                updateMyPhoneNumberOnScreen();
                            }
                        }).show();
            }
        });

        // HELP
        setHelpListener(R.string.screen_title_my_number, R.string.screen_title_my_number_help, R.id.main4ImageViewMyNumberHelp);

        // 상대방 전화번호: 수동 전화번호 편집
        ImageView imageViewCalledNumberEdit = findViewById(R.id.main4ImageViewCalledNumberEdit);
        // Same dialog as for my number, but it saves the called number and clears the called name.
        imageViewCalledNumberEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout inputText = (LinearLayout) inflater.inflate(R.layout.dialog_input_text, null);

                final EditText userInput = inputText.findViewById(R.id.dialogInputTextEditTextUserInput);
                userInput.setInputType(InputType.TYPE_CLASS_PHONE);

                userInput.setText("");

                new AlertDialog.Builder(mThis)
                        .setTitle(getString(R.string.screen_title_called_number))
                        .setIcon(R.drawable.ic_btn_edit_no_trim)
                        .setView(inputText)
                        .setNegativeButton(R.string.dw_btn_cancel, null)
                        .setPositiveButton(R.string.dw_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String userInputText = userInput.getText().toString();

                                userInputText = L.PhoneLookup.getPurePhoneNumber(userInputText, false, false);

                                L.Pref.putString(mActivity, Str.prefCollectCallCalledNumber, userInputText);
                                // The name is cleared because a typed number has no contact behind
                                // it; otherwise a name picked earlier would stay next to the new
                                // number.
                                L.Pref.putString(mActivity, Str.prefCollectCallCalledName, "");

                                updateCalledNumberOnScreen();
                            }
                        }).show();
            }
        });

        // HELP
        setHelpListener(R.string.screen_title_called_number, R.string.screen_title_called_number_help, R.id.main4ImageViewCalledNumberHelp);

        // 상대방 전화번호: 전화번호부 연동
        ImageView imageViewCalledNumberPhonebook = findViewById(R.id.main4ImageViewCalledNumberPhonebook);
        imageViewCalledNumberPhonebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen contact comes back in onActivityResult under REQ_CODE_PHONEBOOK.
                L.Util.startActivityForResultContacts(mActivity, Application.REQ_CODE_PHONEBOOK);
            }
        });

        // HELP
        setHelpListener(R.string.screen_title_called_number, R.string.screen_title_called_number_phonebook_help, R.id.main4ImageViewCalledNumberPhonebookHelp);

        // 코드 복사
        ImageView imageViewCodeCopy = findViewById(R.id.main4ImageViewCodeCopy);
        // Copies the same message the call button sends to the clipboard under the label
        // "codeMsg", and does nothing when there is no code.
        imageViewCodeCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textViewCode = findViewById(R.id.main4TextViewCode);
                String code = textViewCode.getText().toString();
                if (code.equalsIgnoreCase("")) {
                    return;
                }

                String codeMsg = CollectCall.code2Msg(mThis, code);

                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("codeMsg", codeMsg);
                clipboard.setPrimaryClip(clip);

                L.Toast.show(mThis, getString(R.string.toast_code_copy_to_clipboard), Toast.LENGTH_SHORT, Gravity.CENTER);
            }
        });

        // HELP
        setHelpListener(R.string.screen_title_code, R.string.screen_title_code_help, R.id.main4ImageViewCodeCopyHelp);

        // REFRESH Screen
        controlScreen(0);

        // 최초 Permission Check
        mMainPermission.check(MainPermission.REQUEST_ID_DEFAULT);
    }

    /**
     * Runs only from the permission callback. It fills in a missing ringtone URI, shows the
     * ringtone name, and then walks the permission chain: the overlay permission when
     * C.TOPVIEW_USE_FLAG is set, then notification access.
     */
    private void initializeLastTime() {
        String uri = L.Pref.getString(mThis, getString(R.string.pref4_ringtone), "");
        if (uri.equals("")) {
            // With no stored URI, it takes the system's default ringtone URI from L.Sys; when that
            // is null the empty string is stored again.
            Uri tempUri = L.Sys.getRingtoneUri(mThis, RingtoneManager.TYPE_RINGTONE);
            if (tempUri != null)
                uri = tempUri.toString();

            L.Pref.putString(mThis, getString(R.string.pref4_ringtone), uri);
        }

        TextView textViewRingtoneSelectedTitle = findViewById(R.id.main4TextViewRingtoneSelectedTitle);

        String ringtoneName = Application.displayRingtoneName(mActivity, uri);
        textViewRingtoneSelectedTitle.setText(ringtoneName);

        // Starting at true means that when C.TOPVIEW_USE_FLAG is off, the overlay step is skipped
        // and only notification access is checked.
        boolean checkTopViewUse = true;
        if (C.TOPVIEW_USE_FLAG) {
            checkTopViewUse = MissedCallTopView.checkPermission(mActivity);
        }
        // If the overlay check fails, notification access is not requested here; the overlay case
        // in onActivityResult picks the chain up again.
        if (checkTopViewUse) {
            boolean checkNotificationUse = NotificationMonitorService.checkPermission(mActivity);
            if (!checkNotificationUse) {
                NotificationMonitorService.startPermission(mActivity, 3, 0);
            }
        }
    }

    /**
     * Shows the stored number and the code that CollectCall.genCode derives from it. An empty
     * number yields an empty code, and the call and copy buttons check for that empty code.
     */
    private void updateMyPhoneNumberOnScreen() {
        String myPhoneNumber = L.Pref.getString(mActivity, Str.prefCollectCallMyPhoneNumber, "");
        String code = "";

        if (! myPhoneNumber.equalsIgnoreCase("")) {
            code = CollectCall.genCode(mActivity, myPhoneNumber);
        }

        mTextViewMyPhoneNumber.setText(myPhoneNumber);
        mTextViewCode.setText(code);
    }

    /**
     * With no stored called number the views are cleared, so the call button finds no number.
     */
    private void updateCalledNumberOnScreen() {
        // Both values come from preferences, so a typed number and a contact pick are displayed
        // the same way.
        String calledNumber = L.Pref.getString(mActivity, Str.prefCollectCallCalledNumber, "");
        String calledName = L.Pref.getString(mActivity, Str.prefCollectCallCalledName, "");

        mTextViewCalledNumber.setText(calledNumber);
        mTextViewCalledName.setText(calledName);
    }

    /**
     * Forwards results to mMainPermission, which calls onResultMainPermission above.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mMainPermission.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void updateServiceFlag() {
        // A missing key reads as false, so the row shows OFF until the flag is stored.
        boolean flag = mPrefs.getBoolean(getString(R.string.pref4_serviceflag), false);
        String onOff = Str.getOnOff(flag);

        TextView textViewServiceFlagValue = findViewById(R.id.main4TextViewServiceFlagValue);
        textViewServiceFlagValue.setText(onOff);
    }

    // 설정 Help버튼에 대한 Listener 설정 (인자: 정보제목, 도움말 텍스트, 버튼 id)
    private void setHelpListener(final int preferenceTitleId, final int preferenceSummaryId, final int helpButtonId) {
        ImageView imageViewHelp = findViewById(helpButtonId);
        imageViewHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogHelp(preferenceTitleId, preferenceSummaryId);
            }
        });
    }

    // 설정 Boolean버튼에 대한 Listener 설정
    private void setBooleanEventListener(final int preferenceId, final int preferenceTitleId,
                                         final int preferenceSummaryId, final int textViewBooleanValueId,
                                         final int editButtonId, final int helpButtonId, final int tableRowId) {
        boolean flag = mPrefs.getBoolean(getString(preferenceId), false);
        String onOff = Str.getOnOff(flag);

        final TextView textView = findViewById(textViewBooleanValueId);
        textView.setText(onOff);

        ImageView imageViewEdit = findViewById(editButtonId);
        imageViewEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                // Service Flag에 대한 경우 즉시 처리를 하지 않고 Permission처리를 한다.
                if (preferenceId == R.string.pref4_serviceflag) {
                    boolean serviceFlagUse = true;
                    boolean checkNotificationUse = NotificationMonitorService.checkPermission(mActivity);

                    if (!checkNotificationUse) {
                        NotificationMonitorService.startPermission(mActivity, 3, 0);

                        serviceFlagUse = false;
                    }

                    if (!serviceFlagUse) {
                        // Resume 이후에 처리될 코드
                        mResumeRunnable = new Runnable() {
                            @Override
                            public void run() {
                                boolean checkNotificationUse = NotificationMonitorService.checkPermission(mActivity);
                                if (checkNotificationUse) {
                                    L.Pref.putBoolean(mThis, getString(preferenceId), true);

                                    String value = Str.getOnOff(true);

                                    textView.setText(value);
                                    controlScreen(mScreenIndex);
                                }
                            }
                        };

                        return;
                    }
                }

                boolean flag = mPrefs.getBoolean(getString(preferenceId), false);
                // true maps to index 1 and false to index 0, which match the order of
                // mBooleanItemTitle.
                int index = flag ? 1 : 0;

                new AlertDialog.Builder(mThis)
                        .setTitle(preferenceTitleId)
                        .setIcon(R.drawable.ic_btn_edit_no_trim)
                        .setSingleChoiceItems(mBooleanItemTitle, index, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                boolean flag = item == 1;

                                // Saved on each selection, not on OK, so closing with back still
                                // keeps the last tap.
                                L.Pref.putBoolean(mThis, getString(preferenceId), flag);

                                String onOff = Str.getOnOff(flag);
                                textView.setText(onOff);

                                // Service Flag를 변경하면 Screen Control을 한다.
                                if (preferenceId == R.string.pref4_serviceflag) {
                                    controlScreen(mScreenIndex);
                                }
                            }
                        })
                        .setPositiveButton(R.string.dw_btn_ok, null)
                        .show();
            }
        });

        ImageView imageViewHelp = findViewById(helpButtonId);
        imageViewHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                showDialogHelp(preferenceTitleId, preferenceSummaryId);
            }
        });
    }

    // 설정 Enum버튼에 대한 Listener 설정
    private void setEnumEventListener(final int preferenceId, final int preferenceTitleId,
                                      final int preferenceSummaryId, final int textViewEnumValueId,
                                      final int editButtonId, final int helpButtonId,
                                      final String[] itemTitle, final int arrayValueId, final int tableRowId) {
        int index = L.String.getIndexOfStringArray(mThis, preferenceId, arrayValueId, "0");
        final TextView textView = findViewById(textViewEnumValueId);
        textView.setText(itemTitle[index]);

        ImageView imageViewEdit = findViewById(editButtonId);
        imageViewEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                int index = L.String.getIndexOfStringArray(mThis, preferenceId, arrayValueId, "0");

                new AlertDialog.Builder(mThis)
                        .setTitle(preferenceTitleId)
                        .setIcon(R.drawable.ic_btn_edit_no_trim)
                        .setSingleChoiceItems(itemTitle, index, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {

                                SharedPreferences.Editor editor = mPrefs.edit();

                                // The value written is the entry of the value array at the chosen
                                // position, not the title shown; commit writes it synchronously
                                // before the row text changes.
                                String value = L.String.getValueFromStringArray(mThis, arrayValueId, item);
                                editor.putString(getString(preferenceId), value);
                                editor.commit();

                                textView.setText(itemTitle[item]);
                            }
                        })
                        .setPositiveButton(R.string.dw_btn_ok, null)
                        .show();
            }
        });

        ImageView imageViewHelp = findViewById(helpButtonId);
        imageViewHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                showDialogHelp(preferenceTitleId, preferenceSummaryId);
            }
        });
    }

    // 설정 ENum MultiEvent버튼에 대한 Listener 설정
    private void setEnumMultiEventListener(final int preferenceId, final int defaultValue,
                                           final int preferenceTitleId, final int preferenceSummaryId,
                                           final int[] viewItemIds, final int editButtonId,
                                           final int helpButtonId, final String[] itemTitle, final int tableRowId) {
        // The checked array is built once here and given to the dialog as its starting state.
        final boolean[] itemChecked = Application.actionArray(L.Pref.getInt(mThis, getString(preferenceId), defaultValue));

        Application.setActionIcon(mActivity, viewItemIds, itemChecked);

        ImageView imageViewEdit = findViewById(editButtonId);
        imageViewEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                new AlertDialog.Builder(mThis)
                        .setTitle(preferenceTitleId)
                        .setIcon(R.drawable.ic_btn_edit_no_trim)
                        .setMultiChoiceItems(itemTitle, itemChecked, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int index, boolean isChecked) {
                                // Each click rereads the stored mask instead of relying on the
                                // dialog's array and changes only the clicked entry. For example,
                                // with melody and vibrate stored, unchecking vibrate gives
                                // {true,false,false}, so the stored value becomes just the melody
                                // bit.
                                boolean[] b = Application.actionArray(L.Pref.getInt(mThis, getString(preferenceId), defaultValue));
                                b[index] = isChecked;

                                // The mask is rebuilt from the three entries only, so any other
                                // bits in the stored value are not carried over.
                                int flag = 0;
                                if (b[0]) flag |= Application.DEF_PHONESTATE_BIT_MELODY;
                                if (b[1]) flag |= Application.DEF_PHONESTATE_BIT_VIBRATE;
                                if (b[2]) flag |= Application.DEF_PHONESTATE_BIT_FLASH;

                                L.Pref.putInt(mThis, getString(preferenceId), flag);

                                // The icons are redrawn from the mask that was actually stored, so
                                // they always match the preference.
                                b = Application.actionArray(flag);

                                Application.setActionIcon(mActivity, viewItemIds, b);
                            }
                        })
                        .setPositiveButton(R.string.dw_btn_ok, null)
                        .show();
            }
        });

        ImageView imageViewHelp = findViewById(helpButtonId);
        imageViewHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                showDialogHelp(preferenceTitleId, preferenceSummaryId);
            }
        });
    }

    // 설정 볼륨버튼에 대한 Listener 설정
    private void setVolumeEventListener(final int preferenceId, final int preferenceTitleId,
                                        final int preferenceSummaryId, final int textViewVolumeId,
                                        final int editButtonId, final int helpButtonId,
                                        final int itemsArrayId, final int valueArrayId, final int tableRowId,
                                        final String defaultValue, final boolean baseZero) {

        final String[] itemTitle = getResources().getStringArray(itemsArrayId);

        int index = L.String.getIndexOfStringArray(mThis, preferenceId, valueArrayId, defaultValue);
        final TextView textView = findViewById(textViewVolumeId);
        textView.setText(itemTitle[index]);

        // Edit Button 설정
        ImageView imageViewEdit = findViewById(editButtonId);
        imageViewEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                // Volume은 Silent일 경우에는 처리하지 않도록 한다.
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode();

                // In silent mode a preview would make no sound, so the dialog is not opened and a
                // toast explains why.
                if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                    L.Toast.show(mThis, getString(R.string.toast_silent_mode_not_work), Toast.LENGTH_SHORT, Gravity.CENTER);
                    return;
                }

                int index = L.String.getIndexOfStringArray(mThis, preferenceId, valueArrayId, defaultValue);

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout layoutVolume = (LinearLayout) inflater.inflate(R.layout.dialog_volume, null);

                final TextView textViewVolume = layoutVolume.findViewById(R.id.dialogVolumeText);
                textViewVolume.setText(itemTitle[index]);

                SeekBar seekBar = layoutVolume.findViewById(R.id.dialogVolumeSeekBar);
                // The maximum is length - 1, so positions 0..length-1 index itemTitle directly.
                seekBar.setMax(itemTitle.length - 1);
                seekBar.setProgress(index);

                // SeekBar 변경 시 볼륨 저장 및 미리듣기
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        textViewVolume.setText(itemTitle[progress]);
                        textView.setText(itemTitle[progress]);

                        // With baseZero, position 7 stores "70"; without it, position 7 stores
                        // "80". The number is computed here and not read from valueArrayId, so
                        // that array must hold these same numbers for the next lookup to land on
                        // the same position.
                        int volume = (progress + 1) * 10;
                        if (baseZero) {
                            volume = progress * 10;
                        }
                        L.Pref.putString(mThis, getString(preferenceId), Integer.toString(volume));

                        String uri = L.Pref.getString(mThis, getString(R.string.pref4_ringtone), null);
                        int ringtoneType = L.Pref.getInt(mThis, getString(R.string.pref4_ringtonetype), -1);

                        // A notification sound is restarted at each step so every level is heard;
                        // a ringtone is started once and after that only has its volume changed.
                        if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
                            if (mRingtoneManager.isPlaying(mThis)) {
                                mRingtoneManager.stop(mThis, false);
                            }

                            mRingtoneManager.play(mThis, volume, uri);
                        } else {
                            if (!mRingtoneManager.isPlaying(mThis)) {
                                mRingtoneManager.play(mThis, volume, uri);
                            } else {
                                mRingtoneManager.setVolume(mThis, volume);
                            }
                        }
                    }

                    @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                AlertDialog.Builder alert = new AlertDialog.Builder(mThis);

                alert.setTitle(preferenceTitleId);
                alert.setIcon(R.drawable.ic_btn_edit_no_trim);
                alert.setView(layoutVolume);
                // OK and cancel both stop the preview; cancel covers back and taps outside the
                // dialog.
                alert.setPositiveButton(R.string.dw_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mRingtoneManager.stop(mThis, true);
                    }
                });

                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        mRingtoneManager.stop(mThis, true);
                    }
                });

                alert.show();
            }
        });

        ImageView imageViewHelp = findViewById(helpButtonId);
        imageViewHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                showDialogHelp(preferenceTitleId, preferenceSummaryId);
            }
        });
    }

    // 설정 벨소리버튼에 대한 Listener 설정
    private void setRingtoneEventListener(final int preferenceId, final int preferenceTitleId,
                                          final int preferenceSummaryId, final int textViewSelectedTitleId,
                                          final int editButtonId, final int helpButtonId, final int tableRowId) {
        // 문자열 초기값을 얻음
        String uri = L.Pref.getString(mThis, getString(preferenceId), "");
        Ringtone ringtone = RingtoneManager.getRingtone(mThis, Uri.parse(uri));

        // Ringtone이 없을 경우 저장된 종류의 기본 벨소리로 설정한다.
        if (ringtone == null) {
            int ringtoneType = L.Pref.getInt(mThis, getString(R.string.pref4_ringtonetype), RingtoneManager.TYPE_RINGTONE);

            // The type falls back to TYPE_RINGTONE, the same type the first-run defaults store.
            Uri defaultUri = RingtoneManager.getDefaultUri(ringtoneType);
            uri = defaultUri.toString();
            L.Pref.putString(mThis, getString(preferenceId), uri);
        }

        TextView textViewSelectedTitle = findViewById(textViewSelectedTitleId);
        String ringtoneName = Application.displayRingtoneName(mThis, uri);
        textViewSelectedTitle.setText(ringtoneName);

        ImageView imageViewEdit = findViewById(editButtonId);
        imageViewEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                // The positive button picks from ringtones and the negative button from
                // notifications; both open the picker with the current URI preselected.
                new AlertDialog.Builder(mThis)
                        .setTitle(R.string.pref_ringtonetype_title)
                        .setMessage(R.string.pref_ringtonetype_summary)
                        .setPositiveButton(R.string.pref_ringtonetype_ringtone, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String uri = mPrefs.getString(getString(preferenceId), "");

                                // The type is kept in a field because the picker result arrives
                                // later in onActivityResult under REQ_CODE_PICK_RINGTONE.
                                mSavedRingtoneType = RingtoneManager.TYPE_RINGTONE;

                                L.Util.startActivityForResultPickRingtone(mActivity, Application.REQ_CODE_PICK_RINGTONE, getString(R.string.pref_ringtone_title),
                                        mSavedRingtoneType, true, uri);
                            }
                        })
                        .setNegativeButton(R.string.pref_ringtonetype_notification, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String uri = mPrefs.getString(getString(preferenceId), "");

                                // The picker result is handled in onActivityResult under the same
                                // request code as the ringtone choice, and only this field tells
                                // the two apart.
                                mSavedRingtoneType = RingtoneManager.TYPE_NOTIFICATION;

                                L.Util.startActivityForResultPickRingtone(mActivity, Application.REQ_CODE_PICK_RINGTONE, getString(R.string.pref_ringtone_title),
                                        mSavedRingtoneType, false, uri);
                            }
                        })
                        .show();
            }
        });

        ImageView imageViewHelp = findViewById(helpButtonId);
        imageViewHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                showDialogHelp(preferenceTitleId, preferenceSummaryId);
            }
        });
    }

    // 설정 문자열에 대한 처리 ( 작은따옴표 추가 )
    private String displayEditTextValue(String msg) {
        return String.format(Locale.ENGLISH, "'%s'", msg);
    }

    // 설정 문자열버튼에 대한 Listener 설정
    private void setEditTextEventListener(final int preferenceId, final int preferenceTitleId,
                                          final int preferenceSummaryId, final int textViewEditTextValueId,
                                          final int editButtonId, final int helpButtonId, final int tableRowId) {
        String value = mPrefs.getString(getString(preferenceId), "");
        final TextView textView = findViewById(textViewEditTextValueId);
        textView.setText(displayEditTextValue(value));

        ImageView imageViewEdit = findViewById(editButtonId);
        imageViewEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                String msg = L.Pref.getString(mThis, getString(preferenceId), "");

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout inputText = (LinearLayout) inflater.inflate(R.layout.dialog_input_text, null);

                final EditText userInput = inputText.findViewById(R.id.dialogInputTextEditTextUserInput);
                userInput.setText(msg);

                new AlertDialog.Builder(mThis)
                        .setTitle(preferenceTitleId)
                        .setIcon(R.drawable.ic_btn_edit_no_trim)
                        .setView(inputText)
                        .setNegativeButton(R.string.dw_btn_cancel, null)
                        .setPositiveButton(R.string.dw_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String userInputMsg = userInput.getText().toString();
                                L.Pref.putString(mThis, getString(preferenceId), userInputMsg);
                                textView.setText(displayEditTextValue(userInputMsg));
                            }
                        }).show();
            }
        });

        // Help버튼
        ImageView imageViewHelp = findViewById(helpButtonId);
        imageViewHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedTableRow(tableRowId);

                showDialogHelp(preferenceTitleId, preferenceSummaryId);
            }
        });
    }

    /**
     * Refreshes the displays that depend on preferences, because dialogs, other screens or
     * services may have changed them while the screen was away.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume()");

        mResumeFlag = true;

        mMyAdView.resume();

        updateServiceFlag();
        updateMyPhoneNumberOnScreen();
        updateCalledNumberOnScreen();

        // It is cleared after running so the deferred service-flag step happens only on the first
        // resume after it was armed.
        if (mResumeRunnable != null) {
            mResumeRunnable.run();
            mResumeRunnable = null;
        }

        // OnResume시 Permission을 확인한다.
        NotificationMonitorService.onResumeCheckPermission(mActivity);

        // 테스트용 버튼 보일것인지 말것인지
        if (Application.isDebugMode(mThis)) {
            // The test buttons are shown only when Application.isDebugMode is true, and this is
            // checked again on every resume.
            mLayoutDebug.setVisibility(View.VISIBLE);
        } else {
            mLayoutDebug.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        // Stopping a running preview keeps the sound from going on after the screen is left;
        // super.onPause runs last, after this cleanup.
        mResumeFlag = false;

        Log.d(TAG, "onPause()");

        mMyAdView.pause();

        if (mRingtoneManager.isPlaying(mThis)) {
            mRingtoneManager.stop(mThis, true);
        }

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main4, menu);
        return true;
    }

    /**
     * Handled items return true; any other id returns false and is left to default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings: {
                L.Util.startActivity(mThis, SettingsActivity.class, null, null, null);
                return true;
            }

            case R.id.action_recommend_through_sms: {
                // A toast is shown when L.Util.tellFriendBySMS reports false.
                if (! L.Util.tellFriendBySMS(mThis, "com.lanvivel.smscollectcall2", "", null)) {
                    L.Toast.show(mThis, getString(R.string.toast_service_not_available), Toast.LENGTH_SHORT, Gravity.CENTER);
                }

                return true;
            }

            case R.id.action_go_to_appstore: {
                L.Util.openAppStore(mThis, "com.lanvivel.smscollectcall2", true);

                return true;
            }

            case R.id.action_see_other_apps: {
                SelfAdsActivity.checkAndStart(mThis, false, false);

                return true;
            }

            case R.id.action_appinfo: {
                L.Util.startActivity(mThis, AboutActivity.class, null, null, null);
                return true;
            }
        }

        return false;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // The ad view is released before the activity finishes its own teardown.
        mMyAdView.destroy();

        super.onDestroy();
    }

    /**
     * Shows a help dialog from a title resource id and a message resource id, with a single OK
     * button that only closes it.
     */
    void showDialogHelp(int titleId, int strId) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mThis);
        dialog.setTitle(titleId)
                .setIcon(R.drawable.ic_btn_help_no_trim)
                .setMessage(strId)
                .setPositiveButton(R.string.dw_btn_ok, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Dispatches on requestCode; codes not listed here are ignored apart from the call to
        // super.
        switch (requestCode) {
            case Application.REQ_CODE_PICK_RINGTONE: {
                // Only RESULT_OK with a non-null picked URI is stored; otherwise the previous
                // ringtone and type stay as they were.
                if (resultCode == RESULT_OK) {
                    Uri uri = data
                            .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        String sUri = uri.toString();

                        L.Pref.putString(mThis, getString(R.string.pref4_ringtone), sUri);
                        // The type is saved together with the URI because the volume preview reads
                        // it to decide whether to restart playback at each step.
                        L.Pref.putInt(mThis, getString(R.string.pref4_ringtonetype), mSavedRingtoneType);

                        String ringtoneName = Application.displayRingtoneName(mThis, sUri);

                        TextView textViewRingtoneSelectedTitle = findViewById(R.id.main4TextViewRingtoneSelectedTitle);
                        textViewRingtoneSelectedTitle.setText(ringtoneName);

                    }
                }

                break;
            }

            case Application.REQ_CODE_PHONEBOOK: {
                // Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    // Get the URI that points to the selected contact
                    Uri contactUri = data.getData();

                    // We need the NUMBER and DISPLAY_NAME columns
                    String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME };

                    // Only the first row of the query is read; the number is normalized the same
                    // way as typed numbers, and both values replace the stored called party before
                    // the views are refreshed.
                    Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
                    if (cursor != null) {
                        cursor.moveToFirst();

                        // Retrieve the phone number from the NUMBER column
                        int c = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        String number = cursor.getString(c);
                        if (number != null) {
                            number = L.PhoneLookup.getPurePhoneNumber(number, false, false);
                        }

                        c = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        String name = cursor.getString(c);

                        cursor.close();

                        L.Pref.putString(mActivity, Str.prefCollectCallCalledNumber, number);
                        L.Pref.putString(mActivity, Str.prefCollectCallCalledName, name);

                        updateCalledNumberOnScreen();
                    }
                }

                break;
            }

            case C.ACTION_MANAGE_SILENT_PERMISSION_REQUEST_CODE: {
                MainPermissionSilent.onActivityResult(mActivity, requestCode, resultCode, data);
                break;
            }

            // MissedCallTopWindow Permission
            case MissedCallTopView.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE: {
                // When the overlay permission is granted, the chain continues to notification
                // access, just as in initializeLastTime.
                boolean checkTopViewUse = MissedCallTopView.onActivityResult(mActivity, requestCode, resultCode, data);
                if (checkTopViewUse) {
                    boolean checkNotificationUse = NotificationMonitorService.checkPermission(mActivity);
                    if (!checkNotificationUse) {
                        NotificationMonitorService.startPermission(mActivity, 3, 0);
                    }
                }

                break;
            }
        }
    }

    /**
     * Highlights one settings row with a rounded drawable (corner radius 5 px) after clearing any
     * previous highlight, so only one row is ever marked. Selecting the row that is already marked
     * clears it and then marks it again.
     */
    void selectedTableRow(int tableRowId) {
        Log.e(TAG, "selectedTableRow(): tableRowId=" + tableRowId);

        if (mSelectedTableRowId > 0) {
            unselectedTableRow();
        }

        mSelectedTableRowId = tableRowId;

        TableRow tableRow = findViewById(tableRowId);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.parseColor("#30a9d3"));  // 색상
        shape.setCornerRadius(5);  // 모서리 둥글기

        tableRow.setBackgroundDrawable(shape);
    }

    /**
     * Does nothing when no row is marked; otherwise the transparent color replaces the rounded
     * drawable and the stored id is reset to 0.
     */
    void unselectedTableRow() {
        Log.e(TAG, "unselectedTableRow(): mSelectedTableRowId=" + mSelectedTableRowId);

        if (mSelectedTableRowId > 0) {
            TableRow tableRow = findViewById(mSelectedTableRowId);

            tableRow.setBackgroundColor(Color.TRANSPARENT);

            mSelectedTableRowId = 0;
        }
    }

    /**
     * Shows one of the two panels. Index 0 means restore the saved panel (default 1) and attach
     * the title tap listeners; any other index is used directly. The choice is always saved, so a
     * swipe to panel 1 makes the next launch's controlScreen(0) open panel 1.
     */
    private void controlScreen(int index) {
        TableLayout table1 = findViewById(R.id.main4TableLayoutCalledPart);
        TableLayout table2 = findViewById(R.id.main4TableLayoutCallingPart);

        TextView textView1 = findViewById(R.id.main4TextViewCalledPart);
        TextView textView2 = findViewById(R.id.main4TextViewCallingPart);

        LinearLayout layoutCall = findViewById(R.id.main4LinearLayoutButtonCall);

        final boolean serviceFlag = L.Pref.getBoolean(mActivity, getString(R.string.pref4_serviceflag), false);

        // 제목에 Service Flag값을 추가한다.
        textView1.setText(getString(R.string.screen_title_answer_call) + " (" + Str.getOnOff(serviceFlag) + ")");

        if (index == 0) {
            textView1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    controlScreen(1);
                }
            });

            textView2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    controlScreen(2);
                }
            });

            mScreenIndex = L.Pref.getInt(mActivity, Str.prefCollectCallScreenIndex, 1);
        } else {
            mScreenIndex = index;
        }

        // Only 1 selects the answering panel; any other saved value shows the calling panel
        // together with its call button.
        if (mScreenIndex == 1) {
            textView1.setTextColor(Color.parseColor("#ffffff"));
            textView2.setTextColor(Color.parseColor("#a0a0a0"));

            table1.setVisibility(View.VISIBLE);
            table2.setVisibility(View.GONE);
            layoutCall.setVisibility(View.GONE);
        } else {
            textView1.setTextColor(Color.parseColor("#a0a0a0"));
            textView2.setTextColor(Color.parseColor("#ffffff"));

            table1.setVisibility(View.GONE);
            table2.setVisibility(View.VISIBLE);
            layoutCall.setVisibility(View.VISIBLE);
        }

        L.Pref.putInt(mActivity, Str.prefCollectCallScreenIndex, mScreenIndex);
    }
}
