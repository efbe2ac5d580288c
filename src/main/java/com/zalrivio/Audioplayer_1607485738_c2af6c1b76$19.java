/*
 * Removes dialog 3 and shows a long toast from unable_to_get_track_info; it leaves the track
 * fields alone and shows no other dialog.
 */
package com.zalrivio;

import android.widget.Toast;

final class Audioplayer_1607485738_c2af6c1b76$19 implements Runnable {
    final Audioplayer_1607485738_c2af6c1b76 outer;

    Audioplayer_1607485738_c2af6c1b76$19(Audioplayer_1607485738_c2af6c1b76 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
