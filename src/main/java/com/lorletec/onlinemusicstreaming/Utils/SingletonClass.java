/*
 * Keeps one process-wide instance holding the playing queue, the index of the current song and the
 * list of online songs. Setters store the given lists as they are, and nothing here checks that
 * current lies inside the queue.
 */
package com.lorletec.onlinemusicstreaming.Utils;

import android.content.Context;

import com.lorletec.onlinemusicstreaming.Model.Song;

import java.util.ArrayList;
import java.util.List;

/**
 * app-wide holder of the playing queue, the current position in it and the online songs
 */
public class SingletonClass {

    private static final SingletonClass instance = new SingletonClass();

    private List<Song> playingQueue = new ArrayList<>();
    private List<Song> online_songs = new ArrayList<>();
    /**
     * Starts at 0, the first song of the queue.
     */
    private int current = 0;

    private SingletonClass() {
    }

    public static SingletonClass getInstance() {
        return instance;
    }

    public int getCurrent() {
        return current;
    }

    public void setCurrent(int current) {
        this.current = current;
    }

    public List<Song> getPlayingQueue() {
        return playingQueue;
    }

    public void setPlayingQueue(Context context, List<Song> playingQueue) {
        this.playingQueue = playingQueue;
    }

    public List<Song> getOnline_songs() {
        return online_songs;
    }

    public void setOnline_songs(List<Song> online_songs) {
        this.online_songs = online_songs;
    }
}
