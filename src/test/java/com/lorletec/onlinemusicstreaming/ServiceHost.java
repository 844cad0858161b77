/*
 * Seeds songs and then drives a ServiceController. send builds an intent from a short action
 * string and calls onStartCommand directly. idle advances the main looper and re-delivers every
 * startService the app issued in the meantime, because Robolectric only records those starts. Both
 * helpers share the application's queue of recorded starts, and run also relies on the global
 * EventBus.
 */
package com.lorletec.onlinemusicstreaming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorletec.onlinemusicstreaming.Model.Events.OnSeekBarChange;
import com.lorletec.onlinemusicstreaming.Model.Events.UpdatePlayPauseBtn;
import com.lorletec.onlinemusicstreaming.Model.Events.UpdatePlayer;
import com.lorletec.onlinemusicstreaming.Model.Song;
import com.lorletec.onlinemusicstreaming.Utils.SingletonClass;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: does Android's part for MusicService under Robolectric. It puts the songs given in
 * -Dsongs into the media store (a title) or the online songs (an http URL), each with 3 s of media,
 * sends the -Dintents in order with a second of playback after each, and prints what the app posts,
 * toasts and notifies (see README). Not run by the plain test command; the tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {

    /**
     * Inserts a music row into the shadowed MediaStore. It then registers 3000 ms of media, with a
     * 100 ms preparation delay, under the content URI built from the new row's id.
     */
    static void localSong(Context context, String title) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        media(context, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.parseId(uri)));
    }

    /**
     * Registers media under the URL with a client_id query appended. The returned Song uses the
     * URL as both title and stream URL, which is why the tests compare titles with URLs.
     */
    static Song onlineSong(Context context, String url) {
        media(context, Uri.parse(url + "?client_id=YOUR_CLIENT_ID"));
        return new Song(url, url, true);
    }

    static void media(Context context, Uri uri) {
        // MediaInfo takes a duration of 3000 ms and a preparation delay of 100 ms, and these
        // timings underlie the idle amounts the tests use.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(3000, 100));
    }

    /** sends an action such as "action_play:2" or "seekIt:1500" as Android does */
    static void send(ServiceController<MusicService> controller, String action) {
        // Example: "seekIt:1500" splits into seekIt and 1500 and puts 1500 under seekTo,
        // "action_play:2" puts 2 under KEY_POS, and "next" carries no extra.
        String[] parts = action.split(":");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicService.class)
                .setAction("com.lorletec.onlinemusicstreaming." + parts[0]);
        if (parts.length > 1) {
            intent.putExtra(parts[0].equals("seekIt") ? "seekTo" : "KEY_POS", Integer.parseInt(parts[1]));
        }
        // startCommand calls onStartCommand with flags 0 and start id 0 directly, without passing
        // through the looper.
        controller.withIntent(intent).startCommand(0, 0);
    }

    /** lets time pass, delivering to the service the intents that the app starts it with */
    static void idle(ServiceController<MusicService> controller, long millis) {
        // idleFor runs posted work whose time has come, such as the shadow player's delayed
        // prepared and completion callbacks, before the loop collects the service starts that work
        // caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Intent started;
        // The loop drains until the recorded queue is empty, including starts made while handling
        // earlier ones. Looper work those starts post waits for the next idle.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            controller.withIntent(started).startCommand(0, 0);
        }
    }

    @Subscribe
    public void onPlayer(UpdatePlayer event) {
        System.out.println("UpdatePlayer " + event.getSong().getTitle());
    }

    @Subscribe
    public void onPlayPause(UpdatePlayPauseBtn event) {
        System.out.println("UpdatePlayPauseBtn " + event.getStatus());
    }

    @Subscribe
    public void onSeekBar(OnSeekBarChange event) {
        System.out.println("OnSeekBarChange " + event.getPosition());
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        List<Song> online = new ArrayList<>();
        // A missing or empty songs property splits into one empty string, which is skipped.
        // Entries starting with http become online songs, and all others become local titles.
        for (String song : System.getProperty("songs", "").split(",")) {
            if (song.startsWith("http")) {
                online.add(onlineSong(context, song));
            } else if (!song.isEmpty()) {
                localSong(context, song);
            }
        }
        SingletonClass.getInstance().setOnline_songs(online);
        // Online songs are set and the subscriber is registered before the service is created, so
        // events posted during creation are printed.
        EventBus.getDefault().register(this);
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class).create();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int toasts = 0;
        for (String action : System.getProperty("intents", "").split(",")) {
            System.out.println("> " + action);
            send(controller, action);
            idle(controller, 1000);
            // shownToastCount only grows, so comparing it with the last count prints each step's
            // latest toast once; if a step shows several toasts, only the last is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast " + ShadowToast.getTextOfLatestToast());
            }
            // Every posted notification is printed after each step, so the fixed-id player
            // notification appears repeatedly with its current text.
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                System.out.println("Notification " + notification.extras.getString(Notification.EXTRA_TITLE)
                        + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        EventBus.getDefault().unregister(this);
    }
}
