package com.mivorio.dev378700.app444886;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio56665PlaylistManagerTest {
    private static final String PREFIX = "com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.";
    private AppHost host;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        for (String action : new String[]{"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private File savedFile() {
        return new File(host.app.getFilesDir(), "Audio56665_playlist.json");
    }

    private PlaylistStatus status() {
        return Audio56665_PlaylistManager.readStatus(host.app);
    }

    /** Each broadcast as "ACTION STATUS". */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().replace(PREFIX + "broadcast.", "") + " " + intent.getStringExtra(EXTRA + "STATUS"));
        return names;
    }

    private String lastBroadcast() {
        return received().get(broadcasts.size() - 1);
    }

    private int rows(Audio56665 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void refreshExpandsSavesAndShowsTheList() throws Exception {
        Audio56665 screen = host.open(Audio56665.class).get();
        savedFile().delete();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(savedFile().exists());
        assertEquals(4, rows(screen));
    }

    @Test
    public void aSecondStartLoadsTheSavedFileAndAStaleOneIsExpandedAgain() throws Exception {
        ActivityController<Audio56665> first = host.open(Audio56665.class);
        first.pause().stop().destroy();
        host.run();
        broadcasts.clear();
        ActivityController<Audio56665> second = host.open(Audio56665.class);
        assertEquals(Arrays.asList("PLAYLIST_LOADED null", "PLAYLIST_SAVED null"), received());
        assertEquals(4, rows(second.get()));
        second.pause().stop().destroy();
        host.run();

        String json = new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8);
        long dayAndAnHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        Files.write(savedFile().toPath(), json.replaceAll("\"savedAt\":\\d+", "\"savedAt\":" + dayAndAnHourAgo).getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        host.open(Audio56665.class);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), received());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void aMissingFileIsNotFoundAndAMissingNameIsAnError() throws Exception {
        host.app.startService(Audio56665_PlaylistManager.createLoadIntent(host.app, "none.json"));
        host.run();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

        host.app.startService(new Intent(Audio56665_PlaylistManager.ACTION_LOAD, null, host.app, Audio56665_PlaylistManager.class));
        host.run();
        assertEquals("ERROR ERROR_LOADING", lastBroadcast());

        host.app.startService(new Intent(Audio56665_PlaylistManager.ACTION_SAVE, null, host.app, Audio56665_PlaylistManager.class)
                .putExtra(Audio56665_PlaylistManager.EXTRA_FILENAME, ""));
        host.run();
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelEndsARunningLoadAsCancelled() throws Exception {
        host.open(Audio56665.class);
        byte[] saved = Files.readAllBytes(savedFile().toPath());
        savedFile().delete();
        // The load reads from a pipe, so that it is still running when the cancel comes.
        new ProcessBuilder("mkfifo", savedFile().getPath()).start().waitFor();
        host.app.startService(Audio56665_PlaylistManager.createLoadIntent(host.app, "Audio56665_playlist.json"));
        Thread load = host.runInBackground();
        host.app.startService(new Intent(Audio56665_PlaylistManager.ACTION_CANCEL, null, host.app, Audio56665_PlaylistManager.class));
        host.run();
        try (FileOutputStream out = new FileOutputStream(savedFile())) {
            out.write(saved);
        }
        load.join();
        host.run();
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }
}
