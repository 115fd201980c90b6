/*
 * Exercises Playlist and AudioItem directly on three tracks: one asset, one remote and one live
 * stream. The tests check how next and previous move under each repeat mode, that shuffled play
 * visits each track once and then stops, and that an item comes back the same from a Parcel. JUnit
 * builds a new test object for each test, so each test starts with a fresh playlist.
 */
package com.lantavel.eminembestsongtop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Playlist playlist = new Playlist("Audio562284/playlist_0", null, Arrays.asList(
            new AudioItem("a.ogg", "A", null, AudioItem.TrackType.ASSET),
            new AudioItem("http://127.0.0.1:8000/b.ogg", "B", null, AudioItem.TrackType.REMOTE),
            new AudioItem("http://127.0.0.1:8000/c", "C", null, AudioItem.TrackType.LIVE_STREAM)));

    private String steps(Playlist.AdvanceReason reason, int count) {
        StringBuilder indexes = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Records the index after each step, or -1 when next returns false. For example, three
            // completed steps plus one more give "0 1 2 -1".
            indexes.append(playlist.next(reason) ? playlist.getCurrentIndex() : -1).append(' ');
        }
        return indexes.toString().trim();
    }

    @Test
    public void advancingHonoursTheRepeatMode() {
        assertEquals("0 1 2 -1", steps(Playlist.AdvanceReason.COMPLETED, 4));
        // After the run ends, a manual next is expected to start again at 0, and previous at index
        // 0 to fail.
        assertEquals("0", steps(Playlist.AdvanceReason.MANUAL, 1));
        assertFalse(playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals("0 0", steps(Playlist.AdvanceReason.COMPLETED, 2));
        // With ONE_TRACK, completion repeats 0 while a manual next moves on to 1.
        assertEquals("1", steps(Playlist.AdvanceReason.MANUAL, 1));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals("2 0", steps(Playlist.AdvanceReason.COMPLETED, 2));
        // With ALL_TRACKS, completion wraps from 2 to 0, and previous from 0 wraps back to 2.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlayVisitsEachTrackOnce() {
        playlist.shuffle();
        String order = steps(Playlist.AdvanceReason.COMPLETED, 4);
        // Drops the trailing -1 and the spaces so only visited indexes remain. Sorted, they must
        // be exactly 0, 1 and 2.
        char[] visited = order.replace(" -1", "").replace(" ", "").toCharArray();
        Arrays.sort(visited);
        assertEquals("012", new String(visited));
        assertTrue(order.endsWith("-1"));
    }

    @Test
    public void anItemSurvivesAParcel() {
        AudioItem item = playlist.getItem(2);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to 0 so the creator reads from the start of what was just written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        // Title, artist and live-stream type are expected to survive the round trip.
        assertEquals("C Artist true", copy.title + " " + copy.artist + " " + copy.type.isLiveStream());
    }
}
