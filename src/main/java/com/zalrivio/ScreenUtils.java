package com.zalrivio;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Facts of the screen that layouts are fitted to.
 */
final class ScreenUtils {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private ScreenUtils() {
    }

    static boolean useAdaptiveColumns(final Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * @return the screen's width when held upright, in pixels
     */
    static int getPortraitWidth(final Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The smaller side is the portrait width in either rotation: 1920 by 1080 gives 1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
