/*
 * Account screen built entirely in code. With a signed-in PlayerApi session it shows the email,
 * the locally held coin count, a refresh button that resyncs the wallet, and sign-out; otherwise
 * it shows a sign-in or registration form. render rebuilds the whole content view on every call,
 * so it runs again after logout or a failed post-login sync to redraw from the session state.
 * authenticate validates locally, then calls api.authenticate and then AccountWallet.sync; the
 * busy flag and disabled buttons block a second submission or mode switch while these run. A
 * successful sync finishes the activity with RESULT_OK.
 */
package com.branotra.juicymatch.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.branotra.juicymatch.R;
import com.branotra.juicymatch.account.AccountWallet;
import com.branotra.juicymatch.account.PlayerApi;

import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {
    private PlayerApi api;
    private EditText email;
    private EditText password;
    private EditText confirmation;
    private TextView status;
    private Button submit;
    private Button toggle;
    /**
     * True in create-account mode; it decides whether the confirmation must match and is passed to
     * api.authenticate.
     */
    private boolean registering = false;
    /**
     * Set while an authentication or its follow-up sync is running; it stops authenticate and the
     * mode toggle from acting again.
     */
    private boolean busy = false;

    /**
     * setTheme runs before super.onCreate so the theme applies to this activity, and api must
     * exist before render reads its session.
     */
    @Override protected void onCreate(Bundle savedInstanceState) { setTheme(R.style.Theme_JuicyMatch); super.onCreate(savedInstanceState); api = new PlayerApi(this); render(); }

    private void render() {
        // screen replaces the activity's content view, so each render throws away the previous
        // views, and the form fields below are reassigned to fresh widgets.
        LinearLayout panel = CommerceUi.screen(this, "Account");
        LinearLayout card = CommerceUi.panel(this);
        panel.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (api.session().isSignedIn()) {
            card.addView(CommerceUi.text(this, "Signed in", 26, true));
            card.addView(CommerceUi.text(this, api.session().email(), 16, false));
            // The count is read once when drawn; only the refresh callback rewrites this label.
            TextView balance = CommerceUi.text(this, "Your coins: " + AccountWallet.count(this, "Coin"), 19, true);
            card.addView(balance);
            Button sync = CommerceUi.button(this, "Refresh items");
            // The button stays disabled until the sync answers, so syncs do not overlap; on
            // failure the balance label shows the error message instead.
            sync.setOnClickListener(v -> { sync.setEnabled(false); AccountWallet.sync(this, new PlayerApi.Callback() { public void success(JSONObject r) { sync.setEnabled(true); balance.setText("Your coins: " + AccountWallet.count(AccountActivity.this, "Coin")); } public void failure(String c, String m) { sync.setEnabled(true); balance.setText(m); } }); });
            card.addView(sync, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommerceUi.dp(this, 48)));
            CommerceUi.gap(this, card, 18);
            Button logout = CommerceUi.button(this, "Sign out");
            logout.setId(R.id.account_logout);
            // Both outcomes re-render, so the screen is redrawn from whatever the session holds
            // after the logout call.
            logout.setOnClickListener(v -> { logout.setEnabled(false); api.logout(new PlayerApi.Callback() { public void success(JSONObject r) { render(); } public void failure(String c, String m) { render(); } }); });
            card.addView(logout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommerceUi.dp(this, 52)));
            return;
        }
        // The form always opens in sign-in mode, matching its hidden confirmation.
        registering = false;
        card.addView(CommerceUi.text(this, "Juicy Match account", 25, true));
        CommerceUi.gap(this, card, 12);
        card.addView(CommerceUi.text(this, "Email", 14, true));
        email = new EditText(this);
        email.setId(R.id.account_email);
        email.setSingleLine(true);
        email.setHint("you@example.com");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setTextColor(CommerceUi.INK);
        card.addView(email, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommerceUi.dp(this, 54)));
        CommerceUi.gap(this, card, 10);
        card.addView(CommerceUi.text(this, "Password", 14, true));
        password = passwordField();
        password.setId(R.id.account_password);
        password.setHint("At least 8 characters");
        card.addView(password, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommerceUi.dp(this, 54)));
        confirmation = passwordField();
        confirmation.setId(R.id.account_password_confirm);
        confirmation.setHint("Repeat password");
        // Hidden until the toggle switches to registration mode.
        confirmation.setVisibility(View.GONE);
        card.addView(confirmation, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommerceUi.dp(this, 54)));
        CommerceUi.gap(this, card, 14);
        submit = CommerceUi.button(this, "Sign in");
        submit.setId(R.id.account_submit);
        submit.setOnClickListener(v -> authenticate());
        card.addView(submit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommerceUi.dp(this, 52)));
        CommerceUi.gap(this, card, 10);
        toggle = CommerceUi.button(this, "Create an account");
        toggle.setId(R.id.account_toggle);
        // Ignored while a request is busy; it flips the mode, relabels both buttons and clears any
        // old status message.
        toggle.setOnClickListener(v -> { if (busy) return; registering = !registering; confirmation.setVisibility(registering ? View.VISIBLE : View.GONE); submit.setText(registering ? "Create account" : "Sign in"); toggle.setText(registering ? "Already have an account? Sign in" : "Create an account"); status.setText(""); });
        card.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, CommerceUi.dp(this, 52)));
        status = CommerceUi.text(this, "", 14, false);
        status.setId(R.id.account_status);
        CommerceUi.gap(this, card, 10);
        card.addView(status);
    }

    /**
     * setSaveEnabled(false) keeps typed secrets out of saved instance state. The typeface is reset
     * because a password input type otherwise gives the field a monospace font.
     */
    private EditText passwordField() { EditText value = new EditText(this); value.setSingleLine(true); value.setTextColor(CommerceUi.INK); value.setSaveEnabled(false); value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); value.setTypeface(Typeface.DEFAULT); return value; }

    private void authenticate() {
        if (busy) return;
        // The email is trimmed but the password is not, so spaces count toward its length.
        String mail = email.getText().toString().trim();
        String secret = password.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) { status.setText("Enter a valid email address."); return; }
        // Both bounds are inclusive: 8 and 128 characters pass, 7 or 129 are rejected.
        if (secret.length() < 8 || secret.length() > 128) { status.setText("Use a password between 8 and 128 characters."); return; }
        // Only registration checks the confirmation field; in sign-in mode it is hidden and
        // ignored.
        if (registering && !secret.equals(confirmation.getText().toString())) { status.setText("Passwords do not match."); return; }
        // Everything is locked before the request starts, and only a failure callback or a
        // re-render unlocks it.
        busy = true; submit.setEnabled(false); toggle.setEnabled(false); status.setText(registering ? "Creating account…" : "Signing in…");
        api.authenticate(registering, mail, secret, new PlayerApi.Callback() {
            @Override public void success(JSONObject response) {
                // Skips UI work when the activity is already closing.
                if (isFinishing()) return;
                // The secrets are cleared as soon as the server accepts them, before the wallet
                // sync starts.
                password.setText(""); confirmation.setText(""); status.setText("Syncing your items…");
                // On sync failure, render rebuilds the screen from the current session state in
                // place of the locked form.
                AccountWallet.sync(AccountActivity.this, new PlayerApi.Callback() { @Override public void success(JSONObject sync) { if (isFinishing()) return; setResult(RESULT_OK); finish(); } @Override public void failure(String code, String message) { if (isFinishing()) return; busy = false; render(); } });
            }
            // Unlocks the form and shows the server's message, keeping the typed email and mode.
            @Override public void failure(String code, String message) { if (isFinishing()) return; busy = false; submit.setEnabled(true); toggle.setEnabled(true); status.setText(message); }
        });
    }
}
