/*
 * Drives AudioplayerPlaylistManager by calling onHandleIntent directly with its load, expand, save
 * and cancel intents, and checks the action and status extra of the broadcasts it sends back. The
 * tests cover a playlist that is expanded, saved and loaded back, and the reason a load loads
 * nothing. They also cover expand and save errors, a cancel that comes before the work, the status
 * as read from another context, and how the playlist builder pairs its arrays.
 */
package com.zalrivio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {

    private static final String BROADCAST = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * Extra of a load intent giving the oldest age, in milliseconds, that a stored playlist may
     * have and still be loaded.
     */
    private static final String MAX_AGE = "com.zalrivio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private List<Intent> answers;

    @Before
    public void listen() {
        Host.reset();
        // Every action the manager answers with is recorded, so run() can return the last one
        // whatever it is.
        answers = Host.record(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_EXPANDED", AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED,
            AudioplayerPlaylistManager.BROADCAST_ERROR);
    }

    private static AudioplayerPlaylistManager newManager() {
        return Robolectric.buildService(AudioplayerPlaylistManager.class).create().get();
    }

    /**
     * Runs the intent as the host does, and gives the last answer broadcast.
     */
    private Intent run(final AudioplayerPlaylistManager manager, final Intent intent) {
        // The intent is handled on the test thread, then Host.idle delivers the broadcasts; if
        // none was sent the index is -1 and the get throws.
        manager.onHandleIntent(intent);
        Host.idle();
        return answers.get(answers.size() - 1);
    }

    private static Intent expand(final String filename) {
        // Expands into the named file with the four sample arrays as the files, titles,
        // descriptions and track types.
        return AudioplayerPlaylistManager.expandIntent(Host.app(), filename, R.array.playlist_files,
            R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types);
    }

    private static List<String> titles(final Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }

    private static void store(final String filename, final String json) throws Exception {
        // Writes raw JSON straight into the app's private files, so broken or old playlists can be
        // set up without the manager.
        try (OutputStream out = Host.app().openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String status(final Intent answer) {
        return answer.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void anExpandedAndSavedPlaylistIsLoadedBackWithItsTracksInOrder() {
        // A playlist with only a header and author "Ana" is made current, and the expand fills it
        // with the sample tracks and saves it to walks.json.
        Playlist.PlaylistBuilder header = new Playlist.PlaylistBuilder("walks", "Walks");
        header.author = "Ana";
        AudioplayerPlaylistManager.setCurrentPlaylist(header.build());
        run(newManager(), expand("walks.json"));
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        // The expanded playlist is the very object held in AudioService's static playlist field.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", answers.get(0).getAction());
        assertEquals(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_SAVED, answers.get(1).getAction());

        // The current playlist is cleared, so whatever comes back must have been read from
        // walks.json.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(newManager(), AudioplayerPlaylistManager.loadIntent(Host.app(), "walks.json"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", loaded.getAction());
        assertEquals("walks", loaded.getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("Ana", playlist.author);
        // The author, the order of the titles, and the file name and description of track 2 all
        // survive the save and load.
        assertEquals(titles(expanded), titles(playlist));
        assertEquals(expanded.tracks.get(2).fileName, playlist.tracks.get(2).fileName);
        assertEquals(expanded.tracks.get(2).description, playlist.tracks.get(2).description);
    }

    @Test
    public void aLoadAnswersWhyNothingWasLoaded() throws Exception {
        // A file that does not exist answers NOT_FOUND, and JSON cut off after its first key
        // answers ERROR_LOADING.
        assertEquals("NOT_FOUND", status(run(newManager(), AudioplayerPlaylistManager.loadIntent(Host.app(), "none.json"))));

        store("broken.json", "{\"id\": ");
        assertEquals("ERROR_LOADING",
            status(run(newManager(), AudioplayerPlaylistManager.loadIntent(Host.app(), "broken.json"))));

        // The timestamp is two days (2 × 86400000 ms) old, while MAX_AGE allows one day (86400000
        // ms), so the load answers PLAYLIST_NOT_LOADED with STALE.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        store("old.json", "{\"id\": \"old\", \"title\": \"Old\", \"timestamp\": " + twoDaysAgo + ", \"tracks\": []}");
        Intent stale = run(newManager(), AudioplayerPlaylistManager.loadIntent(Host.app(), "old.json")
            .putExtra(MAX_AGE, 86400000L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));

        // Without MAX_AGE the same old file is loaded.
        Intent anyAge = run(newManager(), AudioplayerPlaylistManager.loadIntent(Host.app(), "old.json"));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", anyAge.getAction());
    }

    @Test
    public void expandAndSaveReportTheirErrors() {
        // No current playlist is set in this test before the expand, and it answers
        // BROADCAST_ERROR with ERROR_EXPANDING.
        Intent expandError = run(newManager(), expand("walks.json"));
        assertEquals(AudioplayerPlaylistManager.BROADCAST_ERROR, expandError.getAction());
        assertEquals("ERROR_EXPANDING", status(expandError));

        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("walks", "Walks").build());
        // Saving to an empty file name answers BROADCAST_ERROR with ERROR_SAVING.
        Intent saveError = run(newManager(), AudioplayerPlaylistManager.saveIntent(Host.app(), ""));
        assertEquals(AudioplayerPlaylistManager.BROADCAST_ERROR, saveError.getAction());
        assertEquals("ERROR_SAVING", status(saveError));
    }

    @Test
    public void aCancelBeforeALoadOrAnExpandRunsCancelsIt() {
        AudioplayerPlaylistManager manager = newManager();
        // CANCEL arrives through onStartCommand before the load is handled, so the load answers
        // CANCELLED_LOADING instead of NOT_FOUND.
        manager.onStartCommand(new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        Intent answer = run(manager, AudioplayerPlaylistManager.loadIntent(Host.app(), "none.json"));

        assertEquals(AudioplayerPlaylistManager.BROADCAST_ERROR, answer.getAction());
        assertEquals("CANCELLED_LOADING", status(answer));

        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("walks", "Walks").build());
        answers.clear();
        // On the same manager the expand that follows is cancelled too, and sends exactly one
        // broadcast, CANCELLED_EXPANDING, with no save after it.
        run(manager, expand("walks.json"));
        assertEquals(1, answers.size());
        assertEquals("CANCELLED_EXPANDING", status(answers.get(0)));
    }

    @Test
    public void theStatusIsReadBackFromAnotherContext() {
        run(newManager(), AudioplayerPlaylistManager.loadIntent(Host.app(), "none.json"));
        // The status of the last load is read back as NOT_FOUND through a different Context
        // wrapping the app.
        assertEquals(PlaylistStatus.NOT_FOUND, AudioplayerPlaylistManager.getStatus(new ContextWrapper(Host.app())));
    }

    @Test
    public void theBuilderMakesATrackPerFileWhateverTheOtherArraysHold() {
        // With 2 files, 3 titles, 1 description and no track types, there is one track per file:
        // the extra title is dropped and the missing description and track type become empty
        // strings.
        Playlist playlist = new Playlist.PlaylistBuilder("short", "Short")
            .addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B", "C"}, new String[] {"only a"},
                new String[0])
            .build();

        assertEquals(List.of("A", "B"), titles(playlist));
        assertEquals("", playlist.tracks.get(1).description);
        assertEquals("", playlist.tracks.get(0).trackType);
    }
}
