/*
 * Runs each screen of AppHost.SCREENS through the offline cache, with a local StreamServer. The
 * tests download, cancel, fail on a wrong type, a missing file or no network, delete a copy, and
 * reload the saved cache after a restart. Each test builds a new AppHost and points the app's
 * "server" preference at the test server. It then opens the screen from the start list. A local
 * receiver records the downloader's and the cache's broadcasts in order.
 */
package com.mivorio.dev378700.app444886;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenCacheTest {
    private final Class<? extends MivorioActivity> type;

    public AudioScreenCacheTest(Class<? extends MivorioActivity> type) {
        this.type = type;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.SCREENS;
    }

    private static final String FILE = "com.mivorio.dev378700.app444886.FileDownloader.broadcast.";
    private AppHost host;
    private StreamServer server;
    private MivorioActivity screen;
    private File river;
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Each source the shadow player is given reports 1.5 s of audio and prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network lets downloads start; the no-network test clears it later.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) filter.addAction(FILE + action);
        filter.addAction("com.mivorio.dev378700.app444886.AudioCache.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the class word and the action:
                // "...app444886.FileDownloader.broadcast.ERROR" becomes "FileDownloader ERROR".
                received.add(intent.getAction().replaceAll(".*\\.(\\w+)\\.broadcast\\.", "$1 "));
            }
        }, filter);
    }

    /** Serves a river.wav of the given size, at 4 MB a second, to a screen that it then opens. */
    private void open(int size) throws Exception {
        river = new File(Files.createTempDirectory("server").toFile(), "river.wav");
        try (InputStream in = host.app.getAssets().open(host.asset(type))) {
            Files.copy(in, river.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        try (RandomAccessFile file = new RandomAccessFile(river, "rw")) {
            // Pads the copy up to size and never shrinks it, so open(0) serves the asset as it is,
            // and 20 MB makes a download that lasts long enough to be cancelled midway.
            file.setLength(Math.max(size, file.length()));
        }
        server = new StreamServer(river, "River", 32000, 10);
        // Row 2's remote file is fetched from this address, so the preference must be saved before
        // the screen opens.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("server", server.url()).commit();
        screen = host.open(type).get();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private AudioCacheService cache() throws Exception {
        return host.service(AudioCacheService.class);
    }

    private void fromContextMenu(int group, int index) throws Exception {
        screen.onContextItemSelected(AppHost.contextItem(group, index));
        host.run();
    }

    /** The titles of a track's context menu. */
    private List<String> contextMenu(int index) {
        // Builds the menu that the screen would show for the row, without a long press.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((PlaylistAdapter.ContextMenuListener) screen).onCreateItemContextMenu(menu, index);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    private String remote(String name) {
        return server.url() + "/" + name;
    }

    @Test
    public void aRemoteTrackIsDownloadedMarkedCachedAndPlayedFromTheCopy() throws Exception {
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Keeps the shadow of the last player created, to read the data source it was given.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        open(0);
        // Before any download, row 2 (the remote file) offers to download; group 11 is the action
        // that downloads and then plays.
        assertTrue(contextMenu(2).contains("Download and play"));
        fromContextMenu(11, 2);
        assertTrue(contextMenu(2).contains("Delete download"));
        String uri = remote("river.wav");
        assertTrue(cache().isDownloaded(uri));
        File copy = new File(cache().getFilePath(uri));
        assertEquals(river.length(), copy.length());
        assertEquals(DataSource.toDataSource(copy.getPath()), player[0].getDataSource());
        assertTrue(host.service(AudioService.class).isPlaying());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_cached).getVisibility());
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_cached).getVisibility());
        // Asked again, the copy is used, and no download keeps the service in the foreground.
        fromContextMenu(11, 2);
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void aCancelledDownloadReportsCancelledAndLeavesNoFile() throws Exception {
        // At 20 MB the download is still running when the cancel is chosen.
        open(20 * 1024 * 1024);
        screen.onContextItemSelected(AppHost.contextItem(12, 2));
        // The download runs on its own thread, so that this thread can watch its state and cancel
        // it; join() below waits for that thread to end.
        Thread download = host.runInBackground();
        // The loop after this idles the main looper until the item for this URI reports
        // DOWNLOADING, so that the cancel hits a running download.
        String uri = remote("river.wav");
        while (cache().getCacheItem(uri).state != CacheItem.CacheState.DOWNLOADING) shadowOf(Looper.getMainLooper()).idle();
        // Audio56677 offers no cancel: its group 13 forces a new download.
        assertEquals(type != Audio56677.class, contextMenu(2).contains("Cancel download"));
        // With no cancel item there is nothing more to check; the join lets the download end
        // before tearDown closes the server.
        if (type == Audio56677.class) {
            download.join();
            return;
        }
        fromContextMenu(13, 2);
        download.join();
        host.run();
        assertTrue(received.contains("FileDownloader CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(uri).state);
        File copy = new File(cache().getFilePath(uri));
        // Neither the finished copy nor its .part file may be left behind.
        assertFalse(copy.exists() || new File(copy.getPath() + ".part").exists());
        assertFalse(cache().isDownloaded(uri));
    }

    @Test
    public void anUnacceptableTypeAnErrorOrNoNetworkLeavesTheTrackUncached() throws Exception {
        open(0);
        // A page of the wrong type and a missing file must fail the same way: the downloader's
        // DOWNLOADING, then its ERROR, then the cache's ERROR.
        for (String uri : new String[]{remote("7.html"), remote("missing.wav")}) {
            received.clear();
            cache().download(uri);
            host.run();
            assertEquals(Arrays.asList("FileDownloader DOWNLOADING", "FileDownloader ERROR", "AudioCache ERROR"), received);
            assertFalse(cache().isDownloaded(uri));
            assertFalse(new File(cache().getFilePath(uri)).exists());
        }
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download() refuses at once, returns false and starts no service.
        shadowOf(network).setActiveNetworkInfo(null);
        assertFalse(cache().download(remote("river.wav")));
        assertEquals(null, shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void deletingACachedTrackRemovesTheFileAndTheMark() throws Exception {
        open(0);
        fromContextMenu(12, 2);
        String uri = remote("river.wav");
        File copy = new File(cache().getFilePath(uri));
        assertTrue(copy.exists());
        fromContextMenu(19, 2);
        assertFalse(copy.exists());
        assertFalse(cache().isDownloaded(uri));
    }

    @Test
    public void theCacheSurvivesARestartOfTheService() throws Exception {
        open(0);
        fromContextMenu(12, 2);
        String uri = remote("river.wav");
        // Destroys the running service as the system would, and run() handles whatever that
        // starts.
        cache().onDestroy();
        host.run();
        // A new process: the cache's registry is empty, and a new service loads the saved map
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Built directly rather than through AppHost, so this is a new instance with no link to
        // the old one.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        // Points the new service at the same map file; run() handles the intents it starts before
        // the checks.
        restarted.switchTo("audio_cache.dat");
        host.run();
        assertTrue(restarted.isDownloaded(uri));
        assertEquals(river.length(), new File(restarted.getFilePath(uri)).length());
    }
}
