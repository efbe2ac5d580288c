/*
 * Runs playlist work on a background queue: loading a stored playlist file, building an expanded
 * playlist from string-array resources, and saving the current playlist to a file. Callers build
 * intents with the static factory methods, and onHandleIntent dispatches them one at a time on the
 * worker thread. Results are reported as local broadcasts, and AudioService is told of loaded or
 * expanded playlists. Each step records a PlaylistStatus both in a field and in SharedPreferences,
 * so other components can poll it through the static getStatus helpers. A CANCEL intent is acted
 * on in onStartCommand, on the main thread, by flagging the loader and builder that the worker is
 * using.
 */
package com.zalrivio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

    /**
     * Action strings routed by onHandleIntent; the prefix of these and of the broadcast actions
     * matches PREFIX_EXTRA_PLAYLIST_MANAGER, which getActionPrefix exposes.
     */
    private static final String ACTION_LOAD = "com.zalrivio.Audioplayer_1607417053_c58dd348d7.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.zalrivio.Audioplayer_1607417053_c58dd348d7.PlaylistManager.action.SAVE";

    private static final String ACTION_EXPAND = "com.zalrivio.Audioplayer_1607417053_c58dd348d7.PlaylistManager.action.EXPAND";

    private static final String ACTION_CANCEL = "com.zalrivio.Audioplayer_1607417053_c58dd348d7.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
        "com.zalrivio.Audioplayer_1607417053_c58dd348d7.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.zalrivio.Audioplayer_1607417053_c58dd348d7.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.zalrivio.Audioplayer_1607417053_c58dd348d7.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.zalrivio.Audioplayer_1607417053_c58dd348d7.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR =
        "com.zalrivio.Audioplayer_1607417053_c58dd348d7.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.zalrivio.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrivio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.zalrivio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILES_RES_ID = "com.zalrivio.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = "com.zalrivio.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrivio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrivio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS = "com.zalrivio.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.zalrivio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent changes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Also used as the SharedPreferences file name in which setStatus persists the status under
     * the STATUS key.
     */
    private static final String PREFIX_EXTRA_PLAYLIST_MANAGER = "com.zalrivio.Audioplayer_1607417053_c58dd348d7.PlaylistManager";

    private static final String STATUS = "STATUS";

    /**
     * Static so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; a successful LOAD or EXPAND replaces it, and SAVE
     * writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile references the worker sets and the main thread cancels through in onStartCommand
     * and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set by a CANCEL intent and checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public AudioplayerPlaylistManager() {
        super("AudioplayerPlaylistManager");
    }

    static Intent loadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 accepts a stored playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Starts from saveIntent so the filename extra is already in place, then swaps the action to
     * EXPAND and asks for a save once expansion succeeds.
     */
    static Intent expandIntent(final Context context, final String filename, final int filesResId, final int titlesResId,
                               final int descriptionsResId, final int trackTypesResId) {
        Intent intent = saveIntent(context, filename).setAction(ACTION_EXPAND);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        return intent;
    }

    static Intent saveIntent(final Context context, final String filename) {
        return new Intent(ACTION_SAVE, null, context, AudioplayerPlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Returns the playlist only when the read finished, did not fail, and is fresh enough; every
     * other outcome returns null and leaves the reason in the status. A maxAgeMillis of 0 or less
     * accepts any age. Example: start = 10,000, timestamp = 4,000 gives age 6,000; with a maximum
     * of 5,000 the status becomes STALE and null is returned. A timestamp later than start gives a
     * negative age, which is also STALE. A cancelled read sets no status here; onHandleIntent
     * turns it into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        try {
            long start = System.currentTimeMillis();
            loader.read(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = start - loader.timestamp;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before the LOADED broadcast goes
                    // out from onHandleIntent.
                    AudioService.playlistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service. It
     * returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFIX_EXTRA_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return PREFIX_EXTRA_PLAYLIST_MANAGER + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, is reported as ERROR_SAVING without writing.
     * Otherwise a loader wrapping the playlist writes the file and the outcome is broadcast as
     * SAVED or ERROR.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The writing loader is stored in the shared field, so onDestroy and a CANCEL can see
            // it; both leave it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field and the persisted copy must be updated together: broadcastError reads the field,
     * while the static helpers read the preferences.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFIX_EXTRA_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                e.putString(key, status.name());
                // commit() writes synchronously, so a caller of getStatus right after sees the new
                // value.
                e.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers must call setStatus before this to report
     * the right reason.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast is sent, since every broadcast helper uses this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read is flagged cancelled when the service is destroyed, but a write in progress is
        // left to finish so the file is not cut short.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first so isLoadingOrExpanding reports true while the read is running.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age defaults to 86,400,000 ms, which is 24 hours;
                // loadIntent always sends 0 instead.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals overrides the load result, even a successful
                    // one, and is reported as CANCELLED_LOADING.
                    if (!cancelled && !(loader != null && loader.isCancelled()) && !(expander != null && expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why there is no playlist, for example
                            // STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Takes a local copy so a concurrent setCurrentPlaylist cannot change the source
                // in the middle of the expansion.
                final Playlist srcPlaylist = currentPlaylist;
                if (srcPlaylist != null) {
                    final String id = srcPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldSaveAfterExpanding = false;
                    // Only an empty filename blocks the save here; a null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        shouldSaveAfterExpanding = true;
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        // The builder keeps the source id and title and copies the other metadata
                        // below, so the expanded playlist differs only in its tracks. It is stored
                        // in the field before building so a CANCEL can stop it.
                        expander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
                        String[] hostFilenames = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = srcPlaylist.description;
                        expander.author = srcPlaylist.author;
                        expander.category = srcPlaylist.category;
                        expander.language = srcPlaylist.language;
                        // The four arrays are passed side by side, so entry i of each describes
                        // the same track.
                        playlist = expander.addTracks(hostFilenames, titles, descriptions, trackTypes).build();
                    }
                    // Checked before the result, because a cancelled build is reported as
                    // CANCELLED_EXPANDING whether or not it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.playlistExpanded(playlist);
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save comes after the EXPANDED broadcast, so receivers see EXPANDED
                        // and then SAVED or ERROR for the same playlist.
                        if (shouldSaveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the shared current playlist; if nothing has been loaded or expanded yet it
                // is null, and the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // This runs on the main thread while onHandleIntent() may be busy on the worker
            // thread. Setting the flags here is what lets a cancel reach the work that is already
            // running. A write during SAVING is left to finish, as in onDestroy().
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service once the queued work is done; onDestroy then repeats
                // the cancellation for any loader or builder still running.
                stopSelf();
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
