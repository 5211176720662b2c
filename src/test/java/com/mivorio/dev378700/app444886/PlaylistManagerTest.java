/*
 * Drives, for each screen, that screen's own playlist-manager IntentService with action intents
 * and records its local broadcasts. The tests check load, expand, save, cancel and error statuses
 * and how many rows the screen lists. Actions and broadcast names carry the screen-specific
 * PREFIX, while extras use the shared EXTRA prefix. setUp registers one receiver for all five
 * broadcast actions, and received turns what arrives into "ACTION STATUS" strings. host.run and
 * host.runInBackground process the service's queued work.
 */
package com.mivorio.dev378700.app444886;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Class<? extends MivorioActivity> type;
    private final String PREFIX;
    private final Class<?> manager;

    public PlaylistManagerTest(Class<? extends MivorioActivity> type) throws Exception {
        this.type = type;
        // For Audio56665 this gives "com.mivorio.dev378700.app444886.Audio56665.PlaylistManager.",
        // followed by "action.LOAD" or "broadcast.PLAYLIST_SAVED".
        this.PREFIX = "com.mivorio.dev378700.app444886." + type.getSimpleName() + ".PlaylistManager.";
        // A screen with no class named after it plus "_PlaylistManager" fails here, when the test
        // is constructed.
        this.manager = Class.forName(type.getName() + "_PlaylistManager");
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return AppHost.allScreens();
    }

    /**
     * Extra keys have no screen in them, so every manager uses the same names.
     */
    private static final String EXTRA = "com.mivorio.dev378700.app444886.PlaylistManager.extra.";
    private AppHost host;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        for (String action : new String[]{"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + action);
        // An IntentFilter rejects an intent carrying a category it does not list, so adding
        // DEFAULT lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are kept in delivery order; tests clear the list to look only at
                // later ones.
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The file each screen's manager saves to and loads from on start.
     */
    private File savedFile() {
        return new File(host.app.getFilesDir(), type.getSimpleName() + "_playlist.json");
    }

    /** An intent of the screen's playlist manager. */
    private Intent intent(String action, String filename, long maxAge) {
        // Naming the manager class makes startService reach this screen's service.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, manager);
        if (filename != null) intent.putExtra(EXTRA + "FILENAME", filename);
        // The max age is always put, even when it is 0.
        return intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Each broadcast as "ACTION STATUS". */
    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().replace(PREFIX + "broadcast.", "") + " " + intent.getStringExtra(EXTRA + "STATUS"));
        return names;
    }

    private String lastBroadcast() {
        // Fails with an index error if nothing has been received.
        return received().get(broadcasts.size() - 1);
    }

    private int rows(MivorioActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void refreshExpandsSavesAndShowsTheList() throws Exception {
        MivorioActivity screen = host.open(type).get();
        // With the file gone, the refresh has to expand the list again instead of loading it.
        savedFile().delete();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item stays expanded while the work runs and collapses once host.run has
        // finished it.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("PLAYLIST_SAVED null", lastBroadcast());
        assertTrue(savedFile().exists());
        assertEquals(4, rows(screen));
    }

    @Test
    public void aSecondStartLoadsTheSavedFileAndAStaleOneIsExpandedAgain() throws Exception {
        ActivityController<? extends MivorioActivity> first = host.open(type);
        // The first start writes the saved file, and running queued work after destroy lets that
        // finish.
        first.pause().stop().destroy();
        host.run();
        broadcasts.clear();
        ActivityController<? extends MivorioActivity> second = host.open(type);
        // The second start loads the saved file and then saves it again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED null", "PLAYLIST_SAVED null"), received());
        assertEquals(4, rows(second.get()));
        second.pause().stop().destroy();
        host.run();

        String json = new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8);
        // 25 * 3600 * 1000 ms is 25 hours before now, which the STALE status below shows to be too
        // old.
        long dayAndAnHourAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
        // Rewrites every "savedAt" number in the JSON to that time.
        Files.write(savedFile().toPath(), json.replaceAll("\"savedAt\":\\d+", "\"savedAt\":" + dayAndAnHourAgo).getBytes(StandardCharsets.UTF_8));
        broadcasts.clear();
        host.open(type);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), received());
    }

    @Test
    public void aMissingFileIsNotFoundAndAMissingNameIsAnError() throws Exception {
        host.app.startService(intent("LOAD", "none.json", 0));
        host.run();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());

        // No FILENAME extra at all.
        host.app.startService(intent("LOAD", null, 0));
        host.run();
        assertEquals("ERROR ERROR_LOADING", lastBroadcast());

        // An empty file name for a save.
        host.app.startService(intent("SAVE", "", 0));
        host.run();
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());
    }

    @Test
    public void cancelEndsARunningLoadAsCancelled() throws Exception {
        host.open(type);
        byte[] saved = Files.readAllBytes(savedFile().toPath());
        savedFile().delete();
        // The load reads from a pipe, so that it is still running when the cancel comes.
        new ProcessBuilder("mkfifo", savedFile().getPath()).start().waitFor();
        // The load runs on a background thread and blocks opening the FIFO, so the CANCEL handled
        // on this thread arrives while it is still running.
        host.app.startService(intent("LOAD", savedFile().getName(), 0));
        Thread load = host.runInBackground();
        host.app.startService(intent("CANCEL", null, 0));
        host.run();
        // Opening the FIFO for writing unblocks the reader, and the saved bytes let the load end;
        // join and run then deliver its result.
        try (FileOutputStream out = new FileOutputStream(savedFile())) {
            out.write(saved);
        }
        load.join();
        host.run();
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
    }

    @Test
    public void anExpandStillQueuedWhenACancelComesIsReportedCancelledOnce() throws Exception {
        MivorioActivity screen = host.open(type).get();
        screen.onOptionsItemSelected(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the expand intent that refresh started off the queue, so it
        // is run only where this test chooses.
        Intent expand = shadowOf(host.app).getNextStartedService();
        IntentService service = (IntentService) host.service(manager.asSubclass(IntentService.class));
        // Both intents are queued with start ids 1 and 2; the cancel is registered before the
        // expand is handled.
        service.onStartCommand(expand, 0, 1);
        service.onStartCommand(intent("CANCEL", null, 0), 0, 2);
        // Clearing here means the assertion counts only what handling the expand sends, which must
        // be one broadcast.
        broadcasts.clear();
        AppHost.handle(service, expand);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), received());
    }

    @Test
    public void opensAndListsItsPlaylist() throws Exception {
        MivorioActivity screen = host.open(type).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        TextView title = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_title);
        assertEquals(host.row(type, 2), title.getText().toString());
        // The expected title is the string resource named "<screen>_activity_title", looked up by
        // name.
        assertEquals(host.app.getString(host.app.getResources().getIdentifier(type.getSimpleName() + "_activity_title", "string", host.app.getPackageName())), screen.getTitle().toString());
    }

    @Test
    public void upNavigationReturnsToTheStartScreen() throws Exception {
        MivorioActivity screen = host.open(type).get();
        // android.R.id.home is the id of the Up button in the action bar.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity000.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
