/*
 * Holds the instance created last in a static field so that the static onPlaylistLoaded can resume
 * a play request that had to wait for its playlist. onStartCommand turns each action into play,
 * pause, stop, next or previous. play builds a fresh MediaPlayer for every track, picks an asset,
 * a cached copy or the remote URI, and prepares asynchronously. onPrepared then starts playback,
 * onCompletion advances, and onError stops. Every state change goes through setState, which also
 * copies the state into the current playlist and broadcasts it.
 */
package com.mivorio.dev378700.app444886;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev378700.app444886.Playlist.RepeatMode;
import com.mivorio.dev378700.app444886.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind to it and send it the actions
 * below; it tells them of each change through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.mivorio.dev378700.app444886.";
    static final String ACTION_PLAY = PACKAGE + "audio.action.PLAY";
    static final String ACTION_PAUSE = PACKAGE + "audio.action.PAUSE";
    static final String ACTION_STOP = PACKAGE + "audio.action.STOP";
    static final String ACTION_NEXT = PACKAGE + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PACKAGE + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PACKAGE + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PACKAGE + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * Set in onCreate; onDestroy clears it only while it still points at this instance.
     */
    private static AudioService running;

    /** Where the next track starts, in milliseconds; each play uses it up. */
    int startPosition;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay;
    /**
     * Set together with pendingTrack when a play request names a playlist not yet loaded;
     * onPlaylistLoaded clears the id once matched and leaves the track index as it is.
     */
    private String pendingPlaylistId;
    private int pendingTrack = -1;
    private LocalBroadcastManager broadcastManager;

    /** A playlist manager loaded a playlist: a play request that waits for it goes on. */
    static void onPlaylistLoaded(Playlist loaded) {
        AudioService service = running;
        // Only a playlist whose id equals the waiting request resumes play; a load of any other
        // list, or one with no request waiting, is ignored.
        if (service != null && loaded != null && loaded.id.equals(service.pendingPlaylistId)) {
            service.pendingPlaylistId = null;
            service.setPlaylist(loaded);
            // play returns without playing when the index isn't playable in the loaded list.
            service.play(service.pendingTrack);
        }
    }

    /**
     * An expanded playlist is treated exactly like a newly loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, so no branch matches and nothing changes.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the current track is used, or 0 when no playlist is set.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With list a playing, a request naming b takes the load path; a request with no id,
            // or naming a, acts on the list already held.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another screen's list: load it first, then play.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                // Without a load intent nothing is queued or played.
                if (loadIntent != null) {
                    pendingPlaylistId = playlistId;
                    pendingTrack = index;
                    try {
                        // The result comes back through onPlaylistLoaded, which plays
                        // pendingTrack.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(e.getMessage());
                    }
                }
            } else if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()) {
                // The paused player resumes where it stopped instead of being prepared again.
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Any other case, including resuming a paused list at a different index, prepares
                // the track from the start.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while Playing; a request during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Plays only when next reports that it moved to a track.
            if (playlist != null && playlist.next(Playlist.AdvanceTrigger.MANUAL)) play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // The current index is played whatever previous did, so the track is restarted
                // even when the index did not change.
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // An unplayable index returns before the current player is released, so whatever plays
        // keeps playing.
        if (playlist == null || !playlist.isPlayable(index)) return;
        // The index is set first so that getCurrentItem and the broadcasts below name the new
        // track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Every track gets a new MediaPlayer; the old one is released, not reused.
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Folder music and uri a.mp3 open music/a.mp3; a null or empty folder opens a.mp3.
                String name = (playlist.folder != null && playlist.folder.length() > 0) ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(name);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource has already taken the descriptor's data, so the descriptor is
                // closed right away.
                fd.close();
            } else {
                // A remote file plays from the offline cache's copy when there is one.
                AudioCacheMap cache = AudioCacheMap.shared();
                String copy = (cache != null && cache.isDownloaded(item.uri)) ? cache.getFilePath(item.uri) : null;
                // A cached path whose file no longer exists falls back to streaming the uri.
                player.setDataSource((copy != null && new File(copy).exists()) ? copy : item.uri);
            }
            // Preparing is set before broadcastNowPlaying because getNowPlayingText returns the
            // title only when the state isn't Stopped.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PACKAGE + "broadcast.TRACK_CHANGED"));
            broadcastNowPlaying();
            // Either onPrepared or onError follows once preparation ends.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.error_unable_to_play, item.title));
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastNowPlaying();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is cleared after use, so only the first track to finish preparing starts
        // mid-way.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Unlike the NEXT action, this passes AUTOMATIC; when next reports no track, playback
        // stops.
        if (playlist != null && playlist.next(Playlist.AdvanceTrigger.AUTOMATIC)) play(playlist.getCurrentIndex());
        else stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_unable_to_play, (item != null) ? item.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrored into the playlist so holders of the playlist see the player's state without
        // binding.
        if (playlist != null) playlist.playerState = newState;
        Intent intent = new Intent(PACKAGE + "broadcast.STATE_CHANGED");
        intent.putExtra(PACKAGE + "extra.STATE", newState.name());
        intent.putExtra(PACKAGE + "extra.PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent(PACKAGE + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PACKAGE + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PACKAGE + "broadcast.ERROR");
        intent.putExtra(PACKAGE + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        if (this.playlist != playlist) {
            // Playback stops only when the new list is not the same as the current one; handing
            // over a same list keeps the track playing.
            if (this.playlist == null || !this.playlist.isSameAs(playlist)) stop();
            this.playlist = playlist;
            if (playlist != null) playlist.playerState = state;
            // With autoPlay on, a newly handed list starts at its own current index.
            if (autoPlay && playlist != null) play(playlist.getCurrentIndex());
        }
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    /** The current track's title, or "" when nothing plays. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return (item != null && state != PlaybackState.Stopped) ? item.title : "";
    }

    public PlaybackState getState() {
        return state;
    }

    public PlaybackState getPlaybackState() {
        return getState();
    }

    public PlaybackState getPlayerState() {
        return getState();
    }

    public boolean hasTrack() {
        // True while Preparing as well, since a player exists from play until stop or an error.
        return player != null && getCurrentItem() != null;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** A track is loaded and ready to play or playing. */
    public boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing, or about to. */
    public boolean isActive() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return isActive() && item != null && item.type.isLiveStream();
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        // Outside Playing and Paused, including Preparing when the player is not ready yet, both
        // this and getCurrentPosition give -1.
        return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int millis) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            // The broadcast carries the requested millis, not the position the player reaches.
            player.seekTo(millis);
            Intent intent = new Intent(PACKAGE + "broadcast.POSITION_CHANGED");
            intent.putExtra(PACKAGE + "extra.SEEK_POSITION", millis);
            broadcast(intent);
        }
    }

    public RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    /** Whether a list handed over starts playing at once. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * This and the five setters below only set the autoPlay flag; none has any other effect.
     */
    public void setAutoStart(boolean autoStart) {
        setAutoPlay(autoStart);
    }

    public void setDebug(boolean debug) {
        setAutoPlay(debug);
    }

    public void setAutoResume(boolean autoResume) {
        setAutoPlay(autoResume);
    }

    public void setAutoAdvance(boolean autoAdvance) {
        setAutoPlay(autoAdvance);
    }

    public void setKeepPosition(boolean keepPosition) {
        setAutoPlay(keepPosition);
    }

    public void setTimedStop(boolean timedStop) {
        setAutoPlay(timedStop);
    }

    /**
     * These getters hand screens the action strings that onStartCommand compares against.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
