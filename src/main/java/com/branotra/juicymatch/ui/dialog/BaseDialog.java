/*
 * Shows a translucent full-screen dialog whose content sits inside the panel of a container
 * layout; the panel animates in when the dialog starts and out when it is dismissed. Subclasses
 * call setContentView, then setContainerView, and set both animation ids before the dialog is
 * shown or dismissed. dismiss plays the exit animation first, and only after it ends hides the
 * window and calls onHide.
 */
package com.branotra.juicymatch.ui.dialog;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.branotra.juicymatch.R;
import com.branotra.natyengine.ui.GameActivity;

/**
 * A full-screen game dialog: its content sits inside a container, comes in with the enter
 * animation and leaves with the exit animation, after which it is hidden and onHide runs.
 */
public class BaseDialog extends Dialog {

    protected final GameActivity mParent;

    private View mContentView;
    private ViewGroup mPanel;
    private int mEnterAnimationId;
    private int mExitAnimationId;
    private boolean mHiding;

    public BaseDialog(GameActivity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mParent = activity;
    }

    /**
     * Keeps the content until setContainerView puts it into its container.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Inflated with no parent, so the root's layout params are ignored when it is added to the
        // panel.
        mContentView = mParent.getLayoutInflater().inflate(layoutResID, null);
    }

    public void setContainerView(int layoutResID) {
        // setContentView must run first, since the panel receives mContentView.
        View container = mParent.getLayoutInflater().inflate(layoutResID, null);
        mPanel = container.findViewById(R.id.layout_dialog);
        mPanel.addView(mContentView);
        // Only the container becomes the window's content, and findViewById works from here on.
        super.setContentView(container);
    }

    public void setEnterAnimationId(int enterAnimationId) {
        mEnterAnimationId = enterAnimationId;
    }

    public void setExitAnimationId(int exitAnimationId) {
        mExitAnimationId = exitAnimationId;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mPanel stays null until setContainerView runs, so the container must be set before the
        // dialog shows.
        mPanel.startAnimation(AnimationUtils.loadAnimation(mParent, mEnterAnimationId));
    }

    @Override
    public void dismiss() {
        // Calls made while the exit animation runs are ignored, so the animation starts only once.
        if (mHiding) {
            return;
        }
        mHiding = true;
        Animation exit = AnimationUtils.loadAnimation(mParent, mExitAnimationId);
        exit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted, so the window is removed after the animation callback returns rather
                // than inside it.
                mPanel.post(() -> {
                    BaseDialog.super.dismiss();
                    onHide();
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mPanel.startAnimation(exit);
    }

    /**
     * Called once the dialog has hidden.
     */
    protected void onHide() {
    }
}
