/*
 * Shows the track info dialog for an item without metadata: artist, album, genre and comment are
 * cleared, and title and description come from the item. Unlike the metadata callback, this calls
 * prepareTrackInfoDialog before any field is assigned.
 */
package com.zalrivio;

final class Audioplayer_1607417053_c58dd348d7$18
    implements Runnable
{

    final Audioplayer_1607417053_c58dd348d7 activity;

    public final void run()
    {
        activity.removeDialog(3);
        Audioplayer_1607417053_c58dd348d7.finishTrackInfoRequest(activity);
        Audioplayer_1607417053_c58dd348d7.prepareTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        Audioplayer_1607417053_c58dd348d7.applyTrackInfo(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }

    final AudioItem item;

    Audioplayer_1607417053_c58dd348d7$18(Audioplayer_1607417053_c58dd348d7 activity, AudioItem audioitem)
    {
        this.activity = activity;
        item = audioitem;
    }
}
