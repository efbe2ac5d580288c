/*
 * On receiving track metadata, fills the activity's track fields from it and from the stored item,
 * then replaces dialog 3 with dialog 2.
 */
package com.zalrivio;

final class Audioplayer_1607486383_3ac46a2536$17 implements TrackInfoListener {
    final Audioplayer_1607486383_3ac46a2536 outer;
    final AudioItem item;

    Audioplayer_1607486383_3ac46a2536$17(final Audioplayer_1607486383_3ac46a2536 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.makeProgressBarVisible();
        outer.trackTitle = item.title;
        // A null metadata object yields empty artist, album and genre instead of failing, so
        // dialog 2 still opens.
        outer.trackArtist = metadata == null ? "" : metadata.artist;
        outer.trackAlbum = metadata == null ? "" : metadata.album;
        outer.trackGenre = metadata == null ? "" : metadata.genre;
        outer.trackNotes = "";
        outer.trackDescription = item.description;
        outer.showAlbumArt();
        outer.trackInfoLoaded = true;
        outer.disableSeekBar();
        outer.showDialog(2);
    }
}
