package com.lorletec.onlinemusicstreaming.Model;

public class Enums {

    //states shown by the play pause button
    public enum PlayPauseBtnStatus {
        IS_PLAYING, IS_PAUSE, IN_PROGRESS
    }
}
