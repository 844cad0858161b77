package com.lorletec.onlinemusicstreaming.Model;

/**
 * one song of the playing queue; stream_url is an online song's stream URL, or a local song's
 * MediaStore _ID
 */
public class Song {

    private final String title;
    private final String stream_url;
    private final boolean online;

    public Song(String title, String stream_url, boolean online) {
        this.title = title;
        this.stream_url = stream_url;
        this.online = online;
    }

    public String getTitle() {
        return title;
    }

    public String getStream_url() {
        return stream_url;
    }

    public boolean isOnline() {
        return online;
    }
}
