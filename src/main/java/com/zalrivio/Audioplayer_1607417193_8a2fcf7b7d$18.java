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
        // Unlike the metadata callback, this recreates the player before the track fields are
        // updated, so the player is built from the previous track values.
        this.outer.updateGUIAndCreatePlayer();

        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackPath = this.item.path;
        this.outer.setCompoundDrawablePadding();
        this.outer.playerRequested = true;
        this.outer.showDialog(2);
    }
}
