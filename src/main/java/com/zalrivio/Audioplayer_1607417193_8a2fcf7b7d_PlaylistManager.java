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
 * IntentService that loads, expands and saves the shared playlist on one worker thread, one intent
 * at a time, and records each step's status in shared preferences so other components can read it.
 */
public class Audioplayer_1607417193_8a2fcf7b7d_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.zalrivio.Audioplayer_1607417193_8a2fcf7b7d.PlaylistManager";

	private LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile boolean cancelled;

	// Playlist shared between the main thread and this service.
	private static Playlist currentPlaylist;

/** A constructor is required. */
    public Audioplayer_1607417193_8a2fcf7b7d_PlaylistManager() {
		super("Audioplayer_1607417193_8a2fcf7b7d_PlaylistManager");
	}
    
    public static String getIntentPrefix() {
        return "com.zalrivio.Audioplayer_1607417193_8a2fcf7b7d.PlaylistManager.";
    }

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing (status SAVING) is left to finish so the file is not cut short;
		// only a pending or running read is marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here, on the main thread, because onHandleIntent would only see it
			// after the queued work already running had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

// Playlist loading.
    private static final String ACTION_LOAD = getIntentPrefix() + "action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.zalrivio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24; // 1 day

/** Make an Intent to be used for starting this service.
	@param context The application or activity context.
	@param playlistFileName The name of the playlist file to load.
	@return The Intent to be used.
*/
    static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607417193_8a2fcf7b7d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// The max age is always 0, which turns off the expiry check in loadPlaylist, so
		// DEFAULT_MAX_AGE_MILLISECS only applies to intents built without this extra.
		long maxAge = 0L;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		return intent;
    }

    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before reading, so the age does not include the time spent
				// reading the file.
				long now = System.currentTimeMillis();
				playlistFile.read(this, playlistFileName);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.savedTime;
					// A negative age, meaning a saved time in the future, also counts as stale.
					// Example: maxAge 86400000 and age 90000000 gives STALE; maxAge 0 never gives
					// STALE.
					if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
						// The expiration check has been requested and the expiration date
						// has been passed.  Set an appropriate status.
						setStatus(PlaylistStatus.STALE);
					} else {
						// Create the playlist from the file.
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

// Playlist expansion.
    private static final String ACTION_EXPAND = getIntentPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.zalrivio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.zalrivio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.zalrivio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.zalrivio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.zalrivio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getIntentPrefix() + "broadcast.PLAYLIST_EXPANDED";

// Playlist saving.
    private static final String ACTION_SAVE = getIntentPrefix() + "action.SAVE";

    private void savePlaylist(Playlist playlist, String playlistFileName) {
		// A null playlist or a null or empty file name falls through to ERROR_SAVING without
		// touching the file.
		if ((playlist != null) && (playlistFileName != null) && !"".equals(playlistFileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.write(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFileName);
					// Return here so the error status and broadcast below are reached only on
					// failure.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}
//=========================================
// Shared Status
//=========================================
	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * The field and the stored preference are always updated together, so readStatus matches the
     * in-memory status once commit returns.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_PROPERTY_NAME, status);
    }

    private static final String STATUS_PROPERTY_NAME = "STATUS";

/** Read the status saved by this service, so that it is visible even from outside the service.
	@return The saved status
*/
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences properties = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if ((properties != null) && properties.contains(STATUS_PROPERTY_NAME)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(properties.getString(STATUS_PROPERTY_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences properties = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (properties != null) {
			SharedPreferences.Editor editor = properties.edit();
			if (editor != null) {
				editor.putString(key, status.name());
		    	// commit writes synchronously, so other threads reading right after this see the
		    	// new status.
		    	editor.commit();
			}
		}
	}

/** Tells if the saved status is LOADING or EXPANDING. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

/** Tells if the saved status is SAVING or EXPANDING. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

// Shared Playlist
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist= playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		// Provide the most recently loaded or expanded playlist to the main thread.
		return currentPlaylist;
	}

// Constants shared between the main thread and this service.
	public static final String EXTRA_STATUS = "com.zalrivio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.zalrivio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.zalrivio.PlaylistManager.extra.FILENAME";
	public static final String BROADCAST_PLAYLIST_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getIntentPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getIntentPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_CANCEL = getIntentPrefix() + "action.CANCEL";
	private static final String BROADCAST_ERROR = getIntentPrefix() + "broadcast.ERROR";

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
// Load the playlist file, if it fits within the maximum age limit.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is missing; intents from
				// createLoadIntent always carry 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((playlistFileName != null) && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
					// Report the result of loading, unless the loading has been canceled.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								// Send this to all threads (broadcast Intent).
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist see the new one.
								currentPlaylist= playlist;
								intentBroadcast.putExtra(EXTRA_FILENAME, playlistFileName);
								intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(intentBroadcast);
							}
						} else {
							// The playlist has not been loaded.  Send this to all threads (broadcast Intent).
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							intentBroadcast.putExtra(EXTRA_STATUS, status.name());
							intentBroadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							localBroadcastManager.sendBroadcast(intentBroadcast);
						}
					}
				} else {
					// No file name has been given.  Set an appropriate status and broadcast an error message.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
				
// Expand the current playlist in memory with the tracks from the given resource arrays.
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currentPlaylist = Audioplayer_1607417193_8a2fcf7b7d_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					Playlist playlist = null;
					String playlistID = currentPlaylist.id;

					// Get the resource IDs of the track list.
					int filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Get the flag indicating if the expanded playlist should be saved to a file.
					boolean toBeSaved = false;
					String playlistFileName= intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, so toBeSaved can be true with a null
					// name; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(playlistFileName)) { // If the playlist has an empty file name, it must not be saved.
						toBeSaved = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = Audioplayer_1607417193_8a2fcf7b7d_PlaylistManager.this.getResources();
						if (resources != null) {
							playlistBuilder= new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (playlistBuilder != null) {
								// getStringArray throws Resources.NotFoundException when an extra
								// is missing and its ID defaults to 0.
								String[] filesArray = resources.getStringArray(filesArrayID);
								String[] titlesArray = resources.getStringArray(titlesArrayID);
								String[] descriptionsArray = resources.getStringArray(descriptionsArrayID);
								String[] tracktypesArray = resources.getStringArray(tracktypesArrayID);
								playlistBuilder.label = currentPlaylist.label;
								playlistBuilder.author = currentPlaylist.author;
								playlistBuilder.description = currentPlaylist.description;
								playlistBuilder.creationDate = currentPlaylist.creationDate;
								playlist= playlistBuilder.addTracks(filesArray, titlesArray, descriptionsArray, tracktypesArray).build();
							}
						}
					}
					// A builder left from an earlier intent is still checked here, because the
					// field is not reset on each intent.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						// The expansion has been canceled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Send this to all threads (broadcast Intent) so that the UI can be updated.
							Intent intentBroadcast = new Intent();
							intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1607417193_8a2fcf7b7d_PlaylistManager.currentPlaylist= playlist;
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(intentBroadcast);
						}
						if (toBeSaved) {
							// Save the expanded playlist in memory to a file.
							savePlaylist(playlist, playlistFileName);
						}
					} else {
						// Indicate failure to expand the playlist.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// There is no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

// Save the current playlist in memory to a file.
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVING is set twice, here and in savePlaylist; the first marks the status before
				// the playlist lookup.
				savePlaylist(Audioplayer_1607417193_8a2fcf7b7d_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// This action is handled by onStartCommand().
			}
		}
	}
}
