package com.branotra.natyengine.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GameImage extends ImageView {

    public GameImage(Context context) {
        super(context);
    }

    public GameImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pops the view in: after the delay it grows from nothing to its full size.
     */
    public void popUp(long duration, long delay) {
        setScaleX(0f);
        setScaleY(0f);
        animate().scaleX(1f).scaleY(1f).setDuration(duration).setStartDelay(delay);
    }
}
