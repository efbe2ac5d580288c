package com.zalrivio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a download as done in the map of a cache file that is not the current one, and stores
 * that map. Started as a foreground service; its broadcast echoes the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.goForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is dropped, and no broadcast is sent for it.
        if (!"com.zalrivio.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.zalrivio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.zalrivio.extra.KEY");
        String result = "SAVED";
        try {
            // A registered map is used when there is one, so its in-memory state stays current. A
            // map read from the file has no listeners, so nobody hears this status change or any
            // files trim deletes.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = AudioCacheMap.read(this, filename);
            }
            // setStatus creates the item if needed, so getItem then returns the stored item, not a
            // fresh empty one. The trim it triggers runs before the path from the extra is
            // assigned.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.getItem(key).path = intent.getStringExtra("com.zalrivio.extra.PATH");
            map.write(this, filename);
        } catch (FileNotFoundException e) {
            // No such cache file any more
            result = "CANCELLED";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.zalrivio.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All incoming extras are copied, so receivers get the cache file name, key and path back.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
