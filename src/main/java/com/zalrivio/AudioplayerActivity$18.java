package com.zalrivio;

final class AudioplayerActivity$18 implements Runnable {

    final AudioplayerActivity owner;

    final AudioItem item;

    AudioplayerActivity$18(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    /**
     * This is the same display path as onTrackInfo, but without metadata. Album, artist and genre
     * are always empty here.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        AudioplayerActivity.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoAlbum = "";
        owner.infoArtist = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoFileName = item.fileName;
        AudioplayerActivity.access$5100(owner);
        // The flag is set after the fields are filled, just before dialog 2 is shown.
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
    }
}
