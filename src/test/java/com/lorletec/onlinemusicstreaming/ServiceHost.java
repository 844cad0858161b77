package com.lorletec.onlinemusicstreaming;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorletec.onlinemusicstreaming.Model.Song;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Does Android's part for MusicService under Robolectric: songs in the media store or online, each
 * with 3 s of media on the player, and intents sent to the service as Android sends them.
 */
public class ServiceHost {

    static void localSong(Context context, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        media(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(uri)));
    }

    static Song onlineSong(Context context, String url) {
        media(context, Uri.parse(url + "?client_id=YOUR_CLIENT_ID"));
        return new Song(url, url, true);
    }

    static void media(Context context, Uri uri) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(3000, 100));
    }

    /** sends an action such as "action_play:2" or "seekIt:1500" as Android does */
    static void send(ServiceController<MusicService> controller, String action) {
        String[] parts = action.split(":");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicService.class)
                .setAction("com.lorletec.onlinemusicstreaming." + parts[0]);
        if (parts.length > 1) {
            intent.putExtra(parts[0].equals("seekIt") ? "seekTo" : "KEY_POS", Integer.parseInt(parts[1]));
        }
        controller.withIntent(intent).startCommand(0, 0);
    }

    /** lets time pass, delivering to the service the intents that the app starts it with */
    static void idle(ServiceController<MusicService> controller, long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            controller.withIntent(started).startCommand(0, 0);
        }
    }
}
