/*
 * Tracks a life count capped at MAX_LIVES, where each missing life comes back after one LIVES_CD
 * period. The count and an absolute end time are saved in Preferences.PREF_LIVES, so regeneration
 * goes on while the app is closed. startTimer reloads that state, credits the periods that passed
 * and starts an Android CountDownTimer whose ticks draw a mm:ss label. stopTimer cancels it and
 * saves the state, so the two calls bracket the time the screen is shown. reduceLive and addLive
 * change the count and persist it at once, and the countdown's finish grants a life and restarts
 * until the cap.
 */
package com.branotra.juicymatch.timer;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.branotra.juicymatch.R;
import com.branotra.juicymatch.asset.Preferences;
import com.branotra.natyengine.ui.GameButton;
import com.branotra.natyengine.util.ResourceUtils;

import java.util.Locale;

public class LivesTimer {

    public static final int MAX_LIVES = 5;
    /**
     * 60,000 ms times 20 is 1,200,000 ms, which is twenty minutes per regenerated life.
     */
    public static final long LIVES_CD = 60000L * 20;

    private final Activity mActivity;

    private int mLivesNum;
    private long mTimeLeftInMillis;
    /**
     * Wall-clock milliseconds at which the current period ends; 0 means no period is pending.
     */
    private long mEndTime;
    private LivesCountDownTimer mCountDownTimer;

    public LivesTimer(Activity activity) {
        mActivity = activity;
    }

    public int getLivesCount() {
        return mLivesNum;
    }

    public void startTimer() {
        // A missing "lives" key counts as full, so no countdown starts and none that a pause
        // stopped stays recorded.
        mLivesNum = Preferences.PREF_LIVES.getInt("lives", MAX_LIVES);
        if (mLivesNum == MAX_LIVES) {
            mTimeLeftInMillis = 0;
            mEndTime = 0;
            updateLivesText();
        } else {
            mEndTime = Preferences.PREF_LIVES.getLong("end_time", 0);
            // Negative when the saved end time passed while the countdown was not running.
            mTimeLeftInMillis = mEndTime - System.currentTimeMillis();

            // Credit the lives regained while the app was closed
            if (mTimeLeftInMillis < 0) {
                mTimeLeftInMillis = -mTimeLeftInMillis;
                // Example: an end time 50 minutes ago gives 3,000,000 ms. That is 2 whole periods
                // plus a 600,000 ms remainder, so 3 lives are added (the period that ended plus
                // two full ones) and 600,000 ms remain in the next period.
                long mod = mTimeLeftInMillis % LIVES_CD;
                int wholePeriods = (int) (mTimeLeftInMillis / LIVES_CD);
                mLivesNum += 1 + wholePeriods;
                mTimeLeftInMillis = LIVES_CD - mod;
                // Surplus credit beyond the cap is dropped, and the countdown state is cleared as
                // when full.
                if (mLivesNum >= MAX_LIVES) {
                    mLivesNum = MAX_LIVES;
                    mTimeLeftInMillis = 0;
                    mEndTime = 0;
                } else {
                    startCountDownTimer();
                }
            } else {
                // The period is still running: resume with the remaining time. startCountDownTimer
                // recomputes the end time from now.
                startCountDownTimer();
            }
            updateLivesText();
        }
    }

    /**
     * Saves state so the next startTimer can rebuild it. Of these keys, startTimer reads only the
     * count and end_time and derives the remaining time from the end time.
     */
    public void stopTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        Preferences.PREF_LIVES.putInt("lives", mLivesNum);
        Preferences.PREF_LIVES.putLong("millis_left", mTimeLeftInMillis);
        Preferences.PREF_LIVES.putLong("end_time", mEndTime);
    }

    /**
     * Only the count is changed and saved; a running countdown keeps going, and its finish clears
     * the state once the count is at the cap.
     */
    public void addLive() {
        if (mLivesNum < MAX_LIVES) {
            mLivesNum += 1;
        }
        Preferences.PREF_LIVES.putInt("lives", mLivesNum);
    }

    /**
     * A new twenty-minute period begins only when none is pending, so losing another life
     * mid-countdown keeps the current clock. No timer is started here; the saved end_time is
     * resumed by the next startTimer.
     */
    public void reduceLive() {
        mLivesNum -= 1;
        if (mTimeLeftInMillis == 0) {
            mTimeLeftInMillis = LIVES_CD;
            mEndTime = System.currentTimeMillis() + mTimeLeftInMillis;
        }
        Preferences.PREF_LIVES.putInt("lives", mLivesNum);
        Preferences.PREF_LIVES.putLong("millis_left", mTimeLeftInMillis);
        Preferences.PREF_LIVES.putLong("end_time", mEndTime);
    }

    /**
     * At zero lives the button shows the lock image. At the cap the time label shows the full
     * text; between the two, the label is left to onTick.
     */
    private void updateLivesText() {
        TextView txt = mActivity.findViewById(R.id.txt_lives);
        txt.setText(String.valueOf(mLivesNum));
        GameButton btn = mActivity.findViewById(R.id.btn_lives);
        if (mLivesNum == 0) {
            btn.setBackgroundResource(R.drawable.ui_lives_lock);
        } else {
            btn.setBackgroundResource(R.drawable.ui_lives);
            if (mLivesNum == MAX_LIVES) {
                txt = mActivity.findViewById(R.id.txt_lives_time);
                txt.setText(ResourceUtils.getString(mActivity, R.string.txt_lives_full));
            }
        }
    }

    private void startCountDownTimer() {
        // The end time is rebuilt from now and the time left, so a later stopTimer saves the end
        // of the countdown actually running.
        mEndTime = System.currentTimeMillis() + mTimeLeftInMillis;
        // Cancels any earlier countdown so only one timer ticks and changes the shared fields.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        // A 1000 ms interval refreshes the mm:ss label once per second.
        mCountDownTimer = new LivesCountDownTimer(mTimeLeftInMillis, 1000);
        mCountDownTimer.start();
    }

    private class LivesCountDownTimer extends CountDownTimer {
        public LivesCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mTimeLeftInMillis = millisUntilFinished;
            // Example: 754,321 ms is 754 s, which gives 12 minutes and 34 seconds, shown as
            // "12:34".
            int seconds = (int) (mTimeLeftInMillis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            String timeLeftFormatted = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
            TextView txt = mActivity.findViewById(R.id.txt_lives_time);
            txt.setText(timeLeftFormatted);
        }

        @Override
        public void onFinish() {
            // Each finish below the cap adds one life. A full period restarts until the cap is
            // reached; at the cap, even one reached through addLive, the countdown state is cleared.
            if (mLivesNum < LivesTimer.MAX_LIVES) {
                mLivesNum += 1;
            }
            if (mLivesNum != LivesTimer.MAX_LIVES) {
                mTimeLeftInMillis = LivesTimer.LIVES_CD;
                startCountDownTimer();
            } else {
                mTimeLeftInMillis = 0;
                mEndTime = 0;
                TextView txt = mActivity.findViewById(R.id.txt_lives_time);
                txt.setText(ResourceUtils.getString(mActivity, R.string.txt_lives_full));
            }
            updateLivesText();
        }
    }
}
