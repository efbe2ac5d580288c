/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request interrupts them from onStartCommand on the main thread. That cross-thread
 * access is why the loader, builder, cancel flag and status are volatile. Each step records a
 * PlaylistStatus both in the field and in private SharedPreferences, so other components can check
 * progress through the static readStatus helpers. A successful load or expand stores its result as
 * the static current playlist, which later expand and save requests read. Outcomes go out as
 * in-process local broadcasts carrying status, filename or playlist id extras.
 */
package com.zalrivio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607417054_50abb2ec53_PlaylistManager extends IntentService {
	/**
	 * Every action name begins with the prefix returned by getActionPrefix; the last constant
	 * names the SharedPreferences file that holds the persisted status.
	 */
	private static final String
		ACTION_LOAD_STRING = "com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager.action.LOAD",
		ACTION_EXPAND_STRING = "com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager.action.EXPAND",
		ACTION_SAVE_STRING = "com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager.action.SAVE",
		ACTION_CANCEL_STRING = "com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager.action.CANCEL",
		PLAYLIST_PREFS_NAME = "com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager"
	;

	/**
	 * Extra keys use a shorter prefix than the actions; the resource-id extras default to 0 when
	 * absent, and EXTRA_SAVE_AFTER_EXPANDING defaults to false.
	 */
	public static final String
		EXTRA_FILES_RES_ID = "com.zalrivio.PlaylistManager.extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = "com.zalrivio.PlaylistManager.extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = "com.zalrivio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = "com.zalrivio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		EXTRA_STATUS = "com.zalrivio.PlaylistManager.extra.STATUS",
		EXTRA_FILENAME = "com.zalrivio.PlaylistManager.extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = "com.zalrivio.PlaylistManager.extra.MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = "com.zalrivio.PlaylistManager.extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = "com.zalrivio.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
	;

	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry the status
	 * name under EXTRA_STATUS.
	 */
	public static final String
			BROADCAST_PLAYLIST_LOADED = "com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = "com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = "com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_ERROR = "com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager.broadcast.ERROR"
	;

	/**
	 * Set only by a cancel request in onStartCommand, and read on the worker thread after a load
	 * and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save; onStartCommand and onDestroy mark it cancelled
	 * from another thread unless the status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Static, so it outlives each service instance and is shared across the process; it is
	 * replaced after each successful load or expand.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The in-memory copy of the last status set; the cancel paths read it to avoid interrupting a
	 * save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Builds an explicit load request for this service; a max age of 0 turns off the staleness
	 * check in loadPlaylist, so any readable file loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager.action.LOAD", null, context, Audioplayer_1607417054_50abb2ec53_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * IntentService needs a no-argument constructor; the name passed to super labels its worker
	 * thread.
	 */
	public Audioplayer_1607417054_50abb2ec53_PlaylistManager() {
		super("Audioplayer_1607417054_50abb2ec53_PlaylistManager");
	}

	/**
	 * Status changes go through here so the field and the stored value move together; commit
	 * writes synchronously on the calling thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	/**
	 * Returns the parsed playlist only when the loader completes cleanly and the file is fresh
	 * enough; otherwise it returns null, setting STALE, ERROR_LOADING or NOT_FOUND where one of
	 * those applies.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		PlaylistStatus statusError = PlaylistStatus.ERROR_LOADING;
		Playlist playlist = null;
		// Load the playlist file
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Get the current time.  We'll use this to calculate how old this playlist is.
				long now = System.currentTimeMillis();
				// Because now was sampled before load, the computed age excludes the time spent
				// loading.
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					// Calculate how old this cached playlist is.
					long lastModifiedTimeMillis = playlistFile.lastModified;
					long ageMillis = now - lastModifiedTimeMillis;
					// If the caller specified a valid max age value and if the file is older than
					// that max age then report the playlist as not fresh
					if (maxAgeMillisecs > 0l && (ageMillis < 0l || ageMillis > maxAgeMillisecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					// The playlist is not stale, so let's read it.
					else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service learns of the new playlist before onHandleIntent makes
						// it the static current playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasError()) {
					setStatus(statusError);
				}
				// Returns here also when the loader was cancelled, with status still LOADING, or
				// reported an error; playlist is then null.
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file reports NOT_FOUND; any other IOException keeps ERROR_LOADING, and
				// both fall through to the setStatus below with a null playlist.
				statusError = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(statusError);
		}
		return playlist;
	}
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast instead of the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile means a cancel request now finds the save loader, which it
			// skips while the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Stores the enum name, which readStatus turns back into the constant with valueOf.
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
			if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs != null ? prefs.edit() : null;
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Each extra is left out when null, so receivers must handle its absence; the current status
	 * tells them which failure occurred.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The shared start of every action and broadcast name above, for callers that match on it.
	 */
	public static String getActionPrefix() {
		return "com.zalrivio.Audioplayer_1607417054_50abb2ec53.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1607417054_50abb2ec53_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the persisted value rather than the field, so it works from any context without a
	 * service instance; UNKNOWN is returned when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PLAYLIST_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Each of these helpers reads the stored status once, so two calls can see different states
	 * while the worker is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained in onCreate because the service has no usable context in its constructor; every
		// broadcast helper depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stops work that has started or is running when the service is torn down, but lets a save
		// finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isStarted() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time; each branch sets an in-progress
	 * status first, so readStatus reflects it at once.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_STRING.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A request without this extra gets a one-day limit, unlike createLoadIntent,
				// which passes 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is not made current and is reported as CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Not loaded covers STALE, a loader error and NOT_FOUND; the status extra
						// tells receivers which.
						Intent intentPlaylistNotLoaded = new Intent();
						intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
					} else if (playlist != null) {
						// Broadcast that the playlist has loaded
						Intent intentPlaylistLoaded = new Intent();
						intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
						intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is set before the broadcast goes out, so receivers
						// can read it with getCurrentPlaylist.
						Audioplayer_1607417054_50abb2ec53_PlaylistManager.setCurrentPlaylist(playlist);
						intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
						intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intentPlaylistLoaded);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_STRING.equals(action)) {
				// Expansion rebuilds the current playlist from four string-array resources and
				// needs an earlier successful load or expand to have set that playlist.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					playlistId = playlist.id;
					boolean expandPlaylist = true;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs both the flag and a filename other than the empty
					// string.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							// Read the resource arrays.
							Resources resources = getResources();
							if (resources != null) {
								// Build the expanded playlist from these arrays.
								this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypesStr = resources.getStringArray(trackTypesResId);

									// Fields not passed to the builder constructor are copied, so
									// the expanded playlist keeps the original's base path, tag,
									// guid and uuid.
									playlistExpander.basePath = playlist.basePath;
									playlistExpander.tag = playlist.tag;
									playlistExpander.guid = playlist.guid;
									playlistExpander.uuid = playlist.uuid;
									expandedPlaylist = playlistExpander
											.addTracks(files, titles, descriptions, trackTypesStr)
											.build();
								}
							}
						}
					}
					// A cancelled builder takes precedence over a null result, so it is reported
					// as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandPlaylist = false;
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
						expandPlaylist = false;
					}

					if (expandPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Broadcast that the playlist has expanded
							Intent intentPlaylistExpanded = new Intent();
							intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							Audioplayer_1607417054_50abb2ec53_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(intentPlaylistExpanded);
						}
						// The save runs only after a successful expand and after the EXPANDED
						// broadcast, so receivers see EXPANDED before the status moves to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					// With no current playlist there is no id, so the error broadcast carries
					// neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_STRING.equals(action)) {
				// Saves whatever playlist is current; before any load or expand it is null, and
				// the save ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1607417054_50abb2ec53_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL_STRING.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here, before they are queued for onHandleIntent,
		// so that work that is already running can be stopped.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_STRING.equals(action)) {
				// The flag covers work between steps, while the loader and builder are stopped
				// mid-run; a save in progress is left alone.
				cancelled = true;
				if (status != PlaylistStatus.SAVING && playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf ends the service, so onDestroy runs and repeats the cancellation for
				// anything still started or running.
				stopSelf();
			}
		}
		// The cancel intent still goes to super, so it is queued and later reaches the empty
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
