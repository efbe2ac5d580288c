/*
 * Fills the outer object's track fields from the captured item and the received metadata, then
 * refreshes the views, marks the info ready, updates the controls and replaces dialog 3 with
 * dialog 2.
 */
package com.zalrivio;

final class Audioplayer_1607417054_5c55c092bc$17 implements TrackInfoListener {
	final AudioItem item;

	final Audioplayer_1607417054_5c55c092bc outer;

	Audioplayer_1607417054_5c55c092bc$17(Audioplayer_1607417054_5c55c092bc outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackMetadata) {
		outer.removeDialog(3);
		outer.hideProgress();
		outer.trackTitle = item.title;
		// Null metadata blanks artist, album and genre rather than failing.
		if (trackMetadata != null) {
			outer.trackArtist = trackMetadata.artist;
			outer.trackAlbum = trackMetadata.album;
			outer.trackGenre = trackMetadata.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackPath = item.path;
		outer.updateTrackInfoViews();
		outer.trackInfoReady = true;
		outer.updateControls();
		outer.showDialog(2);
	}
}
