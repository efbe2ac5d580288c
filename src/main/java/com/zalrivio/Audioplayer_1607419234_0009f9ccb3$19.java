/*
 * Removes dialog 3 and tells the user that track info could not be obtained.
 */
package com.zalrivio;

import android.widget.Toast;

final class Audioplayer_1607419234_0009f9ccb3$19 implements Runnable {
	final Audioplayer_1607419234_0009f9ccb3 outer;

	Audioplayer_1607419234_0009f9ccb3$19(
			Audioplayer_1607419234_0009f9ccb3 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The duration argument 1 equals Toast.LENGTH_LONG.
		Toast.makeText(
				outer,
				R.string.unable_to_get_track_info,
				1).show();
	}
}
