package com.lorletec.onlinemusicstreaming.Model.Events;

/**
 * EventBus event posted with the playback position in milliseconds
 */
public class OnSeekBarChange {

    private final int position;

    public OnSeekBarChange(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
