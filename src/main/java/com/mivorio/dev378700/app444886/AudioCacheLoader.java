/*
 * Handles one load request at a time on the IntentService's worker thread. The FILENAME extra
 * names both the file that AudioCacheMap.load reads and the key under which AudioCacheService
 * registers the map, so later getCacheMap calls with that name find it. The outcome word becomes
 * the suffix of the broadcast action.
 */
package com.mivorio.dev378700.app444886;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache map file and registers it with AudioCacheService under its name. Broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR, with the request's extras.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.dev378700.app444886.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(file, AudioCacheMap.load(this, file));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Copying the request's extras lets a receiver match the result to its request, for
        // example by the file name.
        Intent broadcast = new Intent(PREFIX + result).putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
