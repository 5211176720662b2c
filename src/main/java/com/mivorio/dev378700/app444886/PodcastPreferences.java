package com.mivorio.dev378700.app444886;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's settings, in the default shared preferences.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
    }

    /**
     * The base URL of the server that playlists name as $SERVER: the setting "server", or this
     * machine.
     */
    public static String getServer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("server", "http://localhost:8000");
    }
}
