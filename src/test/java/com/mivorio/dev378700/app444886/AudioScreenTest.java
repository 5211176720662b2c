/*
 * Runs each screen of AppHost.SCREENS through playback with AudioService. The tests cover tapping
 * rows, the play, pause, next and previous buttons, the time display and seek bar, errors, and the
 * end of the list. They also cover shuffle and repeat kept across a reopen, scrolling to the
 * current track, and sharing. Each test builds a new AppHost, so one AudioService instance serves
 * every screen that a test opens. Every media source reports 125 seconds of audio, so the times
 * that are shown can be checked.
 */
package com.mivorio.dev378700.app444886;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
    private final Class<? extends MivorioActivity> type;

    public AudioScreenTest(Class<? extends MivorioActivity> type) {
        this.type = type;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.SCREENS;
    }

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // 125000 ms shows as 2:05 in the total time and is also the seek bar's maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    private ActivityController<? extends MivorioActivity> open() throws Exception {
        return host.open(type);
    }

    private static String text(MivorioActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void tapRow(MivorioActivity screen, int index) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Clicks the row's view directly, so the row must be laid out; a position with no view
        // holder fails here.
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
    }

    private void click(MivorioActivity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        // run() lets the service handle the intent that the button starts, so its state is updated
        // before the checks.
        host.run();
    }

    @Test
    public void playsATappedTrackWithTheControlsInStep() throws Exception {
        MivorioActivity screen = open().get();
        tapRow(screen, 0);
        host.run();
        AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        assertEquals(host.row(type, 0), text(screen, R.id.track_title));
        assertEquals("2:05", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Moving the main looper's clock on by 3.1 s lets the position and the screen's updates
        // advance; 3100 ms shows as 0:03 because the seconds are truncated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(screen, R.id.time_current));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 3000);

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(screen, R.id.next);
        assertEquals(host.row(type, 1), text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(host.row(type, 0), text(screen, R.id.track_title));

        // Stop is in the options menu, not on a button.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void aFreshOpenPlaysTheFirstTrackButNeverInterruptsOne() throws Exception {
        ActivityController<? extends MivorioActivity> first = open();
        AudioService service = host.service(AudioService.class);
        // Opening the screen starts the first track by itself.
        assertTrue(service.isPlaying());
        assertEquals(host.row(type, 0), text(first.get(), R.id.track_title));
        tapRow(first.get(), 1);
        host.run();
        // Closing the screen leaves the service playing row 1, and reopening must keep that track
        // rather than start again at row 0.
        first.pause().stop().destroy();
        host.run();
        MivorioActivity again = open().get();
        assertTrue(service.isPlaying());
        assertEquals(host.row(type, 1), text(again, R.id.track_title));
    }

    @Test
    public void aTrackThatFailsShowsTheErrorAndTheEndOfAListStops() throws Exception {
        ShadowMediaPlayer[] players = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0] = shadow);
        MivorioActivity screen = open().get();
        tapRow(screen, 0);
        host.run();
        // A player error replaces the title with a message naming the track that failed.
        players[0].invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to play " + host.row(type, 0), text(screen, R.id.track_title));

        tapRow(screen, 1);
        host.run();
        // Moving to the last row, index 3, makes the next completion reach the end of the list,
        // which stops playback rather than wrapping round.
        host.service(AudioService.class).getPlaylist().setCurrentIndex(3);
        // players[0] is the latest player created, the one that plays row 1.
        players[0].invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Stopped, host.service(AudioService.class).getState());
    }

    @Test
    public void shuffleAndRepeatAreShownKeptAndReadBack() throws Exception {
        ActivityController<? extends MivorioActivity> controller = open();
        MivorioActivity screen = controller.get();
        // The first tap on repeat sets repeat-one, and the icon's source drawable shows it.
        click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        ImageButton repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat is then set to all tracks from the options menu.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));

        // The reopened screen is checked against the service's modes, so the choices must outlive
        // the screen.
        controller.pause().stop().destroy();
        MivorioActivity again = open().get();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        // From all tracks, one tap on repeat turns it off.
        click(again, R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        MivorioActivity screen = open().get();
        LinearLayoutManager rows = (LinearLayoutManager) ((RecyclerView) screen.findViewById(R.id.recycler)).getLayoutManager();
        // Group 14 plays row 3, which lies below the visible rows.
        screen.onContextItemSelected(AppHost.contextItem(14, 3));
        host.run();
        assertTrue(rows.findLastVisibleItemPosition() < 3);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        // Idling lets the scroll take effect before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows.findLastVisibleItemPosition());
    }

    @Test
    public void withoutACurrentTrackOrAPlaylistItSaysSo() throws Exception {
        // Built straight from its class and never given a host run, the screen has no track or
        // playlist yet.
        MivorioActivity loading = Robolectric.buildActivity(type).setup().get();
        loading.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        loading.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrackFromTheContextMenuAndTheOptionsMenu() throws Exception {
        MivorioActivity screen = open().get();
        // Group 4 shares row 1 straight from the context menu, with no service work.
        screen.onContextItemSelected(AppHost.contextItem(4, 1));
        assertEquals("Listening to " + host.row(type, 1), shadowOf(host.app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tapRow(screen, 0);
        host.run();
        // The options menu's share uses the track that is playing now.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to " + host.row(type, 0), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
