/*
 * Fills the activity's track fields from the stored item's title and description alone, clearing
 * artist, album, genre and notes, then replaces dialog 3 with dialog 2; the result matches the
 * metadata listener given null metadata.
 */
package com.zalrivio;

final class Audioplayer_1607486383_3ac46a2536$18 implements Runnable {
    final Audioplayer_1607486383_3ac46a2536 outer;
    final AudioItem item;

    Audioplayer_1607486383_3ac46a2536$18(final Audioplayer_1607486383_3ac46a2536 activity, final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.makeProgressBarVisible();
        outer.disableSeekBar();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackNotes = "";
        outer.trackDescription = item.description;
        outer.showAlbumArt();
        outer.trackInfoLoaded = true;
        outer.showDialog(2);
    }
}
