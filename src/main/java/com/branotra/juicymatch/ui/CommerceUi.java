/*
 * Static helpers that build commerce screens in code, sharing the ink and cream colours, a bold
 * font and dp sizing. screen must come first: it makes the window fullscreen, installs a scrolling
 * gradient as the content view and returns the vertical column under a Back header. Callers then
 * add panels, text, buttons and gaps to that column.
 */
package com.branotra.juicymatch.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

import com.branotra.juicymatch.R;

final class CommerceUi {
    /**
     * INK is the text colour for labels and fields; CREAM fills the panel cards.
     */
    static final int INK = Color.rgb(83, 48, 27), CREAM = Color.rgb(255, 244, 214);

    static LinearLayout screen(Activity activity, String title) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // fillViewport stretches the content to the screen, so the gradient covers it even when
        // the content is short.
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true);
        scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF75D3F1, 0xFFFFD182}));
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(activity, 20), dp(activity, 18), dp(activity, 20), dp(activity, 26)); scroll.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)); activity.setContentView(scroll);
        // Back finishes the calling activity. The heading takes weight 1 with zero width, so it
        // fills the rest of the row and stays centred.
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); Button back = button(activity, "Back"); back.setOnClickListener(v -> activity.finish()); header.addView(back, new LinearLayout.LayoutParams(dp(activity, 80), dp(activity, 46))); TextView heading = text(activity, title, 28, true); heading.setGravity(Gravity.CENTER); header.addView(heading, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); root.addView(header); gap(activity, root, 18); return root;
    }
    /**
     * The size is in sp. Only bold text gets the baloo font, and plain text keeps the default
     * typeface.
     */
    static TextView text(Activity a, String s, int sp, boolean bold) { TextView t = new TextView(a); t.setText(s); t.setTextSize(sp); t.setTextColor(INK); if (bold) t.setTypeface(ResourcesCompat.getFont(a, R.font.baloo), Typeface.BOLD); t.setLineSpacing(dp(a, 2), 1); return t; }
    /**
     * The tint list is cleared so the theme does not recolour the button drawable.
     */
    static Button button(Activity a, String s) { Button b = new AppCompatButton(a); b.setText(s); b.setAllCaps(false); b.setTextSize(17); b.setTextColor(Color.WHITE); b.setTypeface(ResourcesCompat.getFont(a, R.font.baloo), Typeface.BOLD); b.setBackgroundResource(R.drawable.ui_btn_pay); b.setMinHeight(dp(a, 48)); b.setBackgroundTintList(null); b.setPadding(dp(a, 15), dp(a, 6), dp(a, 15), dp(a, 6)); return b; }
    static LinearLayout panel(Activity a) { LinearLayout p = new LinearLayout(a); p.setOrientation(LinearLayout.VERTICAL); p.setPadding(dp(a, 18), dp(a, 18), dp(a, 18), dp(a, 18)); GradientDrawable d = new GradientDrawable(); d.setColor(CREAM); d.setCornerRadius(dp(a, 18)); d.setStroke(dp(a, 2), 0xFFB87738); p.setBackground(d); return p; }
    /**
     * Spacing is an empty view 1 px wide and the given dp tall.
     */
    static void gap(Activity a, LinearLayout parent, int dp) { parent.addView(new View(a), new LinearLayout.LayoutParams(1, dp(a, dp))); }
    /**
     * Example: at density 2.75, 18 dp is 49.5, which rounds to 50 px.
     */
    static int dp(Activity a, int v) { return Math.round(v * a.getResources().getDisplayMetrics().density); }
}
