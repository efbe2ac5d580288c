/*
 * Fills the activity's track info fields with no metadata, keeping only the item's title and
 * description, then removes dialog 3 and shows dialog 2.
 */
package com.zalrivio;

final class Audioplayer_1607419234_0009f9ccb3$18 implements Runnable {
	final Audioplayer_1607419234_0009f9ccb3 outer;
	final AudioItem item;

	Audioplayer_1607419234_0009f9ccb3$18(Audioplayer_1607419234_0009f9ccb3 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1607419234_0009f9ccb3.access$5300(outer);
		// Unlike the metadata listener, this calls access$5500 before the fields are filled rather
		// than after trackInfoAvailable is set.
		Audioplayer_1607419234_0009f9ccb3.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoDescription = item.description;
		Audioplayer_1607419234_0009f9ccb3.access$5100(outer);
		outer.trackInfoAvailable = true;
		outer.showDialog(2);
	}
}
