/*
 * Fills the outer object's track fields from the item and the metadata when track info arrives. It
 * removes dialog 3, sets trackInfoReady and shows dialog 2, calling the outer access$ methods in
 * between.
 */
package com.zalrivio;

final class Audioplayer_1607485738_c2af6c1b76$17 implements TrackInfoListener {
    final Audioplayer_1607485738_c2af6c1b76 outer;
    final AudioItem item;

    Audioplayer_1607485738_c2af6c1b76$17(Audioplayer_1607485738_c2af6c1b76 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1607485738_c2af6c1b76.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        // Without metadata, artist, album and genre become empty strings, so no values from an
        // earlier track remain.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackFileName = this.item.fileName;
        Audioplayer_1607485738_c2af6c1b76.access$5100(this.outer);
        // trackInfoReady is set only after every field is filled, and access$5500 runs after it.
        this.outer.trackInfoReady = true;
        Audioplayer_1607485738_c2af6c1b76.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
