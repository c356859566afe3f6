package com.lanvivel.smscollectcall2;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;

/**
 * Holds the content intent and small icon of the last user-message notification.
 * NotificationMonitorService sets them, and the alert screens read them.
 */
public class NotificationScreenService2 {
    static PendingIntent mPendingIntent = null;
    static Icon mIcon = null;
}
