/*
 * Makes a track the device's default ringtone, notification or alarm sound. Each request runs on
 * the IntentService's worker thread: it copies the bundled or remote file into the matching public
 * folder, adds a media store row flagged for the chosen type, and sets that uri as the default. It
 * then sends one local broadcast: RINGTONE_SET with the type, or ERROR with a message.
 */
package com.mivorio.dev378700.app444886;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies its file to external
 * storage, adds it to the media store and makes it the default of that type. Broadcasts
 * RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra key and broadcast action of this service.
     */
    private static final String PREFIX = "com.mivorio.dev378700.app444886.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When no type is given, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // Alarm goes to the alarms folder, notification to the notifications folder, and every
            // other type to the ringtones folder.
            String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                    : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy is named after the uri's last segment, so "sounds/bell.mp3" becomes
            // "bell.mp3" in that folder.
            File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
            // The folder prefix is used only for asset items; a remote item is opened from its uri
            // unchanged.
            String source = (folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(source) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                // Copies in 8 KB chunks until read returns -1; try-with-resources closes both
                // streams.
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true for the three known types.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            // When the media store returns no row, the plain file uri becomes the default.
            if (uri == null) uri = Uri.fromFile(file);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            result.setAction(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_set_sound, item.title));
        }
        // One broadcast is sent in either case, and only within this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
