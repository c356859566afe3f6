/*
 * Shared constants that the other classes read statically: service type ids, message types, the
 * notification channel and ids, and collect-call settings and flags.
 */
package com.lanvivel.smscollectcall2;

public class C {

    public static final int APP_MISSED_CALL = 0;
    public static final int APP_USER_MESSAGE_ALERT = 1;
    public static final int APP_FIND_PHONE = 2;
    public static final int APP_SMS_COLLECT_CALL2 = 3;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_CALL = 1;
    public static final int TYPE_SMS = 2;
    public static final int TYPE_MMS = 3;

    public static int COLLECT_CALL_RINGING_TIME = 60;
    /**
     * findCode builds its pattern from this prefix and strips its length from each match, and
     * code2Msg puts it before the code, so both depend on the same value.
     */
    public static String COLLECT_CALL_CODE_PREFIX = "#";

    public static String NOTIFICATION_CHANNEL_ID = "NOTIFICATION_CHANNEL_ID";
    public static int NOTIFICATION_ID_SMART_MANAGER_SERVICE = 100;
    public static int NOTIFICATION_ID_SCREEN_EVENT_SERVICE = 101;
    public static int NOTIFICATION_ID_MISSED_CALL_SERVICE = 102;
    public static int NOTIFICATION_ID_ROBOT_SERVICE = 999;

    public static boolean TOPVIEW_USE_FLAG = true;
    public static boolean BIG_CHANGE_FLAG = true;

    public static final int ACTION_MANAGE_SILENT_PERMISSION_REQUEST_CODE = 5001;    // 랜덤한 값 지정
}
