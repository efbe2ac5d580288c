/*
 * Runs playlist work (load from a file, expand from string-array resources, save to a file) on the
 * IntentService worker thread, one intent at a time. onStartCommand sees every intent first on the
 * main thread and handles CANCEL at once by flagging the volatile cancelled, loader and expander
 * state that the worker checks. Each step of progress goes through setStatus, which keeps the
 * status field and a SharedPreferences entry in step so other components can poll readStatus,
 * isLoading and friends. Outcomes go out as local broadcasts, and the loaded or expanded playlist
 * is held in the static currentPlaylist for other classes to read.
 */
package com.zalrivio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607419234_0009f9ccb3_PlaylistManager extends IntentService {


    /**
     * Base for the action names and also the SharedPreferences file name, APP_PREFS.
     */
    private static final String _PREFIX = "com.zalrivio.Audioplayer_1607419234_0009f9ccb3.PlaylistManager";


    /**
     * Extras use their own prefix, so an extra key never matches an action string.
     */
    public static final String  EXTRA_PREFIX = "com.zalrivio.PlaylistManager.extra";

    // a max age of 0 disables the age check
    private static final long INVALID_MAX_AGE = 0;

    /**
     * Each key is EXTRA_PREFIX plus a suffix; for example FILENAME_EXTRA is
     * "com.zalrivio.PlaylistManager.extra.FILENAME".
     */
    public static final String  MAX_AGE_EXTRA = EXTRA_PREFIX + ".MAX_AGE_MILLISECS",
                                FILENAME_EXTRA = EXTRA_PREFIX + ".FILENAME",
                                FILES_RESOURCE_EXTRA = EXTRA_PREFIX + ".FILES_RES_ID",
                                TITLES_RESOURCE_EXTRA = EXTRA_PREFIX + ".TITLES_RES_ID",
                                DESCRIPTIONS_RESOURCE_EXTRA = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID",
                                TYPES_RESOURCE_EXTRA = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID",
                                SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING",
                                PLAYLIST_ID_EXTRA = EXTRA_PREFIX + ".PLAYLIST_ID",
                                STATUS_EXTRA = EXTRA_PREFIX + ".STATUS";

    public static String getActionPrefix() { return(_PREFIX + "."); }
    /**
     * The trailing dot from getActionPrefix lets the names below read, for example,
     * "com.zalrivio.Audioplayer_1607419234_0009f9ccb3.PlaylistManager.action.LOAD".
     */
    private static final String _INTENT_ACTION_PREFIX = getActionPrefix();

    public static final String  INTENT_ACTION_LOAD = _INTENT_ACTION_PREFIX
            + "action.LOAD",
                                INTENT_ACTION_EXPAND = _INTENT_ACTION_PREFIX
                                        + "action.EXPAND",
                                INTENT_ACTION_SAVE = _INTENT_ACTION_PREFIX
                                        + "action.SAVE",
                                INTENT_ACTION_CANCEL = _INTENT_ACTION_PREFIX
                                        + "action.CANCEL";

    /**
     * Receivers must register for these exact strings with LocalBroadcastManager, because every
     * broadcast here is sent through it.
     */
    public static final String  BROADCAST_ACTION_PREFIX = getActionPrefix()
            + "broadcast.",
                                BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX
                                        + "PLAYLIST_LOADED",
                                BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
                                        + "PLAYLIST_NOT_LOADED",
                                BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX
                                        + "PLAYLIST_EXPANDED",
                                BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX
                                        +"PLAYLIST_SAVED",
                                BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it applies only when a LOAD intent carries no
     * MAX_AGE extra.
     */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;

    /**
     * Loader and expander are replaced by each operation and read from the main thread by cancel
     * and onDestroy, so they are volatile too.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the STATUS preference; it changes only through setStatus so the two stay equal.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Filename and playlist id are attached only when non-null, so receivers must allow for either
     * extra to be missing.
     */
    private void broadcastError(String filename, String playlistId) 
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            broadcast.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    
    private void broadcastPlaylistSaved(String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

   
    /**
     * Package-private so other classes in the package can open the same preferences file that
     * holds the status.
     */
    static final String  APP_PREFS = _PREFIX;

  
    /**
     * Static so it outlives a single service instance; set after a successful load or expand, or
     * from outside through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;


    public Audioplayer_1607419234_0009f9ccb3_PlaylistManager() {
        super("Audioplayer_1607419234_0009f9ccb3_PlaylistManager");
    }

    /**
     * Puts INVALID_MAX_AGE (0) into the intent, so a file loaded this way is never rejected as
     * stale.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent result;
        result = new Intent(INTENT_ACTION_LOAD, null, context,
                Audioplayer_1607419234_0009f9ccb3_PlaylistManager.class);
        result.putExtra(FILENAME_EXTRA, filename);
        result.putExtra(MAX_AGE_EXTRA, INVALID_MAX_AGE);
        return result;
    }

    /**
     * Returns the playlist only when the file opens, the loader is neither cancelled nor failed,
     * and the age check passes; every other path returns null with a status set.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open so the age check is not skewed by how long the
                // file takes to open.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    long age = now - loader.timestamp;
                    // With maxAge 86,400,000 and a timestamp 25 hours old, age is 90,000,000, so
                    // the result is STALE; a negative age, a timestamp in the future, is also
                    // STALE.
                    if ((maxAge > 0) &&
                            ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    // If the loader was cancelled rather than failed, the status stays LOADING and
                    // onHandleIntent turns it into CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(result);
    }

    private static final String STATUS_PREF = "STATUS";

    /**
     * Returns UNKNOWN when nothing is stored yet; a stored string that is no PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        if ((prefs != null) &&
                (prefs.contains(STATUS_PREF))) {
            result = PlaylistStatus.valueOf(prefs.getString(
                    STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return(result);
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1607419234_0009f9ccb3_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Broadcasts PLAYLIST_SAVED on success; a null playlist, an empty or null filename, or an
     * IOException from write all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) &&
                (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached by falling through the success path's return, so it covers both invalid input
        // and a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference are written together so the in-process status and the polled
     * status agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_PREF, status);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(PlaylistStatus.EXPANDING == status);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both report
     * true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return((PlaylistStatus.LOADING == status) ||
                (PlaylistStatus.EXPANDING == status));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return((PlaylistStatus.SAVING == status) ||
                (PlaylistStatus.EXPANDING == status));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, because during a save it is the
        // writer and the write must finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so a readStatus call right after setStatus already sees the new
     * value.
     */
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs;
        prefs = getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                prefsEditor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A missing extra falls back to one day, whereas createLoadIntent always passes 0,
                // which disables the check.
                long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // The cancel check comes before the null-result check so a cancelled load
                    // reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (result != null) {
                        broadcastLoadComplete(result, filename);
                    } else {
                        broadcastNotLoadedComplete(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so a concurrent setCurrentPlaylist cannot swap the base partway
                // through the expand.
                Playlist basePlaylist = currentPlaylist;
                String playlistId = null;
                int filesResourceId, titlesResourceId,
                    descriptionsResourceId, typesResourceId;
                Playlist newPlaylist = null;
                String filename;
                boolean saveAfterExpanding = false;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;
                    filesResourceId = intent.getIntExtra(
                            FILES_RESOURCE_EXTRA, 0);
                    titlesResourceId = intent.getIntExtra(
                            TITLES_RESOURCE_EXTRA, 0);
                    descriptionsResourceId = intent.getIntExtra(
                            DESCRIPTIONS_RESOURCE_EXTRA,
                            0);
                    typesResourceId = intent.getIntExtra(TYPES_RESOURCE_EXTRA,
                            0);
                    filename = intent.getStringExtra(FILENAME_EXTRA);
                    // An empty filename never saves; a null one still reads the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                SAVE_AFTER_EXPANDING_EXTRA, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the base's id and title, and the fields
                            // copied below carry over its other metadata.
                            expander = new Playlist.PlaylistBuilder(
                                basePlaylist.id,
                                basePlaylist.title);
                            if (expander != null) {
                                // An unset resource extra gives id 0, which is never a valid
                                // resource id, so the caller must supply all four array ids.
                                String[] files = resources.getStringArray(
                                        filesResourceId);
                                String[] titles = resources.getStringArray(
                                        titlesResourceId);
                                String[] descriptions =
                                        resources.getStringArray(
                                        descriptionsResourceId);
                                String[] types = resources.getStringArray(
                                        typesResourceId);
                                expander.description = basePlaylist.description;
                                expander.category = basePlaylist.category;
                                expander.author = basePlaylist.author;
                                expander.language = basePlaylist.language;
                                newPlaylist = expander.addTracks(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build is caught here, after the
                    // builder has returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // Services are told and the broadcast sent before any save, so listeners get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        broadcastExpandedComplete(newPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING
                // again and reports null as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(FILENAME_EXTRA));
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * currentPlaylist is assigned before the send so a receiver calling getCurrentPlaylist gets
     * the new playlist.
     */
    private void broadcastExpandedComplete(Playlist playlist) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastLoadComplete(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(FILENAME_EXTRA, filename);
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * The status extra lets receivers tell STALE, NOT_FOUND, ERROR_LOADING or a still-LOADING
     * state apart.
     */
    private void broadcastNotLoadedComplete(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        broadcast.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is handled here on the main thread because a worker busy with a long load
            // would not dequeue it until that load finished.
            if (INTENT_ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if ((status != PlaylistStatus.SAVING) && (loader != null)) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, a cancel one included, is passed on to IntentService, which queues it for
        // onHandleIntent.
        return(super.onStartCommand(intent, flags, startId));
    }
}
