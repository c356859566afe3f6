/*
 * Manages Do Not Disturb (notification policy) access, which silent-mode control needs from API
 * 23. checkPermission reads the state. startPermission explains the need and sends the user to the
 * system settings screen. onActivityResult reads the state again when that screen returns. Below
 * API 23, both checks report access as granted and no dialog, settings screen or toast appears.
 */
package com.lanvivel.smscollectcall2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/**
 * 하위 기기에서는 묵음 모드 제어를 위한 방해 금지 모드 권한이 필요없으므로
 */
public class MainPermissionSilent {
    /**
     * 방해 금지 모드를 제어하기 위한 권한의 여부를 확인한다.
     *
     * @param activity
     * @return true 권한이 존재한다.
     */
    public static boolean checkPermission(final Activity activity) {
        // Starts as true, so devices below API 23 report access without asking the system.
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager
                    = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            granted = notificationManager.isNotificationPolicyAccessGranted();
        }

        return granted;
    }

    /**
     * 방해 금지 권한을 요청하여 허용한다.
     *
     * @param activity 권한을 요청할 액티비티.
     * @return false : 권한 설정하기 위한 설정 화면으로 넘어갔다.
     */
    public static boolean startPermission(final Activity activity) {
        // Returns false as soon as the dialog is shown, before the user acts; the real outcome
        // must be read in onActivityResult with the request code used below.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notificationManager
                    = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            granted = notificationManager.isNotificationPolicyAccessGranted();
            if (! granted) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                LayoutInflater inflater = activity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_permission, null);
                dialog.setView(dialogView);
                TextView permissionTextView = dialogView.findViewById(R.id.permissionTextView);
                permissionTextView.setText(Html.fromHtml(getHtml(activity)));
                dialog.setTitle(activity.getString(R.string.popup_additional_permission_required_title));
                dialog.setPositiveButton(R.string.dw_btn_ok
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                // The request code must match the one checked in
                                // onActivityResult.
                                activity.startActivityForResult(intent, C.ACTION_MANAGE_SILENT_PERMISSION_REQUEST_CODE);
                            }
                        });
                dialog.show();
                granted = false;
            } else {
                granted = true;
            }
        }

        return granted;
    }

    /**
     * The locale check picks one of two messages. Both pass through String.format with no
     * arguments, so a literal '%' added later would be read as a format specifier and could throw.
     */
    private static String getHtml(final Activity activity) {
        String html = "";
        if (L.Util.localeEqualsKorea(activity)) {
            html = String.format(Locale.ENGLISH,
                    "<small>무음 모드를 제어하기 위한 방해 금지 권한 허용이 필요합니다.</small>"
                            + "<small> 다음 화면에서 권한을 허가하여 주세요.</small>"
            );
        } else {
            html = String.format(Locale.ENGLISH,
                    "<small>DO NOT DISTRUB PERMISSION to control silent mode</small>"
                            + "<small> Please grant permission on the next screen</small>"
            );
        }
        return html;
    }

    /**
     * 방해 금지 권한 설정 메뉴를 표시한 결과를 확인한다.
     *
     * @param activity
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public static void onActivityResult(final Activity activity, int requestCode, int resultCode, Intent data) {
        // The local flag only decides whether to show the toast. Nothing is returned, so callers
        // must call checkPermission again to learn the new state.
        boolean granted = true;

        // Only ACTION_MANAGE_SILENT_PERMISSION_REQUEST_CODE on API 23 and above reads the grant
        // state again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestCode == C.ACTION_MANAGE_SILENT_PERMISSION_REQUEST_CODE) {
            NotificationManager notificationManager
                    = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            granted = notificationManager.isNotificationPolicyAccessGranted();
            // The toast appears only when access is still missing after the settings screen
            // closes.
            if (!granted) {
                L.Toast.show(activity, activity.getString(R.string.toast_permission_all_allowed), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }
    }
}
