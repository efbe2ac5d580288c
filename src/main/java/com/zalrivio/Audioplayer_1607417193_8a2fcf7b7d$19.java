/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the outer object as the toast's Context.
 */
package com.zalrivio;

import android.widget.Toast;

final class Audioplayer_1607417193_8a2fcf7b7d$19 implements Runnable {
    final Audioplayer_1607417193_8a2fcf7b7d outer;

    Audioplayer_1607417193_8a2fcf7b7d$19(final Audioplayer_1607417193_8a2fcf7b7d outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
