/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step goes through setStatus, which
 * keeps the status both in a field and in private SharedPreferences, so the static readStatus
 * helpers can answer from any component. Results go out as local broadcasts carrying the status,
 * file name or playlist id. A successful load or expansion replaces the static currentPlaylist,
 * which later EXPAND and SAVE requests take as their input. Cancellation arrives through
 * onStartCommand on the main thread, so the loader, builder, status and flag it touches are
 * volatile.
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
 * A service that loads, expands and saves Playlist objects via the PlaylistLoader/PlaylistBuilder
 * API.
 */
public class Audioplayer_1607484727_65adab7919_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast string below starts with this prefix, which getActionPrefix hands
	 * out.
	 */
	private static final String ACTION_PREFIX = "com.zalrivio.Audioplayer_1607484727_65adab7919.PlaylistManager.";
	/**
	 * SharedPreferences file holding the status under the literal key "STATUS", not under the
	 * STATUS extra name.
	 */
	private static final String PREF_NAME = "com.zalrivio.Audioplayer_1607484727_65adab7919.PlaylistManager";

	private static final String ACTION_LOAD = "com.zalrivio.Audioplayer_1607484727_65adab7919.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.zalrivio.Audioplayer_1607484727_65adab7919.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.zalrivio.Audioplayer_1607484727_65adab7919.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.zalrivio.Audioplayer_1607484727_65adab7919.PlaylistManager.action.CANCEL";

	/**
	 * Sent through the LocalBroadcastManager, each with CATEGORY_DEFAULT.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.zalrivio.Audioplayer_1607484727_65adab7919.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.zalrivio.Audioplayer_1607484727_65adab7919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.zalrivio.Audioplayer_1607484727_65adab7919.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.zalrivio.Audioplayer_1607484727_65adab7919.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.zalrivio.Audioplayer_1607484727_65adab7919.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME = "com.zalrivio.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS = "com.zalrivio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS = "com.zalrivio.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID = "com.zalrivio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID = "com.zalrivio.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID = "com.zalrivio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID = "com.zalrivio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID = "com.zalrivio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.zalrivio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Default max age for LOAD when the intent has no MAX_AGE_MILLISECS extra: 24 * 60 * 60 *
	 * 1000.
	 */
	private static final long MILLISECS_PER_DAY = 86400000L;

	/**
	 * Static, so it is shared by all service instances and stays set after the service stops.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Broadcasts copy this field into their STATUS extra, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and not reset anywhere in this class; each new service instance
	 * starts with false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audioplayer_1607484727_65adab7919_PlaylistManager() {
		super("Audioplayer_1607484727_65adab7919_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
	 * maxAge > 0.
	 */
	static Intent createLoadIntent(Context context, final String fileName) {
		Intent result = new Intent(ACTION_LOAD,
				null,
				context,
				Audioplayer_1607484727_65adab7919_PlaylistManager.class);
		result.putExtra(FILENAME, fileName);
		result.putExtra(MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or error and the data is not
	 * stale; otherwise it returns null, with the status showing NOT_FOUND, ERROR_LOADING or STALE,
	 * or left unchanged on cancel. The loader is stored in the field first so onStartCommand and
	 * onDestroy can cancel it mid-load.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long before = System.currentTimeMillis();
				playlistLoader.load(this,
						fileName);
				if (playlistLoader.isCancelled() ||
						playlistLoader.hasError()) {
					// Cancelled or failed loads leave the result null. A cancelled one leaves the
					// status unchanged for the caller to report; a failed one is ERROR_LOADING.
					if (playlistLoader.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age is measured from when this load started. With maxAge 86400000 and data
					// 25 hours old, age 90000000 > maxAge gives STALE and null; a timestamp later
					// than "before" makes age negative, also STALE.
					long age = before - playlistLoader.timestamp;
					if ((0 < maxAge) &&
						((age < 0) || (age > maxAge))) {

						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here; the caller sends the LOADED
						// broadcast afterwards.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so it works from any component, even when the service isn't
	 * running. It returns UNKNOWN if none was ever written; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences pref = contextWrapper.getSharedPreferences(
				PREF_NAME,
				android.content.Context.MODE_PRIVATE);
		if ((pref != null) &&
			pref.contains("STATUS")) {
			result = PlaylistStatus.valueOf(pref.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader wrapping it. Success gives SAVED and a SAVED
	 * broadcast. A null playlist, a null or empty name, or an IOException gives ERROR_SAVING and
	 * an error broadcast. The cancel paths leave this loader alone while the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist,
							  final String fileName) {
		boolean error = false;

		if ((playlist == null) ||
			(fileName == null) ||
			fileName.equals("")) {

			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this,
							 fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();

					error = true;
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,
					null);
		}
	}

	/**
	 * The field is updated before the preference write, so a broadcast built right after this call
	 * reports the new status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS",
				newStatus);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME,
				fileName);
		// broadcaster is assigned in onCreate, which runs before any intent is handled.
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void writeStatus(final String key,
							 final PlaylistStatus newStatus) {
		SharedPreferences pref = getSharedPreferences(
				PREF_NAME,
				android.content.Context.MODE_PRIVATE);
		if (pref != null) {
			android.content.SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString(key,
						newStatus.name());
				// commit writes synchronously, so the stored status is in place when setStatus
				// returns.
				prefEditor.commit();
			}
		}
	}

	/**
	 * Null fileName or playlistId are left out of the intent; the STATUS extra is whatever
	 * setStatus last set.
	 */
	private void broadcastError(final String fileName,
								final String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS,
				status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(FILENAME,
					fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they need no service
	 * instance.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load or parse still running is marked cancelled unless a save is under way, so a save is
	 * not cut off; an expansion or build in progress is cancelled too.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			(playlistLoader.isLoading() ||
			 playlistLoader.isParsing())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if ((playlistExpander != null) &&
			(playlistExpander.isExpanding() ||
			 playlistExpander.isBuilding()) ) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the file name is checked, so a missing or empty name ends
				// as ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(FILENAME);
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
												  	    MILLISECS_PER_DAY);

				boolean error = false;
				Playlist playlist = null;
				if ((fileName != null) &&
					!"".equals(fileName)) {

					playlist = loadPlaylist(fileName,
											maxAge);
					// Cancellation outranks the null-result check: a cancelled load reports
					// CANCELLED_LOADING through an error broadcast, not NOT_LOADED.
					if (cancelled ||
						((playlistLoader != null) &&
						 playlistLoader.isCancelled()) ||
						((playlistExpander != null) &&
						 playlistExpander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {

						// The STATUS extra tells why nothing loaded, such as STALE, NOT_FOUND or
						// ERROR_LOADING, as set by loadPlaylist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(STATUS,
								status.name());
						broadcastIntent.putExtra(FILENAME,
								fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME,
								fileName);
						broadcastIntent.putExtra(PLAYLIST_ID,
								playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					error = true;
				}

				if (error) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,
							null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// The source is whatever currentPlaylist holds from an earlier load, expansion or
				// setCurrentPlaylist call; null ends as ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist sourcePlaylist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
							playlistId);
				} else {
					playlistId = sourcePlaylist.id;
					// Each of the four ids defaults to 0 and is passed to getStringArray, so each
					// extra must name a string-array resource.
					final int mSharedFileNIDsResID = intent.getIntExtra(FILES_RES_ID,
															 0);
					final int sharedTitleResID = intent.getIntExtra(TITLES_RES_ID,
													   0);
					final int sharedDescriptionResID = intent.getIntExtra(DESCRIPTIONS_RES_ID,
														 	 		 	  0);
					final int sharedTypeResID = intent.getIntExtra(TRACK_TYPES_RES_ID,
														  	 	   0);
					final String savedPlaylistName = intent.getStringExtra(FILENAME);
					// Saving needs SAVE_AFTER_EXPANDING true and a name other than the empty
					// string; a missing name (null) passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(savedPlaylistName) &&
														intent.getBooleanExtra(SAVE_AFTER_EXPANDING,
																			   false));
					// A cancel that came in before building returns at once, without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
																   sourcePlaylist.name);
							if (playlistExpander != null) {
								final String mSharedFileNIDs[] = res.getStringArray(mSharedFileNIDsResID);
								final String sharedTitles[] = res.getStringArray(sharedTitleResID);
								final String sharedDescriptions[] = res.getStringArray(sharedDescriptionResID);
								final String sharedTypes[] = res.getStringArray(sharedTypeResID);
			
								// The id and name go into the builder's constructor, and these
								// four fields are copied from the source before the tracks are
								// added.
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.coverArt = sourcePlaylist.coverArt;
								expandedPlaylist = playlistExpander.addTracks(mSharedFileNIDs,
																sharedTitles,
																sharedDescriptions,
																sharedTypes).build();
							}
						}
					}

					// A builder cancelled during the build outranks any playlist it returned.
					if ((playlistExpander != null) &&
						playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; then currentPlaylist is replaced and
						// EXPANDED is broadcast; the optional save runs last and moves the status
						// on to SAVED or ERROR_SAVING.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist,
										 savedPlaylistName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves currentPlaylist under the FILENAME extra; a null playlist or name ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist,
						intent.getStringExtra(FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for every start request before super queues it, so a CANCEL takes
	 * effect while the worker thread is still busy. It sets the flag and cancels the loader
	 * (unless saving) and the builder, then stops the service. The queued CANCEL intent does
	 * nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
					playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
