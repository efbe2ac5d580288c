/*
 * Holds a playlist's header and ordered tracks, with two helpers that make one. PlaylistLoader
 * reads a playlist from, or writes it to, a JSON file in private app storage. Its volatile state
 * goes through READING or WRITING to DONE or FAILED, and it honours a cancel set from another
 * thread. PlaylistBuilder makes a playlist in memory from a header and parallel arrays, guarded by
 * its own PENDING, RUNNING, DONE and CANCELLED states.
 */
package com.zalrivio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks, in order.
 */
final class Playlist {

    final String id;

    final String title;

    /**
     * Filled after construction by PlaylistLoader.read or PlaylistBuilder.build; a built playlist
     * keeps null for any header field the builder was not given.
     */
    String description;

    String author;

    String category;

    String language;

    final List<AudioItem> tracks = new ArrayList<>();

    private Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files. The file
     * keeps the time it was written, so its age can be checked.
     */
    static final class PlaylistLoader {

        enum LoadState { WAITING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Set to CANCELLED from another thread to stop a read between tracks.
         */
        volatile LoadState state = LoadState.WAITING;

        /**
         * When the stored playlist was written, in milliseconds since the epoch.
         */
        long timestamp;

        /**
         * The playlist given to the constructor, or the last one read in full; a read that fails
         * or is cancelled leaves it as it was.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws FileNotFoundException when there is no such file
         * @throws IOException           when the file cannot be read or parsed
         */
        void read(final Context context, final String filename) throws IOException {
            // Returns without reading or throwing when the loader is already cancelled.
            if (!begin(LoadState.READING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is buffered first and decoded as UTF-8, the charset that write
                // uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // id, tracks, each track's file and timestamp are required, and any one missing
                // ends in a JSONException and so an IOException; the other fields read as empty
                // strings.
                Playlist result = new Playlist(json.getString("id"), json.optString("title"));
                result.description = json.optString("description");
                result.author = json.optString("author");
                result.category = json.optString("category");
                result.language = json.optString("language");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel seen between tracks returns quietly, with no exception and with
                    // playlist and timestamp untouched.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    result.tracks.add(new AudioItem(track.getString("file"), track.optString("title"),
                        track.optString("description"), track.optString("trackType")));
                }
                timestamp = json.getLong("timestamp");
                playlist = result;
                end();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                // A missing file keeps its FileNotFoundException type when it is rethrown here.
                state = LoadState.FAILED;
                throw e;
            }
        }

        void write(final Context context, final String filename) throws IOException {
            if (!begin(LoadState.WRITING)) {
                return;
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // Needs a playlist, so the loader must come from the one-argument constructor or a
                // finished read.
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", item.fileName).put("title", item.title)
                        .put("description", item.description).put("trackType", item.trackType));
                }
                timestamp = System.currentTimeMillis();
                // org.json drops a key whose value is null, so unset fields are left out and read
                // back as empty strings.
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("category", playlist.category).put("language", playlist.language)
                    .put("timestamp", timestamp).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                end();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Cannot store playlist " + playlist.id, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /**
         * A CANCELLED state is never replaced: begin refuses to start, and end leaves it in place
         * of DONE.
         */
        private synchronized boolean begin(final LoadState work) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = work;
            return true;
        }

        private synchronized void end() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        /**
         * The context is not used.
         */
        Playlist getPlaylist(final Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        boolean isReading() {
            return state == LoadState.READING;
        }

        boolean isWriting() {
            return state == LoadState.WRITING;
        }
    }

    /**
     * Builds a playlist from a header and parallel arrays that give each track's file, title,
     * description and type. A track is made for each file; a missing title, description or type
     * is left empty.
     */
    static final class PlaylistBuilder {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        private volatile State state = State.PENDING;

        private final Playlist playlist;

        String description;

        String author;

        String category;

        String language;

        PlaylistBuilder(final String id, final String title) {
            playlist = new Playlist(id, title);
        }

        PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                  final String[] trackTypes) {
            if (move(State.PENDING, State.RUNNING)) {
                // The files decide the track count, and a cancel is checked before each track;
                // three files with two titles give a third track with an empty title.
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    playlist.tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
                }
            }
            return this;
        }

        private static String at(final String[] values, final int i) {
            return i < values.length ? values[i] : "";
        }

        Playlist build() {
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            // Without a prior addTracks the state stays PENDING and the playlist has no tracks;
            // each call returns the same Playlist and overwrites its header.
            move(State.RUNNING, State.DONE);
            return playlist;
        }

        private synchronized boolean move(final State from, final State to) {
            // The state changes only when it equals from, and the call reports whether it now
            // equals to. PENDING to RUNNING succeeds once and then keeps returning true, so
            // addTracks may repeat until build, but after DONE it adds nothing.
            if (state == from) {
                state = to;
            }
            return state == to;
        }

        /**
         * Unlike move, a cancel applies from any state, even DONE.
         */
        synchronized void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }
    }
}
