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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Audio56665TrackInfoTest {
    private AppHost host;
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        File river = new File(Files.createTempDirectory("server").toFile(), "river.wav");
        try (InputStream in = host.app.getAssets().open("Audio56665/birds.wav")) {
            Files.copy(in, river.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server = new StreamServer(river, "Dawn chorus", 128, 50);
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("server", server.url()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Asks for a track's info from its context menu and waits for the dialog. */
    private Audio56665 showInfo(ActivityController<Audio56665> controller, int index) {
        Audio56665 screen = controller.get();
        screen.onContextItemSelected(Audio56665Test.contextItem(6, index));
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static String field(Audio56665 screen, int id) {
        TextView view = screen.trackInfoView.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void showsAnAssetsTags() throws Exception {
        long offset = host.app.getAssets().openFd("Audio56665/" + host.app.getAssets().list("Audio56665")[0]).getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        DataSource tagged = DataSource.toDataSource("asset@" + offset);
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Birds");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        Audio56665 screen = showInfo(host.open(Audio56665.class), 0);
        assertEquals("Morning 1", field(screen, R.id.title_text));
        assertEquals("The Birds", field(screen, R.id.artist_text));
        assertEquals("Mornings", field(screen, R.id.album_text));
        assertEquals("2019", field(screen, R.id.year_text));
        assertEquals("Sounds of the morning", field(screen, R.id.description_text));
        assertNull(field(screen, R.id.shoutcast_text));
        assertNull(screen.pendingTask);
    }

    @Test
    public void showsARemoteFilesTags() throws Exception {
        DataSource remote = DataSource.toDataSource(server.url() + "/river.wav", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Water");
        Audio56665 screen = showInfo(host.open(Audio56665.class), 2);
        assertEquals("River", field(screen, R.id.title_text));
        assertEquals("Water", field(screen, R.id.artist_text));
        assertNull(field(screen, R.id.year_text));
    }

    @Test
    public void showsTheLiveStreamsServerInfoAndKeepsItOverARotation() throws Exception {
        try (Socket listener = new Socket("127.0.0.1", Integer.parseInt(server.url().replaceAll(".*:", "")))) {
            listener.getOutputStream().write("GET /live HTTP/1.0\r\n\r\n".getBytes());
            listener.getInputStream().read(new byte[100]);
            ActivityController<Audio56665> controller = host.open(Audio56665.class);
            Audio56665 screen = showInfo(controller, 3);
            String expected = "Status: online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 50\nBitrate: 128 kbps";
            assertEquals("Live radio\n\nDawn chorus", field(screen, R.id.title_text));
            assertEquals(expected, field(screen, R.id.shoutcast_text));

            controller.recreate();
            host.run();
            Audio56665 rotated = controller.get();
            assertTrue(rotated != screen && rotated.showingTrackInfo);
            // The framework reopens a managed dialog after a rotation; Robolectric's dialogs are not kept.
            rotated.showDialog(Audio56665.DIALOG_TRACK_INFO);
            assertEquals("Live radio\n\nDawn chorus", field(rotated, R.id.title_text));
            assertEquals(expected, field(rotated, R.id.shoutcast_text));
        }
    }

    @Test
    public void aFailingServerAnUntaggedTrackOrAMissingAssetShowsTheItemsOwnTitleAndDescription() throws Exception {
        server.close();
        ActivityController<Audio56665> controller = host.open(Audio56665.class);
        Audio56665 screen = showInfo(controller, 3);
        assertEquals("Live radio", field(screen, R.id.title_text));
        assertEquals("The server's live stream", field(screen, R.id.description_text));
        assertNull(field(screen, R.id.shoutcast_text));
        assertNull(screen.pendingTask);
        assertNull(screen.trackInfoItem);

        screen.removeDialog(Audio56665.DIALOG_TRACK_INFO);
        showInfo(controller, 1);
        assertEquals("Morning 2", field(screen, R.id.title_text));
        assertNull(field(screen, R.id.artist_text));
        controller.pause().stop().destroy();
        host.run();

        // A saved playlist that names an asset the app no longer has
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.key = "Audio56665/playlist_0";
        builder.uniqueId = Audio56665.class.getName();
        builder.addTracks(new String[]{"Audio56665/gone.wav"}, new String[]{"Gone"}, new String[]{"Not here"}, new String[]{"asset"});
        new Playlist.PlaylistLoader(builder.build()).save(host.app, "Audio56665_playlist.json");
        screen = showInfo(host.open(Audio56665.class), 0);
        assertEquals("Gone", field(screen, R.id.title_text));
        assertEquals("Not here", field(screen, R.id.description_text));
        assertNull(screen.pendingTask);
    }
}
