/*
 * Drives the settings screen and the notification listener together in one Robolectric test. It
 * turns on both service switches, sets their keywords, and edits the sleep window through its
 * dialog, checking the stored value and the summary. Then it posts notifications to the listener
 * and checks whether it starts anything, before and after the sleep switch is cleared.
 */
package com.lanvivel.smscollectcall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsFeedTheKeywordAlertsAndEditTheSleepTime() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("pref3_serviceflag")).setChecked(true);
        ((EditTextPreference) settings.findPreference("pref3_remotecontrolmessage")).setText("");
        ((CheckBoxPreference) settings.findPreference("pref2_serviceflag")).setChecked(true);
        ((EditTextPreference) settings.findPreference("pref2_remotecontrolmessage")).setText("call me");
        ((CheckBoxPreference) settings.findPreference("pref2_sleepflag")).setChecked(true);

        Preference sleepTime = settings.findPreference("pref2_sleeptime");
        assertEquals("22:00~08:00", sleepTime.getSummary().toString());
        sleepTime.getOnPreferenceClickListener().onPreferenceClick(sleepTime);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The start-hour spinner position equals the hour, so the 22:00 start shown in the summary
        // selects position 22.
        assertEquals(22, ((Spinner) dialog.findViewById(R.id.sleepTimeSpinnerStartHour)).getSelectedItemPosition());
        ((Spinner) dialog.findViewById(R.id.sleepTimeSpinnerStartMin)).setSelection(6);
        ((Spinner) dialog.findViewById(R.id.sleepTimeSpinnerEndHour)).setSelection(7);
        // The stored form is HHMM-HHMM. Start-minute position 6 and end-hour position 7, with the
        // start hour and end minute untouched, give 2230-0700, so minute position 6 must stand for
        // 30.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click queued on the main looper, so the preference write and the
        // summary refresh land before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2230-0700", prefs.getString("pref2_sleeptime", null));
        assertEquals("22:30~07:00", sleepTime.getSummary().toString());

        // The switches and keywords are what the notification listener reads: an empty find-phone
        // keyword finds nothing, and the user-message keyword inside the sleep window is held back.
        prefs.edit().putString("pref2_sleeptime", "0000-2359").commit();
        NotificationMonitorService listener = Robolectric.buildService(NotificationMonitorService.class).create().get();
        listener.onNotificationPosted(AlertsTest.notification(app, "com.other.messenger", "please call me"));
        // Nothing is started: the "call me" match is held back because the window written above
        // covers the post time.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
        ((CheckBoxPreference) settings.findPreference("pref2_sleepflag")).setChecked(false);
        listener.onNotificationPosted(AlertsTest.notification(app, "com.other.messenger", "please call me"));
        // A started service, not an activity, is the listener's answer to the user-message
        // keyword.
        assertNotNull(shadowOf(app).getNextStartedService());
    }
}
