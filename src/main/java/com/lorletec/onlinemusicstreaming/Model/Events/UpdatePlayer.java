package com.lorletec.onlinemusicstreaming.Model.Events;

import com.lorletec.onlinemusicstreaming.Model.Song;

/**
 * EventBus event posted when a song starts loading
 */
public class UpdatePlayer {

    private final Song song;

    public UpdatePlayer(Song song) {
        this.song = song;
    }

    public Song getSong() {
        return song;
    }
}
