package com.zalrivio;

final class AudioplayerActivity$17 implements TrackInfoListener {

    final AudioplayerActivity owner;

    final AudioItem item;

    AudioplayerActivity$17(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
        owner = audioplayer;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackMeta) {
        // Dialog 3 is closed before the info fields are filled in and dialog 2 is shown.
        owner.removeDialog(3);
        AudioplayerActivity.access$5300(owner);
        owner.infoTitle = item.title;
        if (trackMeta != null) {
            owner.infoAlbum = trackMeta.album;
            owner.infoArtist = trackMeta.artist;
            owner.infoGenre = trackMeta.genre;
        } else {
            owner.infoAlbum = "";
            owner.infoArtist = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoFileName = item.fileName;
        AudioplayerActivity.access$5100(owner);
        // The flag is set only after every info field has been assigned.
        owner.trackInfoAvailable = true;
        AudioplayerActivity.access$5500(owner);
        owner.showDialog(2);
    }
}
