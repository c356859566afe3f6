/*
 * Robolectric tests of Main4Activity and the screens it opens. They cover startup defaults and
 * permission dialogs, the two panes and their saved index, entry of the own and called numbers,
 * the call and copy actions, the service flag, alert type, minimum volume and ringtone settings,
 * help dialogs, menu targets, the other-apps list, and events delivered by new intents. Each test
 * launches a fresh activity through launch() and acts through view clicks, dialog buttons and
 * faked activity results. Results are read from the default shared preferences, visible texts and
 * icons, toasts, the clipboard and the shadow application's queues of started activities and
 * services.
 */
package com.lanvivel.smscollectcall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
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
public class MainScreenTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the store the app writes, so a test can seed values before a launch and see them
        // persist across later launches within the same test.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Starts from a launcher intent and runs create, start and resume, then drains the main looper
     * so tasks posted during startup have run before the test looks.
     */
    private ActivityController<Main4Activity> launch() {
        ActivityController<Main4Activity> c = Robolectric.buildActivity(Main4Activity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    private static AlertDialog dialog() {
        // Returns the most recently shown alert dialog, so a test can tell whether a click opened
        // a new dialog by comparing references.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok() {
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Clicks a button on the newest dialog, then drains the looper so work posted by the button's
     * listener is done.
     */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Main4Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void grantNotificationAccess() {
        // Writes the secure setting that lists enabled notification listeners, naming this app's
        // NotificationMonitorService as package/class; the service-flag test expects the main
        // screen to count this as granted access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationMonitorService.class.getName());
    }

    /**
     * Grants the runtime permissions, overlay drawing and notification access together.
     */
    private void grantAllPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);
        grantNotificationAccess();
    }

    @Test
    public void launchWritesDefaultsShowsAnswerPaneAndAsksForPermissions() {
        Main4Activity a = launch().get();
        assertNotNull(a.getSupportActionBar());
        // A first launch writes its defaults: service on, minimum volume as the string "70",
        // ringtone type 1 and alert type 3.
        assertTrue(prefs.getBoolean("pref4_serviceflag", false));
        assertEquals("70", prefs.getString("pref4_alertvolumemin", null));
        assertEquals(1, prefs.getInt("pref4_ringtonetype", 0));
        assertEquals(3, prefs.getInt("pref4_phonestate_default", 0));
        assertEquals("ON", text(a, R.id.main4TextViewServiceFlagValue));
        // By default the answer pane is shown and the calling pane is hidden.
        assertEquals(View.VISIBLE, a.findViewById(R.id.main4TableLayoutCalledPart).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.main4TableLayoutCallingPart).getVisibility());

        // Runtime permissions are missing: the dialog, then the system request on OK.
        assertEquals(app.getString(R.string.popup_permission_required_title), shadowOf(dialog()).getTitle());
        ok();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertNotNull(request);
        // A zero-filled result array reports every requested permission as granted, because
        // PERMISSION_GRANTED is 0.
        int[] granted = new int[request.requestedPermissions.length];
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // Once permissions are granted, the default ringtone URI is stored and its title is shown
        // inside single quotes.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString(), prefs.getString("pref4_ringtone", ""));
        assertEquals("'" + app.getString(R.string.pref_ringtone_default) + "'", text(a, R.id.main4TextViewRingtoneSelectedTitle));
        // Startup goes on to the overlay permission.
        assertEquals(app.getString(R.string.popup_additional_permission_required_title), shadowOf(dialog()).getTitle());
    }

    @Test
    public void paneSwitchesByTitleAndSwipeAndIsRestored() {
        Main4Activity a = launch().get();
        // Tapping the calling-pane title shows that pane and its call button, and saves index 2.
        a.findViewById(R.id.main4TextViewCallingPart).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.main4TableLayoutCallingPart).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.main4LinearLayoutButtonCall).getVisibility());
        assertEquals(2, prefs.getInt(Str.prefCollectCallScreenIndex, 0));

        // A swipe to the right shows the answer pane again; a short move does nothing.
        View scroll = a.findViewById(R.id.main4ScrollView);
        View.OnTouchListener swipe = shadowOf(scroll).getOnTouchListener();
        // A right swipe of 40 dp leaves index 2 unchanged, while 60 dp switches to the answer pane
        // and saves 1, so the threshold lies between the two.
        swipe.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        swipe.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + L.Util.dp2px(a, 40), 10, 0));
        assertEquals(2, prefs.getInt(Str.prefCollectCallScreenIndex, 0));
        swipe.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        swipe.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10 + L.Util.dp2px(a, 60), 10, 0));
        assertEquals(1, prefs.getInt(Str.prefCollectCallScreenIndex, 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main4TableLayoutCalledPart).getVisibility());
        // A 60 dp left swipe from x=200 goes back to the calling pane, and the next launch is
        // expected to restore that pane from the saved index.
        swipe.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        swipe.onTouch(scroll, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200 - L.Util.dp2px(a, 60), 10, 0));

        Main4Activity again = launch().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.main4TableLayoutCallingPart).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.main4TableLayoutCalledPart).getVisibility());
    }

    private void enterInDialog(Main4Activity a, int editId, String input) {
        // Opens the input dialog from the given edit icon, types the text into its field and
        // confirms with OK.
        a.findViewById(editId).performClick();
        ((EditText) dialog().findViewById(R.id.dialogInputTextEditTextUserInput)).setText(input);
        ok();
    }

    @Test
    public void ownNumberIsStoredNormalizedAndShowsItsCode() {
        Main4Activity a = launch().get();
        // Dashes are removed before the number is stored and shown, and the displayed code is the
        // one generated from the stored digits.
        enterInDialog(a, R.id.main4ImageViewMyNumberEdit, "010-1234-5678");
        assertEquals("01012345678", prefs.getString(Str.prefCollectCallMyPhoneNumber, null));
        assertEquals("01012345678", text(a, R.id.main4TextViewMyNumber));
        assertEquals(CollectCall.genCode(a, "01012345678"), text(a, R.id.main4TextViewCode));

        // Entering an empty number leaves the code text empty.
        enterInDialog(a, R.id.main4ImageViewMyNumberEdit, "");
        assertEquals("", text(a, R.id.main4TextViewCode));
    }

    /** A contacts provider that answers the picked contact's number and name. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            // Ignores the URI and selection and returns one row in whatever column order was asked
            // for. The projection must therefore have exactly two columns, number first and name
            // second, or addRow throws or the values land in the wrong columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {"010-9876-5432", "Mom"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void calledNumberComesFromInputOrPhonebook() {
        // Registers the fake provider under the authority "picked", which is the authority of the
        // content URI returned as the pick result below.
        Robolectric.setupContentProvider(Contacts.class, "picked");
        Main4Activity a = launch().get();
        a.findViewById(R.id.main4ImageViewCalledNumberPhonebook).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The phonebook pick is expected to use request code 4 with ACTION_PICK.
        assertEquals(4, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Returning the picked contact's URI makes the screen query the fake provider; the number
        // loses its dashes and the name is shown next to it.
        shadowOf(a).receiveResult(pick.intent, Main4Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        assertEquals("01098765432", text(a, R.id.main4TextViewCalledNumber));
        assertEquals("Mom", text(a, R.id.main4TextViewCalledName));

        // Typed input replaces the number and clears both the stored and the shown name, so a name
        // taken from the phonebook does not stay attached to a typed number. For example, "(02)
        // 123-4567" is stored as "021234567", with brackets, spaces and dashes removed.
        enterInDialog(a, R.id.main4ImageViewCalledNumberEdit, "(02) 123-4567");
        assertEquals("021234567", prefs.getString(Str.prefCollectCallCalledNumber, null));
        assertEquals("", prefs.getString(Str.prefCollectCallCalledName, null));
        assertEquals("021234567", text(a, R.id.main4TextViewCalledNumber));
        assertEquals("", text(a, R.id.main4TextViewCalledName));

        // An empty entry clears the shown number.
        enterInDialog(a, R.id.main4ImageViewCalledNumberEdit, "");
        assertEquals("", text(a, R.id.main4TextViewCalledNumber));
    }

    @Test
    public void callButtonSendsTheCodeBySmsOrAsksForWhatIsMissing() {
        Main4Activity a = launch().get();
        // With neither number set, the button shows the toast asking for the called number, so the
        // called number is checked before the own number.
        a.findViewById(R.id.main4ImageButtonCall).performClick();
        assertEquals(app.getString(R.string.toast_input_called_number), ShadowToast.getTextOfLatestToast());

        prefs.edit().putString(Str.prefCollectCallCalledNumber, "01011112222").commit();
        a = launch().get();
        // Earlier started activities are cleared so that the null check below sees only what this
        // click starts.
        shadowOf(app).clearNextStartedActivities();
        a.findViewById(R.id.main4ImageButtonCall).performClick();
        assertEquals(app.getString(R.string.toast_input_my_number), ShadowToast.getTextOfLatestToast());
        // With the own number missing, the click asks for it and starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.edit().putString(Str.prefCollectCallMyPhoneNumber, "01012345678").commit();
        a = launch().get();
        // With both numbers set, an SMS compose intent goes to the called number, and its body is
        // the fixed prefix followed by the code generated from the own number.
        a.findViewById(R.id.main4ImageButtonCall).performClick();
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:01011112222", sms.getDataString());
        String code = CollectCall.genCode(a, "01012345678");
        assertEquals("SMS Collect Call2 Code #" + code, sms.getStringExtra("sms_body"));
        // The looper is advanced by one second before the sent-SMS toast is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.toast_send_sms), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyPutsTheCodeMessageOnTheClipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        Main4Activity a = launch().get();
        // Without an own number, nothing is copied to the clipboard.
        a.findViewById(R.id.main4ImageViewCodeCopy).performClick();
        assertFalse(clipboard.hasPrimaryClip());

        prefs.edit().putString(Str.prefCollectCallMyPhoneNumber, "01012345678").commit();
        a = launch().get();
        a.findViewById(R.id.main4ImageViewCodeCopy).performClick();
        // The clip holds CollectCall.code2Msg of the generated code, and a toast confirms the
        // copy.
        assertEquals(CollectCall.code2Msg(a, CollectCall.genCode(a, "01012345678")),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.toast_code_copy_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceFlagAsksForNotificationAccessFirstThenSavesTheChoice() {
        grantAllPermissions();
        // Notification access and the service flag are both cleared, so turning the service on
        // must first ask for access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        prefs.edit().putBoolean("pref4_serviceflag", false).commit();
        ActivityController<Main4Activity> c = launch();
        Main4Activity a = c.get();
        a.findViewById(R.id.main4ImageViewServiceFlagEdit).performClick();
        assertEquals(app.getString(R.string.popup_last_permission_required_title), shadowOf(dialog()).getTitle());
        ok();
        // OK on the access dialog opens the system notification-listener settings.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        grantNotificationAccess();
        // After access is granted, the pause and resume alone turn the flag on and show ON, with
        // no choice made in a dialog.
        c.pause().resume();
        assertTrue(prefs.getBoolean("pref4_serviceflag", false));
        assertEquals("ON", text(a, R.id.main4TextViewServiceFlagValue));

        a.findViewById(R.id.main4ImageViewServiceFlagEdit).performClick();
        // Item 0 of the choice dialog turns the service off.
        shadowOf(dialog()).clickOnItem(0);
        assertFalse(prefs.getBoolean("pref4_serviceflag", true));
        assertEquals("OFF", text(a, R.id.main4TextViewServiceFlagValue));
    }

    private static int iconOf(Main4Activity a, int id) {
        // Returns the resource id the drawable was created from, so icons can be compared without
        // comparing bitmaps.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void alertTypeSavesTheBitMaskAndSwapsIcons() {
        Main4Activity a = launch().get();
        // The default alert type 3 shows the minus icon in the flash column.
        assertEquals(R.drawable.dw_icon_thinminus_48x48, iconOf(a, R.id.main4ImageViewPhoneStateDefaultFlash));
        a.findViewById(R.id.main4ImageViewPhoneStateDefaultEdit).performClick();
        // Item 2 toggles the bit with value 4: 3 becomes 7 and the flash icon appears, and a
        // second click gives 3 again with the minus icon back. The ringtone icon stays on
        // throughout.
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(7, prefs.getInt("pref4_phonestate_default", 0));
        assertEquals(R.drawable.dw_icon_flash_48x48, iconOf(a, R.id.main4ImageViewPhoneStateDefaultFlash));
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(3, prefs.getInt("pref4_phonestate_default", 0));
        assertEquals(R.drawable.dw_icon_thinminus_48x48, iconOf(a, R.id.main4ImageViewPhoneStateDefaultFlash));
        assertEquals(R.drawable.dw_icon_soundon_48x48, iconOf(a, R.id.main4ImageViewPhoneStateDefaultRingtone));
    }

    @Test
    public void minimumVolumeSavesTenTimesTheProgressAndPreviewsUnlessSilent() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        Main4Activity a = launch().get();
        a.findViewById(R.id.main4ImageViewAlertVolumeMinEdit).performClick();
        SeekBar seekBar = dialog().findViewById(R.id.dialogVolumeSeekBar);
        // The seek bar starts at the stored "70" divided by ten.
        assertEquals(7, seekBar.getProgress());
        // Moving to 5 at once saves and shows "50" and sets the ring stream to half its maximum,
        // rounded to the nearest step; with a maximum of 7, (int)(7 * 0.5 + 0.5) = 4.
        seekBar.setProgress(5);
        assertEquals("50", prefs.getString("pref4_alertvolumemin", null));
        assertEquals("50", text(a, R.id.main4TextViewAlertVolumeMinValue));
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
        assertEquals((int) (max * 0.5 + 0.5), audio.getStreamVolume(AudioManager.STREAM_RING));

        AlertDialog volumeDialog = dialog();
        ok();
        // In silent mode the edit icon only shows a toast: the latest dialog is still the earlier
        // volume dialog, so no new one was opened.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        a.findViewById(R.id.main4ImageViewAlertVolumeMinEdit).performClick();
        assertEquals(app.getString(R.string.toast_silent_mode_not_work), ShadowToast.getTextOfLatestToast());
        assertSame(volumeDialog, dialog());
    }

    @Test
    public void ringtonePickerResultIsSavedWithItsType() {
        Main4Activity a = launch().get();
        a.findViewById(R.id.main4ImageViewRingtoneEdit).performClick();
        // The negative button of the dialog that opens leads to the system ringtone picker,
        // started with request code 3.
        click(DialogInterface.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(3, pick.requestCode);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.intent.getAction());
        Uri picked = Settings.System.DEFAULT_RINGTONE_URI;
        // The picked URI is saved together with the notification ringtone type, and the default
        // title is shown inside quotes.
        shadowOf(a).receiveResult(pick.intent, Main4Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
        assertEquals(picked.toString(), prefs.getString("pref4_ringtone", null));
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, prefs.getInt("pref4_ringtonetype", 0));
        assertEquals("'" + app.getString(R.string.pref_ringtone_default) + "'", text(a, R.id.main4TextViewRingtoneSelectedTitle));
    }

    @Test
    public void helpIconsOpenTheirHelpText() {
        Main4Activity a = launch().get();
        // Each pair is an icon id and the string its dialog must show as its message; every click
        // opens a new dialog, which is checked through the latest one.
        int[][] helps = {
                {R.id.main4ImageViewServiceFlagHelp, R.string.pref_serviceflag_summary},
                {R.id.main4ImageViewPhoneStateDefaultHelp, R.string.pref_phonestate_default_summary_basic},
                {R.id.main4ImageViewAlertVolumeMinHelp, R.string.pref_alertvolumemin_summary},
                {R.id.main4ImageViewRingtoneHelp, R.string.pref_ringtone_summary},
                {R.id.main4ImageViewCodeCopyHelp, R.string.screen_title_code_help},
        };
        for (int[] help : helps) {
            a.findViewById(help[0]).performClick();
            assertEquals(app.getString(help[1]), shadowOf(dialog()).getMessage().toString());
        }
    }

    @Test
    public void menuRecommendsStoreAndAbout() {
        Main4Activity a = launch().get();
        // Activities left over from startup are cleared so each menu click is matched with the
        // intent it starts.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(a).clickMenuItem(R.id.action_recommend_through_sms);
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The recommendation SMS body ends with a store details reference for this app's package.
        assertTrue(sms.getStringExtra("sms_body").endsWith("market://details?id=com.lanvivel.smscollectcall2"));

        shadowOf(a).clickMenuItem(R.id.action_go_to_appstore);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=com.lanvivel.smscollectcall2"));

        shadowOf(a).clickMenuItem(R.id.action_appinfo);
        Intent about = shadowOf(app).getNextStartedActivity();
        // The about screen is built from the started intent and is expected to show version name
        // "1.0" for the test build.
        AboutActivity aboutActivity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        assertEquals("1.0", ((TextView) aboutActivity.findViewById(R.id.aboutTextViewVersion)).getText().toString());

        shadowOf(a).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void otherAppsListsSiblingsAndCanBeDismissedForGood() {
        Main4Activity a = launch().get();
        shadowOf(app).clearNextStartedActivities();
        shadowOf(a).clickMenuItem(R.id.action_see_other_apps);
        SelfAdsActivity ads = Robolectric.buildActivity(SelfAdsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = ads.findViewById(R.id.selfAdsListView);
        // The list holds two apps, and tapping the first opens its store details page.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith("details?id=com.lanvivel.missedcallalert"));

        // checkAndStart opens the list again; Later only closes it, so the next call opens it once
        // more.
        SelfAdsActivity.checkAndStart(app, true, false);
        ads = Robolectric.buildActivity(SelfAdsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ads.findViewById(R.id.selfAdsButtonLater).performClick();
        assertTrue(ads.isFinishing());
        SelfAdsActivity.checkAndStart(app, true, false);
        ads = Robolectric.buildActivity(SelfAdsActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Do not show again stores 4 under self_ads_ver, after which checkAndStart starts nothing.
        ads.findViewById(R.id.selfAdsButtonDoNotShowAgain).performClick();
        assertEquals(4, prefs.getInt("self_ads_ver", 0));
        SelfAdsActivity.checkAndStart(app, true, false);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void stopAndServiceFlagEventsReachTheMainScreen() {
        ActivityController<Main4Activity> c = launch();
        Main4Activity a = c.get();
        // Services started during launch are drained so the reads below see only what the new
        // intents start.
        while (shadowOf(app).getNextStartedService() != null) { }
        // A stop event stops MissedCallService through its event extra and then
        // MissedMonitorService through its command extra.
        c.newIntent(new Intent(app, Main4Activity.class).putExtra(Str.event, Str.stop));
        Intent missed = shadowOf(app).getNextStartedService();
        assertEquals(MissedCallService.class.getName(), missed.getComponent().getClassName());
        assertEquals(Str.stop, missed.getStringExtra(Str.event));
        Intent monitor = shadowOf(app).getNextStartedService();
        assertEquals(MissedMonitorService.class.getName(), monitor.getComponent().getClassName());
        assertEquals(Str.stop, monitor.getStringExtra(Str.command));

        prefs.edit().putBoolean("pref4_serviceflag", false).commit();
        // The updateServiceFlag event makes the screen re-read the stored flag: OFF is shown and
        // the row's background is a GradientDrawable.
        c.newIntent(new Intent(app, Main4Activity.class).putExtra(Str.event, Str.updateServiceFlag));
        assertEquals("OFF", text(a, R.id.main4TextViewServiceFlagValue));
        assertTrue(a.findViewById(R.id.main4TableRowServiceFlag).getBackground() instanceof GradientDrawable);
    }

    @Test
    public void debugButtonsShowOnlyInADebugBuild() {
        assertEquals(View.GONE, launch().get().findViewById(R.id.main4LayoutDebug).getVisibility());

        // The debuggable flag is set on the shared ApplicationInfo for this launch and cleared
        // again at the end.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Main4Activity a = launch().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.main4LayoutDebug).getVisibility());
        shadowOf(app).clearNextStartedActivities();
        // The test-call button opens the collect-call screen with a fixed caller number, and the
        // test-SMS button opens the find-phone screen.
        a.findViewById(R.id.main4ButtonTestCall).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(CollectCallRecvActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("01012345678", call.getStringExtra(Str.callingNumber));
        a.findViewById(R.id.main4ButtonTestSms).performClick();
        assertEquals(FindPhoneActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }
}
