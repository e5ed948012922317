/*
 * Runs an audio playlist screen: a list of tracks, a player panel with play, pause, previous,
 * next, shuffle and repeat controls, and a context menu for each row. Playback is delegated to
 * AudioService and downloads to AudioCacheService; onStart binds both and registers three local
 * broadcast receivers, and onStop undoes all of it, so every service-dependent path checks its
 * reference for null first. The playlist comes either straight from resource arrays or, when
 * expandable, from Audio470993_PlaylistManager, whose load or expand results arrive through
 * PlaylistManagerReceiver and replace currentPlaylist. Shuffle and repeat modes live in a private
 * preferences file and are copied onto every playlist this class builds or receives. After each
 * playlist change, service connection or playback state change, a background CacheSyncTask
 * reconciles the rows' cache records and the adapter is redrawn.
 */
package com.dratezo.blackpinkfullsongsnew2019;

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
import android.content.res.AssetFileDescriptor;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is itself the click listener for the player buttons, and it is passed to
 * PlaylistAdapter in refreshAdapter as both the row-click listener and the row context-menu
 * listener.
 */
public class Audio470993 extends AndromoActivity
                 implements View.OnClickListener,
                            PlaylistAdapter.ItemClickListener,
                            PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate. All three receivers register through it in onStart and unregister in
     * onStop, so they see only broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable is
     * its only caller here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The list the rows show. It is null until a build, load or expand supplies one, which is why
     * most handlers test it first. It may be replaced by the service's own instance when the two
     * are the same playlist.
     */
    private Playlist currentPlaylist;
    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected and onStop clear only the
     * bound flags, and only onDestroy nulls this reference.
     */
    private AudioService audioService;
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once, either in onServiceConnected or in refreshAdapter, and
     * the flag is then cleared. onCreate resets it to false.
     */
    private boolean resumePending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Remembers a spin request made while refreshItem was still null, so onCreateOptionsMenu can
     * start the spin once the menu exists. It is saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Decides whether the refresh menu entry is kept. It is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Last text passed to setTrackTitle. Several places compare it with the no_track string to
     * decide whether the title may be overwritten or blanked, and it survives recreation under
     * "StatusText".
     */
    private String statusText;

    private Toast toast = null;
    /**
     * Used for the main player icons and texts until applyToolbarColors replaces it.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators while inactive. applyToolbarColors derives it
     * from primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    private int swatchColor;

    /**
     * Volatile, so a write made on any thread is visible to the UI-thread read in
     * differsFromLastBadStream. It is carried across recreation in the saved state.
     */
    volatile String lastBadStreamUri;

    /**
     * -1 means not resolved yet. onCreate fills it from AppLabels, and the share paths use it for
     * the fallback text.
     */
    int defaultTitleRes = -1;

    /**
     * True from the moment bindService is called for playback until onStop unbinds. onStart checks
     * it together with serviceBound so a bind still in progress is not requested twice.
     */
    private boolean bindRequested = false;
    /**
     * Guards the cache bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;
    /**
     * True only between a completed playback connection and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    /**
     * Row to start playing, taken from the launching intent's "AutoPlayTrack" extra; -1 means
     * none. The first consumer clears it so the track starts only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Toggled on every blinker tick and decides whether the next tick shows or hides the
     * current-time view.
     */
    private boolean titleBlinkOn = false;
    /**
     * Pending set-as-sound request: 1 ringtone, 2 notification, 3 alarm, or -1 for none. The value
     * also serves as the permission request code that onRequestPermissionsResult switches on.
     */
    private int pendingRequestType = -1;
    /**
     * Row position belonging to pendingRequestType. Both fields are reset to -1 together whenever
     * a request finishes or is refused.
     */
    private int pendingTrackPosition = -1;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Created in the constructor, so it is tied to the thread that constructs the activity, the
     * main thread. Fetch callbacks post through it to touch dialogs.
     */
    private Handler handler;
    /**
     * Repeatedly runs the toggle below while playback is paused; resetTitleBlink stops it and
     * leaves the time visible.
     */
    private Blinker titleBlinker;

    /**
     * True while the track-info dialog (id 2) is showing. onPrepareDialog fills that dialog only
     * while this is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). Saved as a parcelable so
     * a fetch in progress can be resumed after recreation.
     */
    AudioItem pendingItem;

    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it and onPrepareDialog
     * restores it.
     */
    int trackInfoScrollY;
    /**
     * The running info or statistics fetch. It is cancelled when the progress dialog is cancelled
     * and in onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Root view of dialog 2, kept from onCreateDialog so onPrepareDialog and onSaveInstanceState
     * can reach its children.
     */
    private View trackInfoView;
    /**
     * These strings hold the sections shown in dialog 2. An empty or null value hides that
     * section's heading, rule and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Updates the seek bar and current time once a second while the service plays; see the
     * constructor.
     */
    private Runnable progressUpdater;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * At most one sync runs at a time, because syncCacheState cancels the previous task before
     * starting a new one.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheApi cacheHandle;
    /**
     * Set from the cache binder. The context-menu cache actions call it directly when it is set,
     * and otherwise send an intent to the service.
     */
    private AudioCacheService cacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These switches gate the context-menu entries and their handlers. All start as true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The connections, blinker and progress loop are built here, not in onCreate, so they exist
     * before any lifecycle callback can use them.
     */
    public Audio470993() {
        playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                LocalBinder localBinder = (LocalBinder) iBinder;
                audioService = (AudioService) localBinder.serviceRef.get();
                serviceBound = true;
                refreshPlayerUi();
                if (audioService != null
                        && isCurrentPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
                if (currentPlaylist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // The service has nothing to play yet, so it simply receives this screen's
                    // list.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                        audioService.setKeepNotification(false);
                    } else {
                        // Same playlist: the screen adopts the service's instance so both share
                        // one current index and state. If the service plays a different list, it
                        // is left alone.
                        if (currentPlaylist.isSame(servicePlaylist)) {
                            currentPlaylist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setKeepNotification(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Auto-play wins over a pending resume. Both flags are cleared here so
                    // refreshAdapter cannot start the track a second time.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        resumePending = false;
                    } else if (resumePending) {
                        playTrack(0);
                        resumePending = false;
                    }
                }
                // Icons are refreshed from the stored modes on every connect, even when there is
                // no current playlist.
                updateShuffleIcon(getPlaylistMode());
                updateRepeatIcon(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag drops; audioService keeps pointing at the old instance.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Order matters: the service must be stored before syncCacheState, which returns
                // at once while cacheService is null.
                cacheService = (AudioCacheService) ((LocalBinder)iBinder).serviceRef.get();
                cacheBound = true;

                cacheService.switchFile("audio_cache.dat");
                cacheService.requestLoad("Audio470993_cache.dat");
                syncCacheState();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                // cacheService itself is kept; only the flag and the handle are cleared.
                cacheHandle = null;
            }
        };

        handler = new Handler();

        titleBlinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                // Toggles the current-time view (not the title) between visible and invisible on
                // each tick, which gives the paused blink.
                if (currentTimeView == null) {
                    return;
                }
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        });

        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // Stops silently if the service is gone or onStop has cleared seekBar; the loop is
                // not rescheduled in either case.
                if (audioService == null) {
                    return;
                }
                if (seekBar == null) {
                    return;
                }
                int progress = audioService.getCurrentPosition();
                // -1 means the position is unknown: the text shows "0:00", and ProgressBar clamps
                // the -1 progress to its minimum.
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    String currentText = TimeFormat.format(progress);
                    setCurrentTime(currentText);
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                // Reposts itself only while playing, so pausing or stopping ends the loop;
                // refreshPlayerUi starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    /**
     * Reacts to AudioService broadcasts. Every broadcast is ignored unless this screen's list is
     * the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.STATE");
                intent.getIntExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
                // The state extra is an enum name. valueOf throws when the name is null or
                // unknown.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        // Playing and Preparing stop the blink; only Paused starts it.
                        resetTitleBlink();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast can arrive with it null
                        // and the view is looked up again.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetTitleBlink();
                        // A stop blanks a real title or an error message, but leaves the no_track
                        // text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows show per-track playback and cache state, so any state change redraws them
                // and starts a new cache sync.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                syncCacheState();
            } else if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in the same units as getCurrentPosition; a missing
                    // extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.dratezo.blackpinkfullsongsnew2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentText = TimeFormat.format(seekPosition);
                    setCurrentTime(currentText);
                }
            } else if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.NOW_PLAYING_TEXT");
                // Empty text falls back to no_track. Otherwise, if the service has stopped and the
                // title shows anything but no_track, the title is blanked instead: a stop followed
                // by the text "Song" shows "".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.dratezo.blackpinkfullsongsnew2019.broadcast.TRACK_CHANGED".equals(action)
                       && "com.dratezo.blackpinkfullsongsnew2019.broadcast.ERROR".equals(action)) {
                // A broadcast error without a message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // do nothing here
            } else if ("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.ERROR".equals(action)) {
                // do nothing here
            }
        }
    }

    /**
     * Handles replies from Audio470993_PlaylistManager: loaded, not loaded, expanded and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;
            PlaylistStatus status;

            if ("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it has none or already plays this one
                boolean equivalent = !(audioService == null
                                       || (audioService.getPlaylist() != null
                                           && !audioService.getPlaylist().isSame(currentPlaylist)));
                // The modes are read from preferences before the swap and copied onto the new
                // list, so the stored choices override whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Audio470993_PlaylistManager.getLoadedPlaylist();
                // With no loaded list, the old list stays and nothing else changes.
                if (playlist == null) {
                    return;
                }
                currentPlaylist = playlist;
                currentPlaylist.repeatMode = repeatMode;
                currentPlaylist.playlistMode = playlistMode;
                // The service is updated first, then rows and icons, and then the list is saved
                // back through the manager.
                syncServicePlaylist(currentPlaylist);

                refreshAdapter();
                updateShuffleIcon(getPlaylistMode());
                updateRepeatIcon(getRepeatMode());
                savePlaylist();

                // Even when syncServicePlaylist returned early, an equivalent service still
                // receives the new list directly.
                if (equivalent) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                }

                // Same panel refresh and paused-blink restart as in onServiceConnected.
                refreshPlayerUi();
                if (audioService != null
                        && isCurrentPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            } else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored list could be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch, except that no save is requested here, since
                // expandPlaylist already asked for saving after expansion, and the spin stops even
                // when no list came back.
                boolean equivalent = !(audioService == null
                                       || (audioService.getPlaylist() != null
                                           && !audioService.getPlaylist().isSame(currentPlaylist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                Playlist playlist = Audio470993_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playlistMode = playlistMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (equivalent) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpin();
            } else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusString = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws for an unknown name. Only an expansion error
                    // changes the UI, by stopping the spin.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;

                        default:
                            break;
                    }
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
     * Runs doInBackground off the UI thread, reading the activity's fields through activity, which
     * must be set before execute, as syncCacheState does. The Boolean result tells onPostExecute,
     * on the UI thread, whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio470993 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean checkCachedFile;
            boolean continueDownload;
            boolean changed = false;

            // Without a playlist or a bound cache service, nothing is checked and false is
            // returned.
            if (activity.currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run and apply to every row.
                checkCachedFile = CacheSettings.isVerifyEnabled();
                continueDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service present, besides the file checks, playing statuses are set or
                // cleared against the service's current track.
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.currentPlaylist.isSame(activity.audioService.getPlaylist());
                    // When another list is playing, items are compared against AudioItem.empty()
                    // instead of a real current item.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        // cancel(true) from syncCacheState or onStop ends the loop between items;
                        // work already done stays done.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean currentTrack = item.isSame(currentItem);
                        // Only URLs the cache already tracks get the file checks; an untracked
                        // current track can still receive a playing status below.
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                // A cached record keeps its flag only when verification is on and
                                // the file exists. With verification off, every cached flag is
                                // cleared.
                                if (!(checkCachedFile && activity.isCachedFilePresent(cacheItem.filename))) {
                                    activity.cacheService.setDownloadFlag(url, false);
                                    changed = true;
                                }
                            } else {
                                // A record that says DOWNLOADED but is not flagged is flagged when
                                // its file verifies, and otherwise reset to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkCachedFile && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setDownloadFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued rows are downloaded only when auto-download is on and the
                            // item is downloadable and not a live stream.
                            if (continueDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.mediaType.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !currentTrack)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged in any other state.
                        if (playingPlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.currentPlaylist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (!(checkCachedFile && activity.isCachedFilePresent(cacheItem.filename))) {
                                    activity.cacheService.setDownloadFlag(url, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (checkCachedFile && activity.isCachedFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setDownloadFlag(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean boxedResult = (Boolean)result;
            // A cancelled run never redraws, even if it changed records.
            if (isCancelled()) {
                return;
            }
            if (boxedResult.booleanValue()) {
                // The activity may have lost its views by the time the task finishes.
                if (activity.recyclerView == null) {
                    return;
                }
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) 
                    adapter.notifyDataSetChanged();
                
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code of the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackPosition != -1) { 
                    requestStorageAndSet(pendingRequestType, pendingTrackPosition);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player panel buttons by their view ids.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
        int id = view.getId();

            if (id == R.id.play) {
                // Play always hands this screen's list to the service and starts the list's
                // current index, or 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    // An explicit intent to the service's own class, carrying the service's action
                    // string.
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                                   this, audioService.getClass());
                    playIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX",
                                        (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the service moves; otherwise only the list's
                // own cursor moves and the rows redraw, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    Intent backIntent = new Intent(audioService.getPreviousAction(), null,
                                                   this, audioService.getClass());
                    startService(backIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) 
                        adapter.notifyDataSetChanged();
                    
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous; a manual advance is passed to the list as
                // AdvanceReason.MANUAL.
                if (isCurrentPlaylistPlaying()) {
                    Intent skipIntent = new Intent(audioService.getNextAction(), null,
                                                   this, audioService.getClass());
                    startService(skipIntent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes, judged by the stored mode rather than by the
                // list's own field.
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }



    /**
     * Row context-menu actions. The item id is the row position set in onCreateItemContextMenu,
     * and the group id picks the action. Every listed group returns true after its break, even
     * when its feature switch is off; only unknown groups reach super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();

        switch (groupId) {
            case 1:
                // Setting a sound needs write-settings access first and storage permission second;
                // the request type and position are carried through both steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(1, itemId);
                        return true;
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, itemId);
                        return true;
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, itemId);
                        return true;
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem item = currentPlaylist.getItem(itemId);
                        if (item != null) {
                            // Builds the text from the row's item; an empty result falls back to
                            // "listening to" plus the app label.
                            String info = describeTrack(item);
                            
                            if (info.length() == 0) {
                                info = getString(R.string.listening_to, AppLabels.getLabel(this, defaultTitleRes));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, info);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(itemId);
                    if (item != null) {
                        // Storing the item before showDialog(3) matters: onPrepareDialog for that
                        // id reads pendingItem to decide which fetch to start.
                        item.mediaType.isLiveStream();
                        pendingItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download and then play: the cache service receives a PendingIntent that starts
                // AudioService's play action for this row, with the playlist id, the manager's
                // action prefix, the title and a nested PendingIntent for reloading the saved
                // playlist.
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(itemId);
                    // Live streams and items that cannot be downloaded are consumed without any
                    // message.
                    if (item == null
                        || ! item.isDownloadable()
                        || item.mediaType.isLiveStream()) {
                        return true;
                    }

                    // Each PendingIntent gets a fresh request code from RequestCodes, so two
                    // downloads do not share or overwrite one PendingIntent.
                    int requestCode = RequestCodes.next();
                    Playlist playlist = currentPlaylist;
                    String title = item.title;

                    Intent downloadIntent = new Intent(
                        "com.dratezo.blackpinkfullsongsnew2019.audio.action.PLAY", null,
                        this, AudioService.class);
                    downloadIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX", itemId);
                    downloadIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        downloadIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_ID", playlist.id);
                    }
                    downloadIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio470993_PlaylistManager.getActionPrefix());
                    if (title != null && ! title.isEmpty()) {
                        downloadIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio470993_PlaylistManager.createLoadIntent(this, "Audio470993_playlist.json");
                    downloadIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, downloadIntent, 0);
                    if (autoplayIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound service is called directly. Otherwise an explicit DOWNLOAD intent
                    // carries the same URI, the autoplay flag and the PendingIntent.
                    if (cacheService != null) {
                        cacheService.startDownload(item.uri, false, true, autoplayIntent);
                    } else {
                        Intent cacheIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DOWNLOAD", null,
                                                         getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY_INTENT", autoplayIntent);
                        startService(cacheIntent);
                    }


                    eventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                break;

            case 12:
                // Download only: the same checks as group 11, but no autoplay PendingIntent.
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(itemId);
                    if (item == null
                        || ! item.isDownloadable()
                        || item.mediaType.isLiveStream()) {
                        return true;
                    }

                    if (cacheService != null) {
                        cacheService.download(item.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DOWNLOAD", null,
                                                         getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", item.uri);
                        cacheIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                    return true;
                }
                break;

            case 13:
                // Cancelling requires a bound cache service; otherwise the switch falls through to
                // the final true.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem item = currentPlaylist.getItem(itemId);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                // Both groups start the row through playTrack.
                playTrack(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && currentPlaylist != null) {
                    boolean modified = false;

                    // Pause only acts when the service is playing this playlist and the position
                    // is its current track. Otherwise the switch falls through to the default true.
                    if (currentPlaylist.isSame(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId)) {

                        modified = true;
                    }
                    if (modified) {
                        audioService.startPosition = 0;
                        audioService.setKeepNotification(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                        this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17:
                // Stop follows the same rule as pause: it is sent only for the service's current
                // track in this list.
                if (audioService != null && currentPlaylist != null) {
                    boolean modified = false;
                    if (currentPlaylist.isSame(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId)) {

                        modified = true;
                    }
                    if (modified) {
                        audioService.startPosition = 0;
                        audioService.setKeepNotification(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                        this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            case 18:
                // Rewind: for the current track the service seeks to 0 and the cache progress
                // resets. For any other row only the cache progress resets, and that needs a bound
                // cache service.
                if (audioService != null && currentPlaylist != null) {
                    boolean modified = false;

                    if (currentPlaylist.isSame(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId)) {

                        audioService.startPosition = 0;
                        audioService.setKeepNotification(false);
                        audioService.seekTo(0);
                        modified = true;

                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                        }

                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getUri(itemId), 0);
                        modified = true;
                    }
                    // The rows redraw only when something changed; an absent adapter still ends in
                    // the final true.
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached file, directly or through an explicit DELETE intent when the
                // cache service is not bound.
                if (currentPlaylist != null) {
                    AudioItem item = currentPlaylist.getItem(itemId);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(item.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DELETE", null,
                                                             getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Steps run in order: controls are inflated and wired, the list view is set up, saved
        // state is restored, the auto-play extra is read, the playlist source is chosen, and then
        // ads and colors are applied.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470993_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared on the inflated layout's root instead of assigning one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view is used without a null check, so the content layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppLabels.getLabelId(this);
        }

        boolean restoringTrackInfo;

        // recall UI state
        if (savedInstanceState != null) {
            // Restoring counts as true also when a fetch was pending, which changes the playlist
            // load below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once, before any service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Retrieve auto-play track supplied by another activity
        Intent parentIntent = getIntent();
        if (parentIntent != null) {
            autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
            parentIntent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;

        // Only when the manager is neither loading nor expanding is a new load or build started;
        // otherwise the screen waits for the running job's broadcast.
        if (!Audio470993_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio470993_track_types,
                                                       R.array.Audio470993_track_files);
            if (playlistExpandable) {
                // An expandable list gets the refresh entry, and its content arrives later through
                // PlaylistManagerReceiver.
                needRefreshAction = true;
                // Accept a playlist up to a day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built synchronously from the four resource arrays, with the
                // stored modes and the class name as its id, and shown at once.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Audio470993/playlist_900151_715513_470993";
                Playlist.PlaylistBuilder resourceBuilder = pb.addTracks(this,
                                      R.array.Audio470993_track_files,
                                      R.array.Audio470993_track_titles,
                                      R.array.Audio470993_track_descriptions,
                                      R.array.Audio470993_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                currentPlaylist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability, because a restored bundle already
            // carries it.
            if (savedInstanceState == null) {
                playlistExpandable =
                Playlist.isExpandable(this,
                                      R.array.Audio470993_track_types,
                                      R.array.Audio470993_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio470993_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ads
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display of the window service.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                              .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors use the toolbar theme's contrast color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it each time the dialog is
                // shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                           .setView(trackInfoView)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               // Both OK and cancel clear showingTrackInfo, so the dialog is not
                               // reopened after recreation.
                               @Override
                               public final void onClick(DialogInterface dialog, int whichButton) {
                                   showingTrackInfo = false;
                               }
                           })
                           .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public final void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           })
                           .create();

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // The listener only acts when a fetch exists. It cancels the fetch,
                        // forgets the item and removes the dialog so it is not restored.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Setup menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share entry is forced into the action bar with its own icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here, and a spin deferred by startRefreshSpin starts now that
        // the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch so its callback does not act on this finished activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result marks an item as handled here. The shuffle items leave it false, so super also
        // receives them.
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                {
                    result = true;
                    // This entry only ever shows the no-current-track toast.
                    String msg = getString(R.string.no_current_track);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.refresh:
                // The scroll position and track are saved before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.share: {
                String info = "";
                // Preference order: the service's now-playing text plus the URL when the item
                // shows it, then the list's current item, then the app label.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                        && title.length() > 0
                        && !title.equals(getString(R.string.no_track))) {
                        info = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (info.length() > 0) {
                            info += " ";
                        }
                        info += currentItem.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem currentItem = currentPlaylist.getCurrentItem();
                    info = describeTrack(currentItem);
                }
                if (info.length() == 0) {
                    info = getString(R.string.listening_to, AppLabels.getLabel(this, defaultTitleRes));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, info);
                startActivity(intent);
                result = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;

            default:
                break;
        }
        if (result) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track every time the screen leaves the foreground.
        savePlaybackState();
        configChanging = false;
        
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills each section of the info dialog. A section with empty text has its
                // heading, rule and text hidden, so only known details appear.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View rule = trackInfoView.findViewById(R.id.artist_line);
                    view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    view = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    view = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    view = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView)trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out; scrolling earlier could be clamped to the old height.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            }

            case 3: {
                // Dialog 3 doubles as the fetch trigger: preparing it starts the right task for
                // pendingItem.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        // Stream statistics are fetched only when the URL differs from
                        // lastBadStreamUri. Otherwise the dialog opens with empty statistics.
                        if (differsFromLastBadStream(item.uri)) {
                            pendingItem = item;

                            // The helper listener shows the statistics, and records a stream whose
                            // statistics failed, which differsFromLastBadStream then skips.
                            StreamInfoTask streamFetcher = new StreamInfoTask(new Audio470993_ResultListener(this, item));
                            trackInfoTask = streamFetcher;
                            streamFetcher.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StreamStats.empty());
                        return;
                    }
                    pendingItem = item;
                    OnTaskCompleted listener2 = new OnTaskCompleted() {
                        @Override
                        public final void onTaskCompleted(String title, String album, String artist, String year) {
                            // Missing fields become empty strings so their sections are hidden in
                            // dialog 2.
                            String artist2 = artist;
                            String album2 = album;
                            String year2 = year;
                            if (artist2 == null) {
                                artist2 = "";
                            }
                            if (album2 == null) {
                                album2 = "";
                            }
                            if (year2 == null) {
                                year2 = "";
                            }
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                final String artist3 = artist2;
                                final String album3 = album2;
                                final String year3 = year2;
                                // The result is applied through the handler, which swaps the
                                // progress dialog for the info dialog on the main thread.
                                handler.post(new Runnable() {
                                    public final void run() {
                                        removeDialog(3);
                                        showingTrackInfo = true;
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = album3;
                                        trackInfoArtist = artist3;
                                        trackInfoYear = year3;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetLoader = new AssetInfoTask(listener2);
                        trackInfoTask = assetLoader;
                        try {
                            // Asset files are opened relative to the playlist's folder: folder
                            // "music" and uri "a.mp3" open "music/a.mp3".
                            String fileName = item.uri;
                            String folder = currentPlaylist.folder;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The helper task also tells the user that there is no track info.
                                handler.post(new Audio470993_ToastTask(this));
                            }
                            return;
                        }
                    }
                    // Any other item is fetched by its URI.
                    MediaInfoTask infoFetcher = new MediaInfoTask(listener2);
                    trackInfoTask = infoFetcher;
                    infoFetcher.execute(new String[] { item.uri });
                    return;
                }
                if (handler != null) {
                    // Without an item, the progress dialog is removed in a posted step, after this
                    // prepare call has finished.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode.
        MenuItem itemGroup = menu.findItem(R.id.shuffle_mode);
        if (itemGroup != null) {
            SubMenu submenu = itemGroup.getSubMenu();
            if (submenu != null) {
                int itemId = getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                             ? R.id.shuffle_mode_off
                             : R.id.shuffle_mode_on;
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        itemGroup = menu.findItem(R.id.repeat_mode);
        if (itemGroup != null) {
            SubMenu submenu = itemGroup.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Defaults to the off entry, so an unexpected mode still checks one item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the request type from requestStorageAndSet. setAsSound runs only
        // when the first result is a grant.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, and also for codes
        // handled by super.
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable list is refreshed from the manager's stored
        // status: EXPANDED expands again, and SAVED loads a list up to a day old. Other statuses
        // do nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio470993_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save UI state
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is up; otherwise the restore reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read from preferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Register for audio notifications
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // bind service
            Intent startIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.audio.action.START",
                                            null, this, AudioService.class);
            startIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service serves the row menu's cache entries and the cache-sync task.
        if (!cacheBound) {
            bindService(new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.START", null,
                                   this, AudioCacheService.class),
                        cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered at most once per start; onStop unregisters it
        // and sets it back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.broadcast.STATE_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Register to receive set-file broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter setFilter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_SET");
            setFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.ERROR");
            setFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setFilter);
            }
        }
        
        // Register to receive playlist manager broadcasts
        if (playlistReceiver == null) {
            IntentFilter plmFilter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plmFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plmFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plmFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plmFilter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.broadcast.ERROR");
            plmFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, plmFilter);
            }
        }

        // Redraws the panel with whatever state is known before the service connects.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Keep playlist fresh
        if (playlistExpandable
            && ! Audio470993_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Deregister from audio notifications
        if (cacheTask != null) {
            // A running sync is cancelled before the cache service goes away.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so setTrackTitle and refreshPlayerUi look the views up again after the next
        // start.
        titleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no swatch was supplied. The panel keeps its background and only the foreground
        // colors are applied.
        if (backgroundColor != -1) {
            swatchColor = backgroundColor;
            LinearLayout playerPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (playerPanel != null) {
                playerPanel.setBackgroundColor(swatchColor);
            }
        }

        // The foreground color goes through applyToolbarColors, where -1 again selects the theme's
        // contrast color.
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470993_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.check(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
        
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. Example: title "T", album "A", artist "B", year "Y" gives "T (A, B,
     * Y)", followed by a space and the URL when there is one. Without a title the URL alone is
     * used, and without either the text is empty. A text that is not empty is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.stationName;
                String artist = item.artistName;
                String year = item.songName;
                boolean hasAlbum = (album != null
                                    && album.length() > 0);
                boolean hasArtist = (artist != null
                                     && artist.length() > 0);
                boolean hasYear = (year != null
                                   && year.length() > 0);
                // Only the present parts are joined: title "T" with album "A" and year "Y" but no
                // artist gives "T (A, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist) {
                            details += ", " + artist;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.showsUri()) {
                    // Items that show their URI append it after a space, so "T" and "u" give "T
                    // u".
                    info = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    info = title;
                }
            } else {
                // Without a title, the URL alone becomes the text; with neither, the text stays
                // empty and no listening_to wrapping is applied.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    info = item.uri;
                }
            }
        }
        return info.length() > 0 ? getString(R.string.listening_to, info) : info;
    }

    private void requestWriteSettingsPermission(final int requestType, final int position) {
        // The request is stored first, so onActivityResult can resume it when the settings screen
        // returns.
        pendingRequestType = requestType;
        pendingTrackPosition = position;

        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // showConfirmDialog passes this listener to both buttons, so the button index
                // decides the action. OK opens this package's write-settings page with request
                // code 50.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dratezo.blackpinkfullsongsnew2019"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelActionListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackPosition = -1;
            }
        };
        final int message = R.string.write_settings_permission_request;

        showConfirmDialog(getString(message), actionListener, cancelActionListener);
    }

    private void requestStorageAndSet(final int requestType, final int position) {
        // The pending fields are set first because the permission path finishes later, in
        // onRequestPermissionsResult.
        pendingRequestType = requestType;
        pendingTrackPosition = position;

        DialogInterface.OnClickListener actionListener = null;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            boolean showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // If the user refused before, an explanation dialog asks first, and its OK button
            // makes the actual permission request with the stored type.
            if (showPermissionRationale) {
                actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio470993.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelActionListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                };

                int message = R.string.file_save_permission_request;
                showConfirmDialog(getString(message), actionListener, cancelActionListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                requestType);
            }
        } else {
            // With the permission already granted, the sound is set at once and the pending
            // request is cleared.
            switch (requestType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    private void setAsSound(final int position, final int soundType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and phone radio present for ringtones. Each failure shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(position) ? currentPlaylist.getItem(position) : null;
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        int messageId = R.string.unable_to_set_live_stream;
                        Toast.makeText(this, getString(messageId, getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG).show();
                    } else if (! hasPhoneRadio() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent setAsSoundIntent = new Intent(this, SetRingtoneService.class);
                        setAsSoundIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.AUDIO_ITEM", item);
                        setAsSoundIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.AUDIO_FOLDER",
                                                  currentPlaylist.folder);
                        setAsSoundIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_TYPE",
                                                  soundType);
                        startService(setAsSoundIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            int messageId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(this, getString(messageId, getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int soundType) {
        int nameId;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found yet, so a later refresh can
        // still compare against it.
        statusText = title;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private SharedPreferences getAudioPrefs() {
        // The modes live in this named private file, apart from the activity-private preferences
        // used by savePlaybackState.
        return getSharedPreferences("com.dratezo.blackpinkfullsongsnew2019.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The stored name wins, and OFF is the default when nothing is stored. valueOf throws
            // for a stored name that is no RepeatMode constant.
            String mode = prefs.getString("REPEAT_MODE",
                                          Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        // The playlist, then the service, then OFF are consulted only while repeatMode is still
        // null.
        if (repeatMode == null) {
            repeatMode = (currentPlaylist != null
                          ? currentPlaylist.repeatMode
                          : (audioService != null
                             ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
        }
        return repeatMode;
    }

    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
            String shuffle = prefs.getString("PLAYLIST_MODE",
                                             Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(shuffle);
        }
        if (shuffleMode == null) {
            shuffleMode = (currentPlaylist != null
                           ? currentPlaylist.playlistMode
                           : (audioService != null
                              ? audioService.getPlaylistMode() : Playlist.PlaylistMode.SEQUENTIAL));
        }
        return shuffleMode;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as having a radio, so only a PHONE_TYPE_NONE answer
        // blocks setting ringtones.
        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isCachedFilePresent(String fileName) {
        // False for a null or empty name or an unbound cache service; otherwise it checks whether
        // the file at the service's cache path exists.
        return cacheService != null
               && fileName != null
               && fileName.length() > 0
               && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.validate();
            // The index is re-derived only when the service's list no longer matches the shown
            // list. A service playing another playlist is left untouched.
            if (!servicePlaylist.matches(currentPlaylist)) {
                if (!servicePlaylist.isSame(playlist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service playlist's own index is trusted only when it still points at the
                // service's current item. Otherwise the item is searched by identity first, then
                // by URL. Example: the current track moved from index 3 to 5 after a reload, so
                // indexOf gives 5.
                if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOf(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 or one out of range leaves the playlist's own index as it is.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The service's playback state is copied onto the list so savePlaybackState can store
            // it.
            playlist.playerState = audioService.getPlaybackState();
        }
        // Every hand-over to the service in this class also resets startPosition to 0.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
    }

    private void loadPlaylist(long timeoutMsecs) {
        // The manager gets the file name and the maximum accepted age; the receiver's
        // PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches handle the replies.
        Intent load = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.action.LOAD", null,
                                 this, Audio470993_PlaylistManager.class);
        load.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", "Audio470993_playlist.json");
        load.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMsecs);
        startService(load);
    }

    private void savePlaylist() {
        Intent save = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.action.SAVE", null,
                                 this, Audio470993_PlaylistManager.class);
        save.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", "Audio470993_playlist.json");
        // The list to save is handed over through setLoadedPlaylist before the service starts.
        Audio470993_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(save);
    }

    private void expandPlaylist() {
        Intent expand = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio470993_PlaylistManager.class);
        // Seeds the manager with an empty list that carries the name, source, stored modes and id,
        // and passes the resource array ids from which the tracks are built.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Audio470993/playlist_900151_715513_470993";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.playlistMode = getPlaylistMode();
        pb.repeatMode = getRepeatMode();
        pb.id = getClass().getName();
        Audio470993_PlaylistManager.setLoadedPlaylist(pb.build());
        expand.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470993_track_files);
        expand.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470993_track_titles);
        expand.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470993_track_descriptions);
        expand.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470993_track_types);
        expand.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", "Audio470993_playlist.json");
        // Asks the manager to save after expanding, which is why the expanded branch of the
        // receiver does not save.
        expand.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshSpin();
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    void startRefreshSpin() {
        // Without the menu item, the spin is only recorded and onCreateOptionsMenu starts it
        // later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    private void refreshPlayerUi() {
        // The seek bar is looked up again on every call because onStop clears it. Without it
        // nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // With no service, or with the service playing another list, the panel resets to disabled,
        // zero times, the no_track title and the play button.
        if (audioService == null) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        if (!isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
            // The seek bar's range is the track duration, so progress values are positions in the
            // same units.
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when it is unset or shows no_track, so an error message
            // or a blanked title stays.
            if (titleView == null || statusText == null
                || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String currentText;
            int pos = audioService.getCurrentPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                currentText = TimeFormat.format(pos);
            } else {
                seekBar.setProgress(0);
                currentText = "0:00";
            }
            setCurrentTime(currentText);

            String totalText;
            int duration = audioService.getDuration();
            // -1 means the duration is unknown and shows as "0:00".
            if (duration != -1) {
                totalText = TimeFormat.format(duration);
            } else {
                totalText = "0:00";
            }
            setTotalTime(totalText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Only user drags act, and only for this list; programmatic setProgress calls do not seek.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (!fromUser || audioService == null) {
                        return;
                    }
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar arg0) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar arg0) {
                }
        });
        updatePlayButtons(audioService.isPlaying());
    }

    void resetTitleBlink() {
        // Needs both the blinker and the view, and ends with the time visible.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // Stores the first fully visible row, or 0 when none is, for refreshAdapter to scroll back
        // to.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (currentPlaylist != null) {
                    // The player state is stored by name together with the list's current index;
                    // commit writes synchronously.
                    editor.putString("playerState",
                                     currentPlaylist.playerState.name());
                    editor.putInt("currentTrack",
                                  currentPlaylist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // The service's playlist and the shown list must be the same playlist by isSame; instance
        // identity is not required.
        return (audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSame(audioService.getPlaylist()));
    }

    /**
     * Reconciles the rows' cache records with the cache service and the player in the background,
     * as the service, the list or the playback state arrive; onStop cancels a run.
     */
    private void syncCacheState() {
        if (cacheService == null) {
            return;
        }
        // The previous run is cancelled first, so its result is never applied.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
            // The adapter is created once and later only receives the new list.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                                                            R.layout.audio_list_row_audio470993));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
        syncCacheState();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                // Scrolls back to the row saved by savePlaybackState, or to 0 when none is stored.
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (currentPlaylist == null || audioService == null) {
            return;
        }
        // Auto-play starts only when the service is stopped, or is paused on a different playlist.
        // The request is cleared either way so it runs at most once.
        if (autoPlayTrack >= 0) {
            boolean isActiveService = currentPlaylist.isSame(audioService.getPlaylist());

            if (audioService.isStopped()
                || (audioService.isPaused() && ! isActiveService)) {
                playTrack(autoPlayTrack);
            }

            // Turn off auto-play here
            autoPlayTrack = -1;

        } else if (resumePending) {
            // A resume uses the same start rule as auto-play, but always begins at track 0.
            boolean isActiveService = currentPlaylist.isSame(audioService.getPlaylist());

            if (audioService.isStopped()
                || (audioService.isPaused() && ! isActiveService)) {
                playTrack(0);
            }
        } else {
            return;
        }
        resumePending = false;
    }

    private void playTrack(int i) {
        if (currentPlaylist != null) {
            // The index is set before the lookup, so playback starts from the chosen row even when
            // the service holds another list.
            currentPlaylist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(i) : null);
        // Nothing plays without an adapter item or a service reference.
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        audioService.setKeepNotification(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null,
                                        this, audioService.getClass());

        startIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX", i);
        startService(startIntent);
        // Cleared so the next title update looks the view up again.
        titleView = null;
        // After onStop the connection flag is down, so the same intent is also used to bind again;
        // otherwise the panel is redrawn at once.
        if (!serviceBound) {
            bindRequested = true;
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlayerUi();
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button shows only when playing and the service plays this list; in every other
        // case play shows.
        boolean isPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyToolbarColors(int primary) {
        // -1 takes the contrast color of the toolbar theme. Without a theme attribute primaryColor
        // keeps its previous value.
        if (primary == -1) {
            int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primary = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, theme));
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }
        // The secondary color starts equal to primaryColor and is muted against the theme color
        // when a theme exists.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeColor(this, theme),
                            primaryColor);
        }

        ImageView buttonView;
        buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle;
        trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMsg) {
        boolean shuffle = false;

        // Choosing shuffle reshuffles the shown list each time.
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list always takes the mode, but it is reshuffled only when its order
        // differs from the shown list's order, or when there is no shown list.
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (currentPlaylist != null) {
                    if (! servicePlaylist.hasSameOrder(currentPlaylist)) {
                        shuffle = true;
                    }
                } else {
                    shuffle = true;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored so getPlaylistMode returns it from now on.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        // Shuffle uses the primary color and any other mode the muted secondary color.
        int activeColor = secondaryColor;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                activeColor = secondaryColor;
                break;
            case SHUFFLE:
                activeColor = primaryColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
        }
        button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The service, the shown list, the icon and the preferences all receive the new mode.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button == null) {
            return;
        }
        int resourceId;
        int activeColor = secondaryColor;
        // The active repeat modes take the primary color, and OFF keeps the secondary color.
        switch (mode) {
            case ALL_TRACKS:
                resourceId = R.drawable.ic_repeat_black_24dp;
                button.setImageDrawable(getResources().getDrawable(resourceId));
                button.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                activeColor = primaryColor;
                break;
            case ONE_TRACK:
                resourceId = R.drawable.ic_repeat_one_black_24dp;
                button.setImageDrawable(getResources().getDrawable(resourceId));
                activeColor = primaryColor;
                break;
            case OFF:
            default:
                resourceId = R.drawable.ic_repeat_black_24dp;
                button.setImageDrawable(getResources().getDrawable(resourceId));
                break;
        }
        button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }


    /**
     * False for a null URL. Otherwise true when the URL differs from lastBadStreamUri.
     */
    private boolean differsFromLastBadStream(String url) {
        if (url != null) {
            return ! url.equals(lastBadStreamUri);
        }
        return false;
    }

    void showTrackInfo(final AudioItem item, final StreamStats stats) {
        // Cleared before posting, so the fetch counts as finished even when no handler exists.
        trackInfoTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public final void run() {
                removeDialog(3);
                String trackInfo = "";
                // Only real statistics add the stream title and the listener and bitrate lines. A
                // non-zero serverStatus reads as online.
                if (stats != null && stats != StreamStats.empty()) {
                    String newLine = System.getProperty("line.separator");
                    // A non-empty song title is appended after a blank line: title "Radio" and
                    // song "Song" give "Radio", an empty line, then "Song".
                    trackInfoTitle = (stats.getSongTitle().length() > 0
                                      ? item.title + newLine + newLine + stats.getSongTitle()
                                      : item.title);
                    trackInfo = getString(stats.serverStatus != 0
                                          ? R.string.metadata_status_online
                                          : R.string.metadata_status_offline) +
                                newLine +
                                getString(R.string.metadata_current_listeners,
                                            stats.currentListeners, stats.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                } else {
                    trackInfoTitle = item.title;
                }
                // Stream info fills only the statistics section; the artist, album and year
                // sections are emptied and thus hidden.
                trackInfoShoutcast = trackInfo;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                differsFromLastBadStream(item.uri);
            }
        });
    }

    private void showToast(String info) {
        if (info != null && info.length() > 0) {
            // A single toast is reused, so quick mode changes replace its text instead of queueing
            // new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(info);
                toast.show();
            }
        }
    }

    // Builds the context menu for a track
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions produce no entries. Each entry's item id is the position and its group
        // id is the action number matched in onContextItemSelected.
        if (currentPlaylist == null) {
            return;
        }
        if (! currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, which setAsSound checks again.
        boolean setRingtoneAvailable = (ringtoneEnabled && hasPhoneRadio());
        if (setRingtoneAvailable) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, and any other index starts that track.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    private void showConfirmDialog(String message, 
                                   DialogInterface.OnClickListener actionListener,
                                   DialogInterface.OnCancelListener cancelActionListener) {
        // The same listener serves OK and cancel, and cancelActionListener handles dismissal
        // without a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, actionListener);
        builder.setNegativeButton(android.R.string.cancel, actionListener);
        builder.setOnCancelListener(cancelActionListener);
        builder.create().show();
    }

}
