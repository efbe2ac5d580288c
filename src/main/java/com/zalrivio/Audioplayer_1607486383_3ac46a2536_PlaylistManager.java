/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * picking the job from the intent's action. Each job moves a status through setStatus, which keeps
 * it in a volatile field and also commits it to SharedPreferences, so the static readStatus checks
 * can query it from other components. Results go out as local broadcasts, and a loaded or expanded
 * playlist replaces the static currentPlaylist that other code reads. Cancel intents are caught in
 * onStartCommand on the main thread, where they flag the loader and builder that the worker is
 * using, so a job already running sees the cancel.
 */
package com.zalrivio;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling saving and loading Playlists in interim
 * threads asynchronously.
 */
public class Audioplayer_1607486383_3ac46a2536_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name begins with the string returned by getActionPrefix; the
     * EXTRA_ keys below use a shorter prefix and do not.
     */
    public static final String ACTION_EXPAND = "com.zalrivio.Audioplayer_1607486383_3ac46a2536.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.zalrivio.Audioplayer_1607486383_3ac46a2536.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.zalrivio.Audioplayer_1607486383_3ac46a2536.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.zalrivio.Audioplayer_1607486383_3ac46a2536.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ERROR = "com.zalrivio.Audioplayer_1607486383_3ac46a2536.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zalrivio.Audioplayer_1607486383_3ac46a2536.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zalrivio.Audioplayer_1607486383_3ac46a2536.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrivio.Audioplayer_1607486383_3ac46a2536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrivio.Audioplayer_1607486383_3ac46a2536.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String EXTRA_FILENAME = "com.zalrivio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrivio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.zalrivio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.zalrivio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrivio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrivio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.zalrivio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrivio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.zalrivio.PlaylistManager.extra.STATUS";

    private static final String PREFS_NAME = "com.zalrivio.Audioplayer_1607486383_3ac46a2536.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance: a load or expand stores its result here,
     * expand and save start from whatever it holds, and other code reads or replaces it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are written on the worker thread in onHandleIntent and read on the main thread
     * by onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel intent; a load checks it after reading the file, and an expand checks it
     * before building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1607486383_3ac46a2536_PlaylistManager() {
        super("Audioplayer_1607486383_3ac46a2536_PlaylistManager");
    }

    /**
     * Creates an Intent for loading the specified Playlist file.
     *
     * @param context  the calling Context
     * @param filename the name of the file containing the Playlist
     *
     * @return an Intent for loading a Playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            context, Audioplayer_1607486383_3ac46a2536_PlaylistManager.class
        );
        intent.setAction(Audioplayer_1607486383_3ac46a2536_PlaylistManager.ACTION_LOAD);
        intent.putExtra(Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
        // file however old it is; without the extra, onHandleIntent would apply a limit of one
        // day.
        intent.putExtra(Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);

        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Mode 0 is MODE_PRIVATE. Without a stored STATUS the result stays UNKNOWN; a stored name
        // that matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);

        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(
                settings.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }

        return result;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.zalrivio.Audioplayer_1607486383_3ac46a2536.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    private Playlist loadPlaylist(
        String filename,
        long maxAgeMillisecs
    ) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before readFile, so time spent reading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                loader.readFile(this, filename);
                // A read that was cancelled without failing sets no status here; onHandleIntent
                // then sees loader.isCancelled and records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistAge = now - loader.timestamp;
                    // Checked only when maxAgeMillisecs is positive. A timestamp in the future
                    // gives a negative age and also counts as stale. Example: a max age of
                    // 86,400,000 and a file stamped 90,000,000 ms before now gives an age of
                    // 90,000,000, so the status is STALE and the result null.
                    if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException notFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(
        Playlist playlist,
        String filename
    ) {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
        // broadcast that carries no playlist id.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Assigning loader here means a cancel or onDestroy during saving finds this writer, and
        // both leave it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                // Both the success path and the IOException path end with a status and a
                // broadcast, so a receiver hears back either way.
                loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        status = value;

        // The status is kept in memory for this instance and also persisted, so the static checks
        // below see it without a service reference.
        saveStatus(PREFS_KEY_STATUS, value);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences settings =
            getSharedPreferences(Audioplayer_1607486383_3ac46a2536_PlaylistManager.PREFS_NAME, 0);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());

                // commit writes synchronously, so the status is stored before the job moves on and
                // a reader checking right after sees it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(Audioplayer_1607486383_3ac46a2536_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        // broadcastManager is set in onCreate, which runs before any intent is handled, so it is
        // ready here.
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(Audioplayer_1607486383_3ac46a2536_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader is the writer, and it is left alone so a write in progress is
        // not cut off; a pending or running read is marked cancelled by setting its state
        // directly.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audioplayer_1607486383_3ac46a2536_PlaylistManager.ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra(Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent, the age limit is one day; createLoadIntent passes 0,
                // which disables it.
                final long maxAgeMillisecs =
                    intent.getLongExtra(
                        Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        AlarmManager.INTERVAL_DAY
                    );

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel from the flag, the loader or the builder wins over a loaded result: the
                // status becomes CANCELLED_LOADING, currentPlaylist is not replaced, and an error
                // broadcast goes out instead.
                if (cancelled || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (result != null) {
                    if (result != null) {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(
                            Audioplayer_1607486383_3ac46a2536_PlaylistManager.BROADCAST_PLAYLIST_LOADED
                        );
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Assigned before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets this playlist.
                        currentPlaylist = result;

                        bcastIntent.putExtra(
                            Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_FILENAME, filename
                        );
                        bcastIntent.putExtra(
                            Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_PLAYLIST_ID,
                            result.id
                        );

                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    // A null result without a cancel means the file was stale, not found or failed
                    // to load; EXTRA_STATUS carries which one, for example STALE.
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(
                        Audioplayer_1607486383_3ac46a2536_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED
                    );
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(
                        Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_STATUS, status.name()
                    );
                    bcastIntent.putExtra(
                        Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_FILENAME, filename
                    );

                    broadcastManager.sendBroadcast(bcastIntent);
                }
            } else if (Audioplayer_1607486383_3ac46a2536_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expand works on one playlist even if the
                // static is replaced meanwhile.
                Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String currentPlaylistId = playlist.id;
                    // Each resource id defaults to 0, which names no resource, so an expand intent
                    // must carry all four array ids.
                    final int filesResId =
                        intent.getIntExtra(
                            Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_FILES_RES_ID, 0
                        );
                    final int titlesResId =
                        intent.getIntExtra(
                            Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_TITLES_RES_ID, 0
                        );
                    final int descrRes =
                        intent.getIntExtra(
                            Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0
                        );
                    final int trackTypesRes =
                        intent.getIntExtra(
                            Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0
                        );
                    final String listFile =
                        intent.getStringExtra(
                            Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_FILENAME
                        );
                    // A null filename still gives save true when the flag is set; savePlaylist
                    // then rejects it with ERROR_SAVING after the expand has succeeded.
                    final boolean save =
                        !("".equals(listFile))
                            && intent.getBooleanExtra(
                                Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                false
                            );

                    Playlist result = null;

                    // A cancel that arrived before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder starts from the current playlist's id and name, copies
                            // its title, author, description and image, then adds tracks from the
                            // four parallel string arrays.
                            expander =
                                new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (expander != null) {
                                Playlist.PlaylistBuilder builder = expander;
                                builder.title = playlist.title;
                                builder.author = playlist.author;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                result =
                                    builder
                                        .addTracks(
                                            resources.getStringArray(filesResId),
                                            resources.getStringArray(titlesResId),
                                            resources.getStringArray(descrRes),
                                            resources.getStringArray(trackTypesRes)
                                        )
                                        .build();
                            }
                        }
                    }

                    // Checked before the result, so a builder cancelled mid-build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (result != null) {
                        // EXPANDED is stored and AudioService is told before currentPlaylist is
                        // replaced and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(
                                Audioplayer_1607486383_3ac46a2536_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED
                            );
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = result;

                            bcastIntent.putExtra(
                                Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_PLAYLIST_ID,
                                result.id
                            );

                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                        // Saving runs on the same worker thread after the broadcast, so the status
                        // goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(result, listFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (
                Audioplayer_1607486383_3ac46a2536_PlaylistManager.ACTION_SAVE.equals(action)
            ) {
                // currentPlaylist may be null here; savePlaylist then reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                    intent.getStringExtra(
                        Audioplayer_1607486383_3ac46a2536_PlaylistManager.EXTRA_FILENAME
                    );

                savePlaylist(currentPlaylist, filename);
            } else if (
                Audioplayer_1607486383_3ac46a2536_PlaylistManager.ACTION_CANCEL.equals(action)
            ) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (
                Audioplayer_1607486383_3ac46a2536_PlaylistManager.ACTION_CANCEL.equals(action)
            ) {
                // onStartCommand runs on the main thread as each intent arrives, before it is
                // queued. A cancel therefore reaches a job already running on the worker; if it
                // were handled in onHandleIntent, it would wait until that job had finished.
                cancelled = true;

                if (status != PlaylistStatus.SAVING && loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which repeats the loader and builder
                // checks.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
