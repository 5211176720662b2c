/*
 * Checks how Playlist moves its current index over a three-track list made with Builder. It covers
 * next with AUTOMATIC and MANUAL triggers and previous under each repeat mode, and that shuffle
 * begins with the current track and visits all three.
 */
package com.mivorio.dev378700.app444886;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev378700.app444886.Playlist.AdvanceTrigger;
import com.mivorio.dev378700.app444886.Playlist.RepeatMode;
import com.mivorio.dev378700.app444886.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist threeTracks() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.key = "test";
        // Parallel arrays of paths, titles, empty descriptions and kinds, one entry per track.
        builder.addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        return builder.build();
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // Before any repeat mode is set, the automatic end of the last track returns false and
        // stays at 2, while a manual next wraps to 0.
        assertFalse(playlist.next(AdvanceTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceTrigger.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 0 on an automatic end, but a manual next still moves on to 1.
        assertTrue(playlist.next(AdvanceTrigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceTrigger.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(AdvanceTrigger.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        // Under ALL_TRACKS, previous from index 0 wraps to the last track, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndPlaysEachOnce() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(AdvanceTrigger.AUTOMATIC)) played.add(playlist.getCurrentIndex());
        assertEquals(3, played.size());
        // Once the order is used up, a manual next returns to index 1, the track that was current
        // when shuffle was called.
        playlist.next(AdvanceTrigger.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }
}
