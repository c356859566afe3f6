/*
 * Requests runtime permissions for two fixed groups. A subclass calls check with a request ID and
 * gets the outcome through onResultMainPermission. The callback fires at once when everything is
 * already granted. Otherwise it fires after the user confirms an explanation dialog and the
 * activity forwards onRequestPermissionsResult here. Between those calls, the request ID and the
 * still-missing permissions are kept in fields.
 */
package com.lanvivel.smscollectcall2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanvivel.smscollectcall2.lib.Lanvivel2Permission;

public abstract class MainPermission {
    final static int PERMISSION_REQUEST_RESULT = 2;
    final static int PERMISSION_ALREADY_GRANTED = 1;
    final static int REQUEST_ID_NONE = -1;
    final static int REQUEST_ID_DEFAULT = 0;
    final static int REQUEST_ID_FLASH_X = 1;

    /**
     * Rows are indexed by request ID: row 0 for REQUEST_ID_DEFAULT, and row 1, camera only, for
     * REQUEST_ID_FLASH_X.
     */
    private String[][] mPermissionArray = {
            {
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, {
            Manifest.permission.CAMERA
    }
    };

    private Activity mActivity = null;
    private Lanvivel2Permission mPermission = null;

    private int mRequestID = REQUEST_ID_NONE;
    private String[] mRequestPermissions = null;

    public MainPermission(Activity activity) {
        mActivity = activity;
        mPermission = new Lanvivel2Permission(mActivity);
    }

    /**
     * Only 0 and 1 are valid; REQUEST_ID_NONE or any other value throws
     * ArrayIndexOutOfBoundsException at the row lookup. Returns true only when nothing is missing;
     * false means a dialog is showing and the result comes later.
     */
    public boolean check(int requestID) {
        mRequestID = requestID;
        mRequestPermissions = mPermissionArray[requestID];
        mRequestPermissions = mPermission.check(mRequestPermissions);
        // A null result from the helper is treated as all granted, and the callback fires
        // synchronously.
        if (mRequestPermissions == null ) {
            onResultMainPermission(PERMISSION_ALREADY_GRANTED, mRequestID, true);
            return true;
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_permission, null);
        dialog.setView(dialogView);
        TextView permissionTextView = dialogView.findViewById(R.id.permissionTextView);
        permissionTextView.setText(Html.fromHtml(getHtml()));
        dialog.setTitle(mActivity.getString(R.string.popup_permission_required_title));
        dialog.setPositiveButton(R.string.dw_btn_ok
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is made only from OK; closing the dialog another way makes
                        // no request, so no callback follows.
                        mPermission.request(mRequestPermissions);
                    }
                });
        dialog.show();

        return false;
    }

    private String getHtml() {
        switch (mRequestID) {
            case REQUEST_ID_DEFAULT:
                return mActivity.getString(R.string.permission_default);
            case REQUEST_ID_FLASH_X:
                return mActivity.getString(R.string.permission_flash);
            default:
                return "";
        }
    }

    public boolean onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        boolean grantFlag = mPermission
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reports the ID saved by check, so if check runs again before this result arrives, the
        // callback carries the newer ID.
        onResultMainPermission(PERMISSION_REQUEST_RESULT, mRequestID, grantFlag);
        return grantFlag;
    }

    public abstract void onResultMainPermission(int eventID, int requestID, boolean resultFlag);
}
