/*
 * Shows a playlist of audio tracks as a scrolling list, with play, pause, previous and next
 * buttons, shuffle and repeat toggles and a seek bar. Playback and downloads run in AudioService
 * and AudioCacheService; the activity binds to both in onStart and talks to them through direct
 * calls and started intents. It gets state changes back through local broadcasts from the player,
 * the ringtone service and Audio470912_PlaylistManager. A playlist that needs no expansion is
 * built directly from resource arrays. An expandable one is loaded or expanded by the manager, and
 * the receiver adopts the result, merges it into the player and redraws the list. Setting a track
 * as a ringtone, notification or alarm passes through a system-settings grant and then a storage
 * permission, with pendingType and pendingTrack carrying the choice between those steps.
 */
package com.dratezo.blackpinkfullsongsnew2019;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
 * Serves as the click listener for every transport button and as the row-click and context-menu
 * listener for PlaylistAdapter. The adapter reports a row by its index in the playlist, which the
 * code here calls the track.
 */
public class Audio470912 extends AndromoActivity implements
                                                                     View.OnClickListener,
                                                                     PlaylistAdapter.ItemClickListener,
                                                                     PlaylistAdapter.ContextMenuListener {

  private static boolean defaultEnabled = true;

  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it about
   * this activity with the "material" argument.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  /**
   * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. DIALOG_GET_TRACK_INFO is
   * a spinner shown while a task reads metadata. When the task finishes, that dialog is removed
   * and DIALOG_TRACK_INFO is shown with the results.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GET_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult checks for it to resume a
   * pending ringtone, notification or alarm choice.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * File name that the playlist manager uses for LOAD, SAVE and EXPAND, and that goes into the
   * reload intent attached to download-then-play requests.
   */
  private static final String PLAYLIST_FILENAME = "Audio470912_playlist.json";

  private int toolbarColor;
  /**
   * -1 means the label has not been looked up yet; onCreate fills it from AppLabels, and it feeds
   * the fallback share text.
   */
  int labelId = -1;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  /**
   * The activity's playlist. It may be replaced by the player's own instance when the two are the
   * same list, or by the manager's freshly loaded playlist. Nearly every action checks it for null
   * first.
   */
  private Playlist playlist;

  /**
   * The last text given to setTrackTitle. It is saved across rotation and compared with the
   * no_track string to tell a real title from the placeholder.
   */
  private String statusText;

  /**
   * Set by the connection callbacks from the binder's service reference. They stay null until the
   * first connection, and onServiceDisconnected does not clear audioService.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  /**
   * Each receiver is non-null only while it is registered. onStart creates and registers any that
   * are null, and onStop unregisters and nulls them.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;

  private AudioCacheApi audioCacheApi;

  private LocalBroadcastManager broadcastManager;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Set when the activity hands over a non-configuration instance, cleared again in every onPause.
   */
  private boolean configRetained;

  /**
   * The chosen action is 1 for ringtone, 2 for notification and 3 for alarm, the same numbers as
   * the context-menu groups. -1 means nothing is pending. The pair survives the trip to the
   * settings screen and the permission prompt, and every outcome resets both to -1.
   */
  private int pendingType = -1;
  private int pendingTrack = -1;

  /**
   * Refreshed from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * At most one reconciliation pass is tracked at a time. updateCacheState cancels the previous
   * task before starting another, and onStop cancels it.
   */
  private CacheUpdateTask cacheUpdateTask;

  private Toast toast = null;

  /**
   * Defaults used until applyColors derives theme colours. onColor marks an active control,
   * offColor an inactive shuffle or repeat toggle.
   */
  private int onColor = 0xDFFFFFFF;
  private int offColor = 0xDFFFFFFF;

  /**
   * serviceBound turns true only inside onServiceConnected. serviceBinding turns true as soon as
   * bindService is called and stays true until onStop. This keeps onStart from binding twice and
   * tells onStop whether to unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean cacheBound = false;

  /**
   * Feature switches. The first four decide which context-menu entries are added; shareMenuEnabled
   * keeps or removes the toolbar share item.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  // Toggled by the blinker to show or hide the current time.
  private boolean blinkVisible = false;

  // Shown when no position is known.
  private final static String ZERO_TIME_DISPLAY = "0:00";

  // Posts dialog updates to the UI thread.
  private final Handler handler = new Handler();

  /**
   * True when the track resource arrays must be expanded through the playlist manager. When false,
   * onCreate builds the playlist directly from the arrays.
   */
  private boolean playlistExpandable;
  /**
   * autoPlayPending asks for track 0 once the player and playlist are both ready. autoPlayTrack
   * holds a specific index from the launching intent, with -1 meaning none. Whichever path starts
   * playback consumes them.
   */
  private boolean autoPlayPending;
  private int autoPlayTrack = -1;

  /**
   * Current screen rotation, taken in onCreate from the default display; stays -1 if no display is
   * returned.
   */
  private int displayRotation = -1;

  /**
   * refreshItem is the toolbar refresh entry, or null when the menu lacks it. refreshSpinning
   * records that the spinner was requested before the menu existed. refreshNeeded decides whether
   * the entry is kept when the menu is built.
   */
  private MenuItem refreshItem;
  private boolean refreshSpinning;
  private boolean refreshNeeded;

  // Handle getting track info in an asynchronous task.
  AudioItem pendingItem;

  // Handle getting track info in an asynchronous task.
  TrackInfoTask trackInfoTask;

  // Show track info.
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog's scroll view. It is saved in onSaveInstanceState and
   * reapplied after the description is laid out.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while the info dialog is meant to be visible; cleared by OK or cancel. It is saved across
   * rotation and also sets the load age in onCreate.
   */
  boolean showingTrackInfo;

  // Compared against a stream's URL before fetching its info.
  volatile String lastBadStreamUri;

  /**
   * Called once binding to AudioService succeeds. Besides storing the service, it reconciles the
   * playlists, starts any queued auto-play and refreshes the shuffle and repeat icons.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // The binder only carries a reference to the service. The checks for a null audioService
      // below cover the case where that reference yields nothing.
      LocalBinder binder = (LocalBinder)service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Ask for updates on current status.
      updatePlayerStatus();

      // Blink the current time while paused.
      if (audioService != null && isPlaylistLoaded()) {
        // Playback was already paused before this activity connected, so the blink is started here
        // to match what a Paused broadcast would have done.
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          startBlink();
        }
      }

      // If the player has no tracks, it is given this playlist. If it holds the same list, the
      // activity adopts the player's instance so both share one cursor and state, and the adapter
      // is pointed at it. A different playlist in the player is left alone.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setKeepNotification(false);
        } else if (playlist.isSame(servicePlaylist)) {
          // Replacing the field instead of copying into it means later index changes made by
          // either side are seen by the other.
          playlist = servicePlaylist;
          audioService.startPosition = 0;
          audioService.setKeepNotification(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A specific track from the launching intent wins over the generic pending flag, which
        // plays track 0. Both are consumed so a later reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          preparePlayer(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else {
          if (autoPlayPending) {
            preparePlayer(0);
            autoPlayPending = false;
          }
        }
      }

      // The icons follow the stored preferences, not the player's playlist, so they stay right
      // even when the player holds a different list.
      Playlist.PlaylistMode playlistMode = currentPlaylistMode();
      updatePlaylistModeIcon(playlistMode);

      Playlist.RepeatMode repeatMode = currentRepeatMode();
      updateRepeatIcon(repeatMode);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared. audioService keeps its last reference, and onStop still unbinds
      // because serviceBinding is unchanged.
      serviceBound = false;
    }
  };

  /**
   * Connection to the download and cache service. Once connected it points the service at its data
   * files and starts a pass that reconciles each row's cache state.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      LocalBinder binder = (LocalBinder)service;
      audioCacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // The service is switched to the shared data file first, then asked to load this activity's
      // own cache file. updateCacheState runs only after both calls are made.
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.requestLoad("Audio470912_cache.dat");
      updateCacheState();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      // audioCacheApi is cleared here, but audioCacheService keeps its last reference; the flag is
      // what onStart checks before binding again.
      audioCacheApi = null;
    }
  };

  // Blinks the current time while paused.
  private Blinker timeBlinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      // Each run flips the flag, so runs alternate between shown and hidden. Nothing happens until
      // setTimeCurrent or a broadcast has looked up and cached the view.
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // For updating progress of streaming audio.
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      // Both guards also end the one-second loop. onStop nulls seekBar, so a pending run stops
      // there instead of touching a view that is gone.
      if (audioService == null) {
        return;
      }
      if (seekBar == null) {
        return;
      }
      int progressValue = audioService.getCurrentPosition();
      // -1 from the player means no position is known. The seek bar still gets -1, which the bar
      // clamps to its minimum, and the label falls back to 0:00.
      if (progressValue != -1) {
        seekBar.setProgress(progressValue);
        setTimeCurrent(TimeFormat.format(progressValue));
      } else {
        seekBar.setProgress(progressValue);
        setTimeCurrent(ZERO_TIME_DISPLAY);
      }
      // The runnable reposts itself only while playing, so a pause or stop ends the loop.
      // updatePlayerStatus posts it again when playback resumes.
      if (audioService.isPlaying()) {
        // Update again one second from now.
        seekBar.postDelayed(progressRunnable, 1000L);
      }
    }
  };

  // Builds the share text for an item.
  private String listeningText(AudioItem item) {
    // Builds "title (station, artist, song)" using only the parts that are non-empty, then adds
    // the uri when the item wants it shown. With title "A", no station, artist "B" and song "C",
    // the result is "A (B, C)".
    String shareText = "";
    if (item != null) {
      final String title = item.title;
      if (title != null && title.length() > 0) {
        shareText = title;
        String stationName = item.stationName;
        String artistName = item.artistName;
        String songName = item.songName;
        boolean hasStationName = stationName != null && stationName.length() > 0;
        boolean hasArtistName = artistName != null && artistName.length() > 0;
        boolean hasSongName = songName != null && songName.length() > 0;
        // The brackets appear only if at least one part exists. Station comes first, and each
        // later part is joined with a comma.
        if (hasStationName || hasArtistName || hasSongName) {
          shareText += " (";
          if (hasStationName) {
            shareText += stationName;
            if (hasArtistName) {
              shareText += ", " + artistName;
            }
            if (hasSongName) {
              shareText += ", " + songName;
            }
          } else if (hasArtistName) {
            shareText += artistName;
            if (hasSongName) {
              shareText += ", " + songName;
            }
          } else if (hasSongName) {
            shareText += songName;
          }
          shareText += ")";
        }
        // A space separates the uri from the text before it. Here shareText already holds the
        // non-empty title, so the length check always passes.
        if (item.showsUri()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }
          shareText += item.uri;
        }
      } else {
        // With no title, the uri alone becomes the text. With neither, the text stays empty and
        // the caller substitutes the app label.
        final String url = item.uri;
        if (url != null && url.length() > 0) {
          shareText = item.uri;
        }
      }
    }
    // Without a title or address the text is empty, and callers share the app label instead.
    return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : shareText;
  }

  // Fills the track info fields from the item and, for streams, the server statistics.
  private void fillTrackInfo(AudioItem item, StreamStats stats) {
    // Stream statistics apply only when stats is a real object rather than the empty marker; the
    // check compares references. Otherwise the dialog shows just the title and description.
    String shoutcastText;
    // With statistics, the title becomes the item title, a blank line, then the song currently on
    // air. If the server reports no song, the item title is used alone.
    if (stats != null && stats != StreamStats.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = stats.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + stats.getSongTitle()
          : item.title;
      // Builds five lines: status, current and unique listeners, peak listeners, maximum listeners
      // and bitrate. Status reads online when serverStatus is non-zero and offline when it is
      // zero.
      shoutcastText = new StringBuilder()
          .append(getString(stats.serverStatus != 0
              ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(stats.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(stats.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(stats.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }
    trackInfoShoutcast = shoutcastText;
    // Streams have no tag data, so artist, album and year are blanked. Otherwise onPrepareDialog
    // would show values left over from a previous file.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Clears the task and pending item right away so cancelling the spinner afterwards does nothing.
   * The dialog swap is posted to the handler, because completion listeners and the asset error
   * path call this method.
   */
  private void showTrackInfo(final AudioItem item, final StreamStats stats) {
    trackInfoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);
          fillTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          differsFromLastBadStream(item.uri);
        }
      });
    }
  }

  @Override
  public final void onItemClick(int track) {
    // Negative indices, such as a row reporting no position, are ignored.
    if (track < 0) {
      return;
    }

    preparePlayer(track);

    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The menu group id names the action: 6 is info, 1 ringtone, 2 notification, 3 alarm, 4 share.
   * The item id carries the row index, and onContextItemSelected reads both back. An invalid index
   * shows no entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int track) {
    if (playlist == null || !playlist.isValidIndex(track)) {
      return;
    }

    AudioItem item = playlist.getItem(track);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, track, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry is offered only on devices that report a phone radio; hasPhone treats a
    // missing telephony manager as having one.
    if (ringtoneEnabled && hasPhone()) {
      menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, track, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio470912_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Names of the classes counted as this activity's parents, read from a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    Resources res = getResources();
    return res.getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.check(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // The settings screen's result code is not used. The grant is checked again directly, and if
    // it is missing the pending choice is dropped. If it was granted, the flow moves on to the
    // storage-permission step with the saved type and track.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (!canWriteSettings()) {
        pendingType = -1;
        pendingTrack = -1;
      } else if (pendingType != -1 && pendingTrack != -1) {
        setAsWithPermission(pendingType, pendingTrack);
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      // Hands the activity's playlist to the player before starting it, so Play always plays this
      // list. Playback resumes at the playlist's current index, or 0 if there is no playlist.
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        // The intent is addressed to the service's runtime class and carries its play action, so
        // the running service handles it rather than a new binding.
        Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
        startService(svcIntent);
        eventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(svcIntent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(svcIntent);
      }
    } else if (id == R.id.prev) {
      // When the player holds this list, the player moves to the previous track. Otherwise only
      // the local cursor moves and the rows are redrawn, with nothing played. The next button
      // follows the same pattern below.
      if (isPlaylistLoaded()) {
        Intent svcIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(svcIntent);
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
      if (isPlaylistLoaded()) {
        Intent svcIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(svcIntent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      Playlist.PlaylistMode playlistMode = currentPlaylistMode();
      if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Cycles through the repeat modes: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and
      // ALL_TRACKS becomes OFF. Each step shows its own toast, and an unknown mode leaves
      // everything unchanged.
      Playlist.RepeatMode repeatMode = currentRepeatMode();
      String message = null;
      switch (repeatMode) {
        case OFF:
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          message = getString(R.string.repeating_current_song);
          break;
        case ONE_TRACK:
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          message = getString(R.string.repeating_all_songs);
          break;
        case ALL_TRACKS:
          repeatMode = Playlist.RepeatMode.OFF;
          message = getString(R.string.repeat_is_off);
          break;
        default:
          return;
      }
      setRepeatMode(repeatMode, message);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    Intent shareIntent;
    // The item id is the row index stored by menu.add, or -1 for entries this activity did not
    // add, which go straight to the superclass.
    int track = item.getItemId();
    if (track == -1) {
      return super.onContextItemSelected(item);
    }
    AudioItem audioItem;
    int itemGroupId = item.getGroupId();
    // Info only records the item and shows the spinner. onPrepareDialog runs for that dialog and
    // picks and starts the right metadata task.
    if (itemGroupId == 6) {
      if (playlist != null) {
        audioItem = playlist.getItem(track);
        if (audioItem != null) {
          audioItem.mediaType.isLiveStream();
          pendingItem = audioItem;
          showDialog(DIALOG_GET_TRACK_INFO);
        }
      }
      return true;
    }
    // Groups 1 to 3 each need the system write-settings grant first. Without it a confirmation
    // dialog leads to the settings screen, and the choice is kept in pendingType and pendingTrack.
    switch (itemGroupId) {
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(1, track);
          } else {
            requestSettingsWithPermission(1, track);
          }
          return true;
        }
        break;
      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(2, track);
          } else {
            requestSettingsWithPermission(2, track);
          }
          return true;
        }
        break;
      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            setAsWithPermission(3, track);
          } else {
            requestSettingsWithPermission(3, track);
          }
          return true;
        }
        break;
      // Shares the item's listening text through ACTION_SEND as plain text, falling back to the
      // app label when the item has neither title nor uri.
      case 4:
        if (shareEnabled) {
          if (playlist != null) {
            audioItem = playlist.getItem(track);
            if (audioItem != null) {
              String shareText = listeningText(audioItem);
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
              shareIntent = null;
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            shareIntent = null;
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
            return true;
          }
        }
        break;
      // Download then play. This builds a play intent for AudioService carrying the track,
      // playlist id, manager prefix and optional title. It also carries a PendingIntent that
      // reloads the saved playlist file. Once the download finishes, the cache service fires the
      // wrapped play intent.
      case 11:
        if (playlist != null) {
          audioItem = playlist.getItem(track);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
            // Each PendingIntent gets its own value from RequestCodes.next(). Two PendingIntents
            // with the same code and equal intents would be treated as one and share extras.
            final int requestCode = RequestCodes.next();
            Playlist p = playlist;
            final String url = audioItem.uri;
            final String title = audioItem.title;
            // Intent that starts playback once the download is done.
            Intent svcIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.audio.action.PLAY", null, this, AudioService.class);
            svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX", track);
            svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
            if (p != null) {
              svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_ID", p.id);
            }
            svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_MANAGER_PREFIX",
                Audio470912_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TITLE", title);
            }
            Intent pendingLoadIntent = Audio470912_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
            svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), pendingLoadIntent, 0));
            // The play request is wrapped with flag 0 and passed on. Live streams and
            // non-downloadable items were already excluded above.
            PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, svcIntent, 0);
            if (pendingPlayIntent != null) {
              // When the cache service is bound it is called directly. Otherwise the service is
              // started with a DOWNLOAD intent carrying the uri, the autoplay flag and the play
              // PendingIntent, so the request still reaches it.
              if (audioCacheService != null) {
                audioCacheService.startDownload(url, false, true, pendingPlayIntent);
              } else {
                // Get connected to the audio cache service.
                svcIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", url);
                svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY", true);
                svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(svcIntent);
              }
            } else {
              Toast
                  .makeText(this,
                      R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                  .show();
              return true;
            }
            eventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        break;
      // Download only, with no autoplay; it has the same bound or started split as group 11 and
      // the same live-stream exclusion.
      case 12:
        if (playlist != null) {
          audioItem = playlist.getItem(track);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri);
            } else {
              // Get connected to the audio cache service.
              Intent svcIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", audioItem.uri);
              svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY", false);
              startService(svcIntent);
            }
            return true;
          }
        }
        break;
      // Cancelling a download needs the bound cache service; without it the case falls through to
      // the final return.
      case 13:
        if (playlist != null && audioCacheService != null) {
          audioItem = playlist.getItem(track);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      // Groups 14 and 15 both play the chosen row, the same as a row tap.
      case 14:
      case 15:
        preparePlayer(track);
        eventName();
        getActivityTitleForAnalytics();
        return true;
      case 16:
      case 17:
        // These operate only on the current track of the loaded playlist.
        if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())
            && playlist.isCurrentIndex(track)) {
          // Pause and stop apply only when the row is the current track of the list the player
          // holds. The start position and keep-notification flag are reset before the action
          // intent is sent.
          audioService.startPosition = 0;
          audioService.setKeepNotification(false);
          String action;
          if (itemGroupId == 16) {
            action = audioService.getPauseAction();
          } else {
            action = audioService.getStopAction();
          }
          Intent svcIntent = new Intent(action, null, this, audioService.getClass());
          startService(svcIntent);
          return true;
        }
        break;
      case 18:
        // This does not remove the file on the file system.
        if (audioService != null && playlist != null) {
          // Resets the row's saved listening progress to 0 without deleting the file. For the
          // playing row the player also seeks to 0. Rows whose progress changed are redrawn.
          boolean changed = false;
          if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
            audioService.startPosition = 0;
            audioService.setKeepNotification(false);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUri(track), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUri(track), 0);
            changed = true;
          }
          // Without an adapter the case breaks out of the switch. The method still returns true at
          // the end, as it does for every group that breaks.
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19:
        if (playlist != null) {
          audioItem = playlist.getItem(track);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteFile(audioItem.uri);
              return true;
            }
            // Without a bound cache service, deletion is requested by starting the service with a
            // DELETE intent for the item's uri.
            Intent svcIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DELETE", null,
                getApplicationContext(), AudioCacheService.class);
            svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", audioItem.uri);
            startService(svcIntent);
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    // Every recognised group that breaks out of the switch still reports the item as handled.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // Every broadcast to and from the player, ringtone and playlist services goes through this
    // in-process manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio470912_activity_title);

    // The music-controls stub is inflated with NO_ID so the inflated layout keeps its own id. If
    // inflation returns nothing, the stub is hidden.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // The buttons are looked up once here and cached. updateControls looks them up again only if
    // this lookup failed.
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

    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    // Rows have a fixed size, so the list does not remeasure when the adapter changes. The adapter
    // itself is attached later by refreshList.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Label used when there is no share text.
    if (labelId == -1) {
      // The label id is resolved once and reused whenever share text is empty.
      labelId = AppLabels.getLabelId(this);
    }

    // Handle rotation.
    boolean wasFetchingTrackInfo = false;
    // Restores the dialog state, the pending metadata request, the title text and the
    // refresh-spinner flags from before the configuration change.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Restores lastBadStreamUri, which onPrepareDialog compares with a stream's uri before
      // fetching its statistics.
      lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      wasFetchingTrackInfo = (pendingItem != null);
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Handle user-defined auto-play settings.
    Intent intent = getIntent();
    if (intent != null) {
      // -1 means the launcher asked for no particular track. The pending flag is then cleared, so
      // only a specific track can auto-play from here.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // Handle playlist management.
    if (!Audio470912_PlaylistManager.isLoading(this)) {
      // If the manager is not busy, this decides whether the arrays need expanding. Expandable
      // lists are loaded from the saved file, and the result arrives later as a broadcast.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio470912_track_types, R.array.Audio470912_track_files);
      if (playlistExpandable) {
        long age;
        // The maximum age sent to the manager is 0 when an info dialog was showing or being
        // fetched before the restart, and one day otherwise.
        if (showingTrackInfo || wasFetchingTrackInfo) {
          age = 0L;
        } else {
          age = DateUtils.DAY_IN_MILLIS;
        }
        refreshNeeded = true;
        startLoad(age);
      } else {
        // Non-expandable lists are built synchronously from the files, titles, descriptions and
        // types arrays. Shuffle and repeat come from the stored preferences, and the class name
        // serves as the playlist id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio470912/playlist_900151_715513_470912";
        builder = builder.addTracks(this, R.array.Audio470912_track_files,
                                  R.array.Audio470912_track_titles,
                                  R.array.Audio470912_track_descriptions,
                                  R.array.Audio470912_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = currentPlaylistMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      // The manager is already working, so no new load is started. Only a fresh launch recomputes
      // expandability, and the spinner shows if an expand is in progress. The outcome arrives
      // through the receiver that onStart registers.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio470912_track_types, R.array.Audio470912_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Audio470912_PlaylistManager.isExpanding(this)) {
        startRefreshAnim();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.load(this, contentAdLayout);

    // The window service display gives the rotation. If no display is returned, displayRotation
    // stays -1.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 asks applyColors for the theme's contrast colour, because no toolbar swatch is known yet.
    applyColors(-1);
  }

  /**
   * The framework calls this once per dialog id until removeDialog discards it. onPrepareDialog
   * then refreshes the dialog each time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    switch (dialogId) {
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in a field so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      }
      case DIALOG_GET_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner stops the metadata task and removes the dialog. The next request
        // then builds a fresh spinner, and onPrepareDialog starts a new task for it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GET_TRACK_INFO);
            }
          }
        });
        return progressDialog;
      }
    }
    return super.onCreateDialog(dialogId);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing enabled, the share item always appears in the toolbar with a share icon;
    // otherwise the item is removed.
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
    // The refresh entry exists only for lists that need it. If the spinner was requested before
    // the menu existed, it is started now that refreshItem is known.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        startRefreshAnim();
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
    final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdLoader.load(this, contentAdLayout);
  }

  /**
   * Cancels any metadata fetch so its listener does not show dialogs on a destroyed activity, and
   * drops the service reference.
   */
  @Override
  protected void onDestroy() {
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
    // Handle item selection
    boolean handled = false;
    Playlist.PlaylistMode playlistMode;
    Playlist.RepeatMode repeatMode;
    switch (item.getItemId()) {
      // Always reports that there is no current track, whatever the player is doing.
      case R.id.goto_current_track:
      {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      // Saves the list position before asking the manager to expand the playlist again; the
      // spinner runs until the expanded or error broadcast.
      case R.id.refresh:
      {
        savePosition();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share:
      {
        String shareText = "";
        // The player's now-playing text is preferred, unless it equals the no_track placeholder
        // that stopped playback shows. The current item's uri is appended when it should be shown.
        // The player's text is used even when it plays a different list.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String mediaTitle  = audioService.getNowPlayingText();
          // Check for state of stopped.
          if (mediaTitle != null && mediaTitle.length() > 0 && !mediaTitle.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, mediaTitle);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            if (currentItem.showsUri()) {
              if (shareText.length() > 0) {
                shareText += " ";
              }
              shareText += currentItem.uri;
            }
          }
        } else if (playlist != null) {
          // Without a player track, the playlist's current item is shared, but only if it has a
          // cursor.
          int playlistPosition = playlist.getCurrentIndex();
          if (playlistPosition != -1) {
            shareText = listeningText(playlist.getCurrentItem());
          }
        }
        // If nothing usable was found, the share text names the app instead, so the intent never
        // carries an empty body.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppLabels.getLabel(this, labelId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }
      // Repeat entries count as handled only when a playlist exists. With no playlist they fall
      // through to the superclass.
      case R.id.repeat_mode_off:
      {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null) {
          repeatMode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      // Neither shuffle entry sets handled, so after changing the mode the item also reaches the
      // superclass.
      case R.id.shuffle_mode_on:
      {
        playlistMode = Playlist.PlaylistMode.SHUFFLE;
        setPlaylistMode(playlistMode, null);
        break;
      }
      case R.id.shuffle_mode_off:
      {
        playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        setPlaylistMode(playlistMode, null);
        break;
      }
      case R.id.stop:
      {
        if (audioService != null) {
          Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(svcIntent);
        }
        handled = true;
        break;
      }
    }
    // The shuffle entries leave handled false. After changing the mode they still pass to the
    // superclass, whose result is returned.
    if (!handled) {
      // Unhandled items go to the superclass, and its answer is returned as is.
      boolean result = super.onOptionsItemSelected(item);
      if (result) {
        return result;
      }
      return false;
    }
    return true;
  }

  /**
   * Saves the list scroll position, player state and current track each time the screen goes to
   * the background.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePosition();
    configRetained = false;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    // Runs every time showDialog is called, so the info view always shows the current trackInfo
    // fields, including after a rotation rebuilds the dialog.
    if (dialogId == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        // Only dialogs which need to show dynamic data need to do anything here.
        TextView singleTitleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (singleTitleText != null) {
          String titleText = trackInfoTitle;
          if (titleText == null || titleText.length() <= 0) {
            titleText = getString(R.string.track_has_no_title);
          }
          singleTitleText.setText(titleText);
        }
        // Each section has a heading, divider and text. All three are shown together when the
        // field is non-empty and hidden together when it is empty or null, so no empty heading is
        // left. Artist, album, year, statistics and description all follow this pattern.
        View heading, headingLine;
        TextView textView;
        heading = trackInfoView.findViewById(R.id.artist_heading);
        headingLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        headingLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        headingLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        headingLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new description text has been laid out.
            // Scrolling earlier would be clamped to the old content height.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (headingLine != null) {
            headingLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    } else if (dialogId == DIALOG_GET_TRACK_INFO) {
      // A null pending item means there is nothing to fetch. The spinner is then removed through
      // the handler instead of starting a task.
      final AudioItem item = pendingItem;
      if (item != null) {
        // Live streams have no file to read, so the stream's server statistics are fetched
        // instead.
        if (item.mediaType.isLiveStream()) {
          // A live stream's statistics are fetched only when its uri differs from
          // lastBadStreamUri. Otherwise the info is shown without statistics.
          if (differsFromLastBadStream(item.uri)) {
            pendingItem = item;
            StreamInfoTask.OnTaskCompleted listener = new StreamInfoTask.OnTaskCompleted() {
              @Override
              public void onTaskCompleted(StreamStats stats) {
                showTrackInfo(item, stats);
              }
            };
            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[]{item.uri});
            return;
          }
          // A stream whose uri equals lastBadStreamUri is shown straight away with the empty
          // statistics marker, and no request is sent to its server.
          showTrackInfo(item, StreamStats.empty());
          return;
        }
        pendingItem = item;
        // Files are read for tags. An empty returned title falls back to the item's title, and the
        // statistics section is blanked because it applies only to streams.
        OnTaskCompleted onTaskCompleted = new OnTaskCompleted() {
          @Override
          public void onTaskCompleted(String title, String album, String artist, String year) {
            trackInfoTask = null;
            pendingItem = null;
            removeDialog(DIALOG_GET_TRACK_INFO);
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
          }
        };

        // Bundled assets are read through a file descriptor. The path is the playlist folder
        // joined to the uri: folder "music" and uri "a.mp3" give "music/a.mp3", and an empty or
        // null folder leaves the uri alone.
        if (item.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(onTaskCompleted);
          trackInfoTask = assetInfoTask;
          try {
            String url = item.uri;
            String path = playlist.folder;
            String assetPath = path != null && !"".equals(path) ? path + "/" + url : url;
            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
            return;
          } catch (IOException e) {
            // If the asset cannot be opened, the dialog still appears with the item's own title
            // and description, posted so it runs after this prepare call returns.
            e.printStackTrace();
            trackInfoTask = null;
            pendingItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  showTrackInfo(item, StreamStats.empty());
                }
              });
            }
            return;
          }
        }
        // Any other item, such as a remote file, is probed by its uri.
        MediaInfoTask mediaInfoTask = new MediaInfoTask(onTaskCompleted);
        trackInfoTask = mediaInfoTask;
        mediaInfoTask.execute(new String[]{item.uri});
        return;
      }
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(DIALOG_GET_TRACK_INFO);
          }
        });
      }
    }
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu agrees
   * with the toolbar icons.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Playlist.PlaylistMode playlistMode;
    Playlist.RepeatMode repeatMode;
    MenuItem shufflePlaylist = menu.findItem(R.id.shuffle_mode);
    if (shufflePlaylist != null) {
      SubMenu shuffleSubMenu = shufflePlaylist.getSubMenu();
      if (shuffleSubMenu != null) {
        playlistMode = currentPlaylistMode();
        MenuItem playlistItem = shuffleSubMenu.findItem(playlistMode == Playlist.PlaylistMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        if (playlistItem != null) {
          playlistItem.setChecked(true);
        }
      }
    }

    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatSubMenu = repeatItem.getSubMenu();
      if (repeatSubMenu != null) {
        repeatMode = currentRepeatMode();
        MenuItem repeatModeItem;
        // OFF shares its branch with default, so an unexpected mode checks "off".
        switch (repeatMode) {
          case OFF:
          default:
            repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_off);
            break;
          case ONE_TRACK:
            repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_single);
            break;
          case ALL_TRACKS:
            repeatModeItem = repeatSubMenu.findItem(R.id.repeat_mode_all);
            break;
        }
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The request codes are the settings types 1 to 3 that setAsWithPermission passed as its
    // request code. A grant runs the matching setTrackAs, and other codes go to the superclass.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Request code 3 is the alarm group, whose type is RingtoneManager.TYPE_ALARM.
          setTrackAs(pendingTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }

    // Clear pending type and track.
    pendingType = -1;
    // Reached for every request code, so a denied or cancelled prompt also drops the pending
    // choice.
    pendingTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back to an expandable list, ads are reset and the manager's last status is read. An
    // expanded list is expanded again, and a saved one is reloaded if it is older than a day.
    if (playlistExpandable) {
      AdLoader.reset();
      PlaylistStatus status = Audio470912_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {

    super.onResume();

  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The in-flight metadata request is saved only when one exists, so onCreate can tell from its
   * presence that a fetch was under way.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog is up; otherwise the
    // last stored offset is not re-saved.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View singleScrollView = trackInfoView.findViewById(R.id.scrollview);
        if (singleScrollView != null) {
          trackInfoScrollY = singleScrollView.getScrollY();
          savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Get the playerType preference.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to AudioService.
    if (!serviceBound) {
      // The binding flag blocks a second bindService while the first connection is still pending.
      if (!serviceBinding) {
        serviceBinding = true;
        Intent bindIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.audio.action.START", null, this,
            AudioService.class);
        bindIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
        bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // The cache service is bound with BIND_AUTO_CREATE, which starts it if needed. Its connection
    // callback then loads the cache files and reconciles the rows.
    if (!cacheBound) {
      bindService(new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // The player receiver covers state, now-playing text, position, track-changed and error
    // broadcasts. All three receivers go through the local broadcast manager and are removed again
    // in onStop.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.broadcast.STATE_CHANGED");
      filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.POSITION_CHANGED");
      filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.TRACK_CHANGED");
      filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Runs before the player connects, so the controls first show the no-track state. The
    // connection callback runs it again once the service is available.
    updatePlayerStatus();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Make sure changes to the playlist are saved.
    if (playlistExpandable) {
      // Saves the expandable playlist unless the manager is already saving, so edits such as
      // shuffle order are kept after leaving.
      if (!Audio470912_PlaylistManager.isSaving(this)) {
        savePlaylist();
      }
    }

    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }

    // Unbinds only if a bind was started. Both flags are then cleared so the next onStart binds
    // again.
    if (serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Views can be rebuilt between start and resume because of a configuration change.
    trackTitleView = null;
    // A null seek bar ends the progress loop at its next tick, and updatePlayerStatus looks the
    // view up again.
    seekBar = null;

    // The refresh spinner stops here. The next start sets it again only when an expand is
    // requested.
    stopRefreshAnim();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // -1 means the toolbar swatch had no background colour, so the controls keep their current
    // background. applyColors still runs with the foreground colour.
    if (backgroundColor != -1) {
      // Set toolbar color.
      toolbarColor = backgroundColor;
      // Set background color of music controls.
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Refreshes the cache state of the playlist items in the background.
  final class CacheUpdateTask extends AsyncTask {
    /**
     * Set before execute and read from the background thread; the task reaches the playlist,
     * player and cache service only through it.
     */
    Audio470912 activity;

    /**
     * Walks every playlist row and brings the cache service's records in line with the files on
     * disk and the player's state. Cancellation is checked between rows, and the result tells
     * onPostExecute whether any row needs redrawing.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      Playlist playlist = activity.playlist;
      boolean changed = false;
      if (playlist != null && activity.audioCacheService != null) {
        // When verification is on, file existence on disk decides the cached flag. Auto-download
        // starts downloads for queued rows.
        boolean testCacheFiles = CacheSettings.isVerifyEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          // The player's current item counts only when the player holds this playlist; otherwise
          // AudioItem.empty() is used in its place.
          final boolean isPlaylistLoaded = activity.playlist.isSame(activity.audioService.getPlaylist());
          AudioItem currentItem = isPlaylistLoaded
              ? activity.audioService.getCurrentItem()
              : AudioItem.empty();
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem itemAt = activity.playlist.getItem(i);
            if (itemAt == null) {
              continue;
            }
            final String url = itemAt.uri;
            final boolean isCurrentTrack = itemAt.isSame(currentItem);

            if (activity.audioCacheService.isTracked(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.cached) {
                if (!(testCacheFiles && activity.cacheFileExists(cacheItem.filename))) {
                  activity.audioCacheService.setDownloadFlag(url, false);
                  changed = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // Make sure it still exists.
                if (testCacheFiles && activity.cacheFileExists(cacheItem.filename)) {
                  // For a row in the DOWNLOADED state that is not yet flagged as cached, the flag
                  // is set only when verification finds the file. Otherwise the row is reset to
                  // NONE.
                  activity.audioCacheService.setDownloadFlag(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
              final CacheItem.CacheState cacheState = cacheItem.state;
              // Queued rows are downloaded during the pass when auto-download is on, except live
              // streams and items that cannot be downloaded.
              if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                if (itemAt.isDownloadable() && !itemAt.mediaType.isLiveStream()) {
                  activity.audioCacheService.download(itemAt.uri);
                }
              } else if ((cacheState == CacheItem.CacheState.PLAYING
                             || cacheState == CacheItem.CacheState.STREAMING)
                         && (!isPlaylistLoaded || !isCurrentTrack)) {
                // A row still marked playing or streaming that is not the player's current track
                // of this list is set to STOPPED, so only one row at a time shows as active.
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changed = true;
              }
            }

            // Mirror the player state on the current track.
            if (isPlaylistLoaded && isCurrentTrack) {
              // The current row takes STREAMING or PLAYING from the player, or PAUSED when paused.
              // A stopped player leaves the row as it is.
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // With no player connected, only the disk checks are done and no playback state is
          // mirrored.
          final int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem itemAt = activity.playlist.getItem(i);
            if (itemAt == null) {
              continue;
            }
            final String url = itemAt.uri;
            // Untracked uris are skipped. Each tracked row that reaches a flag or status change
            // marks the pass as changed.
            if (activity.audioCacheService.isTracked(url)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(url);
              if (cacheItem.cached) {
                if (testCacheFiles && activity.cacheFileExists(cacheItem.filename)) {
                  continue;
                }
                activity.audioCacheService.setDownloadFlag(url, false);
              } else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (testCacheFiles && activity.cacheFileExists(cacheItem.filename)) {
                  activity.audioCacheService.setDownloadFlag(url, true);
                } else {
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
              }
              changed = true;
            }
          }
        }
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean status = (Boolean) result;
      if (!isCancelled() && status && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }

  // Reconciles the rows' cache states with the cache service in the background.
  private void updateCacheState() {
    // Nothing runs until the cache service is bound; its connection callback calls this again once
    // it is.
    if (audioCacheService == null) {
      return;
    }
    // Cancelling only sets the old task's cancelled state, which its loop checks between rows. It
    // may still be finishing while the new one starts.
    if (cacheUpdateTask != null) {
      cacheUpdateTask.cancel(true);
    }
    cacheUpdateTask = new CacheUpdateTask();
    cacheUpdateTask.activity = this;
    cacheUpdateTask.execute();
  }

  // Syncs the seek bar, times, title and controls with the service.
  private void updatePlayerStatus() {
    // The seek bar is looked up on every call because onStop clears the cached reference. Without
    // the view, nothing here runs.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // When the player is missing or holds another list, everything resets: seek bar disabled,
      // 0:00 times, the no_track title and no blinking.
      if (audioService == null || !isPlaylistLoaded()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updateControls(false);
        setTimeCurrent(ZERO_TIME_DISPLAY);
        setTimeTotal(ZERO_TIME_DISPLAY);
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when none is cached or it shows the placeholder, so error
          // text from the player stays until something new arrives.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int progressValue = audioService.getCurrentPosition();
          String timeDisplay = ZERO_TIME_DISPLAY;
          if (progressValue != -1) {
            seekBar.setProgress(progressValue);
            timeDisplay = TimeFormat.format(progressValue);
          } else {
            seekBar.setProgress(0);
          }
          setTimeCurrent(timeDisplay);
          int totalTime = audioService.getDuration();
          timeDisplay = totalTime != -1 ? TimeFormat.format(totalTime) : ZERO_TIME_DISPLAY;
          setTimeTotal(timeDisplay);
          // Starts the one-second progress loop while playing; progressRunnable keeps reposting
          // itself until playback stops.
          boolean isPlaying = audioService.isPlaying();
          if (isPlaying) {
            // Update again one second from now.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // The listener is replaced on each call. Only drags by the user seek, and only when the
        // player holds this list, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                // Reposition the current track if playing or paused.
                if (isPlaylistLoaded()) {
                  audioService.seekTo(progress);
                }
                String timeDisplay = TimeFormat.format(progress);
                setTimeCurrent(timeDisplay);
              }
            }
          }
          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updateControls(audioService.isPlaying());
      }
    }
  }

  /**
   * The view is looked up once and cached; a missing view makes the call do nothing.
   */
  private void setTimeCurrent(String position) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(position);
    }
  }

  private void setTimeTotal(String position) {
    if (timeTotalView == null) {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }
    if (timeTotalView != null) {
      timeTotalView.setText(position);
    }
  }

  /**
   * The text is stored in statusText even when the view cannot be found, so rotation and later
   * placeholder checks still see it.
   */
  private void setTrackTitle(String message) {
    statusText = message;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(message);
    }
  }

  private void applyColors(int backgroundColor) {
    // With -1, onColor becomes a contrast colour derived from the toolbar theme. If the theme
    // attribute is 0, onColor keeps its previous value.
    if (backgroundColor == -1) {
      int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        backgroundColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
        onColor = backgroundColor;
      }
    } else {
      onColor = backgroundColor;
    }
    // offColor is a muted mix of the theme colour and onColor, or plain onColor when there is no
    // toolbar theme. Transport buttons and time labels get onColor, and the shuffle and repeat
    // toggles start at offColor until their icon updaters run.
    offColor = onColor;
    int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      offColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeColor(this, toolbarTheme), onColor);
    }

    // Play track.
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
    }

    // Pause track.
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
    }

    // Track title.
    TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
    if (trackTitleTextView != null) {
      trackTitleTextView.setTextColor(onColor);
    }

    // Current time marker.
    TextView timeCurrentTextView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentTextView != null) {
      timeCurrentTextView.setTextColor(onColor);
    }

    // Play previous track.
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
    }

    // Play next track.
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle mode.
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
    }

    // Repeat mode.
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
    }

    // End time marker.
    TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
    if (timeTotalTextView != null) {
      timeTotalTextView.setTextColor(onColor);
    }
  }

  /**
   * Shuffle and repeat modes live in this named preferences file, apart from getPreferences, which
   * holds the list position and player state.
   */
  private SharedPreferences prefs() {
    return getSharedPreferences("com.dratezo.blackpinkfullsongsnew2019.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.PlaylistMode currentPlaylistMode() {
    Playlist.PlaylistMode playlistMode = null;
    SharedPreferences prefs = prefs();
    if (prefs != null) {
      // Enum.valueOf never returns null and throws on a stored name that is not a constant. The
      // fallbacks below therefore run only when prefs() yields null.
      playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    }
    if (playlistMode == null) {
      if (playlist != null) {
        return playlist.playlistMode;
      }
      if (audioService != null) {
        return audioService.getPlaylistMode();
      }
      playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
    }
    return playlistMode;
  }

  /**
   * Works the same way as currentPlaylistMode: the stored preference comes first, and OFF is the
   * default when nothing is stored.
   */
  private Playlist.RepeatMode currentRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = prefs();
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        return playlist.repeatMode;
      }
      if (audioService != null) {
        return audioService.getRepeatMode();
      }
      repeatMode = Playlist.RepeatMode.OFF;
    }
    return repeatMode;
  }

  private void savePosition() {
    if (layoutManager != null) {
      // -1 means no row is fully visible, for example an empty list, and it is stored as 0 so
      // scrollToPosition gets a valid index.
      int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listPosition == -1) {
        listPosition = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listPosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            int currentIndex = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentIndex);
          }
          // commit writes synchronously, so the values are on disk before the activity can be
          // stopped.
          editor.commit();
        }
      }
    }
  }

  // True when the service plays this activity's playlist.
  private boolean isPlaylistLoaded() {
    // Checked before any player command or broadcast handling, so the activity acts only on
    // playback of its own list.
    return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
  }

  /**
   * Always returns "audio_event".
   */
  private static String eventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Turns a RingtoneManager type into its display name for error toasts. Any other type throws
   * IllegalArgumentException.
   */
  private String typeName(int type) {
    int resId;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    return getString(resId);
  }

  /**
   * From Android M onward the user must grant write-settings access on a system screen; older
   * versions grant it at install.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * PHONE_TYPE_NONE means the device has no phone radio, so a ringtone cannot apply. A missing
   * telephony manager is treated as having one.
   */
  private boolean hasPhone() {
    boolean result = false;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      int type = telephonyManager.getPhoneType();
      if (type != TelephonyManager.PHONE_TYPE_NONE) {
        result = true;
      }
    } else {
      result = true;
    }
    return result;
  }

  private void requestSettingsWithPermission(int settingsType, int track) {
    // Save this type and track in case we need it after permission has been granted.
    pendingType = settingsType;
    pendingTrack = track;
    // A single listener serves both buttons, with which telling them apart. OK opens the settings
    // screen, and any other button drops the pending choice.
    DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Let the user grant the WRITE_SETTINGS permission.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri opens the write-settings page for this app rather than the general
            // list.
            intent.setData(Uri.parse("package:com.dratezo.blackpinkfullsongsnew2019"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
          {
            // Clear pending type and track.
            pendingType = -1;
            pendingTrack = -1;
            break;
          }
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        // Clear pending type and track.
        pendingType = -1;
        pendingTrack = -1;
      }
    };
    // The message explains why the grant is needed before the user is sent to system settings.
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message, buttonClickListener, cancelListener);
  }

  /**
   * Second step of setting a sound: the storage permission. The settings type doubles as the
   * request code, so onRequestPermissionsResult can map the answer back to ringtone, notification
   * or alarm.
   */
  private void setAsWithPermission(int settingsType, int track) {
    // Save this type and track in case we need it after permission has been granted.
    pendingType = settingsType;
    pendingTrack = track;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // When the system advises an explanation, a dialog shows first and the system prompt opens
        // only after OK. Cancel or back drops the pending choice.
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                // Request the storage permission.
                ActivityCompat.requestPermissions(Audio470912.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default: {
                // Clear pending type and track.
                pendingType = -1;
                pendingTrack = -1;
                break;
              }
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Clear pending type and track.
            pendingType = -1;
            pendingTrack = -1;
          }
        };
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, buttonClickListener, cancelListener);
      } else {
        // No explanation needed, can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            settingsType);
      }
    } else {
      // The permission is already held, so the sound is set immediately and the pending choice is
      // cleared.
      switch (settingsType) {
        case 1: {
          setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setTrackAs(track, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      // Clear pending type and track.
      pendingType = -1;
      pendingTrack = -1;
    }
  }

  private void setTrackAs(int track, int type) {
    boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    // The ringtone service needs external storage, so nothing is sent when it is not mounted.
    if (!isExternalStorageMounted) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)),
          Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (playlist != null) {
      if (playlist.isValidIndex(track)) {
        item = playlist.getItem(track);
      }
      if (item != null) {
        // Live streams cannot become sounds, and ringtones are refused on devices without a phone
        // radio.
        if (item.mediaType.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)),
              Toast.LENGTH_LONG).show();
          return;
        } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          return;
        }
        // SetRingtoneService does the actual work using the item, the playlist folder and the
        // ringtone type. Its success and error broadcasts reach SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Updates the controls from the player's broadcasts while this activity is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Broadcasts about a playlist other than this one are ignored entirely.
      if (!isPlaylistLoaded()) {
        return;
      }

      if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.STATE");
        intent.getIntExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
        // valueOf throws if the state extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
        switch (playbackState) {
          // Preparing shows the new title and the pause button, stops the blink and resets the
          // position to zero.
          case Preparing:
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updateControls(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent(ZERO_TIME_DISPLAY);
            break;
          // Playing reruns the full status sync, which also restarts the progress loop.
          case Playing:
            updatePlayerStatus();
            updateControls(true);
            stopBlink();
            break;
          // Paused shows the play button and makes the time blink.
          case Paused:
            updateControls(false);
            startBlink();
            break;
          // Stopped resets the seek bar and time, shows play and blanks the title, unless the
          // title is the no_track placeholder.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeCurrent(ZERO_TIME_DISPLAY);
            updateControls(false);
            stopBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // After any state change, rows are redrawn and cache states reconciled, so the playing
        // row's marker moves.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        updateCacheState();
      } else
      if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.POSITION_CHANGED".equals(action)) {
        // A position update moves the bar and label directly; a missing extra counts as 0.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dratezo.blackpinkfullsongsnew2019.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String timeDisplay = TimeFormat.format(position);
          setTimeCurrent(timeDisplay);
        }
      } else
      if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes the placeholder. While stopped, a real title is blanked instead,
        // matching the Stopped state handling.
        String title = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.NOW_PLAYING_TEXT");
        if (title == null || title.length() == 0) {
          title = getString(R.string.no_track);
        } else
        if (audioService != null) {
          if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
            statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        setTrackTitle(title);
      } else
      if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.TRACK_CHANGED".equals(action)) {
      } else
      if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.ERROR".equals(action)) {
        // Error messages replace the track title, and a null message leaves it unchanged.
        String message = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.ERROR_MESSAGE");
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
   * Paired with stopBlink; the Blinker decides how often the toggle runnable fires.
   */
  private void startBlink() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  private void stopBlink() {
    if (timeBlinker == null) {
      return;
    }
    // Without a cached time view the blinker is left running, because visibility could not be
    // restored anyway.
    if (timeCurrentView == null) {
      return;
    }
    timeBlinker.stop();
    // Visibility is forced back on so stopping mid-cycle never leaves the time hidden.
    timeCurrentView.setVisibility(View.VISIBLE);
  }

  private void updateControls(boolean showPause) {
    if (showPause) {
      // Pause is shown only when asked for and the player holds this list; play and pause are
      // never visible together.
      showPause = isPlaylistLoaded();
    }

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (!showPause) {
        playButton.setVisibility(View.VISIBLE);
      } else {
        playButton.setVisibility(View.GONE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Moves the playlist cursor, hands the playlist to the player and starts the chosen track.
   */
  private void preparePlayer(int track) {
    if (playlist != null) {
      playlist.setCurrentIndex(track);
    }

    // The item is taken from the adapter. Without an adapter or a player nothing is played,
    // although the cursor has already moved.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null
        ? (AudioItem) adapter.getItem(track)
        : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setKeepNotification(false);

      Intent svcIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX", track);
      startService(svcIntent);

      // The cached title view is dropped so the next setTrackTitle looks the view up again.
      trackTitleView = null;

      // Binds when not yet connected so the connection callback refreshes the status; otherwise
      // the status is refreshed now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(svcIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerStatus();
      }
    }
  }

  /**
   * A null url never counts as different, so it is never fetched.
   */
  private boolean differsFromLastBadStream(String url) {
    return url != null && !url.equals(lastBadStreamUri);
  }

  /**
   * True only with a bound cache service, a non-empty name and a file present at the service's
   * cache path.
   */
  private boolean cacheFileExists(String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0
        && new File(audioCacheService.getCachePath(filename)).exists();
  }

  private void expandPlaylist() {
    Intent svcIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio470912_PlaylistManager.class);

    // The playlist handed to the manager before expansion is built with no tracks: only the name,
    // modes, source and id are set. The manager fills it from the resource arrays named in the
    // extras.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio470912/playlist_900151_715513_470912";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.playlistMode = currentPlaylistMode();
    builder.repeatMode = currentRepeatMode();
    builder.id = getClass().getName();
    Audio470912_PlaylistManager.setLoadedPlaylist(builder.build());

    svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470912_track_files);
    svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470912_track_titles);
    svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470912_track_descriptions);
    svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470912_track_types);
    svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Asks the manager to save the result once expanded. PLAYLIST_EXPANDED then arrives at
    // PlaylistManagerReceiver, which adopts the list.
    svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(svcIntent);

    // Update UI.
    startRefreshAnim();
  }

  private void savePlaylist() {
    Intent svcIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.action.SAVE",
        null, this, Audio470912_PlaylistManager.class);
    svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The current playlist is handed over through the static setter before the SAVE intent is
    // sent.
    Audio470912_PlaylistManager.setLoadedPlaylist(playlist);
    startService(svcIntent);
  }

  private void startLoad(long maxAgeMillis) {
    Intent svcIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.action.LOAD",
        null, this, Audio470912_PlaylistManager.class);
    svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Playlists older than maxAgeMillis count as stale in the manager. Its answer comes back as
    // PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an expand.
    svcIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(svcIntent);
  }

  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once. Later loads only swap its playlist, so the list keeps its
    // scroll state.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio470912));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    updateCacheState();

    // Restore list position.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    // The scroll position saved by savePosition is restored, defaulting to the first row.
    if (preferences != null) {
      int listPosition = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listPosition);
      }
    }

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isLoaded = playlist.isSame(audioService.getPlaylist());
        // Auto-play starts only when the player is stopped, or paused on a different list, so
        // ongoing playback of this list is not restarted. The requested track is consumed either
        // way.
        if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
          preparePlayer(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean isLoaded = playlist.isSame(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isLoaded)) {
          preparePlayer(0);
        }
      } else {
        // Nothing to do.
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Both buttons share one listener and tell themselves apart by which. Back or outside-tap goes
   * to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create().show();
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is reused, so quick toggles replace the text instead of queueing several toasts.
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
   * Applies the mode to the activity's playlist and then to the player's. The player's list is
   * shuffled again only if its order differs from ours, so a shared instance is not shuffled
   * twice. The mode is saved to preferences.
   */
  private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
    if (playlist != null) {
      playlist.playlistMode = playlistMode;
      if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.playlistMode = playlistMode;
      if (playlistMode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updatePlaylistModeIcon(playlistMode);
    SharedPreferences preferences = prefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", playlistMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it onColor. SEQUENTIAL and any other mode restore
   * the plain icon tinted offColor.
   */
  private void updatePlaylistModeIcon(Playlist.PlaylistMode playlistMode) {
    // Set shuffle button color to indicate whether it is on or off.
    final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int color;
      switch (playlistMode) {
        case SEQUENTIAL: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = offColor;
          break;
        }
        case SHUFFLE: {
          color = onColor;
          break;
        }
        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The player, the local playlist, the icon and the stored preference are all updated, so every
   * later reader sees the same mode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = prefs();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    // Set repeat button color to indicate whether it is on or off.
    final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      int color;
      // ONE_TRACK uses the single-repeat icon, and ALL_TRACKS and OFF use the standard one. Only
      // OFF gets the muted colour.
      switch (repeatMode) {
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = onColor;
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
          color = onColor;
          break;
        case OFF:
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = offColor;
          break;
      }
      // Indicate whether this button is enabled.
      repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The refresh item's action view is expanded as the spinner. Before the menu exists, only the
   * flag is set, and onCreateOptionsMenu starts the spinner later.
   */
  protected void startRefreshAnim() {
    boolean spinPending = true;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      spinPending = false;
    }
    refreshSpinning = spinPending;
  }

  /**
   * Collapses the spinner view and clears the flag, so a later menu build does not start it again.
   */
  protected void stopRefreshAnim() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshSpinning = false;
  }

  // Hands the loaded playlist to the service, keeping the service's current track.
  private void mergePlaylist(Playlist pl) {
    // Callers pass the same object held in the playlist field. A player with no playlist simply
    // receives pl.
    if (audioService != null && pl != null) {
      Playlist playlistInService = audioService.getPlaylist();
      if (playlistInService != null) {
        Playlist.validate();
        // When the player's list already matches, pl goes straight to the player. A list that
        // neither matches nor is the same playlist is left in place.
        if (!playlistInService.matches(playlist)) {
          if (!playlistInService.isSame(pl)) {
            return;
          }
          // The player's index is reused only if the item at that index is the one the player
          // reports as current. Otherwise pl is searched by item and then by uri; a miss gives -1,
          // and an invalid index leaves pl's cursor unchanged.
          int currentIndex = playlistInService.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.same(playlistInService.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              currentIndex = pl.indexOf(currentItem);
              if (currentIndex == -1) {
                currentIndex = pl.indexOf(currentItem.uri);
              }
            } else {
              currentIndex = -1;
            }
          }
          if (pl.isValidIndex(currentIndex)) {
            pl.setCurrentIndex(currentIndex);
          }
        }
        // pl takes on the player's playback state, so rows can show the right marker.
        pl.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(pl);
      audioService.startPosition = 0;
    }
  }

  /**
   * Registered for the ringtone service's success and error broadcasts; both branches take no
   * action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // A finished load. Whether the player was in step is judged before the field is replaced: it
      // had no list, or held the old one.
      if ("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean stillInSynch;
        if (audioService != null) {
          final Playlist playlistInService = audioService.getPlaylist();
          stillInSynch = playlistInService == null || playlistInService.isSame(playlist);
        } else {
          stillInSynch = false;
        }
        // The stored modes override whatever the loaded file contained, so the toolbar and menu
        // choices persist across reloads.
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.PlaylistMode playlistMode = currentPlaylistMode();

        Playlist pl = Audio470912_PlaylistManager.getLoadedPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = playlistMode;
          mergePlaylist(playlist);

          // Show the list for the first time.
          refreshList();

          // Update playlist mode (shuffle) icon.
          updatePlaylistModeIcon(currentPlaylistMode());

          // Update repeat mode icon.
          updateRepeatIcon(currentRepeatMode());

          // Saved right after loading, so the file holds the merged playlist with the current
          // modes.
          savePlaylist();

          // stillInSynch is false whenever the player is null, so the player is known to exist
          // here.
          if (stillInSynch) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Update the display.
          updatePlayerStatus();

          // Blink the current time while paused.
          if (audioService != null && isPlaylistLoaded()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              startBlink();
            }
          }
        }
      } else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist is usable, so the resource arrays are expanded instead.
        expandPlaylist();
      } else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same adoption as a load, but without saving here, because expandPlaylist already asked
        // the manager to save. The spinner stops even when no playlist was returned.
        boolean stillInSynch;
        if (audioService != null) {
          final Playlist playlistInService = audioService.getPlaylist();
          stillInSynch = playlistInService == null || playlistInService.isSame(playlist);
        } else {
          stillInSynch = false;
        }
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        Playlist.PlaylistMode playlistMode = currentPlaylistMode();

        Playlist pl = Audio470912_PlaylistManager.getLoadedPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.playlistMode = playlistMode;
          mergePlaylist(playlist);

          refreshList();

          // Update playlist mode (shuffle) icon.
          updatePlaylistModeIcon(currentPlaylistMode());

          // Update repeat mode icon.
          updateRepeatIcon(currentRepeatMode());

          if (stillInSynch) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshAnim();
      } else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470912.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Load and save errors leave the UI as it is. Only an expand error stops the spinner,
        // since only expansion started it. valueOf throws on a status name that is not a constant.
        boolean stopRefresh = false;
        final String statusString = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING: {
              break;
            }
            case ERROR_EXPANDING: {
              stopRefresh = true;
              break;
            }
            default:
              break;
          }
        }
        if (stopRefresh) {
          stopRefreshAnim();
        }
      }
    }
  }
}
