/*
 * Checks the app's foreground services: MissedCallService's repeated missed-call and message
 * alerts, MissedMonitorService's overlay while the phone rings, and ScreenEventService. The app
 * starts each service through a static helper; startedService then reads the start intent
 * Robolectric recorded and runs the service lifecycle by hand. Passing an existing controller
 * sends a later command to the same instance. Time moves only when idle advances the paused main
 * looper, which lets the tests step across the services' 3 and 60 second delays. Screen state,
 * keyguard state and preferences are set through shadows and the default SharedPreferences before
 * each step.
 */
package com.lanvivel.smscollectcall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Every test starts with the screen off; one test shows that an alert with the screen on
        // waits.
        screenOn(false);
        // No main screen is in front, whatever an earlier test left resumed.
        Main4Activity.mResumeFlag = false;
    }

    private void screenOn(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(on);
    }

    private void locked(boolean locked) {
        // The keyguard shadow's restricted-input mode is what a later
        // inKeyguardRestrictedInputMode check reports.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs every task that falls due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the service as Android would with the intent the app passed to startForegroundService. */
    private <T extends android.app.Service> ServiceController<T> startedService(Class<T> type, ServiceController<T> running) {
        // Takes the oldest start-service intent not yet read; it must target the expected class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The first start builds and creates a new service. A later one reuses the running
        // instance with the new intent, so onStartCommand runs again on the same object.
        return (running == null ? Robolectric.buildService(type, intent).create() : running.withIntent(intent)).startCommand(0, 1);
    }

    private ServiceController<MissedCallService> missed(ServiceController<MissedCallService> running, String event, long calls, long sms) {
        RobotService.missedCallService(app, event, calls, sms, 0, 0, 0, "test");
        return startedService(MissedCallService.class, running);
    }

    private List<View> overlays() {
        // Lists the views added through the WindowManager, where overlays appear.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void missedCallsAndSmsAddUpAndAlertInRoundsAfterTheInterval() throws Exception {
        // The foreground notification reflects the first report of 2 missed calls.
        ServiceController<MissedCallService> c = missed(null, Str.incoming, 2, 0);
        MissedCallService service = c.get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Missed call reminder", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 missed calls", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A message report for the running service adds to the same counts.
        missed(c, Str.sms, 0, 1);

        // The alert screen opens at exactly 60 seconds: nothing after 59, then the activity once
        // one more second passes.
        idle(59_000);
        assertNull(nextActivity());
        idle(1_000);
        Intent open = nextActivity();
        assertEquals(MissedCallActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra(Str.missedCallCount, 0));
        assertEquals(1, open.getIntExtra(Str.missedSmsCount, 0));
        // Three alert rounds are left, counting the one just opened.
        assertEquals(3, open.getIntExtra(Str.remainCount, 0));

        // Each round that times out is followed by the next one, until the alert count is used up.
        Intent bind = new Intent(app, MissedCallService.class);
        // Binding directly stands in for the alert screen connecting to the service.
        IBinder binder = service.onBind(bind);
        n = shadowOf(service).getLastForegroundNotification();
        // After the SMS report the notification text joins both counts.
        assertEquals("2 missed calls, 1 unread messages", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Each pass sends message 1010, lets it run, unbinds and waits 60 seconds. The remain
        // count of the newly opened screen drops from 3 to 2 and then to 1.
        for (int remain = 2; remain >= 1; remain--) {
            new Messenger(binder).send(Message.obtain(null, 1010));
            // The message is handled on the main looper, so it must run before the unbind for the
            // order to hold.
            idle(0);
            service.onUnbind(bind);
            idle(60_000);
            assertEquals(remain, nextActivity().getIntExtra(Str.remainCount, 0));
            service.onRebind(bind);
        }
        // After the last round, the same message and unbind make the service stop itself and clear
        // its static run flag.
        new Messenger(binder).send(Message.obtain(null, 1010));
        idle(0);
        service.onUnbind(bind);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(MissedCallService.mRunFlag);
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void smsAlertsAfterThreeSecondsAndAnInstantCallAlertToo() {
        ServiceController<MissedCallService> c = missed(null, Str.sms, 0, 1);
        // A message alone alerts after 3 seconds rather than the 60 seconds seen for calls.
        idle(3_000);
        Intent open = nextActivity();
        assertEquals(1, open.getIntExtra(Str.missedSmsCount, 0));

        // With the instant-call preference on, a missed call also alerts after 3 seconds.
        prefs.edit().putBoolean("pref_instantcallalertflag", true).commit();
        missed(null, Str.incoming, 1, 0);
        idle(3_000);
        assertEquals(1, nextActivity().getIntExtra(Str.missedCallCount, 0));

        // Once the SMS alert is stopped, its message button opens the messaging app.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MissedCallService.class),
                c.get().onBind(new Intent(app, MissedCallService.class)));
        MissedCallActivity a = Robolectric.buildActivity(MissedCallActivity.class, open).setup().get();
        a.findViewById(R.id.missedCallButtonOk).performClick();
        // The message button opens the SMS/MMS inbox by MIME type rather than through the
        // messaging app category.
        a.findViewById(R.id.missedCallButtonXmsLog).performClick();
        Intent box = nextActivity();
        assertEquals("vnd.android-dir/mms-sms", box.getType());
        assertFalse(box.hasCategory(Intent.CATEGORY_APP_MESSAGING));
        a.findViewById(R.id.missedCallButtonOk).performClick();
    }

    @Test
    public void withTheScreenOnTheAlertWaitsForTheScreenToGoOff() {
        screenOn(true);
        ServiceController<MissedCallService> c = missed(null, Str.incoming, 1, 0);
        // Ten minutes pass with the screen on: no alert opens and the service keeps running.
        idle(10 * 60_000);
        assertNull(nextActivity());
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        screenOn(false);
        // Both the shadow screen state and the broadcast are changed, so that the screen-off
        // receiver and any later screen check agree.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(60_000);
        assertEquals(MissedCallActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void aTickReplaysRingTypeTwoOnlyWhenItPlays() throws Exception {
        // Ring type 2 is stored before the service starts, so the service reads it from the start.
        prefs.edit().putInt("pref_ringtonetype", 2).commit();
        ServiceController<MissedCallService> c = missed(null, Str.incoming, 1, 0);
        IBinder binder = c.get().onBind(new Intent(app, MissedCallService.class));
        ((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
        new Messenger(binder).send(Message.obtain(null, 1012));
        idle(0);
        assertTrue(vibrating());
        missed(c, Str.stop, 0, 0);

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        c = missed(null, Str.incoming, 1, 0);
        new Messenger(c.get().onBind(new Intent(app, MissedCallService.class))).send(Message.obtain(null, 1012));
        idle(0);
        assertFalse(vibrating());
    }

    @Test
    public void stopUnlockPowerKeyAndOrientationReleaseTheAlertWithAToast() {
        String released = app.getString(R.string.toast_missed_call_message_alert_released);
        // A stop that starts the service still puts it in the foreground, as Android requires.
        assertNotNull(shadowOf(missed(null, Str.stop, 0, 0).get()).getLastForegroundNotification());
        ServiceController<MissedCallService> c = missed(null, Str.incoming, 1, 0);
        // A stop for a running alert makes the service stop itself and show the released toast.
        missed(c, Str.stop, 0, 0);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(released, ShadowToast.getTextOfLatestToast());

        // With a secure device, the unlock broadcast USER_PRESENT also releases the alert.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        c = missed(null, Str.incoming, 1, 0);
        ShadowToast.reset();
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(0);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(released, ShadowToast.getTextOfLatestToast());

        // With the power-key preference on, a screen-off while the keyguard is up releases the
        // alert.
        prefs.edit().putBoolean("pref_powerkeyflag", true).commit();
        c = missed(null, Str.incoming, 1, 0);
        ShadowToast.reset();
        locked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        // Unlocking again after the broadcast is handled leaves later steps starting unlocked.
        locked(false);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(released, ShadowToast.getTextOfLatestToast());

        // With this phone-state preference at 0, the service stops itself within 2 seconds and
        // shows the stopped-by-settings toast instead.
        prefs.edit().putInt("pref_phonestate_default", 0).commit();
        c = missed(null, Str.incoming, 1, 0);
        idle(2_000);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        assertEquals(app.getString(R.string.pref_phonestate_stopped_bysettings), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringingOverlayRecordsOutsideTouchesUntilRingingStops() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The overlay is only drawn with overlay permission granted and the phone ringing.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        RobotService.control(app, Str.NotificationScreenService, Str.incoming, "", false);
        ServiceController<MissedMonitorService> c = startedService(MissedMonitorService.class, null);
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
        List<View> views = overlays();
        assertEquals(1, views.size());
        View overlay = views.get(0);
        // The overlay is a strip 5 dp wide.
        assertEquals((int) L.Util.dp2px(app, 5), overlay.getLayoutParams().width);
        // A touch outside the overlay stores a time above zero under the outside-touch preference.
        shadowOf(overlay).getOnTouchListener().onTouch(overlay, MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(prefs.getLong(Str.prefOutsideTouchTime, 0) > 0);

        // The overlay stays as long as the phone rings; once ringing stops it is gone within 2
        // seconds and the service stops.
        idle(4_000);
        assertEquals(1, overlays().size());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(2_000);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        RobotService.control(app, Str.NotificationScreenService, Str.incoming, "", false);
        c = startedService(MissedMonitorService.class, null);
        // An explicit stop sent to the running instance removes the overlay and stops the service
        // at once.
        RobotService.control(app, Str.NotificationScreenService, Str.stop, "", false);
        startedService(MissedMonitorService.class, c);
        assertTrue(overlays().isEmpty());
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test
    public void screenEventServiceProcessesTheCallThenStops() {
        RobotService.control(app, Str.ScreenEventService, Str.start, Str.incoming, false);
        ServiceController<ScreenEventService> c = startedService(ScreenEventService.class, null);
        assertNotNull(shadowOf(c.get()).getLastForegroundNotification());
        // The service is still running after 3 seconds and has stopped itself by 6.
        idle(3_000);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        idle(3_000);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        // With the screen on, a stop waits for the pending call.
        screenOn(true);
        RobotService.control(app, Str.ScreenEventService, Str.start, Str.incoming, false);
        c = startedService(ScreenEventService.class, null);
        // Two stop commands go to the same instance; the first, sent with the screen on, leaves it
        // running.
        RobotService.control(app, Str.ScreenEventService, Str.stop, "", false);
        startedService(ScreenEventService.class, c);
        assertFalse(shadowOf(c.get()).isStoppedBySelf());
        idle(3_000);
        // After the 3 second wait, a second stop does end the service.
        RobotService.control(app, Str.ScreenEventService, Str.stop, "", false);
        startedService(ScreenEventService.class, c);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        prefs.edit().putBoolean("pref_powerkeyflag", true).commit();
        RobotService.control(app, Str.ScreenEventService, Str.start, Str.incoming, false);
        c = startedService(ScreenEventService.class, null);
        // A screen-off while locked, with the power-key preference on, writes a main status
        // preference.
        locked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(0);
        assertNotNull(prefs.getString("pref_mainstatus", null));
    }
}
