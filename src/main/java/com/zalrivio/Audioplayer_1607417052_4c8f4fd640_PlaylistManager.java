/*
 * Runs playlist loading, expanding and saving as queued work requested by LOAD, EXPAND and SAVE
 * intents, one at a time on the service's worker thread. Each step records its progress in a
 * status field that setStatus also commits to shared preferences, so the static readStatus helpers
 * can report it to any context without holding the service. A loaded or expanded playlist is kept
 * in a static field shared with callers, and that field is set before the result intent is handed
 * to broadcastManager. A CANCEL intent is acted on at once in onStartCommand, marking the loader
 * and builder cancelled, while a save in progress is left to finish.
 */
package com.zalrivio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zalrivio.Playlist.PlaylistBuilder;
import com.zalrivio.Playlist.PlaylistLoader;
import com.zalrivio.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1607417052_4c8f4fd640_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is what getCurrentPlaylist returns to other
	 * components; it stays null until a load or expansion succeeds or something calls
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * status, loader and expander are volatile because onStartCommand and onDestroy read and
	 * change them on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The max age of 0 is one that loadPlaylist treats as no age limit, so the file is read
	 * however old it is; without this extra, onHandleIntent would fall back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.action.LOAD", null, context, Audioplayer_1607417052_4c8f4fd640_PlaylistManager.class);
		intent.putExtra("com.zalrivio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.zalrivio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the status last committed by setStatus and returns UNKNOWN when none is stored;
	 * valueOf needs the stored text to be exactly the name of a constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Each of these helpers rereads preferences, so the answer reflects the latest commit rather
	 * than a cached value.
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

	/**
	 * Prefix shared by the action and broadcast names in this class, so for example it plus
	 * "broadcast.ERROR" gives the error broadcast action.
	 */
	public static String getActionPrefix() {
		return "com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.";
	}

	public Audioplayer_1607417052_4c8f4fd640_PlaylistManager() {
		super(Audioplayer_1607417052_4c8f4fd640_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Request cancellation
		if (status != PlaylistStatus.SAVING) {
			// Only a loader that is still pending or running is marked, so a finished load keeps
			// the state it ended with.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while earlier work is still running instead of waiting its turn; the intent is still passed
	 * to super, so it also reaches onHandleIntent later.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.action.CANCEL".equals(intent.getAction())){
			cancelled = true;
			if (status != PlaylistStatus.SAVING && loader != null) loader.state = LoadState.CANCELLED;
			if (expander != null) expander.cancel();
			// stopSelf leads to onDestroy, which cancels again anything that is still pending or
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Runs on the worker thread with one intent at a time, so LOAD, EXPAND and SAVE never overlap
	 * each other.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is committed first so readStatus reports the load while the file is
				// being read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.zalrivio.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.zalrivio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000); // Default playlist max age is 1 day

				// A missing or empty filename skips the read; the error carries ERROR_LOADING and,
				// for an empty name only, the filename, since broadcastError leaves out null
				// names.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A result is reported only when neither the CANCEL flag nor the loader or
					// builder is cancelled; otherwise the status becomes CANCELLED_LOADING even if
					// a playlist was read.
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {

						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the intent is handed on,
								// so a receiver calling getCurrentPlaylist sees the new one.
								setCurrentPlaylist(playlist);
								broadcastIntent.putExtra("com.zalrivio.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.zalrivio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.a(broadcastIntent);
							}
						} else {
							// Playlist not loaded due to error or playlist too stale
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status extra carries the reason loadPlaylist left behind, such
							// as STALE or NOT_FOUND.
							broadcastIntent.putExtra("com.zalrivio.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.zalrivio.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.a(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.action.EXPAND".equals(action)) {
				// Works on whatever getCurrentPlaylist holds, normally the result of an earlier
				// LOAD, and adds tracks taken from four string-array resources named by id in the
				// intent.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// All four ids default to 0, which is not a valid resource id, so callers must
					// supply each of them for getStringArray to succeed.
					int filesResourceId = intent.getIntExtra("com.zalrivio.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.zalrivio.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.zalrivio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.zalrivio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zalrivio.PlaylistManager.extra.FILENAME");
					// A null filename still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra("com.zalrivio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null){
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before the arrays are read, so a
							// CANCEL or onDestroy arriving during the build can cancel it.
							expander = new PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								PlaylistBuilder builder = expander;
								// Only id and name go through the constructor; description,
								// artwork, author and category are set on the builder from the
								// current playlist.
								builder.description = playlist.description;
								builder.artwork = playlist.artwork;
								builder.author = playlist.author;
								builder.category = playlist.category;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during the build gives CANCELLED_EXPANDING even if build
					// returned a playlist.
					if (expander == null || !expander.isCancelled()) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService receives the expanded playlist before the broadcast and
							// before any save.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra("com.zalrivio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcastManager.a(broadcastIntent);
							}
							// Saving runs last on the same worker thread, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error carries only
					// the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever getCurrentPlaylist holds; a null playlist or an empty or missing
				// filename ends as ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.zalrivio.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the playlist is stale, missing, unreadable or cancelled. The reason is
	 * left in status, and status stays LOADING if the header read was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist loaded = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the header read, so time spent reading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.readHeader(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long lastModifiedTimeMillis = loader.lastModified;
					long offset = now - lastModifiedTimeMillis;
					// A max age of 0 or less skips the age test; otherwise the file must not be
					// dated in the future and must be at most maxAgeMillis old. With now 10,000,
					// lastModified 4,000 and a max of 5,000, offset is 6,000 and the result is
					// STALE.
					if (maxAgeMillis <= 0 || offset >= 0 && offset <= maxAgeMillis) {
						loaded = loader.readPlaylist(this);
						// FRESH is set after the read, and onPlaylistLoaded is called with
						// whatever readPlaylist returned.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loaded);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException because it is a subclass,
				// which lets a missing file get its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		// Input is checked before loader is replaced, so a rejected save leaves the previous
		// loader in place.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader means a later onDestroy or CANCEL finds this writer rather than
			// the earlier reader, and leaves it to finish while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					// SAVED and the saved broadcast follow only a write that returned without an
					// IOException.
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Updates the field for this process and commits the same value to preferences; commit writes
	 * synchronously, so readStatus sees the new value as soon as setStatus returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	/**
	 * Every call in this class passes the key STATUS, the one readStatus looks up.
	 */
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zalrivio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.a(broadcastIntent);
	}

	/**
	 * The status extra comes from the field at call time, so every caller sets the status first; a
	 * null filename or id is left out, so receivers must allow either to be absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.zalrivio.Audioplayer_1607417052_4c8f4fd640.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.zalrivio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.zalrivio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.zalrivio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.a(broadcastIntent);
	}
}
