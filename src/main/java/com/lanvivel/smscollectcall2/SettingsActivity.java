/*
 * Loads the preference screen from XML and gives the sleep-time entry its own editor. On creation
 * the entry's summary is set from Application.displaySleepTime of the stored string. A click fills
 * a freshly inflated dialog layout from that same stored string. OK writes the value read back
 * from the layout and refreshes the summary, and Cancel changes neither.
 */
package com.lanvivel.smscollectcall2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.LinearLayout;

/**
 * Settings of find-phone and the user-message alert. The sleep time is edited in a dialog with
 * four spinners and shown as its summary.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * Kept so the anonymous listeners can pass the activity as a Context, because inside them
     * `this` is the listener.
     */
    private Context mThis = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // One key is used for the summary, the dialog's starting values and the saved value, so
        // all three stay in step.
        final String key = getString(R.string.pref2_sleeptime);
        // The key must exist in R.xml.preferences, or the setSummary call below throws on a null
        // preference.
        Preference preferenceSleepTime = findPreference(key);
        preferenceSleepTime.setSummary(Application.displaySleepTime(L.Pref.getString(mThis, key, Application.DEF_SLEEPTIME)));
        preferenceSleepTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {
                // The layout is inflated anew on each click, so every dialog starts from the
                // stored value rather than from edits left in a cancelled dialog.
                final LinearLayout layoutSleepTime = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_sleep_time, null);
                Application.putSleepTimeOnAlertDialog(layoutSleepTime, L.Pref.getString(mThis, key, Application.DEF_SLEEPTIME));

                // A null Cancel listener only dismisses the dialog, so nothing is saved on that
                // path.
                new AlertDialog.Builder(mThis)
                        .setTitle(R.string.pref2_sleeptime_title)
                        .setView(layoutSleepTime)
                        .setNegativeButton(R.string.dw_btn_cancel, null)
                        .setPositiveButton(R.string.dw_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String sleepTime = Application.getSleepTimeFromAlertDialog(layoutSleepTime);
                                // The value is saved first and the summary is then built from the
                                // same string, so the summary shows exactly what was stored.
                                L.Pref.putString(mThis, key, sleepTime);
                                preference.setSummary(Application.displaySleepTime(sleepTime));
                            }
                        }).show();
                // Returning true marks the click as handled, so the preference's default click
                // action does not run.
                return true;
            }
        });
    }
}
