/*
 * When track metadata arrives, swaps the dialog shown with dialog 3 for dialog 2 after filling the
 * player's info fields from the item and the metadata.
 */
package com.zalrivio;

final class Audioplayer_1607484727_65adab7919$17 implements TrackInfoListener
{
    final Audioplayer_1607484727_65adab7919 audioplayer;
    final AudioItem item;

    Audioplayer_1607484727_65adab7919$17(Audioplayer_1607484727_65adab7919 audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        audioplayer.removeDialog(3);
        audioplayer.wait_dialog();
        audioplayer.infoTitle = item.title;
        // A null metadata result still shows the dialog, with artist, album and year set to empty
        // strings.
        if (trackmetadata != null)
        {
            audioplayer.infoArtist = trackmetadata.artist;
            audioplayer.infoAlbum = trackmetadata.album;
            audioplayer.infoYear = trackmetadata.year;
        } else
        {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoFilename = item.filename;
        audioplayer.displayAlbumArt();
        // trackInfoReady is set and trackinfo called only after every info field is filled, just
        // before showDialog(2).
        audioplayer.trackInfoReady = true;
        audioplayer.trackinfo();
        audioplayer.showDialog(2);
    }
}
