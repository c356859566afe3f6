package com.lanvivel.smscollectcall2;

import android.content.Context;

/**
 * Hands service requests on to the service that does the work.
 */
public class RobotService {

    static void missedCallService(Context context, String event, long missedCall, long unreadSMS,
                                  long unreadMMS, long startTimeSMS, long startTimeMMS, String tag) {
        MissedCallService.control(context, event, missedCall, unreadSMS, unreadMMS, startTimeSMS, startTimeMMS, tag);
    }

    /**
     * Picks the service by name. NotificationScreenService2 with Str.mms starts the user-message
     * alert: the missed-call service with one unread MMS.
     */
    static void control(Context context, String service, String command, String event, boolean test) {
        if (service.equals(Str.ScreenEventService)) {
            ScreenEventService.control(context, command, event, test);
        } else if (service.equals(Str.NotificationScreenService)) {
            MissedMonitorService.control(context, command);
        } else if (service.equals(Str.NotificationScreenService2) && command.equals(Str.mms)) {
            missedCallService(context, Str.mms, 0, 0, 1, 0, 0, "RobotService");
        }
    }
}
