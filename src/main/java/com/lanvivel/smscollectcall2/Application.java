/*
 * Shared static helpers for the app's services and screens. The run checks read stored preferences
 * before a service acts: checkRunFlag2 reads the service switch and sleep window, and
 * checkRunFlag4 also decodes a collect-call code from the calling number through CollectCall and
 * broadcasts a start signal. Other helpers fill views: background pictures, action icons,
 * sleep-time spinners and ringtone names. Sleep times travel as a "HHMM-HHMM" string, which
 * getSleepTimeFromAlertDialog writes and which displaySleepTime, putSleepTimeOnAlertDialog and
 * checkRunFlag2 split on the dash. On Android O and later, startForeground calls
 * createNotificationChannel first, so the channel exists before the foreground notification is
 * posted.
 */
package com.lanvivel.smscollectcall2;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.lanvivel.smscollectcall2.lib.Lanvivel2BroadcastSTART;

import java.util.Locale;

public class Application {
    static String TAG = "Application";
    static final int ID_COLLECT_CALL = 4;
    static int ID_MISSED_CALL = 2;
    static int ID_FIND_PHONE = 3;

    /**
     * A degree threshold and a time threshold in milliseconds, 2 * 1000 = 2000 ms.
     */
    public static final float Z_THRESHOLD_DEGREE = 15;
    public static final int Z_THRESHOLD_TIME = 2 * 1000;

    public static final int MSG_REGISTER = 1000;
    public static final int MSG_UNREGISTER = 1001;
    public static final int MSG_ALERT_STOP = 1011;
    public static final int MSG_ALERT_TICK = 1012;
    public static final int MSG_ALERT_TIME_EXPIRED = 1010;

    public  static final int REQ_CODE_PICK_IMAGE = 1;
    public  static final int REQ_CODE_CROP_IMAGE = 2;
    public  static final int REQ_CODE_PICK_RINGTONE = 3;
    public  static final int REQ_CODE_PHONEBOOK = 4;

    /**
     * Default sleep window in the HHMM-HHMM form the sleep-time helpers parse: 22:00 to 08:00,
     * which displaySleepTime renders as "22:00~08:00".
     */
    public  static final String DEF_SLEEPTIME = "2200-0800";
    public static final String DEF_MIN_VOLUME = "0";
    public static final String DEF_MAX_VOLUME = "100";

    /**
     * Bit flags combined with OR into one action code, which actionArray tests bit by bit. The
     * default 0x03 is melody plus vibrate, without flash.
     */
    public static final int DEF_PHONESTATE_BIT_MELODY = 0x01;   //--- 0000 0001
    public static final int DEF_PHONESTATE_BIT_VIBRATE = 0x02;  //--- 0000 0010
    public static final int DEF_PHONESTATE_BIT_FLASH = 0x04;    //--- 0000 0100
    public static final int DEF_PHONESTATE_DEFAULT = 0x03;      //--- 0000 0011

    //----- 단말기를 6축(가로세로 및 놓고서 회전)으로 구동할때 사용
    public static final int DEF_PHONESTATE_FACEDOWN = 0;
    public static final int DEF_PHONESTATE_FACEUP = 2;

    public static final String DEF_FILE_NAME_USER_PICTURE = "LanvivelUserPicture.jpg";
    public static final String DEF_FILE_NAME_USER_PICTURE2 = "LanvivelUserPicture2.jpg";
    public static final String DEF_FILE_NAME_USER_PICTURE3 = "LanvivelUserPicture3.jpg";

    public static final int REASON_CODE_DEFAULT = 1000;
    public static final int REASON_CODE_FRONT_DOWN = 1001;
    public static final int REASON_CODE_FRONT_UP = 1002;
    public static final int REASON_CODE_POWERKEY_EVENT = 1003;


    public static boolean mSelfBannerClicked = false;

    /**
     * True when the app is built debuggable, read from the FLAG_DEBUGGABLE bit of its
     * ApplicationInfo; isExceedScreenOffTimeout uses it to pick the short timeout.
     */
    static boolean isDebugMode(Context context) {
        boolean result = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return result;
    }

    /**
     * Compares the device's ANDROID_ID with one fixed value and returns true only on an exact
     * match.
     */
    static boolean isTestDevice(Context context) {
        //----- ANDROID_ID 값으로 테스트 단말기인지 확인한다.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!androidId.equals("fc42b5ef09d14a3c")) {
            return false;
        }
        return true;
    }

    /**
     * Puts a notification title in result[0] and a body in result[1], and any pending user message
     * takes priority over the call and message counts. Example: 2 calls, 0 messages and no user
     * messages pick the call-reminder strings with 2 formatted in. When all three counts are 0, no
     * branch matches and both entries stay empty strings.
     */
    static String[] displayMissedCallInfo(Context context, long total_missed_calls, long total_missed_messages, long total_missed_user_messages) {
        String[] result = new String[2];
        result[0] = "";
        result[1] = "";
        if (total_missed_user_messages == 0) {
            //----- 나의 메시지가 있을때는 무시한다.
            if (total_missed_calls > 0 && total_missed_messages == 0) {
                result[0] = context.getString(R.string.notification_call_reminder);
                result[1] = String.format(Locale.ENGLISH, context.getString(R.string.notification_call_reminder_format), total_missed_calls);
            } else if (total_missed_calls > 0 && total_missed_messages > 0) {
                result[0] = context.getString(R.string.notification_call_message_reminder);
                result[1] = String.format(Locale.ENGLISH, context.getString(R.string.notification_call_reminder_format), total_missed_calls) + ", " +
                        String.format(Locale.ENGLISH, context.getString(R.string.notification_message_reminder_format), total_missed_messages);
            } else if (total_missed_calls == 0 && total_missed_messages > 0) {
                result[0] = context.getString(R.string.notification_message_reminder);
                result[1] = String.format(Locale.ENGLISH, context.getString(R.string.notification_message_reminder_format), total_missed_messages);
            }
        } else {
            result[0] = context.getString(R.string.notification_user_message_reminder);
            result[1] = String.format(Locale.ENGLISH, context.getString(R.string.notification_user_message_reminder_format), total_missed_user_messages);
        }

        return result;
    }

    /**
     * Returns true only when the service switch is on and the current time is outside the stored
     * sleep window; a missing preference counts as off.
     */
    static boolean checkRunFlag2(Context context, String src) {
        boolean pref2_serviceflag = L.Pref.getBoolean(context, context.getString(R.string.pref2_serviceflag), false);
        Log.e(TAG, "checkRunFlag2(" + src + "): pref2_serviceflag=" + pref2_serviceflag);
        if (!pref2_serviceflag) {
            return false;
        }

        boolean pref2_sleepflag = L.Pref.getBoolean(context, context.getString(R.string.pref2_sleepflag), false);
        Log.e(TAG, "checkRunFlag2(): pref2_sleepflag=" + pref2_sleepflag);
        if (pref2_sleepflag) {
            String sleeptime2 = L.Pref.getString(context, context.getString(R.string.pref2_sleeptime), "");
            Log.d(TAG, "checkrunFlag2(): sleeptime2=" +sleeptime2);
            // An empty stored sleep time means there is no window, so the check passes even with
            // the sleep flag on.
            if (!sleeptime2.equals("")) {
                // "2200-0800" gives start "2200" and end "0800"; this code treats any non-empty
                // result from L.Time.getCurrentTimeInRange as being inside the window.
                String[] lh = sleeptime2.split("-");
                String start = lh[0];
                String end = lh[1];
                String current = L.Time.getCurrentTimeInRange(start, end);
                Log.d(TAG, "checkrunFlag2(): start=" +start + " current=" + current + " end=" +end);
                if (!current.equals("")) {
                    //----- 슬립모드
                    Log.e(TAG, "checkrunFlag2(): sleep mode runs !!!");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The checks run in a fixed order and stop at the first failure: the Missed Call Alert Plus
     * state from L, then the stored service switch, then whether a collect-call code decodes from
     * callingNumber. The start broadcast is sent only when all of them pass, so a successful check
     * also has this side effect.
     */
    public static boolean checkRunFlag4(Context context, String callingNumber) {
        //----- Missed Call Alert가 실행중인 경우에는 MissedCall 서비스가 실행되지 않도록 하여야 한다. ----- 시작
        boolean isMissedCallAlertPlus = L.isMissedCallAlertPlus(context);
        Log.e(TAG, "checkRunFlag4(): isMissedCallAlertPlus=" + isMissedCallAlertPlus);
        if (isMissedCallAlertPlus) {
            return false;
        }
        //----- Missed Call Alert가 실행중인 경우에는 MissedCall 서비스가 실행되지 않도록 하여야 한다. ----- 끝


        boolean pref4_serviceflag = L.Pref.getBoolean(context, context.getString(R.string.pref4_serviceflag), false);
        Log.e(TAG, "checkRunFlag4(): pref4_serviceflag=" + pref4_serviceflag);
        if (!pref4_serviceflag) {
            return false;
        }

        // findCode returns null unless the text holds a valid "#"-prefixed code, so a plain caller
        // number fails here.
        String opCode = CollectCall.findCode(callingNumber);
        if (opCode == null) {
            return false;
        }

        Lanvivel2BroadcastSTART broadcastStart = new Lanvivel2BroadcastSTART();
        broadcastStart.send(context);

        return true;
    }

    /**
     * Shows the user's picture in the view, or else a default drawable. The default depends on the
     * view id (missed-call or main background), and APP_SMS_COLLECT_CALL2 overrides both the
     * default and the stored path key. An empty path, or a file that BitmapFactory cannot decode,
     * falls back to the default.
     */
    public static void setImageView(Activity activity, int imageViewID, int service_id) {
        ImageView imageViewPicture = activity.findViewById(imageViewID);
        int nDefault;
        if (imageViewID == R.id.missedCallImageViewPicture) {
            nDefault = R.drawable.bg_missed_call;
        } else {
            // main
            nDefault = R.drawable.bg_main;
        }
        if (service_id == C.APP_SMS_COLLECT_CALL2) {
            nDefault = R.drawable.bg_user_message;
        }

        String userPictureFilePath = L.FileDB.getString(activity, Str.userPictureFilePath, "");
        if (service_id == C.APP_SMS_COLLECT_CALL2) {
            userPictureFilePath = L.FileDB.getString(activity, Str.userPictureFilePath2, "");
        }

        if (userPictureFilePath.equals("")) {
            imageViewPicture.setImageResource(nDefault);
        } else {
            Bitmap srcBitmap = BitmapFactory.decodeFile(userPictureFilePath);
            if (srcBitmap == null) {
                imageViewPicture.setImageResource(nDefault);
            } else {
                imageViewPicture.setImageBitmap(srcBitmap);
            }
        }
    }

    /**
     * Same fallback as setImageView, but with the fixed find-phone background and the third stored
     * picture path.
     */
    public static void setImageView3(Activity activity, int imageViewID) {
        ImageView imageViewPicture = activity.findViewById(imageViewID);
        int nDefault;

        nDefault = R.drawable.bg_find_phone;

        String userPictureFilePath = L.FileDB.getString(activity, Str.userPictureFilePath3, "");

        if (userPictureFilePath.equals("")) {
            imageViewPicture.setImageResource(nDefault);
        } else {
            Bitmap srcBitmap = BitmapFactory.decodeFile(userPictureFilePath);
            if (srcBitmap == null) {
                imageViewPicture.setImageResource(nDefault);
            } else {
                imageViewPicture.setImageBitmap(srcBitmap);
            }
        }
    }

    /**
     * elapsedMilli is a wall-clock timestamp, since it is subtracted from currentTimeMillis. In
     * release builds the result is true only past 10 min + 1 min = 660000 ms. In debug builds the
     * limit is 30000 ms. Both comparisons are strict.
     */
    static boolean isExceedScreenOffTimeout(Context context, long elapsedMilli) {
        long diffTime = System.currentTimeMillis() - elapsedMilli;

        int screenOffTimeOut = 0;
        int margin = 0;

        boolean isDebugMode = isDebugMode(context);
        if (isDebugMode) {
            screenOffTimeOut = 30000;   //--- 30초
            margin = 0;
        } else {
            screenOffTimeOut = 10 * 60 * 1000;      //--- 10분
            margin = 60 * 1000;                     //--- 1분
        }

        boolean result = screenOffTimeOut > 0 && diffTime > (screenOffTimeOut + margin);

        Log.e(TAG, "isExceedScreenOffTimeout(): diffTime=" + diffTime + ", screenOffTimeOut=" + screenOffTimeOut +
                ", margin=" + margin + ", result=" + result);


        return result;
    }

    /**
     * Turns "HHMM-HHMM" into "HH:MM~HH:MM" by integer division and remainder by 100. For example,
     * "0800" parses to 800, and 800 / 100 = 8 and 800 % 100 = 0 give "08:00", so "2200-0800"
     * becomes "22:00~08:00".
     */
    static String displaySleepTime(String sleepTime) {
        String[] temp = sleepTime.split("-");
        int start = Integer.parseInt(temp[0]);
        int end = Integer.parseInt(temp[1]);
        String firstPart = String.format(Locale.KOREA, "%02d:%02d", start / 100, start % 100);
        String secondPart = String.format(Locale.KOREA, "%02d:%02d", end / 100, end % 100);
        String result = firstPart + "~" + secondPart;
        return result;
    }

    /**
     * Reads the spinners by position: hour position times 100 plus minute position times 5. Hour
     * position 22 and minute position 6 give 2200 + 30 = 2230, and hour 7 with minute position 1
     * gives 705. Each side is zero-padded to four digits, as in "2230-0705", the form the parsers
     * here expect.
     */
    static String getSleepTimeFromAlertDialog(LinearLayout linearLayout) {
        Spinner sleepTimeSpinnerStartHour = linearLayout.findViewById(R.id.sleepTimeSpinnerStartHour);
        Spinner sleepTimeSpinnerStartMin = linearLayout.findViewById(R.id.sleepTimeSpinnerStartMin);
        Spinner sleepTimeSpinnerEndHour = linearLayout.findViewById(R.id.sleepTimeSpinnerEndHour);
        Spinner sleepTimeSpinnerEndMin = linearLayout.findViewById(R.id.sleepTimeSpinnerEndMin);

        int start = sleepTimeSpinnerStartHour.getSelectedItemPosition() * 100;
        start = start + sleepTimeSpinnerStartMin.getSelectedItemPosition() * 5;
        int end = sleepTimeSpinnerEndHour.getSelectedItemPosition() * 100;
        end = end + sleepTimeSpinnerEndMin.getSelectedItemPosition() * 5;
        String result = String.format("%04d-%04d", start, end);

        return result;
    }

    /**
     * Inverse of getSleepTimeFromAlertDialog: 2230 selects hour position 22 and minute position 30
     * / 5 = 6. A minute value that is not a multiple of 5 rounds down, so 2233 also selects
     * position 6.
     */
    static void putSleepTimeOnAlertDialog(LinearLayout linearLayout, String sleeptime) {
        Spinner sleepTimeSpinnerStartHour = linearLayout.findViewById(R.id.sleepTimeSpinnerStartHour);
        Spinner sleepTimeSpinnerStartMin = linearLayout.findViewById(R.id.sleepTimeSpinnerStartMin);
        Spinner sleepTimeSpinnerEndHour = linearLayout.findViewById(R.id.sleepTimeSpinnerEndHour);
        Spinner sleepTimeSpinnerEndMin = linearLayout.findViewById(R.id.sleepTimeSpinnerEndMin);

        String[] temp = sleeptime.split("-");
        int start = Integer.parseInt(temp[0]);
        int end = Integer.parseInt(temp[1]);

        sleepTimeSpinnerStartHour.setSelection(start / 100);
        sleepTimeSpinnerStartMin.setSelection((start % 100) / 5);
        sleepTimeSpinnerEndHour.setSelection(end / 100);
        sleepTimeSpinnerEndMin.setSelection((end % 100) / 5);
    }

    /**
     * Returns the ringtone title in single quotes, and a null URI gives "''". A URI that
     * RingtoneManager cannot resolve still gets the localized default name when it equals the
     * system default ringtone URI; any other unresolved URI also ends as "''".
     */
    public static String displayRingtoneName(Context context, String ringtoneURI) {
        Ringtone ringtone = null;

        if (ringtoneURI != null) {
            ringtone = RingtoneManager.getRingtone(context, Uri.parse(ringtoneURI));
        }
        String result = "";
        if (ringtone == null) {
            if (ringtoneURI != null && ringtoneURI.equals(Settings.System.DEFAULT_RINGTONE_URI.toString())) {
                result = context.getString(R.string.pref_ringtone_default);
            }
        } else {
            result = ringtone.getTitle(context);
        }

        result = String.format(Locale.ENGLISH, "'%s'", result);
        return result;
    }

    /*
        0x01(0000 0001): bell
        0x02(0000 0010): vibrate
        0x04(0000 0100): flash
    */
    public static boolean[] actionArray(int actionCode) {
        // Index 0 is melody, 1 is vibrate and 2 is flash: 0x03 gives {true, true, false} and 0x04
        // gives {false, false, true}. Bits above 0x04 are ignored.
        boolean[] result = new boolean[]{false, false, false};
        if ((actionCode & DEF_PHONESTATE_BIT_MELODY) > 0) {
            result[0] = true;
        }
        if ((actionCode & DEF_PHONESTATE_BIT_VIBRATE) > 0) {
            result[1] = true;
        }
        if ((actionCode & DEF_PHONESTATE_BIT_FLASH) > 0) {
            result[2] = true;
        }

        return result;
    }

    /***
     * actionArray 변수값을 이용하여, true 인것은 해당 동작 아이콘(소리/진동/플래시)으로 설정하고, 나머지는 thinminus로 설정한다.
     */
    public static void setActionIcon(Activity activity, int[] actionIconArray, boolean[] actionArray) {

        // Only positions 0 to 2 map to icons, and any further ids fall to the default case and are
        // left as they are. actionArray needs an entry for each id that reaches cases 0 to 2.
        int n = actionIconArray.length;
        for (int i = 0; i < n; i++) {
            switch (i) {
                case 0:
                    ImageView soundIcon = activity.findViewById(actionIconArray[i]);
                    if (actionArray[i]) {
                        soundIcon.setImageResource(R.drawable.dw_icon_soundon_48x48);
                    } else {
                        soundIcon.setImageResource(R.drawable.dw_icon_thinminus_48x48);
                    }
                    break;
                case 1:
                    ImageView vibrateIcon = activity.findViewById(actionIconArray[i]);
                    if (actionArray[i]) {
                        vibrateIcon.setImageResource(R.drawable.dw_icon_vibration_48x48);
                    } else {
                        vibrateIcon.setImageResource(R.drawable.dw_icon_thinminus_48x48);
                    }
                    break;
                case 2:
                    ImageView flashIcon = activity.findViewById(actionIconArray[i]);
                    if (actionArray[i]) {
                        flashIcon.setImageResource(R.drawable.dw_icon_flash_48x48);
                    } else {
                        flashIcon.setImageResource(R.drawable.dw_icon_thinminus_48x48);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Writes a status only when none is stored: any existing value makes the call log and return,
     * so the first status stays while that preference holds a value. The stored text puts the
     * date, weekday and action inside <I> tags, with a <br> before the action.
     */
    public static void writeMainStatus(Context context, String strWeek, String strAction) {
        String mainstatus_prev = L.Pref.getString(context, context.getString(R.string.pref_mainstatus), null);
        if (mainstatus_prev != null) {
            Log.e(TAG, "writeMainStatus(): prev=" + mainstatus_prev + "(new=" + strAction + ")");

            return;
        }

        String strDateTime = L.Time.getDateString(0L, true, false);

        String strMsg = String.format(Locale.ENGLISH,  "<I>%s %s<br>%s</I>", strDateTime, strWeek, strAction);
        L.Pref.putString(context, context.getString(R.string.pref_mainstatus), strMsg);
    }

    /**
     * Returns at once below Android O and when the channel id is already registered, so repeated
     * calls do not recreate the channel. The channel uses TAG as its name and has high importance.
     */
    static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(C.NOTIFICATION_CHANNEL_ID);
        if (notificationChannel != null) {
            return;
        }
        notificationChannel = new NotificationChannel(C.NOTIFICATION_CHANNEL_ID, TAG, NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * control() starts the services with startForegroundService from Android O on, and such a
     * service must call startForeground within seconds or the system stops the app. A service that
     * later posts its own notification under the same id replaces this one.
     */
    static void startForeground(Service service, int notificationId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        createNotificationChannel(service);
        service.startForeground(notificationId, new NotificationCompat.Builder(service, C.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .build());
    }

    /**
     * A missing setting reads as 0, and only the value 1 counts as airplane mode on.
     */
    public static boolean isAirplaneMode(Context context) {
        int nAirplaneMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        return (nAirplaneMode == 1);
    }
}
