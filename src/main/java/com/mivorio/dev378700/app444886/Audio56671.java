package com.mivorio.dev378700.app444886;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons, and as the row click and row context-menu
 * listener passed to PlaylistAdapter in refreshPlaylistView. Its state is split three ways: fields
 * kept for the activity's lifetime, fields restored from the saved Bundle in onCreate, and service
 * references that exist only while bound.
 */
public class Audio56671 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Context menu group ids select the action in onContextItemSelected, while each menu item's id
     * carries the row position. onCreateItemContextMenu adds groups 1 to 4 and 6 itself; the other
     * groups are handled in onContextItemSelected but not added in this class.
     */
    private static final int CONTEXT_MENU_GROUP_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CLEAR = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ids for the managed dialogs of showDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog
     * whose onPrepareDialog starts the fetch. DIALOG_TRACK_INFO shows the result that
     * showTrackInfo stores in the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Used both as permission request codes and as values of pendingRequestType.
     * onRequestPermissionsResult and requestRingtonePermission map 1, 2 and 3 to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Multiplied by 1000 this gives 86,400,000 ms, the maximum playlist age passed to loadPlaylist
     * from onCreate and onRestart.
     */
    private static final long SECONDS_PER_DAY = 86400L;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     * STATE_START_PROGRESS_WHEN_ACTION_READY carries refreshInProgress. STATE_GETTING_TRACK_INFO
     * carries the parcelable pendingTrackItem, whose presence tells onCreate that a fetch was
     * under way.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentChecker parentReachabilityChecker = new MivorioActivity.ParentChecker();
    /**
     * Stays -1 until onCreate resolves the app name resource. The share actions use it for the
     * fallback text when no track text can be built.
     */
    int appLabelRes = -1;

    /**
     * Set by cacheServiceConnection and cleared in onStop, so callers check it for null. Where a
     * fallback exists they send an intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    private AudioService audioService;

    /**
     * Feature switches for the context menu entries and the share menu item. All start true and
     * none is changed in this class. onContextItemSelected checks them again, so a disabled action
     * does nothing even if its item exists.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Receives the AudioService instance through the binder's serviceRef. It then syncs the
     * playlist with the service and decides whether the launch should start playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The reference from serviceRef.get() can be null, so the steps below check
            // audioService before each use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Make sure we're up to date in case the service is already playing
            refreshPlaybackUi();
            // A paused service on this playlist is shown by the blinking current-time text that
            // blinker drives.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three outcomes. A service without tracks is given this playlist. A service holding
            // the same playlist replaces this activity's copy, so both share one instance with its
            // current index and state. A service on another playlist is left alone so its playback
            // continues.
            if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						// Pointing the adapter at the service's instance keeps the row
						// highlighting in step with the index the service moves.
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
                // An explicit track from the launch intent wins over play-on-start. Both are
                // cleared after use so a later reconnect does not start playback again.
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist.
                final boolean sameList = playlist.isSamePlaylist(servicePlaylist);
                final boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
                // Worked case: a launch with AutoPlayTrack 3 while the service is paused on
                // another playlist gives sameList false and mayAutoPlay true, so track 3 plays and
                // both flags reset. With the service playing, nothing starts but the flags still
                // reset.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else {
                    if (autoPlayOnStart) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
            }
            // Redraws the shuffle and repeat icons once the service is known, since getShuffleMode
            // and getRepeatMode can fall back to it.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy. playTrack
            // rebinds when it sees serviceBound false.
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService instance. On each connect it starts a CacheSyncTask that
     * reconciles the cache records with the playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // Both file calls return before the sync task is created, so the task works on the
            // cache as left by switchTo and mergeAndDelete.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio56671_cache.dat");
            // Bring the cache's records in line with the list
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and service fields from its worker thread, so
            // this back reference must be set before execute.
            cacheSyncTask.activity = Audio56671.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusUpdater = null;
        }
    };
    private AudioCacheManager cacheStatusUpdater;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * True when the options menu should keep its refresh item. It is set only for expandable
     * playlists and is restored from the Bundle.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the manager's
     * expansion. It chooses between loading through the manager and building in onCreate, and it
     * makes onStop save and onRestart reload.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set true when the framework asks to retain a non-configuration instance, and back to false
     * in onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers a request to show the refresh progress that came before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean refreshInProgress;
    private Playlist playlist;
    /**
     * A pending ringtone request kept across the write-settings screen and the permission dialog.
     * -1 in either field means nothing is pending, and onActivityResult resumes only when both are
     * set.
     */
    private int pendingRequestType = -1;
    private int pendingRingtoneIndex = -1;
    /**
     * Track whose info is being fetched. It is saved in the Bundle, so a recreated activity
     * reaches onPrepareDialog with it and starts the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    PendingTask pendingTask;
    /**
     * Scroll offset of the info dialog's text. onSaveInstanceState saves it from the live view,
     * and a post in onPrepareDialog applies it.
     */
    int trackInfoScrollY;
    /**
     * Text of the info dialog, filled by setTrackInfoText and saved in the Bundle so a recreated
     * dialog shows the same content. An empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog is meant to be visible. onPrepareDialog fills the view only when
     * it is set, and the dialog's OK and cancel clear it.
     */
    boolean showingTrackInfo;
	/**
	 * Compared with stream URIs by hasNewBadHtml to skip a fetch. It is volatile, so a value
	 * written on another thread is seen by the UI thread, and it is saved and restored with the
	 * Bundle.
	 */
	volatile String lastBadHtml;
    /**
     * serviceBound is set when the connection arrives; serviceBindRequested is set when
     * bindService is called. onStop unbinds if either is set, and onStart binds only when both are
     * false, so a bind in flight is not repeated.
     */
    private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting tint values. applyControlTint replaces both in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * The visibility the next blinker tick gives the current-time text; it flips on each tick.
     */
    private boolean blinkState = false;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String currentTrackTitle;
    /**
     * Each tick shows or hides the current-time text, which produces the paused blink.
     * stopBlinking ends it and forces the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

	/**
	 * Created on the main thread along with the activity, so runnables posted to it from
	 * background callbacks run on the main thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Updates the seek bar and time text from the service once a second. It posts itself again
	 * only while the service is playing, so a pause or stop ends the loop. refreshPlaybackUi
	 * starts it, and after onStop clears seekBar a queued run does nothing.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position. The seek bar receives -1, which
					// ProgressBar clamps to its minimum, and the text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
        }
    };
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start, from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed by
     * whichever of the service connection and refreshPlaylistView first has both a playlist and a
     * service.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * True only on a fresh launch that did not come from the notification, so recreation or a
     * return from the notification does not restart playback. It is cleared once used.
     */
    private boolean autoPlayOnStart;

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored. Any other row is played and
     * a Play event is logged.
     */
    @Override
    public void onItemClick(int itemPosition) {
        if (itemPosition < 0) {
            return;
        }

        playTrack(itemPosition);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Audio", "Play", "Audio56671");
    }

    /**
     * Lower-cases the type name and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Builds share text from an item. With title "Song", artist "A", no album and year "1999", the
	 * text is "Song (A, 1999)", followed by a space and the URI if the item is shareable, then
	 * wrapped in the listening_to string. Without a title the URI alone is used, with no shareable
	 * check.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				nowPlaying = title;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isShareable()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				final String itemUri = item.uri;
				if (itemUri != null && itemUri.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		// An empty result is returned unwrapped, so callers can test its length and fall back to
		// the app name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}

	/**
	 * Each added item stores the row position as its item id, which onContextItemSelected reads
	 * back. A missing playlist or invalid position leaves the menu empty. A null item gets a
	 * generic header and no info entry. Cache entries are added only for a real item while the
	 * cache service is bound.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

		AudioItem item = playlist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(CONTEXT_MENU_GROUP_TRACK, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			// The ringtone entry is offered when isPhone reports a phone radio, or when the
			// telephony service is unavailable.
			if (isPhone()) {
				menu.add(CONTEXT_MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationSoundEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
		if (item != null && audioCacheService != null) {
			audioCacheService.addMenuItems(menu, item, position);
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play passes the playlist's current index. Previous and next go
     * through the service when it holds this playlist; otherwise they only move the local current
     * index and redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the PLAY intent, so the intent's track
                // index refers to these rows.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio56671");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
				playlist.next(Playlist.AdvanceTrigger.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu. An id of -1 and unknown
	 * groups go to the superclass; every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case CONTEXT_MENU_GROUP_TRACK:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// pendingTrackItem must be set before showDialog, because onPrepareDialog
						// for the progress dialog reads it to start the fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
            case CONTEXT_MENU_GROUP_SET_RINGTONE:
                if (ringtoneEnabled) {
                    // Write-settings access is checked before the storage permission. On API
                    // levels below 23 canWriteSettings returns true, so only the storage step
                    // applies.
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_NOTIFICATION:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SET_ALARM:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, position);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // If buildNowPlayingText yields nothing, the share text names the app
                            // instead.
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ResourceNames.getAppName(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					// Live streams and non-downloadable items get no download. With the cache
					// service bound the call is direct; otherwise a DOWNLOAD intent with AUTOPLAY
					// false starts the service.
					if (item2 != null && item2.isDownloadable() && (!item2.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(item2.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", item2.uri);
							intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					// Builds a PLAY intent for AudioService and wraps it in a PendingIntent for
					// the cache service to fire after the download. The intent names the row,
					// playlist id, manager prefix and title, and carries a nested PendingIntent
					// that loads the saved playlist JSON.
					if (item2 != null && item2.isDownloadable() && (!item2.type.isLiveStream())) {
						// Each PendingIntent takes a code from RequestCodes.next(). With flags 0,
						// PendingIntent.getService returns an existing PendingIntent with its old
						// extras when both code and intent match, since extras do not count in the
						// match. Different codes keep each track's extras.
						final int requestCode = RequestCodes.next();
						final Playlist callerPlaylist = playlist;
						final String callerTitle = item2.title;
						final Intent playIntent = new Intent("com.mivorio.dev378700.app444886.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
						if (callerPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_ID", callerPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_MANAGER_PREFIX",
								Audio56671_PlaylistManager.getPrefix());
						if (callerTitle != null && !callerTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev378700.app444886.extra.TITLE", callerTitle);
						}
						// createLoadIntent is given the same JSON file name that savePlaylist and
						// loadPlaylist use.
						final Intent loadIntent = Audio56671_PlaylistManager.createLoadIntent(this, "Audio56671_playlist.json");
						playIntent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(item2.uri, false, true, playPendingIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", item2.uri);
								intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev378700.app444886.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio56671");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
            case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; without it this item does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                // Deletes directly when the cache service is bound, and otherwise through a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item2.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev378700.app444886.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev378700.app444886.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
			// Play and resume share playTrack, which sets startPosition 0 before sending PLAY.
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_RESUME:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio56671");

				break;
			case CONTEXT_MENU_GROUP_PAUSE:
				// Pause and stop act only when the service holds this playlist and the row is its
				// current track. For other rows the item does nothing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			case CONTEXT_MENU_GROUP_CLEAR:
				// Resets the row's stored progress to 0 through setProgress2, and for the row now
				// playing also seeks the player to 0. On another row with the cache service
				// unbound nothing changes and the list is not redrawn.
				if (audioService != null && playlist != null) {
					boolean cleared = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
						}
						cleared = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUri(position), 0);
							cleared = true;
						}
					}
					if (cleared) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio56671_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Code 50 matches the one used in requestWriteSettingsPermission. The settings screen's result
	 * code is not used; canWriteSettings is checked again instead. If access was granted the
	 * stored request continues to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;
		switch (requestCode) {
			case REQUEST_CODE_CAN_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingRingtoneIndex != -1) {
						requestRingtonePermission(pendingRequestType, pendingRingtoneIndex);
					}
				} else {
					pendingRequestType = -1;
					pendingRingtoneIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Builds the controls and the list, restores saved state, reads the launch intent and then
     * gets the playlist. Playlists that need expansion are requested from the manager and arrive
     * later by broadcast. The receivers for those broadcasts are registered in onStart, which runs
     * after this method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio56671_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
			if (controls == null) {
				musicControls.setVisibility(View.GONE);
			}
		}
        // Play and pause are kept in fields because updatePlayPauseButtons switches their
        // visibility.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // saveListScroll and restoreListScroll read and write positions through the layout manager
        // set here.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = ResourceNames.getAppNameId(this);
        }

        // hadTrackInfo records that a fetch was under way at save time; it forces a fresh playlist
        // load below.
        boolean hadTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            hadTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            // Restores the title text the controls showed before recreation.
            currentTrackTitle = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (currentTrackTitle != null) {
                setTrackTitle(currentTrackTitle);
            }

            // A spinner request saved while the menu was missing is replayed by
            // onCreateOptionsMenu.
            refreshInProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);

            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
		boolean fromNotification = false;
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			// Launch extras: a track to start, and whether the launch came from the playback
			// notification.
			autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}

        // Example: a first launch from the app list gives true. A rotation (saved state present)
        // or a notification tap gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, the playlist source is chosen now. When it is
        // loading, its result will arrive by broadcast and only the menu flags are set here.
        if (!Audio56671_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio56671_track_types, R.array.Audio56671_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day old playlist is refreshed; while track info is being shown the
                // playlist is always reloaded.
                final long ensureFreshMillis = showingTrackInfo || hadTrackInfo ? 0 : SECONDS_PER_DAY * 1000;
                // PlaylistManagerReceiver handles the reply. PLAYLIST_NOT_LOADED makes it start an
                // expansion.
                loadPlaylist(ensureFreshMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                // expandPlaylist uses the same id, so a built list and an expanded one carry one
                // id.
                builder.id = "Audio56671/playlist_6";
                builder = builder.fromResources(this,
                                R.array.Audio56671_track_files,
                                R.array.Audio56671_track_titles,
                                R.array.Audio56671_track_descriptions,
                                R.array.Audio56671_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio56671_track_types, R.array.Audio56671_track_files);
                needRefreshAction = playlistExpandable;
            }
            // refreshMenuItem is still null here, so showRefreshButton only records
            // refreshInProgress for onCreateOptionsMenu to replay.
            if (Audio56671_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies colors.
        applyControlTint(-1);
    }

    /**
     * Each time the track info dialog is created, a new view is inflated into trackInfoView for
     * onPrepareDialog to fill. OK and cancel clear showingTrackInfo, so the dialog is not shown
     * again after recreation. The progress dialog's cancel stops the fetch and removes the dialog,
     * so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
                        .create();
                break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a running fetch is cancelled here. Once a result has arrived,
						// pendingTask is null and showTrackInfo removes the progress dialog
						// instead.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item goes into the action bar when enabled. The refresh item stays only for
     * expandable playlists. Its reference lets showRefreshButton and hideRefreshButton expand and
     * collapse its action view, and a request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding happens in onStop.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
		if (audioService != null) {
			audioService = null;
		}
        super.onDestroy();
    }

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
	 * it.
	 */
	private MenuItem refreshMenuItem;

    /**
     * Items that set handled are consumed here. The shuffle items, and the repeat items when there
     * is no playlist, also reach the superclass through the final return.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls the current row to the top of the list, or reports that there is no
                // current track.
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistView restores it after the
				// expanded playlist arrives.
				saveListScroll();
                expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio56671");
				handled = true;
                break;

            case R.id.repeat_mode_all:
				if (playlist == null) {
					break;
				}
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;

            case R.id.repeat_mode_off:
				if (playlist == null) {
					break;
				}
				setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;

            case R.id.repeat_mode_single:
				if (playlist == null) {
					break;
				}
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
				// Prefers the service's now-playing text when the player is prepared, skipping the
				// no_track placeholder, and appends the current item's URI if it is shareable.
				// Otherwise the text is built from the playlist's current item. When both give
				// nothing, the text names the app.
				if (audioService != null && audioService.isPrepared()) {
					String currentTitle = audioService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTitle);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += item1.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceNames.getAppName(this, appLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
            	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

			case R.id.stop:
				// The stop item sends the service's stop action when bound, and counts as handled
				// either way.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

	/**
	 * Each time the screen leaves the foreground, saveListScroll stores the list position, the
	 * player state and the current track.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListScroll();
		retainingInstance = false;
	}

    /**
     * For the info dialog, each of the artist, album, year, stream and description sections shows
     * its heading, divider and text when its field is non-empty, and hides all three otherwise.
     * For the progress dialog, it starts the fetch that matches the item's kind.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
								getString(R.string.track_has_no_title));
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout; before layout the text
								// has no height and the offset would have nothing to scroll.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				if (pendingTrackItem != null) {
					final AudioItem item1 = pendingTrackItem;
					// A live stream with no URI, or whose URI equals lastBadHtml, shows empty info
					// at once without fetching. Other streams are queried by StreamInfoTask2.
					if (item1.type.isLiveStream()) {
						if (!hasNewBadHtml(item1.uri)) {
							showTrackInfo(item1, TrackInfo2.empty());
						} else {
							pendingTrackItem = item1;
							AudioCallbacks.AudioListener listener = new Audio56671StreamInfoListener(this, item1);
							StreamInfoTask2 bgTask = new StreamInfoTask2(listener);
							pendingTask = bgTask;
							bgTask.execute(item1.uri);
						}
					} else {
						pendingTrackItem = item1;
						TrackInfoCallback listener = new Audio56671TrackInfoCallback(this, item1);
						// Assets are opened as file descriptors, with the playlist folder prefixed
						// when it is set: for folder "music" and URI "a.mp3" the path is
						// "music/a.mp3". Other items are fetched by StreamInfoTask from their URI.
						if (item1.isAsset()) {
							AssetInfoTask bgTask = new AssetInfoTask(listener);
							pendingTask = bgTask;
							try {
								String filename = item1.uri;
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									filename = playlist.folder + "/" + filename;
								}
								bgTask.execute(getAssets().openFd(filename));
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio56671AssetMissingRunnable(this, item1));
								}
							}
						} else {
							StreamInfoTask bgTask = new StreamInfoTask(listener);
							pendingTask = bgTask;
							bgTask.execute(item1.uri);
						}
					}
				} else {
					// With no pending item, a failure runnable is posted.
					if (handler != null) {
						handler.post(new Audio56671TrackInfoFailedRunnable(Audio56671.this));
					}
				}
				break;
		}
	}

    /**
     * Checks the submenu items that match the current shuffle and repeat modes. Any repeat mode
     * other than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final int shuffleModeOption = 
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleModeOption); 
				if (shuffleModeItem != null) {
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
				final Playlist.RepeatMode mode = getRepeatMode();
				int repeatModeOption = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						repeatModeOption = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeOption = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(repeatModeOption); 
				if (repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}		
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pendingRequestType sent with requestPermissions, so it picks the
     * sound type; the row comes from pendingRingtoneIndex. The pending state is cleared afterwards
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * For expandable playlists the stored manager status decides the refresh. EXPANDED runs a new
     * expansion, SAVED loads the file with the one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
			AdHelper.refresh();
            PlaylistStatus status = Audio56671_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(SECONDS_PER_DAY * 1000);
            }
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and fields, the refresh flags and the title. The scroll offset
     * is read from the live dialog view only while it is showing; otherwise no offset is written
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, currentTrackTitle);
    }

	/**
	 * Binds the audio service with a START intent, binds the cache service, registers the three
	 * local receivers, then refreshes the controls. Each step is guarded, so a repeated onStart
	 * without onStop does not bind or register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev378700.app444886.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
		if (!cacheServiceBound) {
			// bindService's return value is kept, so onStop unbinds whenever the bind was
			// accepted, even if the connection never arrived.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			// Local broadcasts from AudioService about state, text, position, track and errors,
			// handled by AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev378700.app444886.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
        // Before the service connects this shows the idle state; onServiceConnected calls it again
        // once the service is known.
        refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving. Then it cancels the cache
	 * sync, unbinds both services, unregisters the receivers and forgets cached views so they are
	 * looked up again after a restart.
	 */
	@Override
	public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio56671_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// audioCacheService is cleared with the unbind, while audioService is kept until
		// onDestroy.
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
			serviceBindRequested = false;
        }
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// With seekBar null, a queued progressUpdater run stops rescheduling.
		trackTitleView = null;
		seekBar = null;
		hideRefreshButton();
    }

	/**
	 * A background of -1 leaves the control bar color alone. The foreground goes to
	 * applyControlTint, where -1 means the theme's tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int bg, int fg) {
		if (bg != -1) {
			toolbarColor = bg;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyControlTint(fg);
	}

    @Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Publishes a playlist with id and modes through the manager's static setter. The EXPAND
	 * intent then passes the resource arrays, the JSON file name and the save-after-expanding flag
	 * as extras. PlaylistManagerReceiver stops the spinner shown here on PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio56671_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio56671/playlist_6";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio56671_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio56671_track_files);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio56671_track_titles);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio56671_track_descriptions);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio56671_track_types);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56671_playlist.json");
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, then restores the saved
	 * scroll. It then applies the auto-play rules: a launch track wins over play-on-start, and
	 * playback starts only if the service is stopped or paused on another list. Without a service
	 * or playlist the flags are left for the connection callback.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio56671));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();

        if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
                if (autoPlayOnStart) {
                    final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
			}
			autoPlayOnStart = false;
        }
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent that
	 * names the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.action.SAVE", null, this,
				Audio56671_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56671_playlist.json");
		Audio56671_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * If the menu item exists, its action view is expanded at once and the flag cleared. Otherwise
	 * refreshInProgress stays true and onCreateOptionsMenu replays the request.
	 */
	private void showRefreshButton() {
		refreshInProgress = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
	}

	/**
	 * Collapses the action view if present and drops any replay request.
	 */
	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks up the seek bar afresh. It then shows either the service's live state for this
	 * playlist, or a full idle state: no_track title, stopped blinking and redrawn rows.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// If the audio service is already playing when we're being shown, update
			// our controls to show what it's doing.
			boolean playing = (audioService != null) && isPlayingCurrentPlaylist();
			if (playing) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when there is no cached view, no
					// title or the no_track placeholder, so a message already shown is kept.
					if (trackTitleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
					if (audioService.isPlaying()) {
						// The once-a-second updater starts only while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// OnSeekBarChangeListener to handle user changes to the seek bar
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							// setProgress calls from code also reach this callback, with fromUser
							// false. Only user drags seek the service and update the time text.
							public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
								if (fromUser && audioService != null) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(position);
									}
									setCurrentTimeText(TimeFormatter.format(position));
								}
							}
							public void onStartTrackingTouch(SeekBar seekBar) {}
							public void onStopTrackingTouch(SeekBar seekBar) {}
						});
				// The listener is attached again on each call while the service holds this list,
				// replacing the previous one.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is, plus the playlist's player state name
	 * and current index, with a synchronous commit.
	 */
	private void saveListScroll() {
		if (layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null) {
			return;
		}
		editor.putInt("listIndex", listIndex);
		if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
		editor.commit();
	}

	/**
	 * Scrolls to the saved row, or to 0 when none was stored.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		int listIndex = preferences.getInt("listIndex", 0);
		if (layoutManager != null) {
			layoutManager.scrollToPosition(listIndex);
		}
	}

    /**
     * Caches the text view and stores the text, which onSaveInstanceState writes to the Bundle.
     */
    private void setTrackTitle(final String title) {
        currentTrackTitle = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

	private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
			totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
			currentTimeView.setText(timeText);
        }
    }

    /**
     * Shows exactly one of the two buttons. A playing service counts only when it holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Forces the time text visible, so stopping does not leave it hidden mid-blink.
		if (blinker != null  && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Resets the bar and the time text when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True whenever the service holds this playlist, in any playback state, not only while
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * False for a null URI; otherwise true unless the URI equals lastBadHtml.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    // True unless the device reports that it has no phone radio.
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when external storage reports MEDIA_MOUNTED, which setRingtoneOrSound requires.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * activity preferences used for scroll and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev378700.app444886.AudioActivity", 0);
    }

	/**
	 * Marks the row current first, then needs both an adapter item and the service; without them
	 * only the local index changes. The service gets this playlist, start position 0 and
	 * auto-resume off before PLAY with the row index. If the service is not bound, the same intent
	 * binds it and onServiceConnected refreshes the UI; if bound, the UI refreshes now.
	 */
	private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev378700.app444886.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
				serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Fills the info fields for an item. With real TrackInfo2 and song title "Live", an item
     * titled "Radio" gets "Radio", two line separators and "Live". The stream text lists online
     * status, current and unique listeners, peak, maximum and bitrate on separate lines. With
     * empty or null info only the item title is used and the stream section is empty. Artist,
     * album and year are cleared so their sections hide.
     */
    private void setTrackInfoText(AudioItem pendingAudioItem, TrackInfo2 trackInfo) {
        String temp;
        // TrackInfo2.empty() is compared by reference, so only that instance counts as no info.
        if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
            String newLine = System.getProperty("line.separator");
            String title = trackInfo.getSongTitle();
            trackInfoTitle = title.length() > 0 ? pendingAudioItem.title + newLine + newLine + trackInfo.getSongTitle()
                    : pendingAudioItem.title;
            temp = getString((trackInfo.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            temp += newLine;
            temp += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            temp += newLine + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            temp += newLine + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            temp += newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = pendingAudioItem.title;
            temp = "";
        }
        trackInfoShoutcast = temp;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = pendingAudioItem.description;
    }

	/** The fetch of track info is over: nothing is pending. */
	void resetTrackInfoProgress() {
		pendingTask = null;
		pendingTrackItem = null;
	}

	/** The track info dialog is built anew for its next showing. */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/** The dialog's text opens at its top. */
	void applyTrackInfoToViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending state at once and posts the dialog work to the main-thread handler, so
	 * the caller's thread does not matter. showingTrackInfo is set before showDialog because
	 * onPrepareDialog fills the view only when it is true.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfoText(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the shuffle icon with the inactive tint. SHUFFLE keeps
	 * the icon and switches to the active tint.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on the local playlist and reshuffles it when shuffle turns on, then does the
	 * same to the service's playlist. That list is reshuffled only when hasSameOrder reports an
	 * order different from the local list, or when there is no local list. The mode is saved under
	 * PLAYLIST_MODE and a non-empty message is toasted.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Repeat one uses its own icon. ALL_TRACKS and ONE_TRACK end with the active tint; OFF and
	 * unknown modes get the inactive tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, saves it
	 * under REPEAT_MODE and toasts a non-empty message. Menu choices pass null and get no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// loadRepeatMode gives OFF when nothing is stored, so the playlist, service and OFF
		// fallbacks apply only when no preferences object is returned.
		Playlist.RepeatMode result = loadRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			} else {
				if (audioService != null) {
					result = audioService.getRepeatMode();
				} else {
					result = Playlist.RepeatMode.OFF;
				}
			}
		}
		return result;
	}

    private Playlist.ShuffleMode getShuffleMode() {
        // As in getRepeatMode, the stored value wins, with SEQUENTIAL as its default; the
        // fallbacks apply only without a preferences object.
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			// Stored names come from name() in setRepeatMode. valueOf throws
			// IllegalArgumentException for any text that is not a RepeatMode constant.
			return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			// Stored names come from name() in setShuffleMode. Any other stored text makes valueOf
			// throw.
			return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return null;
	}

	/**
	 * Tints the music controls with the given color, or with the toolbar theme's
	 * color when -1 is given. The shuffle and repeat indicators get the inactive tint.
	 */
	private void applyControlTint(final int backgroundColor) {
		// Example: with -1 and a toolbar theme, the active tint is that theme's text color, and
		// the inactive tint is derived from the theme and the active tint. With a swatch color,
		// that color becomes the active tint. Without a toolbar theme the inactive tint equals the
		// active tint. newActiveTint and activeTint end equal in each branch.
		int newActiveTint;
        int toolbarTheme;
		if (backgroundColor == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
                newActiveTint = ThemeUtils.getTextColor(ThemeUtils.getThemeFor(this, toolbarTheme));
				activeTint = newActiveTint;
			} else {
				newActiveTint = activeTint;
			}
		} else {
			newActiveTint = backgroundColor;
			activeTint = newActiveTint;
		}
		inactiveTint = activeTint;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeFor(this, toolbarTheme), activeTint);
        }
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(newActiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(newActiveTint, PorterDuff.Mode.SRC_IN);
		}
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(newActiveTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(newActiveTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(newActiveTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(newActiveTint, PorterDuff.Mode.SRC_IN);
        }
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(newActiveTint);
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    /**
     * Checks run in order: external storage, playlist, a valid row, not a live stream, and a phone
     * for ringtones; each failure shows a toast. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type, and SetRingtoneReceiver shows its result.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    final boolean phone = isPhone();
                    if (!phone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Launch service to set ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, including one read from a broadcast extra.
	 */
	private String getSoundTypeName(int type) {
		int id = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Records the request, then acts at once and clears it if storage permission is already
     * granted. Otherwise it asks for the permission, after a rationale dialog when the platform
     * advises one. requestType is the request code, so onRequestPermissionsResult can map it back.
     */
    private void requestRingtonePermission(final int requestType, final int position) {
        pendingRequestType = requestType;
        pendingRingtoneIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case PERMISSION_RINGTONE:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRingtoneIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread while waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio56671.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRingtoneIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        }
    }

    /**
     * Request permission to manage write settings.
     */
    private void requestWriteSettingsPermission(final int requestType, final int position) {
        // The pending fields survive the trip to the system write-settings screen for this
        // package, which opens with request code 50. onActivityResult rechecks access and
        // continues from there. Declining or cancelling the dialog clears them.
        pendingRequestType = requestType;
        pendingRingtoneIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev378700.app444886"));
                                final int REQUEST_CODE_CAN_WRITE_SETTINGS = 50;
                                startActivityForResult(intent, REQUEST_CODE_CAN_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRingtoneIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing ensureFreshMillis as the maximum
     * age. PlaylistManagerReceiver handles the reply broadcasts.
     */
    private void loadPlaylist(final long ensureFreshMillis) {
        Intent intent = new Intent("com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.action.LOAD", null, this,
                Audio56671_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.FILENAME", "Audio56671_playlist.json");
        intent.putExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.MAX_AGE_MILLISECS", ensureFreshMillis);
        startService(intent);
    }

	/**
	 * Hands a new playlist to the service while keeping its place. Callers assign the new list to
	 * playlist first, so matches compares the service's list with the new list. If they do not
	 * match and are not the same playlist, the service keeps its own list. Otherwise the service's
	 * current item is located in the new list, by item and then by URI, and made current; the
	 * service's playback state is copied too.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist serviceRunning = audioService.getPlaylist();
		if (serviceRunning != null) {
			Playlist.prepare();
			if (!serviceRunning.matches((Object) playlist)) {
				if (!serviceRunning.isSamePlaylist(newPlaylist)) {
					return;
				}
				// Keep the track the service is on current in the new playlist.
				int index = serviceRunning.getCurrentIndex();
				// Worked case: the service's list has index -1 but plays URI X, which sits at row
				// 2 of the new list, so row 2 becomes current. A valid index whose item matches
				// the service's current item is kept as is.
				if (index == -1 || !AudioItem.areSame(serviceRunning.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOf(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}

    /**
     * One Toast is reused, so quick mode changes replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist. State changes switch the
     * buttons, blinking, title and seek bar and redraw the rows. Position, now-playing text and
     * error broadcasts update the bar, the time and the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev378700.app444886.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.STATE");
                intent.getIntExtra("com.mivorio.dev378700.app444886.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop a real title is blanked, while the no_track placeholder stays.
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    case Playing:
						refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                }
                // Refresh the list so its rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev378700.app444886.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev378700.app444886.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. New text that arrives while stopped is blanked
				// when a real title is already shown.
				if (message == null || message.length() == 0) {
					message = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
								currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
					message = "";
				}
                setTrackTitle(message);
            } else if ("com.mivorio.dev378700.app444886.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev378700.app444886.extra.ERROR_MESSAGE");
                if (message != null) {
					setTrackTitle(message);
				}
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Toasts the result from SetRingtoneService: on success the sound type name, defaulting to
     * ringtone; on error the service's message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(context, getString(R.string.sound_set, getSoundTypeName(intent.getIntExtra("com.mivorio.dev378700.app444886.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE))), Toast.LENGTH_LONG).show();
            } else if ("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(context, intent.getStringExtra("com.mivorio.dev378700.app444886.SetRingtoneService.ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the manager's replies. A loaded or expanded list replaces the local one, takes the
     * stored modes, is merged into the service and is shown; a loaded list is also saved back and
     * the playback controls refreshed. A list that was not loaded starts an expansion, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the list
				// shown until now. It is true when the service has no list or holds that one, and
				// false without a service.
				final boolean sameList = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio56671_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
                    savePlaylist();
					if (sameList) {
						// For a service that had no list or held the old one, the new list is set
						// again after the merge.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && (isPlayingCurrentPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						startBlinking();
					}
				}
            } else if ("com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
				final boolean sameList = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist updatedPlaylist = Audio56671_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateIndicators();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
                }
                // The spinner stops whether or not the manager supplied a list.
                hideRefreshButton();
            } else if ("com.mivorio.dev378700.app444886.Audio56671.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev378700.app444886.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

	/**
	 * On a worker thread, reconciles each playlist row's cache record with the network type,
	 * whether the cached file exists and what the service is playing. It returns whether any
	 * record changed, so onPostExecute can redraw the rows. The activity's fields are read from
	 * the worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

		Audio56671 activity;
		private AudioCacheService cacheService;

		@Override
		protected Object doInBackground(Object... params) {
			boolean result = false;
			// Snapshot of the cache service, which isCachedFile also uses.
			cacheService = activity.audioCacheService;
			if (activity.playlist == null || cacheService == null) {
				return result;
			}
            // Network state is read once per run and applies to every row.
            boolean wifi = NetworkState.isWifi();
            boolean hasInternet = NetworkState.isConnected();
			if (activity.audioService != null) {
				// busy means the service holds this playlist; only then is its current item
				// compared with the rows.
				boolean busy = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem playbackItem = busy ? activity.audioService.getCurrentItem() : AudioItem.empty();
				int N = activity.playlist.size();
				for (int i = 0; i < N; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isItemNowPlaying = item.isSameTrack(playbackItem);
					CacheItem cacheItem;
					CacheItem.CacheState cacheState;
					// For downloaded records, a retained one stays retained only on Wi-Fi with its
					// file present. A non-retained DOWNLOADED one becomes retained under those
					// conditions and NONE otherwise. Example: on mobile data a retained record is
					// released and a DOWNLOADED one becomes NONE.
					if (cacheService.isDownloaded(uri)) {
						cacheItem = cacheService.getCacheItem(uri);
						if (cacheItem.retained) {
							if (!(wifi && isCachedFile(cacheItem.fileName))) {
								cacheService.setRetained(uri, false);
								result = true;
							}
						} else {
							cacheState = cacheItem.state;
							if (cacheState == CacheItem.CacheState.DOWNLOADED) {
								if (wifi && isCachedFile(cacheItem.fileName)) {
									cacheService.setRetained(uri, true);
								} else {
									cacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					} else {
						cacheItem = null;
					}
					if (cacheItem != null) {
						cacheState = cacheItem.state;
						// A QUEUED record with internet available is downloaded again if the item
						// is downloadable and not live. Otherwise a PLAYING or STREAMING record
						// that is not the item now playing is set to STOPPED.
						if (!(hasInternet && cacheState == CacheItem.CacheState.QUEUED)) {
							if (cacheState == CacheItem.CacheState.PLAYING ||
									cacheState == CacheItem.CacheState.STREAMING) {
								// Mark it stopped unless it is the item being played.
								if (!(busy && isItemNowPlaying)) {
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						} else {
							if (item.isDownloadable() && !item.type.isLiveStream()) {
								cacheService.download(item.uri);
							}
						}
					}
					// For the row now playing, the record takes STREAMING, PLAYING or PAUSED from
					// the service; in other states it is left as is.
					if (!busy) {
						continue;
					}
					if (!isItemNowPlaying) {
						continue;
					}
					if (activity.audioService.isPlaying()) {
						if (activity.audioService.isStreaming()) {
							cacheState = CacheItem.CacheState.STREAMING;
						} else {
							cacheState = CacheItem.CacheState.PLAYING;
						}
					} else {
						if (activity.audioService.isPaused()) {
							cacheState = CacheItem.CacheState.PAUSED;
						} else {
							continue;
						}
					}
					cacheService.setStatus(uri, cacheState);
					result = true;
				}
			} else {
				// No audio service: only check the downloaded files.
				int N = activity.playlist.size();
				// The same downloaded-record checks as above, without any playback state.
				for (int i = 0; i < N; i++) {
					if (isCancelled()) {
						break;
					}
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (cacheService.isDownloaded(uri)) {
						CacheItem cacheItem = cacheService.getCacheItem(uri);
						CacheItem.CacheState cacheState = cacheItem.state;
						if (cacheItem.retained) {
							if (!(wifi && isCachedFile(cacheItem.fileName))) {
								cacheService.setRetained(uri, false);
								result = true;
							}
						} else if (cacheState == CacheItem.CacheState.DOWNLOADED) {
							if (wifi && isCachedFile(cacheItem.fileName)) {
								cacheService.setRetained(uri, true);
							} else {
								cacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							result = true;
						}
					}
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object arg) {
			// Every return of doInBackground is a boxed boolean, so the cast holds. A cancelled
			// task does not redraw.
			final boolean update = (Boolean) arg;
			if (isCancelled() == false && update == true) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Takes the record's file name and reports whether the path the cache service gives for it
		 * exists. It returns false for a null or empty name, or when there is no service.
		 */
		private boolean isCachedFile(final String uri) {
			return cacheService != null && uri != null && uri.length() > 0 && 
					(new File(cacheService.getFilePath(uri))).exists();
		}
	}
}
