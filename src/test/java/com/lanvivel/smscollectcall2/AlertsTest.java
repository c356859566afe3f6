/*
 * Robolectric tests that drive the notification listener with fabricated notifications and follow
 * the alerts those notifications trigger. They cover the collect-call screen opened by a code
 * inside a message, the find-phone screen opened by a keyword, the user-message reminder run
 * through MissedCallService, and the time stored when a notification is removed. Each feature is
 * switched on and configured by committing default shared preferences before posting. Outcomes are
 * read from the shadow application's started activities and services, the vibrator, the audio
 * manager and the camera torch. Time moves forward on the paused main looper through idle, and two
 * waits also sleep the real thread for work done off it.
 */
package com.lanvivel.smscollectcall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Built fresh for each test through Robolectric so that its onCreate has run; tests call its
     * notification callbacks directly instead of waiting for the system to bind it.
     */
    private NotificationMonitorService listener;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // This is the store that Lanvivel2Pref wraps, so values committed here reach the code
        // under test before a notification is posted.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        listener = Robolectric.buildService(NotificationMonitorService.class).create().get();
    }

    /**
     * Builds a posted notification for the given package whose content intent has the action
     * "open.message", so tests can recognise when the app fires a message's own intent. It is
     * static so it can be used without a test instance, as the user-message test does to keep a
     * handle on the notification.
     */
    static StatusBarNotification notification(Context context, String pkg, String text) {
        Notification n = new Notification.Builder(context, "ch")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent("open.message"), PendingIntent.FLAG_IMMUTABLE))
                .build();
        // Uses the package as both package and op package, id 1, no tag, the current user and a
        // post time of now.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    private void post(String text) {
        // Every message posted this way comes from one package that is neither the test app nor
        // the default SMS app.
        listener.onNotificationPosted(notification(app, "com.other.messenger", text));
    }

    private static void idle(long millis) {
        // Advances the main looper's clock by the given milliseconds and runs every delayed task
        // that falls due; idle(0) runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The most recently started activity first. */
    private Intent nextActivity() {
        // Returns null once nothing more has been started, which tests use to assert that a
        // message triggered nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private boolean vibrating() {
        // Reads the shadow vibrator's state, so a test can see whether the app started or
        // cancelled vibration.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    private CollectCallRecvActivity collectCall(String number) {
        // setup() runs create, start and resume, so the screen's alerts are already running when
        // the test acts.
        return Robolectric.buildActivity(CollectCallRecvActivity.class,
                new Intent(app, CollectCallRecvActivity.class).putExtra(Str.callingNumber, number)).setup().get();
    }

    /**
     * Sends a down event at x=300 and then two moves to the slide view's listener, with no up
     * event: first a small step of by/20, then the full distance. With by=2000 the moves reach
     * x=400 and x=2300; with by=-2000 they reach x=200 and x=-1700. The tests expect a right slide
     * to place the call and a left slide to close the screen without one.
     */
    private static void slide(CollectCallRecvActivity a, float by) {
        View slide = a.findViewById(R.id.collectCallInRelativeLayoutSlide);
        View.OnTouchListener touch = shadowOf(slide).getOnTouchListener();
        touch.onTouch(slide, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 10, 0));
        touch.onTouch(slide, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300 + by / 20, 10, 0));
        touch.onTouch(slide, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 300 + by, 10, 0));
    }

    @Test
    public void codeInAnotherAppsNotificationOpensTheCollectCallScreen() throws Exception {
        // Turns the collect-call service on and sets the alert type to 2, the type this test
        // checks as vibration without a change of ringer mode.
        prefs.edit().putBoolean("pref4_serviceflag", true).putInt("pref4_phonestate_default", 2).commit();
        // Neither a code that does not match nor the valid code with one extra digit appended
        // starts anything, so a code has to end before a non-digit.
        post("Hi SMS Collect Call2 Code #AEIK");
        post("Hi SMS Collect Call2 Code #" + CollectCall.genCode(app, "01012345678") + "9");
        assertNull(nextActivity());

        // The valid code followed by a space and more text does match.
        post("Hi SMS Collect Call2 Code #" + CollectCall.genCode(app, "01012345678") + " thanks");
        // The message's own content intent fires as soon as the notification is handled.
        assertEquals("open.message", nextActivity().getAction());
        // After two seconds of looper time, both the collect-call screen and an intent to the home
        // screen have been started.
        idle(2000);
        Intent open = nextActivity();
        assertEquals(CollectCallRecvActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(nextActivity().hasCategory(Intent.CATEGORY_HOME));
        // The screen is built from the exact intent the app sent, so the caller number comes from
        // that intent's extras.
        CollectCallRecvActivity a = Robolectric.buildActivity(CollectCallRecvActivity.class, open).setup().get();
        assertEquals("01012345678", ((TextView) a.findViewById(R.id.collectCallInTextViewCallerNumber)).getText().toString());
        assertTrue(vibrating());
        TextView message = a.findViewById(R.id.collectCallInTextViewMessage);
        // The message text is filled in off the main thread. The loop polls up to 60 times with 50
        // ms sleeps, about 3 s of real time, and runs due looper tasks after each sleep.
        for (int wait = 0; wait < 60 && message.getText().length() == 0; wait++) {
            Thread.sleep(50);
            idle(0);
        }
        assertEquals(app.getString(R.string.screen_incoming_collect_call), message.getText().toString());

        // A 2000-pixel slide to the right places the call to the caller's number and closes the
        // screen.
        slide(a, 2000);
        Intent call = nextActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01012345678", call.getDataString());
        assertNull(call.getPackage());
        assertTrue(a.isFinishing());
        assertFalse(vibrating());
        // Vibration alone set the ringer to vibrate; stopping sets it back.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());

        // With the service flag off, even a bare valid code starts nothing.
        prefs.edit().putBoolean("pref4_serviceflag", false).commit();
        post("Code #" + CollectCall.genCode(app, "01012345678"));
        assertNull(nextActivity());
    }

    @Test
    public void collectCallScreenClosesOnLeftSlideBackAndTimeout() throws Exception {
        // Alert type 4 is set, and a flash-capable back camera is registered so the screen has a
        // torch to switch.
        prefs.edit().putInt("pref4_phonestate_default", 4).commit();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics characteristics = Shadow.extract(camera);
        characteristics.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        characteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(cameras).addCamera("0", camera);
        CollectCallRecvActivity a = collectCall("0101");
        // The camera reports its torch and availability only after the flash was asked to start.
        cameras.setTorchMode("0", false);
        shadowOf(cameras).removeCamera("0");
        shadowOf(cameras).addCamera("0", camera);
        // A left slide closes the screen without starting any activity.
        slide(a, -2000);
        assertTrue(a.isFinishing());
        assertNull(nextActivity());
        // After a further 1.1 s of looper time the torch is expected to be off.
        idle(1100);
        assertFalse(shadowOf(cameras).getTorchMode("0"));

        a = collectCall("0102");
        // The back key closes the collect-call screen on the first press.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());

        // The static value is lowered to 1 for the third screen and put back afterwards, so later
        // screens run with the normal value.
        int ringingTime = C.COLLECT_CALL_RINGING_TIME;
        C.COLLECT_CALL_RINGING_TIME = 1;
        a = collectCall("0103");
        // A real sleep of 2.5 s followed by idling lets the screen's own timeout close it, and the
        // static running flag is expected to be cleared.
        Thread.sleep(2500);
        idle(0);
        C.COLLECT_CALL_RINGING_TIME = ringingTime;
        assertTrue(a.isFinishing());
        assertFalse(CollectCallRecvActivity.mRunFlag);
    }

    @Test
    public void findPhoneKeywordRingsUntilStoppedAndClosed() {
        // Find-phone is switched on with the keyword "where are you".
        prefs.edit().putBoolean("pref3_serviceflag", true).putString("pref3_remotecontrolmessage", "where are you").commit();
        // A near miss starts nothing; the same keyword followed by "?" matches, so the keyword
        // only needs to appear inside the message.
        post("mom: where is it");
        assertNull(nextActivity());
        post("mom: where are you?");
        Intent open = nextActivity();
        assertEquals(FindPhoneActivity.class.getName(), open.getComponent().getClassName());

        FindPhoneActivity a = Robolectric.buildActivity(FindPhoneActivity.class, open).setup().get();
        assertEquals("Find My Phone 1/1", a.getTitle().toString());
        assertTrue(vibrating());
        // The first OK stops vibration and turns the button into Close while the screen stays
        // open; the second click closes it.
        TextView ok = a.findViewById(R.id.findPhoneButtonOk);
        ok.performClick();
        assertFalse(vibrating());
        assertEquals(app.getString(R.string.dw_btn_close), ok.getText().toString());
        assertFalse(a.isFinishing());
        ok.performClick();
        assertTrue(a.isFinishing());

        // After OK alone the screen closes by itself after 60 s of looper time: it is still open
        // at 59 s and finishing one second later.
        a = Robolectric.buildActivity(FindPhoneActivity.class, open).setup().get();
        a.findViewById(R.id.findPhoneButtonOk).performClick();
        idle(59000);
        assertFalse(a.isFinishing());
        idle(1000);
        assertTrue(a.isFinishing());

        // The back key needs two presses here: the first leaves the screen open and the second
        // closes it.
        a = Robolectric.buildActivity(FindPhoneActivity.class, open).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(a.isFinishing());
        a.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(a.isFinishing());

        prefs.edit().putBoolean("pref3_serviceflag", false).commit();
        post("mom: where are you?");
        assertNull(nextActivity());
    }

    @Test
    public void userMessageKeywordStartsTheReminderOutsideSleepTime() throws Exception {
        // With the sleep flag on and a sleep time of 0000-2359, the keyword starts no service at
        // all.
        prefs.edit().putBoolean("pref2_serviceflag", true).putString("pref2_remotecontrolmessage", "call me")
                .putBoolean("pref2_sleepflag", true).putString("pref2_sleeptime", "0000-2359").commit();
        post("please call me");
        assertNull(shadowOf(app).getNextStartedService());

        // With sleep off, the listener stores the notification's content intent and small icon in
        // NotificationScreenService2's static fields. It then starts a stop and after that an mms
        // event carrying one unread MMS.
        prefs.edit().putBoolean("pref2_sleepflag", false).commit();
        StatusBarNotification sbn = notification(app, "com.other.messenger", "please call me");
        listener.onNotificationPosted(sbn);
        assertEquals(sbn.getNotification().contentIntent, NotificationScreenService2.mPendingIntent);
        assertEquals(sbn.getNotification().getSmallIcon(), NotificationScreenService2.mIcon);
        assertEquals(Str.stop, shadowOf(app).getNextStartedService().getStringExtra(Str.event));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Str.mms, start.getStringExtra(Str.event));
        assertEquals(1, start.getLongExtra(Str.unreadMMS, 0));

        // The started intent is fed through a real MissedCallService. Its screen is not started at
        // 2.9 s of looper time but is started at 3 s.
        ServiceController<MissedCallService> service = Robolectric.buildService(MissedCallService.class, start).create().startCommand(0, 1);
        idle(2900);
        assertNull(nextActivity());
        idle(100);
        Intent open = nextActivity();
        assertEquals(MissedCallActivity.class.getName(), open.getComponent().getClassName());
        // Any bind to MissedCallService returns this same service's binder, so the screen talks to
        // the instance started above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MissedCallService.class),
                service.get().onBind(new Intent(app, MissedCallService.class)));
        MissedCallActivity a = Robolectric.buildActivity(MissedCallActivity.class, open).setup().get();
        // The title is the reminder text followed by " 1/3".
        assertEquals(app.getString(R.string.notification_user_message_reminder) + " 1/3", a.getTitle().toString());
        assertTrue(vibrating());

        // The first OK stops vibration and shows the message-log button, which fires the stored
        // content intent; the second OK closes the screen.
        a.findViewById(R.id.missedCallButtonOk).performClick();
        idle(0);
        assertFalse(vibrating());
        View messages = a.findViewById(R.id.missedCallButtonXmsLog);
        assertEquals(View.VISIBLE, messages.getVisibility());
        messages.performClick();
        assertEquals("open.message", nextActivity().getAction());
        a.findViewById(R.id.missedCallButtonOk).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void removedSmsNotificationStoresItsTime() {
        // Only a removal from the default SMS package records the time; a removal from another
        // package leaves the key unset.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.sms.app");
        listener.onNotificationRemoved(notification(app, "com.other.messenger", "x"));
        assertFalse(prefs.contains(Str.prefXmsNotificationRemovedTime));
        // The time is taken before the removal, so the stored time must be no earlier than it.
        long before = System.currentTimeMillis();
        listener.onNotificationRemoved(notification(app, "com.sms.app", "x"));
        assertTrue(prefs.getLong(Str.prefXmsNotificationRemovedTime, 0) >= before);

        // With no default SMS package and a cleared store, a removal from any package records the
        // time.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(null);
        prefs.edit().clear().commit();
        listener.onNotificationRemoved(notification(app, "com.other.messenger", "x"));
        assertTrue(prefs.contains(Str.prefXmsNotificationRemovedTime));
    }
}
