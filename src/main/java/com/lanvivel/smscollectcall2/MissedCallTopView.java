/*
 * Keeps a tiny always-on-top overlay that notes when the user touches the screen elsewhere, plus
 * static helpers that ask for overlay permission. checkPermission shows a dialog that opens the
 * overlay settings screen with request code 5469, and onActivityResult checks that same code when
 * the activity returns. createTopView and destroyTopView pair up through mRunFlag, so a repeated
 * create or destroy is ignored. The window and the volume receiver set up in create are released
 * in destroy, which should get the same context, because the receiver was registered on it.
 */
package com.lanvivel.smscollectcall2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A 5 dp overlay window that exists only to receive ACTION_OUTSIDE touches and record when they
 * happen. Creation requires overlay permission, and creation and removal both C.TOPVIEW_USE_FLAG.
 */
public class MissedCallTopView {

    /**
     * Ties the settings launch in checkPermission to the check in onActivityResult; the activity
     * must forward its results here for that check to run.
     */
    public static final int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;

    private final String TAG = "MissedCallTopView";

    private final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private ImageView mImageViewTop = null;
    private WindowManager mWindowManager = null;

    /**
     * Returns true on API below 23, where there is no runtime grant, or when overlays are already
     * allowed. Otherwise it shows the explanation dialog and returns false at once, before the
     * user answers, so the outcome can only be learned through onActivityResult.
     */
    public static boolean checkPermission(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(activity)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                LayoutInflater inflater = activity.getLayoutInflater();
                View contentView = inflater.inflate(R.layout.dialog_permission, null);
                builder.setView(contentView);

                TextView subTitleTextView = contentView.findViewById(R.id.permissionTextView);
                String html = getHtml(activity);
                // The string resource holds HTML markup, which is turned into styled spans for the
                // dialog text.
                Spanned spanned = Html.fromHtml(html);
                subTitleTextView.setText(spanned);

                builder.setTitle(activity.getString(R.string.popup_additional_permission_required_title));

                builder.setPositiveButton(R.string.dw_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                    }
                });

                builder.show();

                return false;
            }
        }

        return true;
    }

    private static String getHtml(Activity activity) {
        String html = activity.getString(R.string.permission_overlay);

        return html;
    }

    /**
     * Returns false only when the result belongs to this class's settings request and overlays are
     * still denied, after showing a toast. Any other request code, and API below 23, gives true,
     * so callers can pass every result through.
     */
    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
                if (!Settings.canDrawOverlays(activity)) {
                    L.Toast.show(activity, activity.getString(R.string.toast_permission_all_allowed), Toast.LENGTH_LONG, Gravity.CENTER);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * The permission is checked again here because it can be revoked after checkPermission passed;
     * without it, creation is skipped silently.
     */
    public void createTopView(Context context) {
        boolean allow = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                allow = false;
            }
        }

        if (C.TOPVIEW_USE_FLAG && allow)
            createTopView_X(context);
    }

    /**
     * Needs no overlay permission, so a view created before the permission was revoked is still
     * removed and its receiver unregistered.
     */
    public void destroyTopView(Context context) {
        if (C.TOPVIEW_USE_FLAG)
            destroyTopView_X(context);
    }

    /**
     * Makes create and destroy alternate, so the receiver is registered and unregistered at most
     * once per cycle.
     */
    private boolean mRunFlag = false;

    private void createTopView_X(Context context) {
        if (mRunFlag) return;
        mRunFlag = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(VOLUME_CHANGED_ACTION);
        // Registered before the window lookup and unregistered unconditionally in
        // destroyTopView_X, so the pairing holds even if no window is added.
        context.registerReceiver(mButtonEventReceiver, filter);

        mImageViewTop = new ImageView(context);

        // The red background only makes the otherwise invisible 5 dp square visible in debug mode.
        if (Application.isDebugMode(context)) {
            mImageViewTop.setBackgroundColor(Color.RED);
        }

        // FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for touches beyond the window;
        // FLAG_SHOW_WHEN_LOCKED keeps the window over the lock screen.
        int layoutParamFlags =
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        // Not focusable, so key input and focus stay with the app underneath.
        layoutParamFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        float topViewSize = 5.0f;

        int layoutType;
        // API 26 and later do not accept TYPE_SYSTEM_ALERT from apps, so TYPE_APPLICATION_OVERLAY
        // is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // Width and height are both 5 dp, converted by dp2px and truncated to int.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams((int) L.Util.dp2px(context, topViewSize),
                (int) L.Util.dp2px(context, topViewSize),
                layoutType,
                layoutParamFlags,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP;

        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // If the service is missing, the view is never added, and destroyTopView_X then skips
        // removeView because mWindowManager is null.
        if (mWindowManager != null) {
            mWindowManager.addView(mImageViewTop, params);

            mImageViewTop.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    Log.e(TAG, "onTouch(NotificationScreenSvc): motionEvent=" + motionEvent);

                    // Only outside touches are recorded, as milliseconds that overwrite the
                    // previous value. Returning false leaves every event unconsumed.
                    if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        long now = System.currentTimeMillis();
                        L.Pref.putLong(context, Str.prefOutsideTouchTime, now);
                    }

                    return false;
                }
            });
        }
    }

    private void destroyTopView_X(Context context) {
        if (!mRunFlag) return;
        mRunFlag = false;

        if (mImageViewTop != null) {
            if (mWindowManager != null) {
                mWindowManager.removeView(mImageViewTop);
            }
            mImageViewTop = null;
        }

        // Unregistering a receiver that is not registered throws; the early return on mRunFlag
        // keeps this call from running without a matching create.
        context.unregisterReceiver(mButtonEventReceiver);
    }

    private BroadcastReceiver mButtonEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "onReceiver(): intent=" + intent);

            // Volume-change broadcasts are logged and otherwise ignored.
            if (intent.getAction().equals(VOLUME_CHANGED_ACTION)) {
                Log.e(TAG, "onReceiver(): VOLUME_CHANGED_ACTION detected .. ERROR, NO ACTION !!!");
                return;
            }
        }
    };

}
