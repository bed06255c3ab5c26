package com.branotra.natyengine.ui;

import android.app.Dialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base activity of the game's screens; the game's dialogs are shown over it.
 */
public class GameActivity extends AppCompatActivity {

    public void showDialog(Dialog dialog) {
        dialog.show();
    }
}
