package com.zalrivio;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Finds where a track is to be read from: the copy in the audio cache when it holds the track's
 * file, else the track's own address.
 */
final class Resolver {

    /**
     * The track has no address.
     */
    static final int ERROR_NO_ADDRESS = -1;

    /**
     * The track's address is neither a network URL nor a file that exists.
     */
    static final int ERROR_INVALID_ADDRESS = -3;

    /**
     * resolve calls exactly one of these, once, before it returns.
     */
    interface ResultCallback {
        void onResolved(ResolveResult resolveResult);

        void onError(String message, int code);
    }

    private final Context context;

    /**
     * Null while the screen is not bound to the audio cache.
     */
    private final AudioCacheApi cache;

    Resolver(final Context context, final AudioCacheApi cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * The checks run in this order, so a cached copy wins even over a reachable URL. An empty
     * address is refused before the cache is asked.
     */
    void resolve(final AudioItem item, final ResultCallback callback) {
        String address = item.fileName;
        if (address == null || address.length() == 0) {
            callback.onError(context.getString(R.string.track_has_no_address), ERROR_NO_ADDRESS);
        } else if (cache != null && cache.hasFile(address)) {
            callback.onResolved(new ResolveResult(cache.getPath(address)));
        } else if (URLUtil.isNetworkUrl(address) || new File(address).exists()) {
            callback.onResolved(new ResolveResult(address));
        } else {
            callback.onError(context.getString(R.string.track_address_not_valid), ERROR_INVALID_ADDRESS);
        }
    }
}
