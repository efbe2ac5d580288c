/*
 * Fills the activity's track info fields from metadata received for one audio item, then removes
 * dialog 3 and shows dialog 2.
 */
package com.zalrivio;

final class Audioplayer_1607419234_0009f9ccb3$17 implements TrackInfoListener {
	final Audioplayer_1607419234_0009f9ccb3 outer;
	final AudioItem item;

	Audioplayer_1607419234_0009f9ccb3$17(Audioplayer_1607419234_0009f9ccb3 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		outer.removeDialog(3);
		Audioplayer_1607419234_0009f9ccb3.access$5300(outer);
		outer.infoTitle = item.title;
		// A null result still leads to dialog 2, with artist, album and genre set to empty
		// strings; title and description always come from the item.
		if (result != null) {
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoGenre = result.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1607419234_0009f9ccb3.access$5100(outer);
		outer.trackInfoAvailable = true;
		Audioplayer_1607419234_0009f9ccb3.access$5500(outer);
		outer.showDialog(2);
	}
}
