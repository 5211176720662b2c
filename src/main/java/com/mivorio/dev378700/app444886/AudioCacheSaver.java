package com.mivorio.dev378700.app444886;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under a file name to that file.
 * Broadcasts SAVED or ERROR with the name. Started in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.dev378700.app444886.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of a foreground cache job. */
    static void startForeground(IntentService service) {
        service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(R.drawable.stat_sys_download).setContentTitle(service.getString(R.string.status_saving_cache)).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(this);
        String file = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.FILENAME");
        String result = "SAVED";
        AudioCacheMap map = AudioCacheService.getCacheMap(file);
        try {
            if (map == null) throw new IOException("No cache map " + file);
            map.save(this, file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result).putExtras(intent).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        stopForeground(true);
    }
}
