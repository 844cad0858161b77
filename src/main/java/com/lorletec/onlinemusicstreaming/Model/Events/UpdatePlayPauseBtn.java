package com.lorletec.onlinemusicstreaming.Model.Events;

import com.lorletec.onlinemusicstreaming.Model.Enums;

/**
 * EventBus event posted when the play pause button has to show another state
 */
public class UpdatePlayPauseBtn {

    private final Enums.PlayPauseBtnStatus status;

    public UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus status) {
        this.status = status;
    }

    public Enums.PlayPauseBtnStatus getStatus() {
        return status;
    }
}
