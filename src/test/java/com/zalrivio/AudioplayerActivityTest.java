/*
 * Drives AudioplayerActivity through Host with the sample playlist from the string array
 * resources. The tests check that the first start expands and saves the samples and that a later
 * start loads them. They also cover the track info dialog built from the metadata the retriever
 * shadow holds for a track's address, the toasts shown when a track cannot be read or has no
 * address, and a Resolver that picks a cached copy. The rest cover the long press that starts a
 * download, the column count of ColumnGridLayoutManager, and the track list dropping its adapter
 * on detach.
 */
package com.zalrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

    /**
     * Prefix of the playlist manager's broadcast actions, built from its action prefix.
     */
    private static final String BROADCAST = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * The sample titles in resource order, which is the order the screen must show them in.
     */
    private static List<String> sampleTitles() {
        return Arrays.asList(Host.app().getResources().getStringArray(R.array.playlist_titles));
    }

    private static String sampleAddress(final int track) {
        return Host.app().getResources().getStringArray(R.array.playlist_files)[track];
    }

    private static void click(final Activity activity, final int track) {
        // The row at the track's position in the list is clicked, so the rows must already be laid
        // out.
        Host.trackList(activity).getChildAt(track).performClick();
    }

    private static AlertDialog awaitInfoDialog(final AudioplayerActivity activity) throws Exception {
        // Reading the info is awaited through the activity's trackInfoAvailable flag, and the
        // newest dialog is then taken as the track's info.
        Host.await(() -> activity.trackInfoAvailable);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Before
    public void freshStart() {
        Host.reset();
    }

    @Test
    public void theFirstStartExpandsAndSavesTheSamplesAndTheNextLoadsThem() throws Exception {
        // On the first start only two of these broadcasts come, the second being SAVED; the next
        // start adds one more, PLAYLIST_LOADED, so it loads the saved file instead of expanding
        // again.
        List<Intent> answers = Host.record(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_LOADED",
            AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED);
        assertEquals(sampleTitles(), Host.shownTitles(Host.startActivity()));
        assertEquals(2, answers.size());
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED, answers.get(1).getAction());

        assertEquals(sampleTitles(), Host.shownTitles(Host.startActivity()));
        assertEquals(3, answers.size());
        assertEquals(BROADCAST + "PLAYLIST_LOADED", answers.get(2).getAction());
    }

    @Test
    public void trackInfoShowsTheMetadataReadAtTheTracksAddress() throws Exception {
        // The metadata is keyed by the track's sample address with no headers, so the shadow
        // retriever gives it back only when the activity reads that address.
        DataSource source = DataSource.toDataSource(sampleAddress(1), new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Brook");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Outdoors");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Nature");
        AudioplayerActivity activity = Host.startActivity();
        click(activity, 1);
        AlertDialog info = awaitInfoDialog(activity);

        assertEquals("River Walk", shadowOf(info).getTitle().toString());
        // Each field that is present takes its own line, in the order Artist, Album, Genre, and
        // the File line comes last.
        assertEquals("Artist: The Brook\nAlbum: Outdoors\nGenre: Nature\nFile: " + sampleAddress(1),
            shadowOf(info).getMessage().toString());
    }

    @Test
    public void trackInfoWithoutMetadataShowsTheTitleAndFileNameOnlyForEachTrack() throws Exception {
        AudioplayerActivity activity = Host.startActivity();
        click(activity, 0);
        AlertDialog info = awaitInfoDialog(activity);

        assertEquals("Morning Birds", shadowOf(info).getTitle().toString());
        // With no metadata only the File line is left.
        assertEquals("File: " + sampleAddress(0), shadowOf(info).getMessage().toString());

        info.dismiss();
        // A second click, after the first dialog is dismissed, must show the address of track 1
        // rather than keep that of track 0.
        click(activity, 1);
        assertEquals("File: " + sampleAddress(1), shadowOf(awaitInfoDialog(activity)).getMessage().toString());
    }

    @Test
    public void aTrackThatCannotBeReadGivesTheToast() throws Exception {
        DataSource source = DataSource.toDataSource(sampleAddress(2), new HashMap<>());
        // The retriever throws for this address, so reading the track fails.
        ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException("unreadable"));
        AudioplayerActivity activity = Host.startActivity();
        click(activity, 2);
        Host.await(() -> ShadowToast.getLatestToast() != null);

        assertEquals(Host.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // A failed read gives the toast but leaves errorMessage null.
        assertNull(activity.errorMessage);
    }

    @Test
    public void aTrackWithNoAddressGivesTheToastAndKeepsTheResolversMessage() throws Exception {
        // A playlist with one track whose address is empty is written to playlist.json before the
        // start, so the screen shows that track instead of the samples.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("nowhere", "Nowhere");
        new Playlist.PlaylistLoader(builder.addTracks(new String[] {""}, new String[] {"Silence"}, new String[0],
            new String[0]).build()).write(Host.app(), "playlist.json");
        AudioplayerActivity activity = Host.startActivity();
        click(activity, 0);

        assertEquals(Host.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The toast is the same as for an unreadable track, but errorMessage holds the message
        // Resolver gives for an empty address.
        assertEquals(Host.app().getString(R.string.track_has_no_address), activity.errorMessage);
    }

    @Test
    public void aTrackHeldInTheCacheResolvesToItsDownloadedCopy() throws Exception {
        // The cache service is only created and is used straight as the resolver's cache.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        String address = sampleAddress(0);
        // The item is marked DOWNLOADED and an empty file is made at its cache path, so the cache
        // reports that it holds the file.
        cache.setStatus(address, CacheItem.Status.DOWNLOADED);
        new File(cache.getCacheDirectory()).mkdirs();
        new File(cache.getPath(address)).createNewFile();
        // Both callbacks write to the same list, so an error shows up as its message in place of
        // the expected path.
        List<String> resolved = new ArrayList<>();
        new Resolver(Host.app(), cache).resolve(new AudioItem(address, "Morning Birds", "", ""),
            new Resolver.ResultCallback() {
                @Override
                public void onResolved(final ResolveResult result) {
                    resolved.add(result.address);
                }

                @Override
                public void onError(final String message, final int code) {
                    resolved.add(message);
                }
            });

        // The resolved address is the cache path, not the track's own address.
        assertEquals(List.of(cache.getPath(address)), resolved);
    }

    @Test
    public void aLongPressDownloadsTheTrackIntoTheCache() throws Exception {
        Activity activity = Host.startActivity();
        Host.trackList(activity).getChildAt(2).performLongClick();

        // A long press starts FileDownloader with the pressed track's address as FROM_URI.
        Intent download = shadowOf(Host.app()).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals(sampleAddress(2), download.getStringExtra("com.zalrivio.extra.FROM_URI"));
    }

    @Test
    @Config(qualifiers = "w1080dp-h1920dp")
    public void theGridKeepsTheDesignatedColumnsUntilLaidOutThenFitsThePortraitColumnWidthOnEachAttach() {
        // A plain Activity hosts the RecyclerView, so only the layout manager decides the column
        // count.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(grid);
        activity.setContentView(list, new ViewGroup.LayoutParams(1920, ViewGroup.LayoutParams.MATCH_PARENT));
        // Before any layout the manager keeps the 3 columns it was made with.
        assertEquals(3, grid.getSpanCount());

        // Idling runs the pending layout, after which the count is 5.
        Host.idle();
        assertEquals(5, grid.getSpanCount());

        // The list is removed and added back to the same parent, and the count must still be 5.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(5, grid.getSpanCount());
    }

    @Test
    public void theTrackListDropsItsAdapterWhenDetached() throws Exception {
        RecyclerView list = Host.trackList(Host.startActivity());
        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
