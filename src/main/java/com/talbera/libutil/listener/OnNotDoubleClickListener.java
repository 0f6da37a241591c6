package com.talbera.libutil.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that passes on a click only when it comes 500 ms or more after the last one
 * it passed on. Java, so that Kotlin overrides may take the view as View or View?.
 */
public abstract class OnNotDoubleClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 500L;
    // No click yet: far enough back that the first click always passes.
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    @Override
    public void onClick(View v) {
        long time = SystemClock.elapsedRealtime();
        if (time - lastClickTime >= MIN_CLICK_INTERVAL) {
            lastClickTime = time;
            onNotDoubleClick(v);
        }
    }

    public abstract void onNotDoubleClick(View v);
}
