/*
 * Drives the three permission prompts that a resumed Main4Activity can raise: drawing over other
 * apps, notification listener access and do-not-disturb policy access. Each test confirms the
 * permission is missing, presses OK on the latest alert dialog after checking its title, and
 * checks which settings screen was launched. It then answers as the user returning from settings,
 * grants the permission through a Robolectric shadow and checks the check passes with no new
 * dialog. JUnit builds a fresh instance, and so a fresh activity, for each test.
 */
package com.lanvivel.smscollectcall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * setup() takes the activity through create, start and resume, so the tests begin from a
     * visible screen.
     */
    private final ActivityController<Main4Activity> controller = Robolectric.buildActivity(Main4Activity.class).setup();
    private final Main4Activity activity = controller.get();

    /**
     * Fails unless the newest dialog has the given title, then presses its positive button.
     */
    private String okOnDialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle());
        // Clearing toasts first means a later toast assertion can only see toasts raised after
        // this click.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click handler may post work, such as starting the settings screen, to the main
        // looper; idling runs it before the caller looks for the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    /** Returns the settings screen asked for, after answering it as still missing. */
    private ShadowActivity.IntentForResult settingsForResult(int requestCode) {
        // Takes the oldest activity started for a result that has not yet been read, so it must be
        // the settings screen just launched with the expected request code.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, settings.requestCode);
        // Delivers RESULT_CANCELED with no data to the activity's onActivityResult, as if the user
        // backed out of settings.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.toast_permission_all_allowed), ShadowToast.getTextOfLatestToast());
        return settings;
    }

    @Test
    public void overlayPermissionDialogOpensSettingsAndReadsTheResult() {
        // The false result has to come with a dialog, because the next step reads the latest
        // dialog and presses OK on it.
        assertFalse(MissedCallTopView.checkPermission(activity));
        okOnDialog(app.getString(R.string.popup_additional_permission_required_title));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settingsForResult(5469).intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(MissedCallTopView.checkPermission(activity));
        // The same dialog object is still the latest, which proves the successful check showed
        // nothing new.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notificationAccessDialogOpensSettingsAndIsCheckedOnResume() {
        // An empty enabled-listener list means the app's listener is not enabled.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        NotificationMonitorService.startPermission(activity, 3, 0);
        okOnDialog(app.getString(R.string.popup_last_permission_required_title));
        // This screen is started with no request code, so the test finds it among plain started
        // activities and the result is checked on resume instead.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Pausing and resuming stands in for coming back from settings; access is still missing,
        // so the toast is expected.
        controller.pause().resume();
        assertEquals(app.getString(R.string.toast_permission_all_allowed), ShadowToast.getTextOfLatestToast());

        // Android's enabled_notification_listeners setting holds flattened component names of the
        // form package/class, so this entry turns on the app's listener.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationMonitorService.class.getName());
        ShadowToast.reset();
        controller.pause().resume();
        // With access granted, resuming shows no toast at all.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(NotificationMonitorService.checkPermission(activity));
    }

    @Test
    public void doNotDisturbDialogOpensSettingsAndReadsTheResult() {
        // Returns false while policy access is missing and shows the dialog that is confirmed
        // next.
        assertFalse(MainPermissionSilent.startPermission(activity));
        okOnDialog(app.getString(R.string.popup_additional_permission_required_title));
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, settingsForResult(5001).intent.getAction());

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(MainPermissionSilent.startPermission(activity));
        // The check now returns true without raising another dialog.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }
}
