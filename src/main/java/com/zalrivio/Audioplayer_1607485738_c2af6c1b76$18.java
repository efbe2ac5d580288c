/*
 * Fills the outer track fields from the item alone, with artist, album, genre and comment empty,
 * then sets trackInfoReady and shows dialog 2. Unlike the metadata listener, it calls access$5500
 * before the fields are set, not after trackInfoReady.
 */
package com.zalrivio;

final class Audioplayer_1607485738_c2af6c1b76$18 implements Runnable {
    final Audioplayer_1607485738_c2af6c1b76 outer;
    final AudioItem item;

    Audioplayer_1607485738_c2af6c1b76$18(Audioplayer_1607485738_c2af6c1b76 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1607485738_c2af6c1b76.access$5300(this.outer);
        Audioplayer_1607485738_c2af6c1b76.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackFileName = this.item.fileName;
        Audioplayer_1607485738_c2af6c1b76.access$5100(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
