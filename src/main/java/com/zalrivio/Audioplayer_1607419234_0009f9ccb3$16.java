/*
 * Passes a track resolver's result for one audio item to the activity, and stores status messages
 * as the activity's resolve error text.
 */
package com.zalrivio;

final class Audioplayer_1607419234_0009f9ccb3$16 implements TrackResolver.Listener {
	final Audioplayer_1607419234_0009f9ccb3 outer;
	final AudioItem item;

	Audioplayer_1607419234_0009f9ccb3$16(Audioplayer_1607419234_0009f9ccb3 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResolved(ResolveResult result) {
		Audioplayer_1607419234_0009f9ccb3.access$3300(outer,item,result);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 are stored; messages with any other code are dropped, so an earlier
		// stored message stays.
		if ((code == -3) || (code == -1)) {
			outer.resolveErrorMessage = message;
		} 
	}
}
