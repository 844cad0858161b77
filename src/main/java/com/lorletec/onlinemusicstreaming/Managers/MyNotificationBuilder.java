/*
 * Builds and posts the player's status notification for a song and its play state. Reusing the
 * fixed NOTIFICATION_ID makes each call replace the previous notification instead of adding
 * another.
 */
package com.lorletec.onlinemusicstreaming.Managers;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorletec.onlinemusicstreaming.Model.Song;
import com.lorletec.onlinemusicstreaming.MusicService;

/**
 * posts the one status notification of the player and updates it in place
 */
public class MyNotificationBuilder {

    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "player";

    public static void updateNotification(Context context, Song song, boolean playing) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on every call does no harm, because re-creating an existing channel
        // id does not add a second channel.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Player", NotificationManager.IMPORTANCE_LOW));

        //the button toggles play pause through the service
        Intent intent = new Intent(context, MusicService.class).setAction("com.lorletec.onlinemusicstreaming.action_pp");
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0 and this intent. The
        // action is the same toggle in both states; only its label and icon change.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int icon = playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;

        // setOngoing(playing) makes the notification ongoing only while playing, so the user can
        // dismiss it while paused.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(song.getTitle())
                .setContentText(playing ? "Playing" : "Paused")
                .setOngoing(playing)
                .addAction(new Notification.Action.Builder(icon, playing ? "Pause" : "Play", pendingIntent).build())
                .build();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
}
