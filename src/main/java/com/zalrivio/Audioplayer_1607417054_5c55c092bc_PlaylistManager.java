/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the resulting playlist in a static field and reports each outcome as an intent handed to
 * the local broadcast manager. Each request first sets a status that goes both into a volatile
 * field and into private shared preferences, so other components can query progress through the
 * static status readers without a service instance. Cancel requests are handled on the main thread
 * in onStartCommand, which sets a volatile flag and cancels the running loader or builder; the
 * worker checks these after each long step. Expanding always starts from the current static
 * playlist, so a load normally comes first, and a save can follow an expansion in the same
 * request.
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

/**
 * As an IntentService it stops itself once its queue is empty, so the loader and builder fields
 * only matter while queued work is running.
 */
public class Audioplayer_1607417054_5c55c092bc_PlaylistManager extends IntentService {
    // Konstanten
    private static final String ACTION_PREFIX = "com.zalrivio.Audioplayer_1607417054_5c55c092bc.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.zalrivio.PlaylistManager.extra.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read as a long: 0 or a negative value turns off the age check in loadPlaylist, and a missing
     * extra falls back to DEFAULT_MAX_MILLISECS.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Carries PlaylistStatus.name() of the status at the moment the intent is built, so a receiver
     * can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Broadcast actions are built from ACTION_PREFIX, so each one starts with the value
     * getActionPrefix returns, for example ACTION_PREFIX + "broadcast.ERROR".
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Name of the private SharedPreferences file that holds the status under the key "STATUS";
     * setStatus writes it and readStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_STATE = "com.zalrivio.Audioplayer_1607417054_5c55c092bc.PlaylistManager";

    // Statische Daten
    private static Playlist currentPlaylist;
    // /Verweis auf die aktuelle Playlist. Sie wird von anderen
    // Komponenten abgerufen. Sie kann null sein.

    // Lokale Daten
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the last load or save; savePlaylist replaces it with a loader that wraps
     * the playlist being written, which is why the cancel paths leave it alone while the status is
     * SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Kept in a field so a cancel from the main thread can reach the builder while addTracks runs
     * on the worker.
     */
    private volatile Playlist.PlaylistBuilder expander;

    // Methoden
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A playlist set here is the one the next expand or save request works on.
     */
    static void setCurrentPlaylist(final Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * All three status queries read the stored value, not the instance field, so they work from
     * any component that has a ContextWrapper.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // With no stored status the result stays UNKNOWN; a stored string that is not a constant
        // name makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
        if (prefs != null) {
            String pref = "STATUS";
            if (prefs.contains(pref)) {
                String statusString = prefs.getString(pref, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    public Audioplayer_1607417054_5c55c092bc_PlaylistManager() {
        // The simple class name becomes the name of the worker thread.
        super(Audioplayer_1607417054_5c55c092bc_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager needs the service as a Context, and that Context is attached by
        // the time onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Laden unterbrechen, außer während gespeichert wird
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            // Setting the state directly marks the loader cancelled; this is skipped during SAVING
            // because the loader then wraps the playlist that is being written.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Expandieren unterbrechen
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the extras are read, so status readers see it for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_MILLISECS);

                // Ladevorgang starten
                Playlist playlist = null;
                // Null and "" both count as no filename and end as ERROR_LOADING; a null name is
                // left out of the error intent, while "" is put in as is.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // /Nur, wenn der Vorgang nicht abgebrochen wurde, das
                    // Ergebnis verarbeiten.
                    if ((cancelled) || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Any of the three cancel signals wins over a result, so even a loaded
                        // playlist is dropped and currentPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        // The static playlist is replaced only on success, and before this intent
                        // is handed on, so receivers that call getCurrentPlaylist get the new one.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.a(loadedIntent);
                    }
                } else {
                    // Broadcast für Fehler beim Laden absetzen
                    Intent errorIntent = new Intent();
                    // The status here is whatever loadPlaylist left, for example STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.a(errorIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expansion works on a local copy of the reference, so a later
                // setCurrentPlaylist does not change which playlist is expanded; with no playlist
                // the request ends as ERROR_EXPANDING.
                final Playlist origPlaylist = currentPlaylist;
                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String origPlaylistId = origPlaylist.id;
                // Each ID falls back to 0 when absent and must name a string array, because
                // getStringArray throws Resources.NotFoundException for an unknown ID.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A save follows only when a name is given: "" forces false, while a null filename
                // still reads the extra, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false : intent
                        .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the request before any resource is
                // read.
                if (cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the original id and name, and description, version,
                        // author and date are copied from the original before the tracks are
                        // added.
                        expander = new Playlist.PlaylistBuilder(
                                origPlaylist.id, origPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = origPlaylist.description;
                            expander.version = origPlaylist.version;
                            expander.author = origPlaylist.author;
                            expander.date = origPlaylist.date;
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build because a cancel from onStartCommand or onDestroy can reach
                // the builder while addTracks is running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told before currentPlaylist is replaced and the
                    // expanded intent is built.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                        broadcastManager.a(expandedIntent);
                    }

                    // The save runs in this same request, so the status goes from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds right now; a null playlist or a missing
                // filename ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Abbruch wird bereits in onStartCommand() behandelt
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Abbruch eines Ladevorgangs oder einer Expansion anfordern
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Handled here on the main thread, before the intent is queued, so the cancel can
            // reach a request the worker is already running; super still queues the cancel intent,
            // and onHandleIntent ignores it.
            cancelled = true;
            // Ladevorgang oder Expansion ggf. anhalten.
            if (status != PlaylistStatus.SAVING && loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf leads to onDestroy, which cancels again any loader or builder that is still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Standard-Altersgrenze für Playlists
    private static final long DEFAULT_MAX_MILLISECS = 24 * 3600 * 1000;

    // Wird gesetzt, sobald ein Abbruch angefordert wurde
    private volatile boolean cancelled;

    /**
     * Lädt eine {@link Playlist}.
     * 
     * @param filename
     *            der Dateiname der Playlist
     * @param maxAge
     *            die Altersgrenze für die Playlist
     * @return die geladene {@link Playlist} oder null
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent loading does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // Nur, wenn der Vorgang nicht abgebrochen wurde, das Ergebnis verarbeiten.
                if ((loader.isCancelled()) || (loader.isFailed())) {
                    // A plain cancel returns null and leaves the status unchanged; onHandleIntent
                    // then sets CANCELLED_LOADING.
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                final long age = now - loader.timestamp;
                // /Alter in Millisekunden
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the
                    // result is STALE with a null playlist; a timestamp later than now gives a
                    // negative age, which is also STALE; a maxAge of 0 skips this test.
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // The audio service is told only about a playlist that passed the age check.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Speichert eine {@link Playlist}.
     * 
     * @param playlist
     *            die {@link Playlist}, die gespeichert werden soll
     * @param filename
     *            der Dateiname der {@link Playlist}
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // The flag is true for a null playlist, for a null or empty filename, or after save throws
        // an IOException; every one of these ends as ERROR_SAVING with an error intent.
        boolean throwException = playlist == null || filename == null || "".equals(filename);
        if (!throwException) {
            setStatus(PlaylistStatus.SAVING);
            // The shared loader field is replaced by one that wraps the playlist, and the SAVING
            // status set just before keeps the cancel paths from marking it cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    throwException = true;
                }
            }
        }
        if (throwException) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change after construction goes through here, so the field and the stored copy
     * stay the same.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_STATE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously, so the stored status is current before the worker
                // moves on to its next step.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String origPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra holds the status from the last setStatus call, so callers set the status
        // before calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (origPlaylistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, origPlaylistId);
        }
        broadcastManager.a(errorIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Called only after a successful save, so the filename here is never null or empty.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.a(intent);
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1607417054_5c55c092bc_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so a load started with this intent never ends as
        // STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
}
