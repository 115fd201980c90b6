/*
 * Robolectric tests that drive AudioService by calling onStartCommand with play, pause, stop, next
 * and previous intents and then idling the main looper. Setup makes every media source 1000 ms
 * long and records each local broadcast as its action's last segment, followed by any STATE,
 * NOW_PLAYING_TEXT or ERROR_MESSAGE extras. It then creates the service and takes the instance out
 * of its binder. Each test builds a playlist of asset track A and remote tracks, hands it to the
 * service, and compares the recorded broadcasts and the service's state. The tests cover play,
 * pause, resume and stop with the foreground notification, preparing without playing, repeat and
 * shuffle order, a track that cannot be opened, and playing once a playlist manager has loaded the
 * playlist.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Drives AudioService with the intents a screen sends, after handing it the screen's playlist as
 * the screens do once bound. ShadowMediaPlayer plays every source for one second.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the service's actions, broadcasts and extras.
     */
    private static final String PKG = "com.lantavel.eminembestsongtop.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setup and emptied by received().
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private AudioService service;

    @Before
    public void setUp() {
        // Each source lasts 1000 ms with no preparation delay, so the one-second idle in endTrack
        // reaches each track's end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + name);
        }
        // The default category is added so broadcasts carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Keeps the text after the last dot; for example PKG + "broadcast.STATE_CHANGED"
                // with a STATE extra of Playing is recorded as "STATE_CHANGED:Playing".
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                for (String extra : new String[] {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(PKG + "extra." + extra)) {
                        name += ":" + intent.getStringExtra(PKG + "extra." + extra);
                    }
                }
                broadcasts.add(name);
            }
        }, filter);
        // The service is created but not started; commands reach it only through send.
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // Binding with the START action returns a ServiceBinder whose reference yields the
        // instance, so tests call its methods directly.
        service = ((ServiceBinder<AudioService>) created.onBind(new Intent(PKG + "audio.action.START"))).serviceReference.get();
    }

    private static AudioItem track(String title) {
        // Only the title "A" gives an asset track; any other title gives a remote track whose URL
        // ends in that title.
        return title.equals("A") ? new AudioItem("tone.ogg", title, null, AudioItem.TrackType.ASSET)
                : new AudioItem("http://127.0.0.1:8000/" + title, title, null, AudioItem.TrackType.REMOTE);
    }

    /** Track A is the asset, the others remote files. */
    private Playlist playlist(String... titles) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String title : titles) {
            items.add(track(title));
        }
        Playlist playlist = new Playlist("Audio562284/playlist", null, items);
        // The class name set here is what the notification's content intent opens, as the first
        // test checks.
        playlist.className = PKG + "Audio562284";
        service.setPlaylist(playlist);
        return playlist;
    }

    private void send(Intent intent) {
        // Calls onStartCommand directly with flags 0 and start id 1, then idles the main looper so
        // the broadcasts that follow are recorded before any assertion.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action, int trackIndex) {
        // Tests pass -1 as the index where the action needs no track.
        send(new Intent(action, null, context, AudioService.class).putExtra(PKG + "extra.TRACK_INDEX", trackIndex));
    }

    /** The broadcasts since the last call. */
    private String received() {
        // Space-joined in the order received, which the assertions compare as one string.
        String names = String.join(" ", broadcasts);
        broadcasts.clear();
        return names;
    }

    /** Lets the playing track run to its end. */
    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playPauseResumeStop() {
        playlist("A", "B");
        send(service.getPlayAction(), 1);
        // Playing a track not yet loaded broadcasts its text and the track change, then passes
        // through Preparing to Playing.
        assertEquals("NOW_PLAYING_TEXT_CHANGED:B TRACK_CHANGED STATE_CHANGED:Preparing STATE_CHANGED:Playing", received());
        assertTrue(service.isPlaying());
        assertEquals("B", service.getCurrentItem().title);
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification's content intent is read back from its PendingIntent.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PKG + "Audio562284", opens.getComponent().getClassName());
        assertTrue(opens.getBooleanExtra("fromNotification", false));

        service.seekTo(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, service.getCurrentPosition());
        // A seek gives exactly one POSITION_CHANGED and no state change.
        assertEquals("POSITION_CHANGED", received());

        send(service.getPauseAction(), -1);
        assertEquals("STATE_CHANGED:Paused", received());
        // Playing the loaded track again resumes it where it was.
        send(service.getPlayAction(), 1);
        assertEquals("STATE_CHANGED:Playing", received());
        // Resuming keeps the 300 ms position instead of starting over.
        assertEquals(300, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals("STATE_CHANGED:Stopped", received());
        assertNull(service.getCurrentItem());
        // After stop there is no current item and the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
        // Stopping also leaves the foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A screen's first bind: the first track is made ready, and plays on PLAY without reloading. */
    @Test
    public void prepareWithoutPlaying() {
        playlist("A", "B");
        // The start index is set before prepare(false), which loads that track without playing it.
        service.startIndex = 0;
        service.prepare(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertTrue(service.isPrepared());
        // Only text and track broadcasts, no STATE_CHANGED, because the service stays stopped.
        assertEquals("NOW_PLAYING_TEXT_CHANGED:A TRACK_CHANGED", received());
        send(service.getPlayAction(), 0);
        // Only Playing follows: no Preparing, since the track is already prepared.
        assertEquals("STATE_CHANGED:Playing", received());
    }

    @Test
    public void nextPreviousAndTrackEndFollowTheRepeatMode() {
        Playlist playlist = playlist("A", "B", "C");
        send(service.getPlayAction(), 2);
        endTrack();
        // With the default repeat mode, the end of the last track stops playback.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        endTrack();
        // With ALL_TRACKS, the end of C wraps to A, and previous from A wraps back to C.
        assertEquals("A", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("C", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 1);
        endTrack();
        // With ONE_TRACK, the end of B starts B again and keeps playing.
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
        send(service.getNextAction(), -1);
        assertEquals("C", service.getCurrentItem().title);
        // NEXT still moves on under ONE_TRACK, to C at index 2.
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), -1);
        // With OFF, previous on the first track stays on A.
        assertEquals("A", service.getCurrentItem().title);
    }

    /** Shuffled, the tracks play in the playlist's shuffled order, each once, then playback stops. */
    @Test
    public void shuffledTracksPlayInThePlaylistsOrder() {
        Playlist playlist = playlist("A", "B", "C", "D");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<String> order = new ArrayList<String>();
        // Walks the shuffled order with next(COMPLETED), collecting up to four titles; this moves
        // the current index, so it is reset to -1 below to make the service's NEXT begin at the
        // start of that order.
        while (order.size() < 4 && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            order.add(playlist.getCurrentItem().title);
        }
        playlist.setCurrentIndex(-1);
        send(service.getNextAction(), -1);
        for (int i = 0; i < 4; i++) {
            endTrack();
        }
        List<String> played = new ArrayList<String>();
        for (String broadcast : broadcasts) {
            if (broadcast.startsWith("NOW_PLAYING_TEXT_CHANGED:")) {
                // 25 is the length of "NOW_PLAYING_TEXT_CHANGED:", so what remains is the track
                // title.
                played.add(broadcast.substring(25));
            }
        }
        assertEquals(order, played);
        // Four distinct titles: no track repeats before playback stops.
        assertEquals(4, new HashSet<String>(played).size());
        assertTrue(service.isStopped());
    }

    @Test
    public void trackThatCannotBeOpenedGivesError() {
        Playlist playlist = playlist("A");
        // Points the asset track at a file that is not there.
        playlist.getItem(0).uri = "missing.ogg";
        send(service.getPlayAction(), 0);
        // Opening fails, so the broadcasts end with Stopped and then the error naming the track.
        assertTrue(received().endsWith("STATE_CHANGED:Stopped ERROR:Unable to play A"));
        assertFalse(service.isPrepared());
    }

    /** As the download cache sends it: the service lacks the playlist, so it has it loaded, then plays. */
    @Test
    public void playWithLoadIntentPlaysOnceTheManagerLoadedIt() throws Exception {
        Playlist saved = new Playlist("Audio562284/playlist", "Saved", Arrays.asList(track("A"), track("B")));
        // Saves the playlist under the file name the load intent below refers to.
        new Playlist.PlaylistLoader(saved).save(context, "Audio562284_playlist.json");
        Intent load = Audio562284_PlaylistManager.createLoadIntent(context, "Audio562284_playlist.json");
        // The intent carries the playlist id, the manager's action prefix, the title and a
        // PendingIntent that loads the playlist.
        send(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 1)
                .putExtra(PKG + "extra.PLAYLIST_ID", "Audio562284/playlist")
                .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX", Audio562284_PlaylistManager.getActionPrefix())
                .putExtra(PKG + "extra.TITLE", "B")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)));
        // The service does not have the playlist yet, so it starts nothing and sends the load
        // intent instead.
        assertNull(service.getPlaylist());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), started.getAction());

        // Runs the manager on the started intent; setLoadedPlaylist hands the loaded playlist
        // back, and the service then plays index 1, which is B.
        new PlaylistManagerDriver("Audio562284", Audio562284_PlaylistManager.class, Audio562284_PlaylistManager::setLoadedPlaylist).handle(started);
        assertTrue(service.isPlaying());
        assertEquals("B", service.getCurrentItem().title);
        // The loaded playlist keeps the screen class name it was saved with.
        assertEquals(PKG + "Audio562284", service.getPlaylist().className);
    }
}
