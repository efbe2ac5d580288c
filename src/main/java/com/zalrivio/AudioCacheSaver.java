package com.zalrivio;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Stores the audio cache map registered under FILENAME in the app's private file of that name.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service that the audio cache started in the foreground, in its notification channel.
     */
    static void goForeground(final Service service) {
        // AudioCacheSaver and AudioCacheUpdater both call this with the same notification id, so
        // they share one notification.
        service.startForeground(R.id.audio_cache_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, because a service started in the
        // foreground must call startForeground promptly.
        goForeground(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("com.zalrivio.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        if (map == null) {
            // Nothing is registered to be saved any more
            result = "CANCELLED";
        } else {
            try {
                map.write(this, filename);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // The action ends in SAVED, CANCELLED or ERROR. Only the file name is passed back.
        Intent broadcast = new Intent("com.zalrivio.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrivio.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
