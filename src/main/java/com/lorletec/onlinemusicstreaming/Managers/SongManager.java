/*
 * Holds the single list of local music found in the device's external audio MediaStore. loadSongs
 * replaces the list as a whole, so getSongs returns an empty list until the first load.
 */
package com.lorletec.onlinemusicstreaming.Managers;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lorletec.onlinemusicstreaming.Model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * the songs on the device, read from the MediaStore
 */
public class SongManager {

    private static final SongManager instance = new SongManager();

    private List<Song> songs = new ArrayList<>();

    private SongManager() {
    }

    public static SongManager getInstance() {
        return instance;
    }

    public List<Song> getSongs() {
        return songs;
    }

    //reading the music rows of the external audio store, with their _ID as stream_url
    public void loadSongs(Context context) {
        List<Song> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 1 is TITLE and column 0 is _ID, matching the projection order. Every song
                // read here is marked as not online.
                list.add(new Song(cursor.getString(1), String.valueOf(cursor.getLong(0)), false));
            }
            cursor.close();
        }
        // The new list is built separately and swapped in at the end, so the old list stays in
        // place until the query finishes. A null cursor results in an empty list.
        songs = list;
    }
}
