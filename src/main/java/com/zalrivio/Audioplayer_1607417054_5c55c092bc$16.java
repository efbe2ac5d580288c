/*
 * Passes a track resolver's result to the outer object's onTrackResolved along with the item
 * captured at construction, and keeps status text only for codes -3 and -1.
 */
package com.zalrivio;

final class Audioplayer_1607417054_5c55c092bc$16 implements TrackResolver.ResultCallback {
	final AudioItem item;
	final Audioplayer_1607417054_5c55c092bc outer;

	Audioplayer_1607417054_5c55c092bc$16(Audioplayer_1607417054_5c55c092bc outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResolved(ResolveResult result) {
		outer.onTrackResolved(item, result);
	}

	@Override
	public final void onStatus(String s, int i) {
		if (i == -3 || i == -1) {
			outer.statusMessage = s;
		}
	}
}
