/*
 * Checks how lives regenerate and are saved, using MainActivity and LivesTimer over the "lives"
 * and "end_time" values in Preferences.PREF_LIVES. Each test writes that state first, then lets
 * the screen or a timer read it, and checks the saved end time against the wall clock within a
 * window, since time passes during the test.
 */
package com.branotra.juicymatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.branotra.juicymatch.asset.Preferences;
import com.branotra.juicymatch.timer.LivesTimer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class LivesTimerTest extends AppHarness {

    private static void saveLives(int lives, long endTime) {
        // setUp is called here because the state is written before any activity exists to set up
        // Preferences.
        Preferences.setUp(RuntimeEnvironment.getApplication());
        Preferences.PREF_LIVES.putInt("lives", lives);
        Preferences.PREF_LIVES.putLong("end_time", endTime);
    }

    /** The saved end time lies more than min and at most max milliseconds from now. */
    private static void assertSavedEndIn(long min, long max) {
        // The window's lower bound allows for the milliseconds between saving and checking.
        long left = Preferences.PREF_LIVES.getLong("end_time", 0) - System.currentTimeMillis();
        assertTrue(left > min && left <= max);
    }

    @Test
    public void livesRegainedWhileClosedAreCreditedAndTheCountdownRunsAndIsSaved() {
        // One life, its period ended 50 minutes ago: 1 + 1 + 2 lives, the next in 10 minutes.
        saveLives(1, System.currentTimeMillis() - 50 * 60000L);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        settle();
        assertEquals("4", text(main.findViewById(R.id.txt_lives)));
        // The "09:5\d" pattern allows for seconds passing while the screen starts.
        assertTrue(text(main.findViewById(R.id.txt_lives_time)).matches("09:5\\d"));
        assertEquals(R.drawable.ui_lives, shadowOf(main.findViewById(R.id.btn_lives).getBackground()).getCreatedFromResId());
        // Pausing saves the credited count and the end time of the running countdown, 9 to 10
        // minutes ahead.
        controller.pause();
        assertEquals(4, Preferences.PREF_LIVES.getInt("lives", -1));
        assertSavedEndIn(9 * 60000L, 10 * 60000L);
    }

    @Test
    public void noLivesShowsTheLockAndReduceAndAddChangeTheSavedCount() {
        // With zero lives the button shows the lock image instead of ui_lives.
        saveLives(0, System.currentTimeMillis() + LivesTimer.LIVES_CD);
        MainActivity main = startMain();
        assertEquals("0", text(main.findViewById(R.id.txt_lives)));
        assertEquals(R.drawable.ui_lives_lock, shadowOf(main.findViewById(R.id.btn_lives).getBackground()).getCreatedFromResId());

        saveLives(LivesTimer.MAX_LIVES, 0);
        LivesTimer timer = new LivesTimer(main);
        timer.startTimer();
        // addLive at MAX_LIVES keeps the count at the cap.
        timer.addLive();
        assertEquals(LivesTimer.MAX_LIVES, Preferences.PREF_LIVES.getInt("lives", -1));
        timer.reduceLive();
        assertEquals(LivesTimer.MAX_LIVES - 1, Preferences.PREF_LIVES.getInt("lives", -1));
        // Losing a life from full starts a full LIVES_CD countdown, saved within its last second.
        assertSavedEndIn(LivesTimer.LIVES_CD - 1000, LivesTimer.LIVES_CD);
        timer.addLive();
        assertEquals(LivesTimer.MAX_LIVES, Preferences.PREF_LIVES.getInt("lives", -1));
    }

    @Test
    public void aLifeLostAfterALifeWasAddedUpToTheCapDuringACountdownStartsAFullPeriod() {
        MainActivity main = startMain();
        // The countdown then ends while the lives are full.
        saveLives(LivesTimer.MAX_LIVES - 1, System.currentTimeMillis() + 60000L);
        LivesTimer timer = new LivesTimer(main);
        timer.startTimer();
        timer.addLive();
        // One minute was left, so two minutes of looper time let the countdown end while lives are
        // full; the next loss must start a fresh period, not reuse the old end time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        timer.reduceLive();
        assertSavedEndIn(LivesTimer.LIVES_CD - 1000, LivesTimer.LIVES_CD);

        // The screen is paused and resumed before the countdown ends.
        saveLives(LivesTimer.MAX_LIVES - 1, System.currentTimeMillis() + 60000L);
        timer = new LivesTimer(main);
        timer.startTimer();
        timer.addLive();
        // Stopping and restarting the timer before the countdown ends must give the same full
        // period on the next loss.
        timer.stopTimer();
        timer.startTimer();
        timer.reduceLive();
        assertSavedEndIn(LivesTimer.LIVES_CD - 1000, LivesTimer.LIVES_CD);
    }
}
