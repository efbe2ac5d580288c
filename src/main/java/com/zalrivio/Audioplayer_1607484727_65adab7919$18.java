/*
 * Runnable that shows dialog 2 for an item whose title and filename are known but which has no
 * metadata.
 */
package com.zalrivio;

final class Audioplayer_1607484727_65adab7919$18
    implements Runnable
{
    final Audioplayer_1607484727_65adab7919 audioplayer;
    final AudioItem item;

    Audioplayer_1607484727_65adab7919$18(Audioplayer_1607484727_65adab7919 audioplayer1, AudioItem audioitem)
    {
        audioplayer = audioplayer1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audioplayer.removeDialog(3);
        audioplayer.wait_dialog();
        // Here trackinfo runs before the info fields are reset; only title and filename come from
        // the item, and the rest are empty strings.
        audioplayer.trackinfo();
        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoYear = "";
        audioplayer.infoComment = "";
        audioplayer.infoFilename = item.filename;
        audioplayer.displayAlbumArt();
        audioplayer.trackInfoReady = true;
        audioplayer.showDialog(2);
    }
}
