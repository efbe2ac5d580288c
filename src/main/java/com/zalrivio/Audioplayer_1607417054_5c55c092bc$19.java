/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the outer
 * object as context.
 */
package com.zalrivio;

import android.widget.Toast;

final class Audioplayer_1607417054_5c55c092bc$19 implements Runnable {
	final Audioplayer_1607417054_5c55c092bc outer;

	Audioplayer_1607417054_5c55c092bc$19(Audioplayer_1607417054_5c55c092bc outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
