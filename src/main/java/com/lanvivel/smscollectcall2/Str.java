/*
 * Plain string constants used as intent extra names, event and command values, service names that
 * RobotService.control switches on, and shared-preference keys. Senders and receivers refer to one
 * field instead of retyping a literal. Each constant's value is the same text as its field name.
 * getOnOff turns a flag into an ON or OFF label.
 */
package com.lanvivel.smscollectcall2;

/**
 * Extra, event and preference key names shared across the app.
 */
public class Str {
    // intent extras
    public static final String event = "event";
    public static final String command = "command";
    public static final String test = "test";
    /**
     * AlertsTest puts the caller's number under this extra, and the collect-call screen shows it.
     */
    public static final String callingNumber = "callingNumber";
    public static final String calledNumber = "calledNumber";
    public static final String missedCall = "missedCall";
    public static final String unreadSMS = "unreadSMS";
    /**
     * Read back as a long extra; for the user-message alert RobotService passes 1 here, and
     * AlertsTest expects that value.
     */
    public static final String unreadMMS = "unreadMMS";
    public static final String startTimeSMS = "startTimeSMS";
    public static final String startTimeMMS = "startTimeMMS";
    public static final String alertDuration = "alertDuration";
    public static final String alertCount = "alertCount";
    public static final String remainCount = "remainCount";
    public static final String missedCallCount = "missedCallCount";
    public static final String missedSmsCount = "missedSmsCount";
    public static final String missedMmsCount = "missedMmsCount";

    // events and commands
    public static final String start = "start";
    public static final String stop = "stop";
    public static final String incoming = "incoming";
    public static final String sms = "sms";
    /**
     * Used both as an event value and as the command that RobotService.control matches together
     * with the NotificationScreenService2 service name.
     */
    public static final String mms = "mms";
    /**
     * MainScreenTest sends this as the event extra of a new intent to the main screen, and expects
     * the service-flag text to be refreshed from preferences.
     */
    public static final String updateServiceFlag = "updateServiceFlag";

    // service names for RobotService.control
    public static final String ScreenEventService = "ScreenEventService";
    /**
     * RobotService.control routes this name to MissedMonitorService, not to a class with this
     * name.
     */
    public static final String NotificationScreenService = "NotificationScreenService";
    /**
     * RobotService.control acts on this name only together with the mms command; with any other
     * command it does nothing.
     */
    public static final String NotificationScreenService2 = "NotificationScreenService2";

    // preference keys
    public static final String prefCollectCallMyPhoneNumber = "prefCollectCallMyPhoneNumber";
    public static final String prefCollectCallCalledNumber = "prefCollectCallCalledNumber";
    public static final String prefCollectCallCalledName = "prefCollectCallCalledName";
    public static final String prefCollectCallScreenIndex = "prefCollectCallScreenIndex";
    public static final String prefAdViewTouchTime = "prefAdViewTouchTime";
    public static final String prefOutsideTouchTime = "prefOutsideTouchTime";
    /**
     * Holds a long millisecond time; AlertsTest reads it with getLong after a notification is
     * removed.
     */
    public static final String prefXmsNotificationRemovedTime = "prefXmsNotificationRemovedTime";
    public static final String sensorAvailableFlag = "sensorAvailableFlag";
    public static final String userPictureFilePath = "userPictureFilePath";
    public static final String userPictureFilePath2 = "userPictureFilePath2";
    public static final String userPictureFilePath3 = "userPictureFilePath3";

    /**
     * The same words as Main4Activity.mBooleanItemTitle: "ON" for true, "OFF" for false.
     */
    public static String getOnOff(boolean flag) {
        return flag ? "ON" : "OFF";
    }
}
