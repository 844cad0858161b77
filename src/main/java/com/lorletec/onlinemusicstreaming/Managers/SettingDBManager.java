/*
 * Reads and writes the player's shuffle, repeat, error handling and saved queue position in one
 * private preferences file named settings. Each setter writes through apply(), so getters see the
 * change at once while the disk write happens later.
 */
package com.lorletec.onlinemusicstreaming.Managers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * player settings kept across restarts in the app's SharedPreferences
 */
public class SettingDBManager {

    private static final String PREFS = "settings";
    private static final String CURRENT_PLAYING_ITEM_NO = "current_playing_item_no";
    private static final String NETWORK_ERROR_PLAYING_TYPE = "network_error_playing_type";
    private static final String SHUFFLE = "shuffle";
    private static final String REPEAT = "repeat";

    /**
     * Every accessor looks the file up again by name. The platform caches the SharedPreferences
     * object per name, so no instance is kept here.
     */
    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveCurrentPlayingItemNo(Context context, int position) {
        getPreferences(context).edit().putInt(CURRENT_PLAYING_ITEM_NO, position).apply();
    }

    public static int getCurrentPlayingItemNo(Context context) {
        // Returns 0 when nothing was saved, so a fresh install starts from the first song.
        return getPreferences(context).getInt(CURRENT_PLAYING_ITEM_NO, 0);
    }

    //true: skip to the next song after a playback or network error, false: stop
    public static boolean getNetworkErrorPlayingType(Context context) {
        return getPreferences(context).getBoolean(NETWORK_ERROR_PLAYING_TYPE, false);
    }

    public static void setNetworkErrorPlayingType(Context context, boolean playNext) {
        getPreferences(context).edit().putBoolean(NETWORK_ERROR_PLAYING_TYPE, playNext).apply();
    }

    public static boolean isShuffle(Context context) {
        return getPreferences(context).getBoolean(SHUFFLE, false);
    }

    public static void setShuffle(Context context, boolean shuffle) {
        getPreferences(context).edit().putBoolean(SHUFFLE, shuffle).apply();
    }

    //0: stop after the last song, 1: repeat the queue, any other value: repeat the song
    public static int getRepeat(Context context) {
        // The default of 0 means playback stops after the last song.
        return getPreferences(context).getInt(REPEAT, 0);
    }

    public static void setRepeat(Context context, int repeat) {
        getPreferences(context).edit().putInt(REPEAT, repeat).apply();
    }
}
