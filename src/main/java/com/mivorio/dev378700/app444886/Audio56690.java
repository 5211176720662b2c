/*
 * Lists the playlist kept by Audio56690_PlaylistManager and shows a track's info with a genre and
 * source where the other screens show year and description. The factory methods give each item a
 * listener, the nested TrackInfoDialogCallback or a runnable; these write infoGenre and
 * infoSource, showTrackInfoFields relabels and shows them, and onSaveInstanceState keeps both
 * across recreation.
 */
package com.mivorio.dev378700.app444886;

import android.os.Bundle;
import android.widget.TextView;

/**
 * Lists its playlist, kept by Audio56690_PlaylistManager, and shows a track's info from a row's
 * context menu through the pieces TrackAudioListener, TrackInfoDialogCallback, TrackInfoRunnable
 * and TrackInfoErrorRunnable.
 */
public class Audio56690 extends PlaylistInfoActivity {
    /**
     * Returned as a class object, not an instance; the manager is reached through its static
     * methods below.
     */
    Class<?> getPlaylistManager() {
        return Audio56690_PlaylistManager.class;
    }

    Playlist getManagerPlaylist() {
        return Audio56690_PlaylistManager.getSharedPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        Audio56690_PlaylistManager.setSharedPlaylist(playlist);
    }

    boolean isManagerLoading() {
        return Audio56690_PlaylistManager.isLoading(this);
    }

    boolean isManagerExpanding() {
        return Audio56690_PlaylistManager.isExpanding(this);
    }

    int getTitleId() {
        return R.string.Audio56690_activity_title;
    }

    /**
     * Four array ids, in the order files, titles, descriptions, types.
     */
    int[] getTrackArrayIds() {
        return new int[]{R.array.Audio56690_track_files, R.array.Audio56690_track_titles, R.array.Audio56690_track_descriptions,
                R.array.Audio56690_track_types};
    }

    AudioCallbacks.AudioListener newStreamInfoListener(AudioItem item) {
        return new TrackAudioListener(this, item);
    }

    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    Runnable newAssetMissingRunnable(AudioItem item) {
        return new TrackInfoRunnable(this, item);
    }

    Runnable newNothingPendingRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    /**
     * The pieces read a genre and the track's source where the others have a year and a
     * description.
     */
    String infoGenre;
    String infoSource;

    @Override
    void showTrackInfoFields() {
        // super runs first, so the headings and values written below are the last ones applied to
        // the year and description rows.
        super.showTrackInfoFields();
        ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.genre);
        ((TextView) trackInfoView.findViewById(R.id.description_heading)).setText(R.string.source);
        // Genre goes in the year row and source in the description row, each with its own heading,
        // line and text ids.
        showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, infoGenre);
        showTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, infoSource);
    }

    /** A live stream's figures come with its own title and source. */
    @Override
    void showTrackInfo(AudioItem item, TrackInfo2 info) {
        // On the stream path the genre starts empty and the source comes from the item, both set
        // before super.showTrackInfo runs.
        infoGenre = "";
        infoSource = item.source;
        super.showTrackInfo(item, info);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onRestoreInstanceState.
        outState.putString("InfoGenre", infoGenre);
        outState.putString("InfoSource", infoSource);
    }

    /** Read before the framework restores the track info dialog. */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Bundle.getString gives null for a missing key, so a bundle without these keys leaves
        // both fields null.
        infoGenre = savedInstanceState.getString("InfoGenre");
        infoSource = savedInstanceState.getString("InfoSource");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Unlike the other callbacks it sets no trackInfoYear or trackInfoDescription; genre and
     * source go to infoGenre and infoSource instead.
     */
    static final class TrackInfoDialogCallback
      implements TrackInfoCallback
    {
      final Audio56690 audio;
      final AudioItem item;

      TrackInfoDialogCallback(Audio56690 audio, AudioItem item)
      {
        this.audio = audio;
        this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo info)
      {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoProgress();
        this.audio.trackInfoTitle = this.item.title;
        // A null result gives empty artist, album and genre.
        if (info != null)
        {
          this.audio.trackInfoArtist = info.artist;
          this.audio.trackInfoAlbum = info.album;
          this.audio.infoGenre = info.genre;
        }
        else
        {
          this.audio.trackInfoArtist = "";
          this.audio.trackInfoAlbum = "";
          this.audio.infoGenre = "";
        }
        this.audio.trackInfoShoutcast = "";
        // Set from the item whether or not a result came back.
        this.audio.infoSource = this.item.source;
        this.audio.applyTrackInfoToViews();
        this.audio.showingTrackInfo = true;
        // Runs after showingTrackInfo is set, just before the dialog is shown.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
      }
    }
}
