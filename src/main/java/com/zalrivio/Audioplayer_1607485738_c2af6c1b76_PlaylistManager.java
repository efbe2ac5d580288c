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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * The current {@link PlaylistStatus} is written to a preferences file, and the result of each
 * operation is sent as a local broadcast.
 * <P>
 * <B>Actions handled by this service</B>
 * <UL>
 *     <LI>{@link #ACTION_LOAD}: load the playlist from the file named by {@link #EXTRA_FILENAME}. The optional
 *         {@link #EXTRA_FILENAME_MAX_AGE_MILLISECS} limits the age of the file.
 *     <LI>{@link #ACTION_EXPAND}: expand the loaded playlist with the string array resources given by
 *         {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
 *         {@link #EXTRA_TRACK_TYPES_RES_ID}. If {@link #EXTRA_SAVE_FLAG_EXPANSION} is set, the expanded playlist
 *         is saved to the file named by {@link #EXTRA_FILENAME}.
 *     <LI>{@link #ACTION_SAVE}: save the loaded playlist to the file named by {@link #EXTRA_FILENAME}.
 *     <LI>{@link #ACTION_CANCEL}: cancel the current loading or expanding and stop the service.
 * </UL>
 * <P>
 * <B>Broadcast messages sent by this service</B>
 * <UL>
 *     <LI>{@link #BROADCAST_PLAYLIST_LOADED}: with the filename and the playlist ID
 *     <LI>{@link #BROADCAST_PLAYLIST_NOT_LOADED}: with the status and the filename
 *     <LI>{@link #BROADCAST_PLAYLIST_EXPANDED}: with the playlist ID
 *     <LI>{@link #BROADCAST_PLAYLIST_SAVED}: with the filename
 *     <LI>{@link #BROADCAST_ERROR}: with the status and, where known, the filename and the playlist ID
 * </UL>
 */
public class Audioplayer_1607485738_c2af6c1b76_PlaylistManager extends IntentService {

    // region Fields
    /**
     * Name of the worker thread of this service.
     */
    public static final String TAG = "Audioplayer_1607485738_c2af6c1b76_PlaylistManager";

    /**
     * Name of preferences file used to save status values.
     */
    public static final String PREFERENCES_FILE = "com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager";

    //region Constant Actions sent in Intents to PlaylistManager as String ACTION
    /**
     * Action to load a playlist file. A <code>BROADCAST_PLAYLIST_LOADED</code> is sent when the playlist
     * has been loaded. ({@value})
     */
    public static final String ACTION_LOAD = "com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager.action.LOAD";

    /**
     * Action to expand the loaded playlist. A BROADCAST_PLAYLIST_EXPANDED message is sent when it is done. ({@value})<br>
     * Inputs are:<br>
     * <UL>
     * <LI><code>EXTRA_FILES_RES_ID</code> = resource ID of the array of file names
     * <LI><code>EXTRA_TITLES_RES_ID</code> = resource ID of the array of titles
     * <LI><code>EXTRA_DESCRIPTIONS_RES_ID</code> = resource ID of the array of descriptions
     * <LI><code>EXTRA_TRACK_TYPES_RES_ID</code> = resource ID of the array of track types
     * </UL>
     */
    public static final String ACTION_EXPAND = "com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager.action.EXPAND";

    /**
     * Action to save the playlist held as loaded in this class to the file named by <code>EXTRA_FILENAME</code>. ({@value})
     */
    public static final String ACTION_SAVE = "com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager.action.SAVE";

    /**
     * Action to cancel a load or expand operation and stop the service. ({@value})
     */
    public static final String ACTION_CANCEL = "com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager.action.CANCEL";
    // endregion
    // region extras for inputs to PlaylistLoader
    /**
     * {@value} name of the playlist file to load or save
     */
    public static final String EXTRA_FILENAME = "com.zalrivio.PlaylistManager.extra.FILENAME";

    /**
     * {@value} boolean flag set to save the playlist to the file named by EXTRA_FILENAME after expanding it
     * <br>If left out, the playlist is only kept in memory but not saved to storage.
     */
    public static final String EXTRA_SAVE_FLAG_EXPANSION = "com.zalrivio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * {@value} maximum age of file in milliseconds. If the file is older than this max age (or its time lies
     * in the future), then the status is set to PlaylistStatus.STALE and the playlist is not loaded.
     * <br>If left out, one day is used; zero or less means "never too old".<br>
     */
    public static final String EXTRA_FILENAME_MAX_AGE_MILLISECS = "com.zalrivio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * {@value} int set to resource id of string array with file names
     */
    public static final String EXTRA_FILES_RES_ID = "com.zalrivio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * {@value} int set to resource id of string array with track titles
     */
    public static final String EXTRA_TITLES_RES_ID = "com.zalrivio.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * {@value} int set to resource id of string array with track descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrivio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * {@value} int set to resource id of string array with track types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrivio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // endregion

    // region Broadcast messages used when a playlist is loaded, saved or an error occurs
    /**
     * Sent when a playlist has been loaded successfully. ({@value})
     * <br>The filename is returned in <code>EXTRA_FILENAME_KEY</code>, along with the playlist ID in
     * <code>EXTRA_PLAYLIST_ID</code>.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Sent when a playlist could not be loaded. ({@value})<br>
     * The filename is returned in <code>EXTRA_FILENAME_KEY</code> and the current status in <code>EXTRA_STATUS</code>.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent when a playlist has been saved successfully, with the filename in <code>EXTRA_FILENAME_KEY</code>. ({@value})
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent when the loaded playlist has been expanded, with the ID of the expanded playlist in
     * <code>EXTRA_PLAYLIST_ID</code>. ({@value})
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Sent whenever an error occurs during loading, expanding or saving a playlist. ({@value})
     * <UL>
     * <LI>extra with key <code>EXTRA_STATUS</code> and the name of the current PlaylistStatus</LI>
     * <LI>extras with keys <code>EXTRA_FILENAME_KEY</code> and <code>EXTRA_PLAYLIST_ID</code>, if known</LI>
     * </UL>
     */
    public static final String BROADCAST_ERROR = "com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager.broadcast.ERROR";

    /**
     * Extra used to provide PlaylistStatus in broadcasts. ({@value}) -> the name of the PlaylistStatus
     */
    public static final String EXTRA_STATUS = "com.zalrivio.PlaylistManager.extra.STATUS";

    /**
     * Extra used to provide the ID of the Playlist associated with a broadcast. ({@value}) -> String ID
     */
    public static final String EXTRA_PLAYLIST_ID = "com.zalrivio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra used to provide the filename associated with a broadcast. ({@value}) -> String
     */
    public static final String EXTRA_FILENAME_KEY = "com.zalrivio.PlaylistManager.extra.FILENAME";
    // endregion

    /**
     * Indicator whether the current playlist has been canceled either while being loaded or during the expansion process
     */
    private volatile boolean cancelled;

    /**
     * Keeps track of the loading or saving process of a playlist file and provides access to the created Playlist
     */
    private volatile Playlist.PlaylistLoader storage;

    /**
     * Builds the expanded playlist
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The most recently loaded or expanded playlist
     */
    private static Playlist loadedPlaylist;

    /**
     * The current status of a playlist - should always be a value that can be written to the settings file
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * LocalBroadcastManager used to send broadcasts inside this process
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds an Intent with ACTION_LOAD that can be used to start this service.
     * @param ctx context in which this PlaylistManager is being used
     * @param filename name of the playlist file to be loaded
     * @return an Intent that loads the playlist without limiting the age of the file
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        // Builds an explicit Intent aimed at this service class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1607485738_c2af6c1b76_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 turns the age check off; if the extra were left out, onHandleIntent would fall
        // back to a maximum age of one day.
        intent.putExtra(EXTRA_FILENAME_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // region Cotnructors and setters
    /**
     * Creates the service; {@link #TAG} names its worker thread.
     */
    public Audioplayer_1607485738_c2af6c1b76_PlaylistManager() {
        // IntentService runs every Intent in turn on one worker thread named by TAG. So a LOAD,
        // EXPAND or SAVE always finishes before the next one starts.
        super(TAG);
    }
    // endregion

    // region test the state of things from clients of this object
    static boolean isLoading(ContextWrapper context) {

        // Reads the status from the preferences file instead of a field, so it works without a
        // reference to the running service.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as saving here too, because an expansion can end by saving when
        // EXTRA_SAVE_FLAG_EXPANSION is set.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks the status of a Playlist Expand process from the outside, using the
     * preferences file {@link Audioplayer_1607485738_c2af6c1b76_PlaylistManager#PREFERENCES_FILE}.
     * @param context a {@link ContextWrapper} needed to access the settings
     * @return <code>true</code> if the playlist is currently being expanded
     */
    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Static helper method that allows external objects to read the current status of this PlaylistManager.
     * This relies on this PlaylistManager having written its current status to the shared preferences file
     * that is read by this method.
     * @param context object giving access to a reference to the shared preferences file
     * @return  the current PlaylistStatus filed in the preferences file or <code>UNKNOWN</code> if the file or
     *          value field could not be found
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_FILE, 0);
        // A missing key gives UNKNOWN. A stored string that names no PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        if (settings != null && settings.contains("STATUS"))
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * return the first part of the name of all actions performed by this PlaylistManager,
     * <code>'com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager.'</code>
     *
     * @return the common prefix of the actions, ending in a dot
     */
    public static String getActionPrefix() {
        return "com.zalrivio.Audioplayer_1607485738_c2af6c1b76.PlaylistManager.";
    }

    /**
     * Sets the playlist that is to be stored as loaded.
     * @param playlist The loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // This is a static field, so the playlist outlives a single service instance and is shared
        // by every caller in the process. Setting it is not synchronized.
        Audioplayer_1607485738_c2af6c1b76_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Gets a reference to the playlist that is stored as loaded.
     *
     * @return The loaded playlist, or <code>null</code> if nothing has been loaded
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    // endregion

    // region Android Service life cycle methods
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster only exists after onCreate. Every broadcast helper depends on this
        // having run first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running save is never interrupted, so a half-written file is not left behind. Loads and
     * expansions that are waiting or running get cancelled.
     */
    @Override
    public void onDestroy() {
        // Notify the active loader, if it exists, to cancel and bail out of loading ASAP
        // this is NOT done when saving the playlist
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isWaiting()|| storage.isRunning()))
            storage.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null &&
                (expander.isWaiting()|| expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }
    // endregion

    // region Service method for handling Intents
    /**
     * Handles actions sent to PlaylistManager. Actions can be the following
     * <UL>
     * <LI>{@link #ACTION_LOAD}: loads a Playlist from the file named by the extra {@link #EXTRA_FILENAME}.
     * <LI>{@link #ACTION_EXPAND}: expands the playlist that has been loaded
     * <LI>{@link #ACTION_SAVE}: saves the playlist that has been loaded
     * </UL>
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The system may redeliver a null Intent, so there is nothing to do in that case.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the extra is missing, the maximum age defaults to 24 * 3600 * 1000 = 86,400,000
            // ms, which is one day.
            final long maxFileAge = intent.getLongExtra(EXTRA_FILENAME_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);   // day in milliseconds
            Playlist pl = null;
            // A null or empty filename fails straight away with ERROR_LOADING and never touches
            // storage.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                // loadPlaylist itself sets STALE, NOT_FOUND, ERROR_LOADING or FRESH. The
                // NOT_LOADED broadcast below reports that status.
                pl = loadPlaylist(filename, maxFileAge);
                // Cancellation may have occurred within the storage object as well as directly in
                // this object, so check for these cases as well.
                if (cancelled || (storage != null && storage.isCancelled())|| (expander != null && expander.isCancelled())) {
                    // Cancellation is checked before the null result. This way a cancelled load is
                    // reported as CANCELLED_LOADING rather than NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // make sure the loaded playlist is in this object
                    setLoadedPlaylist(pl);
                    broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // check if we have a Playlist in memory, broadcast an error if we do not
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getLoadedPlaylist();
            String id = playlist == null ? null : playlist.id;
            Playlist expandedPlaylist = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // extract additional inputs
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String toStoredPlaylistName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, but savePlaylist later rejects null and
                // reports ERROR_SAVING.
                boolean saveExpandedPlaylist = !"".equals(toStoredPlaylistName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_FLAG_EXPANSION, false);
                if (cancelled) {
                    // set status to cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // broadcast cancelled
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    // expand
                    // first, check if we have resources
                    Resources res = getResources();
                    if (res != null) {
                        // we do, so let's give it a try
                        this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] fileNames = res.getStringArray(filesResId);
                            String[] selTitles = res.getStringArray(titlesResId);
                            String[] selDescriptions = res.getStringArray(descriptionsResId);
                            String[] selTrackTypes = res.getStringArray(trackTypesResId);
                            expander.source = playlist.source;
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            // The properties are assigned by reference, not copied, so the
                            // expanded playlist shares them with the source playlist.
                            expander.properties = playlist.properties;
                            expandedPlaylist = expander
                                    .addTracks(fileNames, selTitles, selDescriptions, selTrackTypes)
                                    .build();
                        }
                    }
                }
                // An ACTION_CANCEL handled in onStartCommand can cancel the builder while
                // addTracks runs. That case is reported before any result is used.
                if (expander != null && expander.isCancelled()) {
                    // set status to cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // broadcast cancelled and return
                    broadcastError(null, id);
                    return;
                }
                // finished expanding the playlist
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    // set status to EXPANDED
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.updatePlaylist(expandedPlaylist);
                    // update the playlist held in this object with the expanded playlist
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // make sure the loaded playlist is in this object
                        setLoadedPlaylist(expandedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    // When saving, the final status comes from savePlaylist, either SAVED or
                    // ERROR_SAVING, and replaces EXPANDED.
                    if (saveExpandedPlaylist) {
                        savePlaylist(expandedPlaylist, toStoredPlaylistName);
                        return;
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // read the name of the target file from extras
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = Audioplayer_1607485738_c2af6c1b76_PlaylistManager.getLoadedPlaylist();
            // This saves whatever static playlist is current. If nothing is loaded, the result is
            // ERROR_SAVING.
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * ACTION_CANCEL aborts the current playlist loading or expanding and stops the service.
     * @param intent the Intent starting the Service with e.g. action ACTION_CANCEL
     * @param flags the start flags
     * @param startId the id of this start request
     * @return the result of the superclass
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
        // worker. Only here can a cancel reach a running operation; the queued Intent itself does
        // nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel any current operation
            this.cancelled = true;
            if (status != PlaylistStatus.SAVING && storage != null)    // loading ongoing
                storage.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (expander != null)   // expanding ongoing
                expander.cancel();

            // stopSelf leads to onDestroy, which cancels a load or expansion again but leaves a
            // save running.
            stopSelf();
        }
        // The superclass call still queues the Intent, including a CANCEL, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist given by the filename, unless the file is older than the given maximum age.
     *
     * @return The loaded Playlist or <code>null</code> if the load process was cancelled, the file was stale or any other error occurred
     */
    private Playlist loadPlaylist(String filename, long maxFileAge) {
        Playlist pl = null;

        this.storage = new Playlist.PlaylistLoader();
        if (storage != null)
            try {

                // The time is taken before opening the file, so opening time does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                storage.open(this, filename);
                // A cancel leaves the status LOADING for the caller to report; a failure is
                // ERROR_LOADING, which the caller reports with NOT_LOADED.
                if (storage.isCancelled()|| storage.isFailed()) {
                    if (storage.isFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return pl;
                }
                // check if the file is too old
                long fileAge = now - storage.lastModified;

                // Example: with a one-day limit, a file modified 90,000,000 ms ago is stale. A
                // negative age means the time lies in the future, which is also stale. A
                // maxFileAge of 0 or less skips this check.
                if (maxFileAge > 0 && (fileAge < 0 || fileAge > maxFileAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }
                pl = storage.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // store to audio service, but NOT to disk
                AudioService.storePlaylist(pl);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return pl;
    }

    /**
     * Saves a playlist to a file in internal storage if it is not null and
     * the filename is given. Uses {@link Playlist.PlaylistLoader} to do the actual work.
     * @param playlist the playlist to be saved
     * @param filename the name of the file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
            try {
                setStatus(PlaylistStatus.SAVING);
                // Replacing storage with a save-mode loader means onDestroy's SAVING check guards
                // this object against cancellation.
                storage = new Playlist.PlaylistLoader(playlist);
                if (storage == null)
                    return;
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                // After an IOException, execution falls through to the error status and broadcast
                // below.
                e.printStackTrace();
            }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    // endregion

    // region inter-process access to current status using SharedPreferences
    /**
     * Sets the (persisted) status, so it can be accessed by other processes. This calls
     * {@link #writeStatus(String, PlaylistStatus)} to write the status to Preferences.
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is written first, so a broadcast made right after setStatus carries the new
        // status.
        this.status = status;
        final String fieldname = "STATUS";
        writeStatus(fieldname, status);
    }

    /**
     * Writes the current status to a preferences file, keyed by the field name
     *
     * @param fieldname    a name for the field to which the status is to be written
     * @param statusValues status to be written
     */
    private void writeStatus(final String fieldname, PlaylistStatus statusValues) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_FILE, 0);
        if (settings == null)
            return;

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putString(fieldname, statusValues.name());
        // commit writes synchronously, so readStatus in another component sees the value as soon
        // as setStatus returns.
        editor.commit();
    }

    // endregion
    // region broadcast of messages by this PlaylistManager to all clients
    /**
     * Sends an error broadcast with the current status through the local broadcast manager.
     *
     * @param filename the name of the playlist file, or <code>null</code>
     * @param playlistID the ID of the playlist, or <code>null</code>
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the status last set on this service, so callers must set the
        // status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Sends a broadcast that the playlist has been saved through the local broadcast manager.
     *
     * @param filename the name of the file the playlist was saved to
     */
    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    // endregion
}
