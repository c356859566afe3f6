/*
 * Checks and requests runtime permissions on API 23 and later, and does nothing below that.
 * check() returns the permissions still denied, and request() asks for them with a fixed request
 * code. The activity should pass its permission-result callback on to onRequestPermissionsResult()
 * here to learn whether all were granted.
 */
package com.lanvivel.smscollectcall2.lib;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Lanvivel2Permission {

    private Activity mActivity = null;
    private final int REQUEST_CODE = 1000;
    private boolean mIsAvailable = false;
    public Lanvivel2Permission(Activity activity)
    {
        mActivity = activity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mIsAvailable = true;
        }
    }

    /**
     * Returns null both below API 23 and when nothing is denied, so null means no request is
     * needed.
     */
    public String[] check(String[] permissions) {
        if (mIsAvailable == false) {
            return null;
        }

        List<String> requestPermissionArray = new ArrayList<String>();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(mActivity, permissions[i]) == PackageManager.PERMISSION_DENIED) {
                requestPermissionArray.add(permissions[i]);
            }
        }

        //권한이 부여되지 않은 permission이 있기 때문에 권한 요청을 해야함
        if (requestPermissionArray.size() > 0) {
            String[] requestPermissions = new String[requestPermissionArray.size()];
            requestPermissionArray.toArray(requestPermissions);
            return requestPermissions;
        }
        return null;
    }
    /**
     * Always returns true; below API 23 no request is made.
     */
    public boolean request(String[] permissions) {
        if (mIsAvailable == false) {
            return true;
        }

        requestPermission(mActivity, permissions);

        return true;
    }
    private boolean requestPermission(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
        return true;
    }

    /**
     * Returns false for any other request code. An empty grantResults array counts as all granted,
     * because the loop finds no denial.
     */
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mIsAvailable == false) {
            return false;
        }

        boolean bAllGranted = false;

        if (requestCode == REQUEST_CODE) {
            bAllGranted = true;

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    bAllGranted = false;
                    break;
                }
            }
        }
        return bAllGranted;
    }
}
