/*
 * Forwards phone call state changes to MusicService as started-service intents; the listener keeps
 * no state of its own.
 */
package com.lorletec.onlinemusicstreaming.BroadCastReciver;

import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lorletec.onlinemusicstreaming.MusicService;

/**
 * tells MusicService when a call starts (ringing or off hook) and when it ends (idle)
 */
public class IncomingCallReceiver extends PhoneStateListener {

    private final Context context;

    public IncomingCallReceiver(Context context) {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        // Only IDLE maps to call_end, while RINGING and OFFHOOK both map to call_start, so a
        // ringing call that is then answered sends call_start twice.
        String action = state == TelephonyManager.CALL_STATE_IDLE ? "call_end" : "call_start";
        context.startService(new Intent(context, MusicService.class).setAction("com.lorletec.onlinemusicstreaming." + action));
    }
}
