/*
 * Loads a stored audio cache map on the IntentService worker thread and hands it to
 * AudioCacheService.registerMap under its file name. It reports the result by a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.zalrivio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map stored in the app's private file FILENAME and registers it with the
 * audio cache service under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String filename = intent.getStringExtra("com.zalrivio.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            // A missing file is caught ahead of IOException, its superclass, so it gets its own
            // result rather than ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.zalrivio.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.zalrivio.extra.FILENAME", filename);
        // The request's MERGE_AND_DELETE flag goes back unchanged, or false when the request
        // lacked it.
        broadcast.putExtra("com.zalrivio.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.zalrivio.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
