/*
 * Unit-checks the app's rules: building and finding collect-call codes, the sleep window that
 * blocks user-message alerts, reminder texts, action flag bits, sleep time display, the screen-off
 * timeout, clock ranges, phone number cleanup and restarting a timer. Preferences are written and
 * read through the default SharedPreferences of the Robolectric application. Tests that involve
 * the time of day build their windows from the current hour, so the assertions hold at any time
 * they are run.
 */
package com.lanvivel.smscollectcall2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import com.lanvivel.smscollectcall2.lib.Lanvivel2PhoneLookup;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Time;
import com.lanvivel.smscollectcall2.lib.Lanvivel2Timer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void codeEncodesTheNumberAndFindCodeChecksIt() {
        String code = CollectCall.genCode(context, "01012345678");
        // "13" total length, "11" number length, the number, "37" digit sum, each digit as a letter.
        assertEquals("CGCCACACEGIKMOQGO", code);
        // findCode returns the number from a valid code that follows a '#', whether the code
        // stands alone or is inside longer text.
        assertEquals("01012345678", CollectCall.findCode("#" + code));
        assertEquals("01012345678", CollectCall.findCode("Hi! SMS Collect Call2 Code #" + code + ", call me"));
        // An earlier '#' followed by letters that are not a valid code is passed over, and the
        // later valid code is still found.
        assertEquals("01012345678", CollectCall.findCode("#AE and then #" + code));
        // Without a leading '#' the same code is not accepted.
        assertNull(CollectCall.findCode(code));
        // Changing only the final letter, an extra trailing letter, a cut-short code or digits
        // instead of letters each make findCode return null.
        assertNull(CollectCall.findCode("#CGCCACACEGIKMOQGQ"));
        assertNull(CollectCall.findCode("#" + code + "A"));
        assertNull(CollectCall.findCode("#CGC"));
        assertNull(CollectCall.findCode("#13010012345678901"));
    }

    @Test
    public void sleepWindowBlocksTheUserMessageAlert() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With nothing stored, the run check fails; the service flag alone turns it on.
        assertFalse(Application.checkRunFlag2(context, "test"));
        prefs.edit().putBoolean("pref2_serviceflag", true).commit();
        assertTrue(Application.checkRunFlag2(context, "test"));
        prefs.edit().putBoolean("pref2_sleepflag", true).commit();
        // Turning on the sleep flag with no sleep time stored still lets the alert run.
        assertTrue(Application.checkRunFlag2(context, "test"));
        prefs.edit().putString("pref2_sleeptime", "0000-2359").commit();
        // A window from 00:00 to 23:59 covers every minute, so the sleep window now blocks.
        assertFalse(Application.checkRunFlag2(context, "test"));
        // A one-hour window two hours ahead never holds the current time; at 14:20, later is 16
        // and the window is "1600-1659", so the alert is allowed again.
        int later = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2) % 24;
        prefs.edit().putString("pref2_sleeptime", String.format(Locale.ENGLISH, "%02d00-%02d59", later, later)).commit();
        assertTrue(Application.checkRunFlag2(context, "test"));
    }

    @Test
    public void missedCallInfoNamesWhatIsPending() {
        // With every count zero, both title and text are empty.
        assertArrayEquals(new String[] {"", ""}, Application.displayMissedCallInfo(context, 0, 0, 0));
        assertArrayEquals(new String[] {"Missed call reminder", "2 missed calls"}, Application.displayMissedCallInfo(context, 2, 0, 0));
        assertArrayEquals(new String[] {"Message reminder", "3 unread messages"}, Application.displayMissedCallInfo(context, 0, 3, 0));
        // Calls and messages together get a combined title, with both counts in the text.
        assertArrayEquals(new String[] {"Missed call and message reminder", "1 missed calls, 4 unread messages"},
                Application.displayMissedCallInfo(context, 1, 4, 0));
        // A nonzero third count takes over: the 5 calls and 6 messages are left out and only the
        // user-message count is shown.
        assertArrayEquals(new String[] {"User message reminder", "1 user messages"}, Application.displayMissedCallInfo(context, 5, 6, 1));
    }

    @Test
    public void actionArrayAndSleepTimeDisplay() {
        // The three entries follow bits 1, 2 and 4: 5 sets bits 1 and 4, so the first and last
        // entries are true. For 2|8 only bit 2 has an entry, so bit 8 has no effect.
        assertArrayEquals(new boolean[] {true, false, true}, Application.actionArray(5));
        assertArrayEquals(new boolean[] {false, true, false}, Application.actionArray(2 | 8));
        assertArrayEquals(new boolean[] {false, false, false}, Application.actionArray(0));
        assertEquals("22:00~08:00", Application.displaySleepTime(Application.DEF_SLEEPTIME));
        // An "HHMM-HHMM" string is shown as "HH:MM~HH:MM".
        assertEquals("00:05~12:30", Application.displaySleepTime("0005-1230"));
    }

    @Test
    public void screenOffTimeoutIsElevenMinutesOrThirtySecondsInDebug() {
        long now = System.currentTimeMillis();
        // In a normal build the limit lies between 600 and 665 seconds since the given time.
        assertFalse(Application.isExceedScreenOffTimeout(context, now - 600_000));
        assertTrue(Application.isExceedScreenOffTimeout(context, now - 665_000));
        // Marking the app debuggable brings the limit down to between 25 and 35 seconds.
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(Application.isExceedScreenOffTimeout(context, now - 25_000));
        assertTrue(Application.isExceedScreenOffTimeout(context, now - 35_000));
        // Clears the flag again so the application info is left as the test found it.
        context.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Test
    public void currentTimeInRangeHandlesRangesAcrossMidnight() {
        Lanvivel2Time time = new Lanvivel2Time();
        Calendar now = Calendar.getInstance();
        String hhmm = String.format(Locale.ENGLISH, "%02d%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // The result is the current "HHMM" when now lies in the range and "" when it does not.
        assertTrue(time.getCurrentTimeInRange("0000", "2359").matches("\\d{4}"));
        // A start after the end wraps past midnight; 23:59 through 23:58 covers the whole day.
        assertTrue(time.getCurrentTimeInRange("2359", "2358").matches("\\d{4}"));
        // When start equals end the result is that minute or empty, since the clock may move on
        // between building hhmm and the call.
        assertTrue(time.getCurrentTimeInRange(hhmm, hhmm).matches("(" + hhmm + ")?"));
        // From the previous hour's :00 to the next hour's :59 always holds now. At hour 0 this is
        // "2300" to "0159", so a range that crosses midnight is tested too.
        String before = String.format(Locale.ENGLISH, "%02d00", (hour + 23) % 24);
        String after = String.format(Locale.ENGLISH, "%02d59", (hour + 1) % 24);
        assertFalse(time.getCurrentTimeInRange(before, after).isEmpty());
        // A window two to three hours ahead never holds now; at hour 22 it is "0000" to "0159".
        assertEquals("", time.getCurrentTimeInRange(String.format(Locale.ENGLISH, "%02d00", (hour + 2) % 24),
                String.format(Locale.ENGLISH, "%02d59", (hour + 3) % 24)));
    }

    @Test
    public void purePhoneNumberKeepsDigitsStarHashAndOptionallyPlus() {
        Lanvivel2PhoneLookup lookup = new Lanvivel2PhoneLookup();
        // Dashes are removed and a leading '+' stays when both flags are off.
        assertEquals("01012345678", lookup.getPurePhoneNumber("010-1234-5678", false, false));
        assertEquals("+821012345678", lookup.getPurePhoneNumber("+82 10-1234-5678", false, false));
        // With both flags on, brackets, spaces and dots go and the leading zero is dropped as
        // well.
        assertEquals("1012345678", lookup.getPurePhoneNumber("(010) 1234.5678", true, true));
        // Letters, the colon and spaces are stripped, but '*' and '#' are kept.
        assertEquals("*#12", lookup.getPurePhoneNumber("tel: *#12", true, false));
    }

    @Test
    public void aTimerStoppedAndStartedAgainKeepsOnlyTheNewRun() throws Exception {
        // Holds the first thread that sends through the handler, taken to be the first timer run's
        // worker.
        AtomicReference<Thread> first = new AtomicReference<>();
        Semaphore release = new Semaphore(0);
        List<Integer> firstRunEvents = new CopyOnWriteArrayList<>();
        // The first run's first tick is held until the timer has been stopped and started again.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // The first message from the first thread blocks here until the test releases it.
                // Later messages from that thread are recorded, and messages from any other thread
                // are ignored.
                if (first.compareAndSet(null, Thread.currentThread())) {
                    release.acquireUninterruptibly();
                } else if (first.get() == Thread.currentThread()) {
                    firstRunEvents.add(msg.what);
                }
                // Returning true without queueing anything keeps the main looper free of timer
                // messages.
                return true;
            }
        };
        Lanvivel2Timer timer = new Lanvivel2Timer();
        timer.start(handler, 10, 0, true);
        // Waits until the first run is blocked inside its first send, so the stop and restart
        // happen while that run is still in flight.
        while (first.get() == null) {
            Thread.sleep(5);
        }
        timer.stop();
        // The new start must succeed even though the stopped run has not yet finished.
        assertTrue(timer.start(handler, 10, 0, true));
        release.release();
        // After release, the first run must finish within two seconds on its own.
        first.get().join(2000);
        // Once stopped, the old run sends only the stopped event, and no further ticks.
        assertEquals(Arrays.asList(timer.EVENT_TIMER_STOPPED), firstRunEvents);
        // Returns true because the second run is still active.
        assertTrue(timer.stop());
    }
}
