/*
 * When track metadata arrives for one audio item, removes dialog 3, destroys the current player,
 * copies the item's title and path plus the metadata's artist, album and genre into the outer
 * object, sets playerRequested, rebuilds the GUI and player, and then shows dialog 2.
 */
package com.zalrivio;

final class Audioplayer_1607417193_8a2fcf7b7d$17 implements TrackInfoListener {
    final Audioplayer_1607417193_8a2fcf7b7d outer;
    final AudioItem item;

    Audioplayer_1607417193_8a2fcf7b7d$17(final Audioplayer_1607417193_8a2fcf7b7d outer,
            final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {
        this.outer.removeDialog(3);
        this.outer.destroyPlayer();

        this.outer.trackTitle = this.item.title;
        // Null metadata leaves artist, album and genre as empty strings; the comment is always
        // cleared.
        if (metadata != null) {
            this.outer.trackArtist = metadata.artist;
            this.outer.trackAlbum = metadata.album;
            this.outer.trackGenre = metadata.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        this.outer.setCompoundDrawablePadding();
        // The flag is set before updateGUIAndCreatePlayer, which is called only after every track
        // field has been filled in.
        this.outer.playerRequested = true;
        this.outer.updateGUIAndCreatePlayer();

        this.outer.showDialog(2);
    }
}
