/*
 * Holds AudioItem tracks, the current track's index and a play order of indices that next and
 * previous walk according to the shuffle and repeat modes. Builder turns parallel string arrays of
 * files, titles, descriptions and track types into tracks, optionally expanding asset folders. Its
 * build copies them into a new Playlist and shuffles once when asked. PlaylistExpander is a
 * Builder that records whether its expansion is pending, running, finished or cancelled.
 * PlaylistLoader saves a playlist's id, modes, current index, base arrays and tracks as JSON in
 * the app's files directory, and reads them back into a new Playlist.
 */
package com.mivorio.dev378700.app444886;

import android.content.Context;
import android.content.res.Resources;

import com.mivorio.dev378700.app444886.AudioService.PlaybackState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks, with the current track and the order they play in (sequential or
 * shuffled, repeating none, one or all).
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC expands the expandable track types as the list is built. */
    public enum ExpandMode { NONE, AUTOMATIC }

    /** MANUAL is a user's next; AUTOMATIC is the end of a track. */
    public enum AdvanceTrigger { MANUAL, AUTOMATIC }

    public final String id;
    public final String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * playerState is carried with the list, but PlaylistLoader does not save it and nothing in
     * this class changes it.
     */
    public PlaybackState playerState = PlaybackState.Stopped;
    /** What the playlist's source tells of it as a whole. */
    public String name, title, description, author, artist, album, genre, category, copyright, artwork, artworkUrl, imageFile, image, imageUrl, link, source, type, sortOrder, filename, lastModified, trackBaseUrl, creator, info, annotation, options, flags, settings, extras;
    /** The resource entries the list was expanded from. */
    public String[] filesBase, titlesBase, descriptionsBase, trackTypesBase;
    /**
     * Indices into this list are what currentIndex, order and the index-taking methods use.
     */
    private final List<AudioItem> items;
    /** Item indices in play order. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex turns any out-of-range value into -1, and next
     * and previous treat -1 as standing before the first position.
     */
    private int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = items;
        // The play order starts as 0..n-1 and changes only through shuffle; in SEQUENTIAL mode
        // playOrder ignores it.
        for (int i = 0; i < items.size(); i++) order.add(i);
    }

    /** Whether the track types name any type that expands into tracks. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        // Only indices present in both arrays are checked: with 3 types and 2 files, the third
        // type is ignored.
        for (int i = 0; i < types.length && i < res.getStringArray(filesResId).length; i++)
            if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.FOLDER) return true;
        return false;
    }

    /** Comparisons between playlists need no shared state, so there is nothing to prepare. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(int index) {
        return getItem(index);
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public boolean isPlayable(int index) {
        // FOLDER items are not playable, for example a folder kept whole because the builder's
        // expand mode was NONE.
        return isValidIndex(index) && items.get(index).type != AudioItem.TrackType.FOLDER;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public int currentIndex() {
        return getCurrentIndex();
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameTrack(item)) return i;
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri)) return i;
        return -1;
    }

    /** The same list, whatever its version: the ids match. */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same list with the same tracks in the same order. */
    public boolean isEqualTo(Object object) {
        if (!(object instanceof Playlist)) return false;
        Playlist other = (Playlist) object;
        // Unlike isSameAs, this also requires equal sizes and isSameTrack on each pair in index
        // order. Modes and current index are not compared.
        if (!isSameAs(other) || other.size() != size()) return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameTrack(other.items.get(i))) return false;
        return true;
    }

    /** The same list, playing in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // other == this skips the comparison. Otherwise both modes must match, and in SHUFFLE the
        // index orders must be equal element by element. Two SEQUENTIAL lists of equal size always
        // compare equal, because playOrder rebuilds 0..n-1 for each.
        return isSameAs(other) && (other == this || (other.shuffleMode == shuffleMode && other.playOrder().equals(playOrder())));
    }

    public boolean matches(Object other) {
        return other instanceof Playlist && isSameAs((Playlist) other);
    }

    public boolean isSamePlaylist(Playlist other) {
        return isSameAs(other);
    }

    public boolean isCurrentIndex(int index) {
        // Guards the -1 case, so asking about -1 gives false even when nothing is current.
        return index != -1 && index == currentIndex;
    }

    /** A new random play order; the current track plays first. */
    public void shuffle() {
        Collections.shuffle(order);
        // Example: if the order is shuffled to [2,0,1] and the current track is 1, the order
        // becomes [1,2,0], so next plays 2 and then 0.
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * SHUFFLE returns the live order list. SEQUENTIAL builds 0..n-1 on each call, so the stored
     * shuffled order survives a switch back to SHUFFLE.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) return order;
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequential.add(i);
        return sequential;
    }

    /**
     * Moves to the next track in play order. At the end of a track, repeat one stays on it, and
     * with repeat off the last track ends the list: false, nothing moves. Otherwise the list wraps.
     */
    public boolean next(AdvanceTrigger trigger) {
        if (items.isEmpty()) return false;
        // Repeat one holds only at a track's end and only when a track is current; a manual next
        // still advances.
        if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) return true;
        List<Integer> playOrder = playOrder();
        // With no current track, indexOf gives -1, so position is 0 and the first track in play
        // order becomes current.
        int position = playOrder.indexOf(currentIndex) + 1;
        if (position >= playOrder.size()) {
            // Trace with 3 sequential tracks and current track 2: position 3 reaches the end.
            // AUTOMATIC with OFF stops here, while ALL_TRACKS, or a MANUAL next in any mode, wraps
            // to 0.
            if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) return;
        List<Integer> playOrder = playOrder();
        // From the first position, or with no current track (-1 - 1 = -2), the result is negative,
        // so the last track in play order becomes current. Repeat mode plays no part here.
        int position = playOrder.indexOf(currentIndex) - 1;
        currentIndex = playOrder.get((position < 0) ? playOrder.size() - 1 : position);
    }

    /** Builds a playlist from a screen's resource arrays. */
    public static class Builder {
        public String id;
        public String key;
        public String ownerClassName;
        public String folder;
        public ExpandMode expandMode = ExpandMode.NONE;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String[] files, titles, descriptions, trackTypes;
        public String name, title, description, author, artist, album, genre, category, copyright, artwork, artworkUrl, imageFile, image, imageUrl, link, source, type, sortOrder, filename, lastModified, trackBaseUrl, creator, info, annotation, options, flags, settings, extras;
        final List<AudioItem> items = new ArrayList<>();
        private final Context context;

        public Builder(Context context) {
            // Only the application context is kept. The contexts passed to fromResources are used
            // for that call and not stored.
            this.context = context.getApplicationContext();
        }

        public Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources res = context.getResources();
            // The arrays are read as parallel arrays and pass through addTracks, so an overriding
            // addTracks, as in PlaylistExpander, also runs here.
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds a track per file; "$SERVER" in a file stands for the server setting. An assets
         * folder is expanded into its files when the expand mode is AUTOMATIC.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            // Each index i reads all four arrays, so titles, descriptions and trackTypes must be
            // at least as long as files.
            for (int i = 0; i < files.length; i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromString(trackTypes[i]);
                // Every "$SERVER" occurrence is replaced with the server preference as the track
                // is added, before the type chooses between a folder and a single track.
                String file = files[i].replace("$SERVER", PodcastPreferences.getServer(context));
                if (type == AudioItem.TrackType.FOLDER && expandMode == ExpandMode.AUTOMATIC) {
                    try {
                        String[] names = context.getAssets().list(file);
                        // Example: folder "sets/a" listing ["x.mp3", "y.mp3"] with title "Set"
                        // adds ASSET tracks "sets/a/x.mp3" titled "Set 1" and "sets/a/y.mp3"
                        // titled "Set 2", each with the folder's description.
                        for (int n = 0; n < names.length; n++)
                            items.add(new AudioItem(file + "/" + names[n], titles[i] + " " + (n + 1), descriptions[i], AudioItem.TrackType.ASSET));
                    } catch (IOException e) {
                        // A folder that cannot be listed adds no tracks, and the loop goes on with
                        // the next entry.
                        e.printStackTrace();
                    }
                } else {
                    // FOLDER entries also land here when expansion is off, leaving a single
                    // unplayable folder item.
                    items.add(new AudioItem(file, titles[i], descriptions[i], type));
                }
            }
            return this;
        }

        public Playlist build() {
            // Without an explicit id, the id joins owner class name and key, such as "Main:news".
            // Items are copied, so later addTracks calls on this builder do not change a playlist
            // already built.
            Playlist playlist = new Playlist((id != null) ? id : ownerClassName + ":" + key, folder, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The base arrays are the same array objects that the last addTracks call received,
            // not copies.
            playlist.filesBase = files;
            playlist.titlesBase = titles;
            playlist.descriptionsBase = descriptions;
            playlist.trackTypesBase = trackTypes;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artist = artist;
            playlist.album = album;
            playlist.genre = genre;
            playlist.artwork = artwork;
            playlist.artworkUrl = artworkUrl;
            playlist.link = link;
            playlist.imageFile = imageFile;
            playlist.image = image;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            playlist.copyright = copyright;
            playlist.source = source;
            playlist.type = type;
            playlist.sortOrder = sortOrder;
            playlist.filename = filename;
            playlist.lastModified = lastModified;
            playlist.trackBaseUrl = trackBaseUrl;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.options = options;
            playlist.flags = flags;
            playlist.settings = settings;
            playlist.extras = extras;
            // Shuffling puts the current track first, but a freshly built playlist has no current
            // track, so the whole order is random.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /** Expands a playlist's track types into tracks, as a Builder that can be cancelled. */
    public static class PlaylistExpander extends Builder {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile so that a cancel from another thread is seen by the state checks in addTracks.
         */
        private volatile State state = State.PENDING;

        /** A screen's builder of its playlist's first, unexpanded form. */
        public PlaylistExpander(Context context) {
            super(context);
        }

        public PlaylistExpander(String id, String folder) {
            // Uses the context stored by MivorioApplication, so this constructor needs that
            // application's onCreate to have run.
            super(MivorioApplication.context);
            this.id = id;
            this.folder = folder;
            // Expanders made this way expand FOLDER entries into their asset files; the
            // context-only constructor keeps NONE unless the field is set.
            this.expandMode = ExpandMode.AUTOMATIC;
        }

        @Override
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander adds nothing and stays cancelled; any other state, FINISHED
            // included, runs another pass.
            if (state == State.CANCELLED) return this;
            state = State.RUNNING;
            super.addTracks(files, titles, descriptions, trackTypes);
            // Only a pass not cancelled meanwhile ends as FINISHED. A cancel during the pass
            // leaves CANCELLED, though the tracks it added stay in the builder.
            if (state == State.RUNNING) state = State.FINISHED;
            return this;
        }

        @Override
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            // The cast holds because super.fromResources returns the result of addTracks, which
            // this class's override makes this expander.
            return (PlaylistExpander) super.fromResources(context, filesResId, titlesResId, descriptionsResId, trackTypesResId);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            return addTracks(files, titles, descriptions, trackTypes);
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }
    }

    /**
     * Saves a playlist as a JSON file in the app's files, with the time it was saved, and loads
     * it back.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, LOADING, LOADED, SAVING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the loaded file was saved. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isRunning() {
            return state == State.LOADING || state == State.SAVING;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        private void setState(State newState) {
            // Once CANCELLED, later load, read or save steps cannot change the state, though their
            // work still runs.
            if (state != State.CANCELLED) state = newState;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            setState(State.LOADING);
            // filename is resolved inside context.getFilesDir(), the same place save writes.
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) data.write(buffer, 0, n);
                // The whole file is read into memory and decoded as UTF-8, matching how save
                // encodes it.
                json = new JSONObject(data.toString("UTF-8"));
                // savedAt is required; a file without it fails here with a JSONException wrapped
                // as an IOException.
                timestamp = json.getLong("savedAt");
                setState(State.LOADED);
            } catch (FileNotFoundException e) {
                // A missing file is rethrown unwrapped, so callers can tell a playlist that was
                // never saved from a corrupt or unreadable file, which arrives as a wrapped
                // IOException.
                setState(State.FAILED);
                throw e;
            } catch (JSONException | IOException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
        }

        /** The playlist that load read. */
        public Playlist read(Context context) throws IOException {
            try {
                // Uses the JSON kept by the last successful load, so load must be called first.
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    AudioItem item = new AudioItem(o.getString("uri"), o.getString("title"), o.getString("description"), AudioItem.TrackType.valueOf(o.getString("type")));
                    // org.json's put drops keys whose value is null, so optString with a null
                    // fallback gives back null for fields that were null when saved.
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("folder", null), items);
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A saved index outside the loaded items becomes -1 through setCurrentIndex.
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                loaded.filesBase = strings(json.optJSONArray("filesBase"));
                loaded.titlesBase = strings(json.optJSONArray("titlesBase"));
                loaded.descriptionsBase = strings(json.optJSONArray("descriptionsBase"));
                loaded.trackTypesBase = strings(json.optJSONArray("trackTypesBase"));
                // The play order is not saved, so a shuffled playlist gets a new random order with
                // its saved current track first.
                if (loaded.shuffleMode == ShuffleMode.SHUFFLE) loaded.shuffle();
                // LOADED is the state between load and read; FINISHED here marks the whole
                // load-and-read cycle as done.
                setState(State.FINISHED);
                return loaded;
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(State.SAVING);
            try {
                JSONObject o = new JSONObject();
                // Wall-clock milliseconds, read back into timestamp by load.
                o.put("savedAt", System.currentTimeMillis());
                o.put("id", playlist.id);
                o.put("folder", playlist.folder);
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("currentIndex", playlist.currentIndex);
                // A null base array becomes a null value, which put leaves out; strings turns the
                // missing key back into null on read.
                o.put("filesBase", array(playlist.filesBase));
                o.put("titlesBase", array(playlist.titlesBase));
                o.put("descriptionsBase", array(playlist.descriptionsBase));
                o.put("trackTypesBase", array(playlist.trackTypesBase));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
                o.put("items", items);
                // FileOutputStream creates the file or overwrites an existing one with this JSON.
                try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                }
                setState(State.FINISHED);
            } catch (JSONException e) {
                setState(State.FAILED);
                throw new IOException(e);
            }
        }

        private static JSONArray array(String[] values) {
            return (values != null) ? new JSONArray(java.util.Arrays.asList(values)) : null;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) return null;
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) values[i] = array.getString(i);
            return values;
        }
    }
}
