/*
 * Runs music playback as an Android service, controlled by intents whose action string
 * onStartCommand routes to init, play, toggle, next, previous, seek and call start or end
 * handlers. Every track choice goes through playMusic, which fills an empty queue, wraps an
 * out-of-range index, saves the index, posts track and button events on the event bus and prepares
 * the shared MediaPlayer asynchronously. The player callbacks drive what happens next: onPrepared
 * starts playback and a position poller, onCompletion picks the next index from the shuffle and
 * repeat settings, and onError skips through playNext(true). The current index lives in
 * SingletonClass, while the flags below carry player and call state between calls.
 */
package com.lorletec.onlinemusicstreaming;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lorletec.onlinemusicstreaming.BroadCastReciver.IncomingCallReceiver;
import com.lorletec.onlinemusicstreaming.BroadCastReciver.MediaButtonIntentReceiver;
import com.lorletec.onlinemusicstreaming.Managers.MyNotificationBuilder;
import com.lorletec.onlinemusicstreaming.Managers.SettingDBManager;
import com.lorletec.onlinemusicstreaming.Managers.SongManager;
import com.lorletec.onlinemusicstreaming.Model.Enums;
import com.lorletec.onlinemusicstreaming.Model.Events.OnSeekBarChange;
import com.lorletec.onlinemusicstreaming.Model.Events.UpdatePlayPauseBtn;
import com.lorletec.onlinemusicstreaming.Model.Events.UpdatePlayer;
import com.lorletec.onlinemusicstreaming.Utils.SingletonClass;
import com.lorletec.onlinemusicstreaming.Utils.Utility;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

/**
 * this is the controller class for configuring and performing media player operations requested through intents
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener
        , MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    /**
     * Static, so a single player is shared by the class; it is created lazily through
     * initMediaPlayer and released and nulled in onDestroy.
     */
    private static MediaPlayer mMediaPlayer;
    /**
     * Created in onCreate with this service; it is registered for call-state events whenever
     * playback starts and unregistered on a user pause and in onDestroy.
     */
    private static IncomingCallReceiver mIncomingCallReceiver;
    private static AudioManager manager;
    /**
     * Returned from onBind so bound clients can reach this service through getService.
     */
    private final IBinder mIBinder = new MyLocalBinder();
    /**
     * Runs the playback-position poller; onPrepared and onDestroy remove all of its callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Set when play_pause pauses a started track, so the next toggle resumes with start() instead
     * of preparing again; playMusic clears it.
     */
    private boolean wasPlaying = false;
    /**
     * True only between onPrepared and the next playMusic or onError; seekTo checks it.
     */
    private boolean isPrepared = false;  //used to store media player state for preventing illegal state exception
    /**
     * Set by callReceive only if a track was actually playing, so callEnd resumes only in that
     * case.
     */
    private boolean wasPlayingBeforCall = false;
    /**
     * While true, play_pause does nothing and onPrepared prepares a track without starting it.
     */
    private boolean listeningCall = false; //to check if a call is on progress or not

    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIncomingCallReceiver = new IncomingCallReceiver(this);
        manager= (AudioManager) getSystemService(AUDIO_SERVICE);
        manager.registerMediaButtonEventReceiver(new ComponentName(this, MediaButtonIntentReceiver.class)); //for interacting with hardware keys
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the poller before the player is released, so its runnable cannot run against a
        // released player.
        handler.removeCallbacksAndMessages(null);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mIncomingCallReceiver, PhoneStateListener.LISTEN_NONE);
        // Uses an equal ComponentName to the one registered in onCreate.
        manager.unregisterMediaButtonEventReceiver(new ComponentName(this, MediaButtonIntentReceiver.class));
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An unknown or null action falls through and does nothing.
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.lorletec.onlinemusicstreaming.init":
                    initPrevious();
                    break;
                case "com.lorletec.onlinemusicstreaming.action_play":  //playing music if Action_PLAY instructed
                    // KEY_POS defaults to 0 when absent; a position past the end of the queue is
                    // reset to 0 inside playMusic.
                    SingletonClass.getInstance().setCurrent(intent.getIntExtra("KEY_POS", 0));
                    playMusic(SingletonClass.getInstance().getCurrent());
                    break;
                case "com.lorletec.onlinemusicstreaming.action_pp": //toggeling play pause button
                    play_pause();
                    break;
                case "com.lorletec.onlinemusicstreaming.next": //starting next track if user wants to
                    playNext(false);
                    break;
                case "com.lorletec.onlinemusicstreaming.previous": //starting previous track if user wants to
                    playPrevious();
                    break;
                case "com.lorletec.onlinemusicstreaming.call_start": //stop playing if incoming call
                    callReceive();
                    break;
                case "com.lorletec.onlinemusicstreaming.call_end": //continue playing when call ends if was playing before the call arrived
                    callEnd();
                    break;
                case "com.lorletec.onlinemusicstreaming.seekIt": //seeking the playing track
                    // The value is a position in milliseconds, defaulting to 0.
                    seekTo(intent.getIntExtra("seekTo", 0));
                    break;
                default:
                    break;
            }
        }
        // The system will not recreate this service on its own after killing it; it runs again
        // only when a new intent is delivered.
        return START_NOT_STICKY;
    }

    //loading the device's songs and making the last saved position current
    private void initPrevious() {
        // Only loads songs and restores the saved index; nothing plays until a play or toggle
        // action arrives.
        SongManager.getInstance().loadSongs(getApplicationContext());
        SingletonClass.getInstance().setCurrent(SettingDBManager.getCurrentPlayingItemNo(getApplicationContext()));
    }

    /**
     * Pauses rather than resets, so callEnd can resume from the same position; listeningCall is
     * set even with no player, so a track prepared during the call is not auto-started.
     */
    private void callReceive() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                wasPlayingBeforCall = true;
            }
        }
        listeningCall = true;
    }

    /**
     * A track the user had paused before the call stays paused, because wasPlayingBeforCall is
     * false for it.
     */
    private void callEnd() {
        if (mMediaPlayer != null) {
            if (wasPlayingBeforCall) {
                wasPlayingBeforCall = false;
                mMediaPlayer.start();
            }
        }
        listeningCall = false;
    }

    /**
     * Does nothing during a call. With no player it builds one and plays the current index;
     * otherwise it pauses a playing track or resumes a paused one. Resuming uses start() only when
     * wasPlaying marks a paused prepared track, and calls playMusic otherwise, for example after
     * an error reset the player.
     */
    private void play_pause() {
        if (!listeningCall) {
            if (mMediaPlayer == null) { //when service toggles play/pause for first time and with no player configuration
                initMediaPlayer();
                playMusic(SingletonClass.getInstance().getCurrent());
            } else {  //when player is initialized previously
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    // Marks that the player now holds a paused, prepared track that start() can
                    // resume.
                    wasPlaying = true;
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // Call-state callbacks stay off while the user has paused; every path that
                    // starts playback registers them again.
                    telephonyManager.listen(mIncomingCallReceiver, PhoneStateListener.LISTEN_NONE);
                    //updating status notifaction when paused
                    MyNotificationBuilder.updateNotification(getApplicationContext(), SingletonClass.getInstance().getPlayingQueue().get(SingletonClass.getInstance().getCurrent()), false);

                    EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IS_PAUSE));
                } else {
                    // Online tracks need a network even to resume; with none, only a toast is
                    // shown and all state is left as it was.
                    if (SingletonClass.getInstance().getPlayingQueue().get(SingletonClass.getInstance().getCurrent()).isOnline()) {
                        if (Utility.isNetworkAvailable(this)) {
                            if (wasPlaying) {

                                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                telephonyManager.listen(mIncomingCallReceiver, PhoneStateListener.LISTEN_CALL_STATE);
                                mMediaPlayer.start();
                                //updating play pause status notification
                                MyNotificationBuilder.updateNotification(getApplicationContext(), SingletonClass.getInstance().getPlayingQueue().get(SingletonClass.getInstance().getCurrent()), true);

                                EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IS_PLAYING));
                            } else {
                                playMusic(SingletonClass.getInstance().getCurrent());
                            }
                        } else {
                            Toast.makeText(this, "No Internet Connection Found.", Toast.LENGTH_SHORT).show();
                        }
                    } else if (!wasPlaying) {
                        playMusic(SingletonClass.getInstance().getCurrent());
                    } else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        telephonyManager.listen(mIncomingCallReceiver, PhoneStateListener.LISTEN_CALL_STATE);
                        mMediaPlayer.start();
                        //updating play pause status
                        MyNotificationBuilder.updateNotification(getApplicationContext(), SingletonClass.getInstance().getPlayingQueue().get(SingletonClass.getInstance().getCurrent()), true);

                        EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IS_PLAYING));
                    }
                }
            }
        }
    }

    /**
     * Wraps backwards: with 5 songs, index 0 becomes 4, and any other index drops by 1.
     */
    private void playPrevious() {
        if (SingletonClass.getInstance().getCurrent() == 0) {
            SingletonClass.getInstance().setCurrent(SingletonClass.getInstance().getPlayingQueue().size() - 1);
        } else {
            SingletonClass.getInstance().setCurrent(SingletonClass.getInstance().getCurrent() - 1);
        }
        playMusic(SingletonClass.getInstance().getCurrent());
    }

    //start playing music according to the position of the list
    private void playMusic(int position) {
        // Both flags are cleared first so seekTo and play_pause treat the player as unprepared
        // until onPrepared fires.
        isPrepared = false;
        wasPlaying = false;
        if (mMediaPlayer == null) {
            initMediaPlayer();
        } else {
            // reset returns the player to the idle state, which setDataSource requires.
            mMediaPlayer.reset(); //resetting the player state which prevents exception
        }

        // An empty or missing queue is filled from the online songs if there are any, else from
        // SongManager's songs; with neither, a toast is shown and nothing plays.
        if (SingletonClass.getInstance().getPlayingQueue() == null || SingletonClass.getInstance().getPlayingQueue().isEmpty()) {
            if (SingletonClass.getInstance().getOnline_songs() != null && !SingletonClass.getInstance().getOnline_songs().isEmpty()) {
                SingletonClass.getInstance().setPlayingQueue(getApplicationContext(), SingletonClass.getInstance().getOnline_songs());
            } else {
                if (SongManager.getInstance().getSongs() != null && !SongManager.getInstance().getSongs().isEmpty()) {
                    SingletonClass.getInstance().setPlayingQueue(getApplicationContext(), SongManager.getInstance().getSongs());
                } else {
                    Toast.makeText(getApplicationContext(), "No Song found.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        if (SingletonClass.getInstance().getPlayingQueue() != null && !SingletonClass.getInstance().getPlayingQueue().isEmpty()) {
            // Wraps to the start, for example position 7 in a 5-song queue plays index 0 and
            // stores 0 as current.
            if (position >= SingletonClass.getInstance().getPlayingQueue().size()) {
                position = 0;
                SingletonClass.getInstance().setCurrent(0);
            }
            // Saved so initPrevious can restore this index on the next init action.
            SettingDBManager.saveCurrentPlayingItemNo(getApplicationContext(), position);

            // Listeners get the new track and an in-progress button before preparation, which
            // finishes later in onPrepared or onError.
            EventBus.getDefault().post(new UpdatePlayer(SingletonClass.getInstance().getPlayingQueue().get(position)));

            EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IN_PROGRESS));

            try {
                if (SingletonClass.getInstance().getPlayingQueue().get(position).isOnline()) {
                    if (Utility.isNetworkAvailable(this)) {
                        // Online tracks stream from their stream URL with a client_id query
                        // parameter appended.
                        mMediaPlayer.setDataSource(getApplicationContext(), Uri.parse(SingletonClass.getInstance().getPlayingQueue().get(position).getStream_url() + "?client_id=YOUR_CLIENT_ID"));
                        // Returns at once; onPrepared or onError carries the flow on.
                        mMediaPlayer.prepareAsync();
                    } else {
                        // With no network the track is skipped through the error path, so the
                        // network-error setting decides whether to advance or stop.
                        playNext(true);
                    }
                } else {
                    // For device tracks stream_url holds a MediaStore audio id, which is parsed as
                    // a long and appended to the external audio content URI.
                    Uri trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Long.parseLong(SingletonClass.getInstance().getPlayingQueue().get(position).getStream_url()));
                    mMediaPlayer.setDataSource(getApplicationContext(), trackUri);
                    mMediaPlayer.prepareAsync();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A source that cannot be opened is treated like a playback error.
                playNext(true);
            }
        } else {
            Toast.makeText(getApplicationContext(), "No Song found.", Toast.LENGTH_SHORT).show();
        }
    }

    //seeking the track
    private void seekTo(int seek) {
        if (mMediaPlayer != null) {
            // Seeking is only valid on a prepared player, so an unprepared one gets its seek bar
            // reset to 0 instead.
            if (isPrepared) {
                mMediaPlayer.seekTo(seek);
            } else {
                EventBus.getDefault().post(new OnSeekBarChange(0));
            }
        }
    }

    //initializing the media player
    private void initMediaPlayer() {
        // All four callbacks point at this service, so player events drive the rest of the
        // playback flow.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
    }

    //playing next if user instructed to do so
    private void playNext(boolean hasError) {
        // hasError marks skips caused by a playback error or a missing network. With the
        // network-error setting on, it advances without wrapping, so an error on the last track
        // leaves playback stopped; with it off, it resets the player and shows a paused button. A
        // user skip wraps, so with 5 songs index 4 goes to 0.
        if (hasError) {
            if (SettingDBManager.getNetworkErrorPlayingType(getApplicationContext())) {
                if (SingletonClass.getInstance().getCurrent() < SingletonClass.getInstance().getPlayingQueue().size() - 1) {
                    SingletonClass.getInstance().setCurrent(SingletonClass.getInstance().getCurrent() + 1);
                    playMusic(SingletonClass.getInstance().getCurrent());
                }
            } else {
                mMediaPlayer.reset();
                //updating play pause button
                EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IS_PAUSE));
            }
        } else {
            if (SingletonClass.getInstance().getCurrent() < SingletonClass.getInstance().getPlayingQueue().size() - 1) {
                SingletonClass.getInstance().setCurrent(SingletonClass.getInstance().getCurrent() + 1);
            } else {
                SingletonClass.getInstance().setCurrent(0);
            }
            playMusic(SingletonClass.getInstance().getCurrent());
        }
    }

    //playing next after completing current track, according to shuffle and repeat settings
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Shuffle may pick the finished track again. Otherwise repeat 0 stops with a paused button
        // after the last track, repeat 1 wraps to index 0, and any other value replays the
        // finished track.
        if (SettingDBManager.isShuffle(getApplicationContext())) {
            // The range is 0 to size - 1, e.g. 0 to 4 for five songs.
            int randomNum = (int) (Math.random() * SingletonClass.getInstance().getPlayingQueue().size());
            SingletonClass.getInstance().setCurrent(randomNum);
            playMusic(randomNum);
        } else {
            if(SettingDBManager.getRepeat(getApplicationContext())==0){
                if(SingletonClass.getInstance().getCurrent()==SingletonClass.getInstance().getPlayingQueue().size()-1){
                    EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IS_PAUSE));
                }else{
                    playNext(false);
                }
            }else if(SettingDBManager.getRepeat(getApplicationContext())==1){
                if(SingletonClass.getInstance().getCurrent()==SingletonClass.getInstance().getPlayingQueue().size()-1){
                    SingletonClass.getInstance().setCurrent(0);
                    playMusic(0);
                }else {
                    playNext(false);
                }
            }else {
                // start() on a completed player plays the same track again from the beginning.
                mediaPlayer.start();
            }
        }
    }

    //starting next if any error occur
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        isPrepared = false;
        // reset takes the player out of the error state so it can accept a new data source.
        mediaPlayer.reset();
        playNext(true);
        // Returning true marks the error as handled, so the player does not also call onCompletion
        // for it.
        return true;
    }

    //starting playback when player is prepared and ready to play the song
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Set before the call check, so a track prepared during a call is prepared and seekable
        // but is not started here.
        isPrepared = true;
        if (!listeningCall) {
            mediaPlayer.start();

            //updating play pause button
            EventBus.getDefault().post(new UpdatePlayPauseBtn(Enums.PlayPauseBtnStatus.IS_PLAYING));
            // Only the new track's updater runs: the previous one is removed.
            handler.removeCallbacksAndMessages(null);
            MyNotificationBuilder.updateNotification(getApplicationContext(), SingletonClass.getInstance().getPlayingQueue().get(SingletonClass.getInstance().getCurrent()), true);

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(mIncomingCallReceiver, PhoneStateListener.LISTEN_CALL_STATE);
            //posting the playback position every 500 ms
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The position is read on every tick, but it is posted only while playing, so
                    // a paused track keeps its seek bar still.
                    int position = mediaPlayer.getCurrentPosition();
                    if(mediaPlayer.isPlaying()){
                        EventBus.getDefault().post(new OnSeekBarChange(position));
                    }
                    // Reschedules itself until the next onPrepared or onDestroy clears the
                    // handler.
                    handler.postDelayed(this, 500);

                }
            });
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning false leaves info events unhandled; they trigger nothing here.
        return false;
    }

    /**
     * Bound clients cast the IBinder from onBind to this type and call getService, which is
     * package-private, for direct access to the service.
     */
    public class MyLocalBinder extends Binder {
        MusicService getService() {
            return MusicService.this;
        }
    }
}
