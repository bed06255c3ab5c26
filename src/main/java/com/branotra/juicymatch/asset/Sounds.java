/*
 * Loads every sound effect into one shared SoundPool the first time load runs, and plays each one
 * by the id stored when it was loaded.
 */
package com.branotra.juicymatch.asset;

import android.content.Context;
import android.media.SoundPool;

import com.branotra.juicymatch.R;

/**
 * The game's sound effects, loaded once into a SoundPool; play() is silent until then.
 */
public enum Sounds {
    BUTTON_CLICK(R.raw.button_click);

    private static SoundPool sPool;

    private final int mResId;
    private int mSoundId;

    Sounds(int resId) {
        mResId = resId;
    }

    public static synchronized void load(Context context) {
        // Later calls return here, so each sound is loaded only once.
        if (sPool != null) {
            return;
        }
        // At most four sounds play at the same time.
        sPool = new SoundPool.Builder().setMaxStreams(4).build();
        for (Sounds sound : values()) {
            sound.mSoundId = sPool.load(context.getApplicationContext(), sound.mResId, 1);
        }
    }

    public void play() {
        if (sPool != null) {
            sPool.play(mSoundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
