/*
 * Exercises MusicService end to end under Robolectric. Tests seed songs, send action intents
 * through ServiceHost, advance the main looper, and then check the EventBus events collected here,
 * the shadow media player, toasts, notifications and stored settings. setUp clears the static
 * player and the singletons before every test so that state does not leak between tests. The
 * titles, statuses and positions lists record every UpdatePlayer, UpdatePlayPauseBtn and
 * OnSeekBarChange event in posting order, and many assertions read their last entry.
 */
package com.lorletec.onlinemusicstreaming;

import static com.lorletec.onlinemusicstreaming.ServiceHost.localSong;
import static com.lorletec.onlinemusicstreaming.ServiceHost.onlineSong;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.QueuedWork;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.lorletec.onlinemusicstreaming.BroadCastReciver.MediaButtonIntentReceiver;
import com.lorletec.onlinemusicstreaming.Managers.SettingDBManager;
import com.lorletec.onlinemusicstreaming.Managers.SongManager;
import com.lorletec.onlinemusicstreaming.Model.Enums.PlayPauseBtnStatus;
import com.lorletec.onlinemusicstreaming.Model.Events.OnSeekBarChange;
import com.lorletec.onlinemusicstreaming.Model.Events.UpdatePlayPauseBtn;
import com.lorletec.onlinemusicstreaming.Model.Events.UpdatePlayer;
import com.lorletec.onlinemusicstreaming.Utils.SingletonClass;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private final List<String> titles = new ArrayList<>();
    private final List<PlayPauseBtnStatus> statuses = new ArrayList<>();
    private final List<Integer> positions = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> controller;

    @Subscribe
    public void onPlayer(UpdatePlayer event) {
        titles.add(event.getSong().getTitle());
    }

    @Subscribe
    public void onPlayPause(UpdatePlayPauseBtn event) {
        statuses.add(event.getStatus());
    }

    @Subscribe
    public void onSeekBar(OnSeekBarChange event) {
        positions.add(event.getPosition());
    }

    @Before
    public void setUp() throws Exception {
        restart();
        // Registration comes after restart, so events posted while the service is being created
        // are not recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // EventBus.getDefault() is shared by every test in the run, so a subscriber left
        // registered would keep collecting events into a finished test.
        EventBus.getDefault().unregister(this);
    }

    /** clears what the app keeps in memory, as a new process would, and lets Android create the service */
    private void restart() throws Exception {
        // mMediaPlayer is a static field of MusicService, so it outlives services and tests unless
        // it is cleared here; null matches a fresh process.
        field(MusicService.class, "mMediaPlayer").set(null, null);
        // songs is private and has no setter, so it is reset through reflection.
        field(SongManager.class, "songs").set(SongManager.getInstance(), new ArrayList<>());
        SingletonClass.getInstance().setPlayingQueue(app, new ArrayList<>());
        SingletonClass.getInstance().setOnline_songs(new ArrayList<>());
        SingletonClass.getInstance().setCurrent(0);
        // create() only runs onCreate; no start command is sent, so the service has received no
        // action yet.
        controller = Robolectric.buildService(MusicService.class).create();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private MediaPlayer player() throws Exception {
        return (MediaPlayer) field(MusicService.class, "mMediaPlayer").get(null);
    }

    private void localSongs(String... names) {
        for (String name : names) {
            localSong(app, name);
        }
        // init is sent only after every row has been inserted, so the rows exist by the time the
        // service handles it.
        send("init");
    }

    private void send(String action) {
        ServiceHost.send(controller, action);
    }

    private void idle(long millis) {
        ServiceHost.idle(controller, millis);
    }

    private String lastTitle() {
        // Throws IndexOutOfBoundsException when nothing was posted, which fails the test.
        return titles.get(titles.size() - 1);
    }

    private PlayPauseBtnStatus lastStatus() {
        return statuses.get(statuses.size() - 1);
    }

    private void noNetwork() {
        // A null active network makes Utility.isNetworkAvailable return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Also asserts that exactly one notification exists, so updates must replace the
        // notification rather than add another.
        assertEquals(1, all.size());
        return all.get(0);
    }

    @Test
    public void createRegistersMediaButtonsAndBinderGivesServiceAndDestroyReleasesPlayer() throws Exception {
        MusicService service = controller.get();
        assertSame(service, ((MusicService.MyLocalBinder) service.onBind(new Intent())).getService());
        // FLAG_NO_CREATE makes getBroadcast return null unless an equal PendingIntent already
        // exists, so a non-null result shows that onCreate registered one for the media button
        // receiver.
        Intent mediaButton = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonIntentReceiver.class));
        assertNotNull(PendingIntent.getBroadcast(app, 0, mediaButton, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE));
        send("action_pp");
        controller.destroy();
        assertNull(player());
    }

    @Test
    public void initRestoresSavedPositionAfterRestart() throws Exception {
        localSongs("One", "Two", "Three");
        send("action_play:2");
        restart();
        send("init");
        send("action_pp");
        idle(500);
        assertEquals("Three", lastTitle());
        assertTrue(player().isPlaying());
    }

    @Test
    public void playFillsQueueFromOnlineSongsAndStreamsIt() throws Exception {
        localSongs("Local");
        SingletonClass.getInstance().setOnline_songs(Arrays.asList(onlineSong(app, "http://music.test/1"), onlineSong(app, "http://music.test/2")));
        send("action_play:1");
        assertEquals("http://music.test/2", lastTitle());
        assertEquals(PlayPauseBtnStatus.IN_PROGRESS, lastStatus());
        idle(500);
        assertTrue(player().isPlaying());
        assertEquals(PlayPauseBtnStatus.IS_PLAYING, lastStatus());
        assertEquals("Playing", notification().extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).getListener());
        SingletonClass.getInstance().setPlayingQueue(app, new ArrayList<>());
        send("action_play:2");
        assertEquals("http://music.test/1", lastTitle());
    }

    @Test
    public void playWithNoSongsSaysSo() {
        send("action_play:0");
        assertEquals("No Song found.", ShadowToast.getTextOfLatestToast());
        assertTrue(titles.isEmpty());
    }

    @Test
    public void playPauseTogglesAndAnOnlineSongNeedsNetwork() throws Exception {
        localSongs("One");
        send("action_pp");
        idle(500);
        send("action_pp");
        assertFalse(player().isPlaying());
        assertEquals(PlayPauseBtnStatus.IS_PAUSE, lastStatus());
        assertEquals("Paused", notification().extras.getString(Notification.EXTRA_TEXT));
        send("action_pp");
        assertTrue(player().isPlaying());
        assertEquals(PlayPauseBtnStatus.IS_PLAYING, lastStatus());

        SingletonClass.getInstance().setPlayingQueue(app, Arrays.asList(onlineSong(app, "http://music.test/1")));
        send("action_play:0");
        idle(500);
        send("action_pp");
        noNetwork();
        send("action_pp");
        assertEquals("No Internet Connection Found.", ShadowToast.getTextOfLatestToast());
        assertFalse(player().isPlaying());
    }

    @Test
    public void nextAndPreviousWrapAtBothEnds() {
        localSongs("One", "Two", "Three");
        send("action_play:2");
        send("next");
        assertEquals("One", lastTitle());
        send("previous");
        assertEquals("Three", lastTitle());
        send("previous");
        assertEquals("Two", lastTitle());
    }

    @Test
    public void seekSnapsBackBeforePreparedAndSeeksAfter() throws Exception {
        localSongs("One");
        send("action_play:0");
        send("seekIt:1500");
        assertEquals(Arrays.asList(0), positions);
        idle(500);
        send("seekIt:1500");
        assertTrue(player().getCurrentPosition() >= 1500);
    }

    @Test
    public void progressIsPostedWhilePlaying() {
        localSongs("One");
        send("action_play:0");
        idle(1200);
        assertTrue(positions.get(positions.size() - 1) > positions.get(0));
        send("action_play:0");
        idle(100);
        positions.clear();
        idle(1000);
        assertEquals(2, positions.size());
    }

    @Test
    public void completionFollowsRepeatAndShuffle() throws Exception {
        localSongs("One", "Two", "Three");
        send("action_play:2");
        idle(3500);
        assertEquals(PlayPauseBtnStatus.IS_PAUSE, lastStatus());
        assertEquals(1, titles.size());

        SettingDBManager.setRepeat(app, 1);
        send("action_play:1");
        idle(3500);
        assertEquals("Three", lastTitle());
        idle(3200);
        assertEquals("One", lastTitle());
        assertEquals(0, SingletonClass.getInstance().getCurrent());

        SettingDBManager.setRepeat(app, 2);
        int loaded = titles.size();
        idle(3200);
        assertEquals(loaded, titles.size());
        assertTrue(player().isPlaying());

        SettingDBManager.setShuffle(app, true);
        titles.clear();
        idle(99000);
        assertTrue(titles.contains("Three"));
    }

    @Test
    public void errorsSkipAheadOrStopByNetworkErrorSetting() throws Exception {
        localSongs("One", "Two");
        SettingDBManager.setNetworkErrorPlayingType(app, true);
        send("action_play:0");
        idle(500);
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Two", lastTitle());
        shadowOf(player()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(2, titles.size());

        SettingDBManager.setNetworkErrorPlayingType(app, false);
        SingletonClass.getInstance().setPlayingQueue(app, Arrays.asList(onlineSong(app, "http://music.test/1")));
        noNetwork();
        shadowOf(player()).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
        send("action_play:0");
        assertEquals(PlayPauseBtnStatus.IS_PAUSE, lastStatus());
    }

    @Test
    public void callPausesAndResumesOnlyWhatItPaused() throws Exception {
        localSongs("One");
        send("action_play:0");
        idle(500);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Setting the call state notifies the listener, whose startService is only recorded; idle
        // delivers that intent to the service.
        idle(10);
        assertFalse(player().isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle(10);
        assertFalse(player().isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle(10);
        assertTrue(player().isPlaying());

        send("action_pp");
        send("call_start");
        send("call_end");
        assertFalse(player().isPlaying());
    }

    @Test
    public void mediaKeysReachTheService() {
        for (int key : new int[]{KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            actions.add(started.getAction());
        }
        String prefix = "com.lorletec.onlinemusicstreaming.";
        assertEquals(Arrays.asList(prefix + "action_pp", prefix + "action_pp", prefix + "next", prefix + "previous"), actions);
    }

    @Test
    public void notificationIsUpdatedInPlaceAndTogglesPlayPause() {
        // After next, the single notification must show Two, and its one action's PendingIntent
        // must carry action_pp aimed at MusicService.
        localSongs("One", "Two");
        send("action_play:0");
        idle(500);
        send("next");
        idle(500);
        Notification notification = notification();
        assertEquals("Two", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent toggle = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        assertEquals("com.lorletec.onlinemusicstreaming.action_pp", toggle.getAction());
        assertEquals(MusicService.class.getName(), toggle.getComponent().getClassName());
    }

    @Test
    public void settingsAreWrittenToTheAppsStorage() throws Exception {
        localSongs("One", "Two");
        send("action_play:1");
        SettingDBManager.setShuffle(app, true);
        SettingDBManager.setRepeat(app, 2);
        SettingDBManager.setNetworkErrorPlayingType(app, true);
        // apply() writes preferences asynchronously, and QueuedWork.waitToFinish flushes pending
        // writes so the XML file can be read directly. The checks match name and value attribute
        // pairs as they appear in the file.
        QueuedWork.waitToFinish();
        String stored = new String(Files.readAllBytes(new File(app.getDataDir(), "shared_prefs/settings.xml").toPath()));
        for (String setting : new String[]{"current_playing_item_no\" value=\"1", "shuffle\" value=\"true",
                "repeat\" value=\"2", "network_error_playing_type\" value=\"true"}) {
            assertTrue(stored, stored.contains("name=\"" + setting + "\""));
        }
    }

    @Test
    public void manifestDeclaresPackageComponentsAndPermissions() throws Exception {
        PackageManager packageManager = app.getPackageManager();
        assertEquals("com.lorletec.onlinemusicstreaming", app.getPackageName());
        assertNotNull(packageManager.getServiceInfo(new ComponentName(app, MusicService.class), 0));
        assertEquals(1, packageManager.queryBroadcastReceivers(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName()), 0).size());
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, packageManager.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).getProtection());
        String[] requested = packageManager.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(requested).containsAll(Arrays.asList(
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE", "android.permission.READ_PHONE_STATE")));
    }
}
