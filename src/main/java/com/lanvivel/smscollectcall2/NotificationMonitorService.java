/*
 * Notification listener that inspects each posted notification and routes matching ones to the
 * find-phone, collect-call or remote-control features; it also records when SMS notifications are
 * removed. onNotificationPosted drops system and own-app notifications, then tries the find-phone
 * check, and runs the SMS/MMS path only if that check does not claim the notification. The SMS
 * path first tries the collect-call flow, which fires the notification's content intent and 2 s
 * later goes home and opens the collect-call screen. If that does not run, it falls back to
 * matching a user-set remote-control message. Static helpers check whether this app is an enabled
 * listener and send the user to the listener settings.
 */
package com.lanvivel.smscollectcall2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

public class NotificationMonitorService extends NotificationListenerService {

    private static String TAG = "1#NotificationMonitorService";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");

        mMyPackageName = getPackageName();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand()");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");

        mSmsHandler.removeCallbacksAndMessages(null);
        mCollectCallHandler.removeCallbacksAndMessages(null);
    }

    /**
     * True only when this app's package is in the system's set of enabled listeners; an empty set
     * gives false.
     */
    public static boolean checkPermission(Context context) {
        Set<String> packages = NotificationManagerCompat.getEnabledListenerPackages(context);
        String packageName = context.getPackageName();

        for (String name : packages) {
            if (name != null && name.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static so it lasts from startPermission to the activity's onResume; it is reset each time
     * the dialog is built and set only after OK opens the settings.
     */
    private static boolean mStartPermissionFlag = false;
    /**
     * messageType picks the explanation text in getHtml: 0 is SMS/MMS, 1 is user message, 2 is
     * find phone, and anything else is generic.
     */
    public static void startPermission(final Activity activity, int messageType, int messageType2) {
        mStartPermissionFlag = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_permission, null);
        builder.setView(contentView);

        TextView subTitleTextView = contentView.findViewById(R.id.permissionTextView);
        String html = getHtml(activity, messageType, 0);
        Spanned spanned = Html.fromHtml(html);
        subTitleTextView.setText(spanned);

        builder.setTitle(activity.getString(R.string.popup_last_permission_required_title));

        builder.setPositiveButton(R.string.dw_btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);

                activity.startActivity(intent);

                mStartPermissionFlag = true;
            }
        });

        builder.show();
    }
    /**
     * Shows the toast only after a settings visit started from startPermission and only while the
     * listener is still disabled; the flag stays set, so every later resume repeats the check.
     */
    public static void onResumeCheckPermission(Activity activity) {
        if (!mStartPermissionFlag) return ;

        if (!checkPermission(activity)) {
            L.Toast.show(activity, activity.getString(R.string.toast_permission_all_allowed), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Chooses Korean text when the locale is Korea and English otherwise; within each, messageType
     * 0, 1 and 2 name a feature and any other value gives the generic sentence. String.format gets
     * no arguments, so the text passes through unchanged as long as it holds no % sign.
     */
    private static String getHtml(Context context, int messageType, int messageType2) {
        String html;

        if (L.Util.localeEqualsKorea(context)) {
            if (messageType == 0) {
                html = String.format(Locale.ENGLISH,
                        "<small>SMS/MMS 알림 기능을 사용하기 위해 다음과 같은 권한이 필요합니다.</small><br><br>" +
                                "알림 접근 허용");
            }
            else if (messageType == 1) {
                html = String.format(Locale.ENGLISH,
                        "<small>사용자 메세지 알림 기능을 사용하기 위해 다음과 같은 권한이 필요합니다.</small><br><br>" +
                                "알림 접근 허용");
            }
            else if (messageType == 2) {
                html = String.format(Locale.ENGLISH,
                        "<small>폰 찾기 기능을 사용하기 위해 다음과 같은 권한이 필요합니다.</small><br><br>" +
                                "알림 접근 허용");
            }
            else {
                html = String.format(Locale.ENGLISH,
                        "<small>다음과 같은 권한이 필요합니다.</small><br><br>" +
                                "알림 접근 허용");
            }
        }
        else {
            if (messageType == 0) {
                html = String.format(Locale.ENGLISH,
                        "<small>The following permissions are required to use the SMS/MMS alert feature.</small><br><br>" +
                                "Notification access");
            }
            else if (messageType == 1) {
                html = String.format(Locale.ENGLISH,
                        "<small>The following permissions are required to use the user message alert feature.</small><br><br>" +
                                "Notification access");
            }
            else if (messageType == 2) {
                html = String.format(Locale.ENGLISH,
                        "<small>The following permissions are required to use the find my phone feature.</small><br><br>" +
                                "Notification access");
            }
            else {
                html = String.format(Locale.ENGLISH,
                        "<small>The following permissions are required.</small><br><br>" +
                                "Notification access");
            }
        }

        return html;
    }

    private Context mContext = this;

    /**
     * Created with the service on the main thread and cleared in onDestroy, so a pending
     * collect-call runnable cannot start activities after the service ends.
     */
    private Handler mSmsHandler = new Handler();
    private Handler mCollectCallHandler = new Handler();
    private boolean mUserStringInSmsFlag = false;

    private final String PACKAGE_ANDROID = "android";

    /**
     * Stays empty until onCreate fills it, so the own-package filter only works after creation.
     */
    private String mMyPackageName = "";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // Order matters: find-phone runs first, so a notification that contains the find-phone
        // message never reaches collect call or remote control.
        if (sbn == null) return;

        if (sbn.getPackageName().equalsIgnoreCase(PACKAGE_ANDROID))
            return;

        if (sbn.getPackageName().equalsIgnoreCase(mMyPackageName))
            return;

        if (doFindPhoneOnNotificationPosted(sbn))
            return;

        doMmsOnNotificationPosted(sbn); //SMS 처리 부분
    }

    private void doMmsOnNotificationPosted(StatusBarNotification sbn) {
        // Can be null when no default SMS app is set; equalsIgnoreCase(null) is then false, so the
        // default-app rules below are skipped.
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(mContext);

        Notification n = sbn.getNotification();

        Bundle e = n.extras;

        String notificationPkg      = sbn.getPackageName();
        String notificationTitle    = e.getString(Notification.EXTRA_TITLE);
        CharSequence text       = e.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence subText    = e.getCharSequence(Notification.EXTRA_SUB_TEXT);
        long notificationTime       = sbn.getPostTime();

        // Notifications without text, a content intent or a small icon are dropped, since later
        // steps use all three.
        if (text == null) return;

        PendingIntent pendingIntent                     	= n.contentIntent;
        if (pendingIntent == null) return;

        Icon icon = n.getSmallIcon();
        if (icon == null) return;

        // For the default SMS app, notifications flagged FLAG_ONLY_ALERT_ONCE are skipped, which
        // drops silent re-posts of an existing notification.
        if (notificationPkg.equalsIgnoreCase(defaultSmsPackage)) {
            if ((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0) {
                return;
            }
        }

        Log.i(TAG, "doMmsOnNotificationPosted() - " + sbn.toString());
        Log.i(TAG, "PackageName:" + notificationPkg);
        Log.i(TAG, "PostTime:" + notificationTime);
        Log.i(TAG, "Title:" + notificationTitle);
        Log.i(TAG, "Text:" + text);
        Log.i(TAG, "Sub Text:" + subText);

        // 콜렉트콜을 위한 PendingIndent 처리
        String textStr = text.toString();

        boolean result;
        // When checkRunFlag4 accepts the text, collect call is tried first. If it declines (screen
        // already running, phone not idle, or intent cancelled), processing goes on to the
        // remote-control match.
        if (Application.checkRunFlag4(mContext, textStr)) {
            result = runCollectCall(sbn, defaultSmsPackage, n, textStr);
            if (result) return;
        }

        // An unset or empty remote-control message ends processing here.
        String rcMessage = L.Pref.getString(mContext, getString(R.string.pref2_remotecontrolmessage), "");
        if (rcMessage.equalsIgnoreCase("")) return;

        // Plain case-sensitive substring match: with message "abc", the text "xabcx" matches but
        // "ABC" does not.
        if (!text.toString().contains(rcMessage)) return;

        if (Application.checkRunFlag2(mContext, "doMmsOnNotificationPosted")) {
            if (notificationPkg.equalsIgnoreCase(defaultSmsPackage)) {
                mUserStringInSmsFlag = true;
            }

                // Static fields hand this notification's intent and icon to
                // NotificationScreenService2 before the next lines start it.
                NotificationScreenService2.mPendingIntent = pendingIntent;
                NotificationScreenService2.mIcon = icon;

                // Sends stop for the missed-call service, then asks RobotService to start
                // NotificationScreenService2 with the mms command.
                RobotService.missedCallService(mContext, Str.stop, 0, 0, 0, 0, 0, TAG + ":doMmsOnNotificationPosted");
                RobotService.control(mContext, Str.NotificationScreenService2, Str.mms, null, false);
        }
    }

    /**
     * Returns true only when the content intent was sent and the delayed follow-up scheduled;
     * false tells the caller to keep processing.
     */
    private boolean runCollectCall(StatusBarNotification sbn, String defaultSmsPackage, Notification n, String textStr) {
        // CollectCallRecvActivity 실행 중이면 다음에 체크, popup중복방지
        if (CollectCallRecvActivity.mRunFlag)
            return false;

        // PhoneState 확인
        if (!L.Sys.isPhoneIdle(mContext))
            return false;

        if (sbn.getPackageName().equalsIgnoreCase(defaultSmsPackage)) {
            mUserStringInSmsFlag = true;
        }
        try {
            // Sending the content intent opens the notification's target as a tap would; 2000 ms
            // later the runnable leaves it through the home screen.
            n.contentIntent.send();

            mCollectCallHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Get Back to Original User Screen
                    startHomeButton(mContext);
                    RobotService.missedCallService(mContext, Str.stop, 0, 0, 0, 0, 0, TAG + ":mCollectCallHandler");

                    // Call CollectCall Dialog
                    String phonenumber = CollectCall.findCode(textStr);
                    // textStr is captured from this notification, so the number looked up comes
                    // from that message.
                    CollectCallRecvActivity.start(mContext, Str.incoming, phonenumber);
                }
            }, 2000);

            return true;
        } catch (PendingIntent.CanceledException e1) {
            e1.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true only when the text contains the non-empty find-phone message and the feature
     * switch is on; unlike the SMS path, any package's notification can match.
     */
    private boolean doFindPhoneOnNotificationPosted(StatusBarNotification sbn) {
        Notification n = sbn.getNotification();

        Bundle e = n.extras;

        String notificationPkg		= sbn.getPackageName();
        String notificationTitle	= e.getString(Notification.EXTRA_TITLE);
        CharSequence text		    = e.getCharSequence(Notification.EXTRA_TEXT);
        CharSequence subText        = e.getCharSequence(Notification.EXTRA_SUB_TEXT);
        long notificationTime		= sbn.getPostTime();

        if (text == null) return false;

        String rcMessage = L.Pref.getString(mContext, getString(R.string.pref3_remotecontrolmessage), "");
        if (rcMessage.equalsIgnoreCase("")) return false;

        if (!text.toString().contains(rcMessage)) return false;

        Log.i(TAG, "onNotificationPosted(NotificationScreenSvc) - " + sbn.toString());
        Log.i(TAG, "PackageName:" + notificationPkg);
        Log.i(TAG, "PostTime:" + notificationTime);
        Log.i(TAG, "Title:" + notificationTitle);
        Log.i(TAG, "Text:" + text);
        Log.i(TAG, "Sub Text:" + subText);

        // The switch is read after the text match, so a matching notification with the feature off
        // still goes on to the SMS path.
        boolean onOff = L.Pref.getBoolean(mContext, getString(R.string.pref3_serviceflag), false);
        if (!onOff) return false;

        FindPhoneActivity.control(mContext);

        return true;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null) return;

        // SMS, MMS 이외의 다른 앱의 알림이 지워진 경우 걸러내기 위한 처리
        String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(mContext);
        // With no default SMS app, removals from every package are recorded; otherwise only those
        // from the default SMS app are.
        if (defaultSmsPackage != null) {
            if (!sbn.getPackageName().equalsIgnoreCase(defaultSmsPackage))
                return;
        }

        Log.i(TAG, "onNotificationRemoved(NotificationScreenSvc) - " + sbn.toString());

        long now = System.currentTimeMillis();
        // Only the time of the latest removal is kept, in milliseconds.
        L.Pref.putLong(mContext, Str.prefXmsNotificationRemovedTime, now);
    }

    private void startHomeButton(Context ctx) {
        Intent home_intent = new Intent();
        home_intent.setAction(Intent.ACTION_MAIN);
        // NEW_TASK is needed because the context is a service, not an activity.
        home_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        home_intent.addCategory(Intent.CATEGORY_HOME);
        ctx.startActivity(home_intent);
    }

}
