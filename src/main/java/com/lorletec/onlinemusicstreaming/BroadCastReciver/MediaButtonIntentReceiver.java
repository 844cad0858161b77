/*
 * Narrows media-button broadcasts down to key presses and starts MusicService with the matching
 * action string, so one key press sends one intent.
 */
package com.lorletec.onlinemusicstreaming.BroadCastReciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lorletec.onlinemusicstreaming.MusicService;

/**
 * turns the hardware media keys into MusicService actions
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Only ACTION_DOWN counts, because a key press arrives as a down event and an up event;
        // without this check each press would toggle twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        String action;
        switch (event.getKeyCode()) {
            // All three play/pause keys and the headset hook go to the same toggle action, so a
            // dedicated PLAY or PAUSE key still toggles rather than forcing a state.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                action = "action_pp";
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                action = "next";
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                action = "previous";
                break;
            // Any other key starts nothing.
            default:
                return;
        }
        context.startService(new Intent(context, MusicService.class).setAction("com.lorletec.onlinemusicstreaming." + action));
    }
}
