/*
 * Shows track info with only the captured item's title and path, blanking the other fields after
 * closing dialog 3 and hiding progress, then opens dialog 2 once the views are refreshed.
 */
package com.zalrivio;

final class Audioplayer_1607417054_5c55c092bc$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1607417054_5c55c092bc outer;

	Audioplayer_1607417054_5c55c092bc$18(Audioplayer_1607417054_5c55c092bc outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideProgress();
		outer.updateControls();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackPath = item.path;
		outer.updateTrackInfoViews();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
}
