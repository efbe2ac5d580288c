/*
 * Runnable that prepares playback of one audio item without metadata: it removes dialog 3,
 * destroys the player, sets title and path from the item, clears artist, album, genre and comment,
 * sets playerRequested, rebuilds the GUI and player, and then shows dialog 2.
 */
package com.zalrivio;

final class Audioplayer_1607417193_8a2fcf7b7d$18 implements Runnable {
    final Audioplayer_1607417193_8a2fcf7b7d outer;
    final AudioItem item;

    Audioplayer_1607417193_8a2fcf7b7d$18(final Audioplayer_1607417193_8a2fcf7b7d outer,
            final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.destroyPlayer();

        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        this.outer.setCompoundDrawablePadding();
        this.outer.playerRequested = true;
        // As in the metadata callback, the player is created after all track fields are set.
        this.outer.updateGUIAndCreatePlayer();

        this.outer.showDialog(2);
    }
}
