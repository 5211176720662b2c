/*
 * Checks, for each screen that AppHost lists, what the track-info dialog shows for a tagged asset,
 * a remote file, a live stream and a stopped server. setUp copies the screen's asset to a
 * temporary file and serves it from a local StreamServer. It then stores the server's URL as the
 * "server" preference so the screen fetches from it. Each test opens the screen through AppHost,
 * picks a row's context-menu item with showInfo, and reads the latest dialog's text views.
 * Reflection helpers look at the screen's pending fetch and other fields, and the expected text
 * differs by comparing type with particular screen classes.
 */
package com.mivorio.dev378700.app444886;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTrackInfoTest {
    /**
     * The screen class under test; each parameter set gives one instance of this test class.
     */
    private final Class<? extends MivorioActivity> type;

    public AudioScreenTrackInfoTest(Class<? extends MivorioActivity> type) {
        this.type = type;
    }

    /**
     * Every entry from AppHost.allScreens runs every test once, and the "{0}" pattern puts the
     * screen in the test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.allScreens();
    }

    private AppHost host;
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // A new temporary directory per test keeps runs from sharing the served file.
        File river = new File(Files.createTempDirectory("server").toFile(), "river.wav");
        try (InputStream in = host.app.getAssets().open(host.asset(type))) {
            Files.copy(in, river.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The title, 128 and 50 given here come back in the live-stream test as "Dawn chorus",
        // "Bitrate: 128 kbps" and "Max listeners: 50".
        server = new StreamServer(river, "Dawn chorus", 128, 50);
        // commit writes at once, unlike apply, so the URL is stored before any screen is opened.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("server", server.url()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Asks for a track's info from its context menu and waits for the dialog. */
    private MivorioActivity showInfo(ActivityController<? extends MivorioActivity> controller, int index) {
        MivorioActivity screen = controller.get();
        // AppHost builds the menu item for the row at index; idling the main looper then runs the
        // posted work that shows the dialog.
        screen.onContextItemSelected(AppHost.contextItem(6, index));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The fetch a screen keeps, whatever the screen calls it. */
    private static Object pendingTask(MivorioActivity screen) throws Exception {
        // Walks from the screen's own class up to, but not including, MivorioActivity and returns
        // the value of the first field declared as PendingTask. A null result means no fetch is
        // outstanding, and a screen with no such field fails the test.
        for (Class<?> type = screen.getClass(); type != MivorioActivity.class; type = type.getSuperclass())
            for (java.lang.reflect.Field field : type.getDeclaredFields())
                if (field.getType() == PendingTask.class) {
                    field.setAccessible(true);
                    return field.get(screen);
                }
        throw new AssertionError("no pending task");
    }

    /** A screen's own field, or its base class's. */
    private static Object field(MivorioActivity screen, String name) throws Exception {
        // Unlike pendingTask, this also searches MivorioActivity itself: NoSuchFieldException is
        // swallowed until the base class is reached and then rethrown. The loop has no condition
        // and ends only by return or throw.
        for (Class<?> type = screen.getClass(); ; type = type.getSuperclass())
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(screen);
            } catch (NoSuchFieldException e) {
                if (type == MivorioActivity.class) throw e;
            }
    }

    /** A track's description in the dialog; Audio56690 shows the track's source there. */
    private String description(String description, String source) {
        return (type == Audio56690.class) ? source : description;
    }

    /**
     * The screen argument is not used; the view comes from the latest dialog. A view that is not
     * VISIBLE reads as null, so assertNull checks that a field is hidden.
     */
    private static String field(MivorioActivity screen, int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void showsAnAssetsTags() throws Exception {
        // With the transform below, the screen's descriptor-based data source becomes "asset@"
        // plus this start offset, the same key the tags are registered under.
        long offset = host.app.getAssets().openFd(host.asset(type)).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tagged = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Birds");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_GENRE, "Birdsong");
        // Audio56682 shows the track's own title under the item's, and no year; Audio56690 and
        // Audio56692 show the genre in the year's place.
        boolean ownTitle = type == Audio56682.class, genre = type == Audio56690.class || type == Audio56692.class;
        if (ownTitle) ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        MivorioActivity screen = showInfo(host.open(type), 0);
        // For Audio56682 the expected title is the row text, a blank line, then "Dawn".
        assertEquals(host.row(type, 0) + (ownTitle ? "\n\nDawn" : ""), field(screen, R.id.title_text));
        assertEquals("The Birds", field(screen, R.id.artist_text));
        assertEquals("Mornings", field(screen, R.id.album_text));
        // Audio56682 expects null (year hidden), Audio56690 and Audio56692 expect "Birdsong", and
        // every other screen expects "2019".
        assertEquals(ownTitle ? null : genre ? "Birdsong" : "2019", field(screen, R.id.year_text));
        assertEquals(description(host.array(type, "track_descriptions")[0], host.asset(type)), field(screen, R.id.description_text));
        // An asset has no server info, so that field stays hidden and no fetch is left pending.
        assertNull(field(screen, R.id.shoutcast_text));
        assertNull(pendingTask(screen));
    }

    @Test
    public void showsARemoteFilesTags() throws Exception {
        // The tags are keyed by the URL together with an empty header map, so they are found only
        // for a source the screen opens with an equal key.
        DataSource remote = DataSource.toDataSource(server.url() + "/river.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Water");
        MivorioActivity screen = showInfo(host.open(type), 2);
        assertEquals(host.row(type, 2), field(screen, R.id.title_text));
        assertEquals("Water", field(screen, R.id.artist_text));
        // Only the artist is tagged here, so the year field is hidden.
        assertNull(field(screen, R.id.year_text));
    }

    @Test
    public void showsTheLiveStreamsServerInfoAndKeepsItOverARotation() throws Exception {
        try (Socket listener = new Socket("127.0.0.1", Integer.parseInt(server.url().replaceAll(".*:", "")))) {
            listener.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes());
            listener.getInputStream().read(new byte[100]);
            ActivityController<? extends MivorioActivity> controller = host.open(type);
            MivorioActivity screen = showInfo(controller, 3);
            // One listener, peak 1, 50 and 128 follow from the connection above and the server set
            // up in setUp.
            String expected = "Status: online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 50\nBitrate: 128 kbps";
            assertEquals(host.row(type, 3) + "\n\nDawn chorus", field(screen, R.id.title_text));
            assertEquals(expected, field(screen, R.id.shoutcast_text));

            // recreate rebuilds the activity as a configuration change would, and host.run runs
            // the work that follows.
            controller.recreate();
            host.run();
            MivorioActivity rotated = controller.get();
            // The rebuilt screen is a new instance, yet showingTrackInfo is still true.
            assertTrue(rotated != screen && (Boolean) field(rotated, "showingTrackInfo"));
            // The framework reopens a managed dialog after a rotation; Robolectric's dialogs are not kept.
            rotated.showDialog(2);
            // The reopened dialog shows the same title and server info as before the rotation.
            assertEquals(host.row(type, 3) + "\n\nDawn chorus", field(rotated, R.id.title_text));
            assertEquals(expected, field(rotated, R.id.shoutcast_text));
        }
    }

    @Test
    public void aFailingServerAnUntaggedTrackOrAMissingAssetShowsTheItemsOwnTitleAndDescription() throws Exception {
        // Closing the server first makes the request for the live item, row 3, fail.
        server.close();
        ActivityController<? extends MivorioActivity> controller = host.open(type);
        // The failed request shows what the screen has, and the failed server is remembered: asked
        // again, the screen shows that at once.
        MivorioActivity screen = showInfo(controller, 3);
        // Polls up to 100 times, 50 ms apart (at most about 5 s), idling the main looper each time
        // so the result is handled on the main thread. It stops as soon as no fetch is pending.
        for (int i = 0; i < 100 && pendingTask(screen) != null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(host.row(type, 3), field(screen, R.id.title_text));
        // removeDialog drops the dialog so that the next showInfo fills it anew.
        screen.removeDialog(2);
        screen = showInfo(controller, 3);
        assertEquals(host.row(type, 3), field(screen, R.id.title_text));
        assertEquals(description(host.array(type, "track_descriptions")[2], server.url() + "/live"), field(screen, R.id.description_text));
        assertNull(field(screen, R.id.shoutcast_text));
        // The second request leaves no fetch pending because the failed server is remembered.
        assertNull(pendingTask(screen));

        screen.removeDialog(2);
        // Row 1 has no tags, so only its title shows and the artist field is hidden.
        showInfo(controller, 1);
        assertEquals(host.row(type, 1), field(screen, R.id.title_text));
        assertNull(field(screen, R.id.artist_text));
        // Destroying the screen and running queued work finishes it before the playlist file is
        // overwritten below.
        controller.pause().stop().destroy();
        host.run();

        // A saved playlist that names an asset the app no longer has
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.key = "gone";
        // Parallel arrays give one track: path, title, description and kind "asset", with a path
        // that names no asset.
        builder.addTracks(new String[]{type.getSimpleName() + "/gone.wav"}, new String[]{"Gone"}, new String[]{"Not here"}, new String[]{"asset"});
        // The name matches the file the screen loads when it starts, so row 0 of the next screen
        // is this track.
        new Playlist.PlaylistLoader(builder.build()).save(host.app, type.getSimpleName() + "_playlist.json");
        screen = showInfo(host.open(type), 0);
        // A missing asset starts no fetch.
        assertNull(pendingTask(screen));
        assertEquals("Gone", field(screen, R.id.title_text));
        // Audio56678 tells of the missing file in place of the description.
        assertEquals(type == Audio56678.class ? host.app.getString(R.string.error_file_not_found, type.getSimpleName() + "/gone.wav") : description("Not here", type.getSimpleName() + "/gone.wav"),
                field(screen, R.id.description_text));

        // With nothing pending, the progress dialog only says that the info could not be got;
        // Audio56665 says that there is no track.
        screen.showDialog(3);
        // Idling runs the work that posts the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.app.getString(type == Audio56665.class ? R.string.error_no_current_streaminfo : R.string.unable_to_get_track_info),
                ShadowToast.getTextOfLatestToast());
    }
}
