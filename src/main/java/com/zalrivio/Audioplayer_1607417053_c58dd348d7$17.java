/*
 * Fills the activity's track info fields for one item when metadata arrives, then removes dialog 3
 * and shows dialog 2. Title and description always come from the item; artist, album and genre
 * come from the metadata, or are empty when it is null, and the comment is always cleared.
 */
package com.zalrivio;

final class Audioplayer_1607417053_c58dd348d7$17 implements TrackInfoListener
{

    final Audioplayer_1607417053_c58dd348d7 activity;

    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        Audioplayer_1607417053_c58dd348d7.finishTrackInfoRequest(activity);
        activity.trackTitle = item.title;
        if(trackmetadata != null)
        {
            activity.trackArtist = trackmetadata.artist;
            activity.trackAlbum = trackmetadata.album;
            activity.trackGenre = trackmetadata.genre;
        } else
        {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audioplayer_1607417053_c58dd348d7.applyTrackInfo(activity);
        // trackInfoReady is set only after every field has been assigned, and
        // prepareTrackInfoDialog runs after that, just before the dialog is shown.
        activity.trackInfoReady = true;
        Audioplayer_1607417053_c58dd348d7.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    final AudioItem item;

    Audioplayer_1607417053_c58dd348d7$17(Audioplayer_1607417053_c58dd348d7 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
