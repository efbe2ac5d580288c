/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.zalrivio;

import android.widget.Toast;

final class Audioplayer_1607486383_3ac46a2536$19 implements Runnable {
    final Audioplayer_1607486383_3ac46a2536 outer;

    Audioplayer_1607486383_3ac46a2536$19(final Audioplayer_1607486383_3ac46a2536 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
