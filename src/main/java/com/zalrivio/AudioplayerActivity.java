/*
 * Shows the playlist's tracks in a list, fed by AudioplayerPlaylistManager's local broadcasts, and
 * binds to AudioCacheService so that a long press can download a track. A tap starts a track-info
 * request: showTrackInfo shows waiting dialog 3 and asks Resolver for an address. ResolveCallback
 * then starts a thread that reads the metadata there. The Runnable that readTrackInfo returns runs
 * on the main thread and either fills the info fields and shows dialog 2 or shows a failure toast.
 * infoRequest lets only one request run at a time.
 */
package com.zalrivio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's screen: the tracks of its playlist. A tap on a track shows its info; a long press
 * downloads it into the audio cache.
 */
public class AudioplayerActivity extends Activity {

    private static final String PLAYLIST_FILE = "playlist.json";

    /**
     * Id of the empty playlist made when no stored one can be loaded.
     */
    private static final String PLAYLIST_ID = "sample";

    /**
     * The audio cache file that keeps this screen's downloads.
     */
    private static final String CACHE_FILE = "playlist.cache";

    /**
     * Set by ResolveCallback.onError for an invalid or missing address; showTrackInfo clears it
     * before each request.
     */
    String errorMessage;

    String infoTitle;

    String infoAlbum;

    String infoArtist;

    String infoGenre;

    String infoComment;

    String infoFileName;

    /**
     * False from the start of each request until an info dialog's fields are filled.
     */
    boolean trackInfoAvailable;

    /**
     * What dialog 2 says, made from the info fields.
     */
    private String infoText;

    /**
     * The track whose info is being read; taps on tracks are ignored until it is shown.
     */
    private volatile AudioItem infoRequest;

    /**
     * Null until the service connects and again after it disconnects, which the long-press handler
     * checks.
     */
    private AudioCacheApi cache;

    private final List<AudioItem> tracks = new ArrayList<>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind because recycled holders show other tracks. A long
            // press counts as handled only when a cache is bound and download returns true.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
            holder.itemView.setOnLongClickListener(view -> cache != null && cache.download(item.fileName));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
                // First start, or the stored playlist is unusable: make it from the resources
                AudioplayerPlaylistManager.setCurrentPlaylist(
                    new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build());
                // A builder with no addTracks call yields a playlist without tracks. The expand
                // request then gets the playlist file and the four resource arrays giving each
                // track's file, title, description and type.
                startService(AudioplayerPlaylistManager.expandIntent(context, PLAYLIST_FILE, R.array.playlist_files,
                    R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types));
            } else {
                // The other two actions, LOADED and EXPANDED, both replace the shown tracks with
                // the current playlist's.
                tracks.clear();
                tracks.addAll(AudioplayerPlaylistManager.getCurrentPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cast is unchecked because LocalBinder's type argument is erased; the cache is
            // switched to this screen's file at once.
            cache = ((LocalBinder<AudioCacheApi>) binder).getService();
            cache.switchTo(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView list = new DetachingRecyclerView(this);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);
        setContentView(list);

        IntentFilter filter = new IntentFilter();
        String broadcast = AudioplayerPlaylistManager.getActionPrefix() + "broadcast.";
        filter.addAction(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so it is in place when the load's
        // result is broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(AudioplayerPlaylistManager.loadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 reads infoTitle and infoText only when it is created. showDialog reuses a
        // created dialog, so removeDialog(2) must run before each new showing.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog waiting = new ProgressDialog(this);
            waiting.setMessage(getString(R.string.please_wait));
            return waiting;
        }
        return super.onCreateDialog(id);
    }

    private void showTrackInfo(final AudioItem item) {
        // A tap while another request is pending is dropped.
        if (infoRequest != null) {
            return;
        }
        infoRequest = item;
        errorMessage = null;
        trackInfoAvailable = false;
        // Dialog 3 stays up until one of the result Runnables removes it.
        showDialog(3);
        new Resolver(this, cache).resolve(item, new ResolveCallback(this, item));
        // If onError has set errorMessage by the time resolve returns, the request ends here with
        // the failure toast.
        if (errorMessage != null) {
            infoRequest = null;
            new TrackInfoFailure(this).run();
        }
    }

    /**
     * Reads the metadata at the address off the main thread, and hands it on on the main thread.
     */
    static void startReadingTrackInfo(final AudioplayerActivity activity, final AudioItem item, final ResolveResult result) {
        // readTrackInfo runs on the new thread, so the metadata is read off the main thread; only
        // the Runnable it returns is posted to the main thread.
        new Thread(() -> activity.runOnUiThread(activity.readTrackInfo(item, result.address))).start();
    }

    /**
     * @return what shows the outcome: the info with metadata, the info without, or the failure
     */
    private Runnable readTrackInfo(final AudioItem item, final String address) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A network URL uses the overload that takes request headers, here none; anything else
            // is read as a local path.
            if (URLUtil.isNetworkUrl(address)) {
                retriever.setDataSource(address, new HashMap<String, String>());
            } else {
                retriever.setDataSource(address);
            }
            TrackMetadata meta = new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            // Artist, album and genre all absent counts as no metadata, which still shows the info
            // dialog without them.
            if (meta.artist == null && meta.album == null && meta.genre == null) {
                return new TrackInfoWithoutMetadata(this, item);
            }
            TrackInfoListener listener = new TrackInfoDisplay(this, item);
            // TrackInfoDisplay is wrapped in a Runnable so that onTrackInfo runs on the main
            // thread.
            return () -> listener.onTrackInfo(meta);
        } catch (RuntimeException e) {
            // This runs on the reading thread, hence infoRequest being volatile. TrackInfoFailure
            // does not clear the request itself, so each caller clears it first.
            infoRequest = null;
            return new TrackInfoFailure(this);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free
            }
        }
    }

    /**
     * Puts the info fields into dialog 2's text.
     */
    static void updateInfoText(final AudioplayerActivity activity) {
        StringBuilder text = new StringBuilder();
        activity.appendInfo(text, R.string.info_artist, activity.infoArtist);
        activity.appendInfo(text, R.string.info_album, activity.infoAlbum);
        activity.appendInfo(text, R.string.info_genre, activity.infoGenre);
        activity.appendInfo(text, R.string.info_file_name, activity.infoFileName);
        // Only non-empty values get a line, and trim drops the last newline. For example, artist
        // A, no album, an empty genre and file x.mp3 give two lines.
        activity.infoText = text.toString().trim();
    }

    private void appendInfo(final StringBuilder text, final int format, final String value) {
        if (!TextUtils.isEmpty(value)) {
            text.append(getString(format, value)).append('\n');
        }
    }

    /**
     * Ends the pending info request, once its waiting dialog is closed.
     */
    static void endInfoRequest(final AudioplayerActivity activity) {
        activity.infoRequest = null;
    }

    /**
     * Drops the info dialog of an earlier track, so that dialog 2 is made anew for this one.
     */
    static void removeInfoDialog(final AudioplayerActivity activity) {
        activity.removeDialog(2);
    }

    static final class ResolveCallback implements Resolver.ResultCallback {

        final AudioplayerActivity owner;

        final AudioItem item;

        ResolveCallback(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
            owner = audioplayer;
            item = audioItem;
        }

        @Override
        public final void onResolved(final ResolveResult resolveResult) {
            AudioplayerActivity.startReadingTrackInfo(owner, item, resolveResult);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Only an invalid or missing address keeps the message. Every other error code is
            // ignored here.
            if (code == Resolver.ERROR_INVALID_ADDRESS || code == Resolver.ERROR_NO_ADDRESS) {
                owner.errorMessage = message;
            }
        }
    }

    static final class TrackInfoDisplay implements TrackInfoListener {

        final AudioplayerActivity owner;

        final AudioItem item;

        TrackInfoDisplay(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
            owner = audioplayer;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(final TrackMetadata trackMeta) {
            // The waiting dialog goes first and the request ends, so new taps are taken again.
            // updateInfoText must run before showDialog(2), since the new dialog reads infoText
            // when it is made.
            owner.removeDialog(3);
            AudioplayerActivity.endInfoRequest(owner);
            owner.infoTitle = item.title;
            if (trackMeta != null) {
                owner.infoAlbum = trackMeta.album;
                owner.infoArtist = trackMeta.artist;
                owner.infoGenre = trackMeta.genre;
            } else {
                // With no metadata the fields are emptied so that values from an earlier track do
                // not show.
                owner.infoAlbum = "";
                owner.infoArtist = "";
                owner.infoGenre = "";
            }
            owner.infoComment = "";
            owner.infoFileName = item.fileName;
            AudioplayerActivity.updateInfoText(owner);
            owner.trackInfoAvailable = true;
            AudioplayerActivity.removeInfoDialog(owner);
            owner.showDialog(2);
        }
    }

    static final class TrackInfoWithoutMetadata implements Runnable {

        final AudioplayerActivity owner;

        final AudioItem item;

        TrackInfoWithoutMetadata(final AudioplayerActivity audioplayer, final AudioItem audioItem) {
            owner = audioplayer;
            item = audioItem;
        }

        @Override
        public final void run() {
            // The same steps as TrackInfoDisplay with empty metadata. Removing dialog 2 before the
            // fields change still works, since it is only rebuilt at showDialog(2).
            owner.removeDialog(3);
            AudioplayerActivity.endInfoRequest(owner);
            AudioplayerActivity.removeInfoDialog(owner);
            owner.infoTitle = item.title;
            owner.infoAlbum = "";
            owner.infoArtist = "";
            owner.infoGenre = "";
            owner.infoComment = "";
            owner.infoFileName = item.fileName;
            AudioplayerActivity.updateInfoText(owner);
            owner.trackInfoAvailable = true;
            owner.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {

        final AudioplayerActivity owner;

        TrackInfoFailure(final AudioplayerActivity audioplayer) {
            owner = audioplayer;
        }

        @Override
        public final void run() {
            // Only the waiting dialog goes; the info fields keep the earlier track's values and
            // trackInfoAvailable stays false.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
