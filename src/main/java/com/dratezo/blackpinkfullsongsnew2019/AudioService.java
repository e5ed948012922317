package com.dratezo.blackpinkfullsongsnew2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player that the audio screens bind to follow it and start with the actions below. It plays
 * the tracks of one playlist (assets, remote files and live streams), reports through local
 * broadcasts and shows a notification with controls while it plays. Everything runs on the main
 * thread, the MediaPlayer callbacks included; the playlist managers' static calls are posted there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String PREFIX = "com.dratezo.blackpinkfullsongsnew2019.";

  static final String ACTION_START = PREFIX + "audio.action.START";
  static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

  static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
  static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

  static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

  static final String EXTRA_STATE = PREFIX + "extra.STATE";
  static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
  static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
  static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

  // The screen reads it to know it was opened from the notification.
  static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

  // The playlist manager's status extra, read when a load for a pending PLAY fails.
  private static final String MANAGER_EXTRA_STATUS = PREFIX + "PlaylistManager.extra.STATUS";

  private static final String CHANNEL_ID = "audio_playback";

  // The running service, for the managers' static calls. Set and read on the main thread only.
  private static AudioService instance;

  /**
   * Where the next prepared track starts, in ms; used once, then back to 0. The screens reset it
   * before each PLAY.
   */
  int startPosition;

  private MediaPlayer player;
  // True once the player may start, seek and report times.
  private boolean prepared;
  private PlaybackState state = PlaybackState.Stopped;
  private Playlist playlist;
  // The track in the player; null when stopped. The playlist may change under it.
  private AudioItem currentItem;
  private int playerType;
  private boolean keepNotification;
  private int lastStartId;

  /**
   * A PLAY for a list this service does not hold: the list's load was requested and the track
   * plays when onPlaylistLoaded brings it.
   */
  private String pendingPlaylistId;
  private int pendingTrack = -1;
  private String pendingTitle;
  private BroadcastReceiver pendingLoadReceiver;

  private LocalBroadcastManager broadcastManager;
  private NotificationManager notificationManager;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      notificationManager.createNotificationChannel(channel);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    if (intent != null) {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    }
    return new LocalBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    String action = intent != null ? intent.getAction() : null;
    if (intent != null) {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
    }
    if (ACTION_PLAY.equals(action)) {
      onPlay(intent);
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null) {
        startTrack(playlist.previous());
      }
    } else if (ACTION_NEXT.equals(action)) {
      // After the last track without repeat, next does nothing.
      if (playlist != null) {
        int next = playlist.next(Playlist.AdvanceReason.MANUAL);
        if (next != -1) {
          startTrack(next);
        }
      }
    }
    // Only playback, a paused track or a pending PLAY keeps the service started; bound screens
    // keep it alive otherwise.
    if (state == PlaybackState.Stopped && pendingPlaylistId == null) {
      stopSelf(startId);
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    instance = null;
    clearPending();
    releasePlayer();
    currentItem = null;
    state = PlaybackState.Stopped;
    if (playlist != null) {
      playlist.playerState = PlaybackState.Stopped;
    }
    // A kept notification would lead nowhere once the service is gone.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    notificationManager.cancel(R.id.audio_service_notification);
    super.onDestroy();
  }

  /**
   * A playlist manager loaded a list (called on its worker thread). The service takes it if it
   * holds the same list or waits for it to play a pending PLAY.
   */
  static void onPlaylistLoaded(Playlist loaded) {
    postTakeOver(loaded);
  }

  /**
   * A playlist manager expanded a list (called on its worker thread). The service takes it as it
   * takes a loaded one; an empty list is not taken.
   */
  static void onPlaylistExpanded(Playlist expanded) {
    postTakeOver(expanded);
  }

  private static void postTakeOver(final Playlist list) {
    if (list == null) {
      return;
    }
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (instance != null) {
          instance.takeOver(list);
        }
      }
    });
  }

  private void takeOver(Playlist list) {
    if (list.size() == 0) {
      return;
    }
    if (list.id != null && list.id.equals(pendingPlaylistId)) {
      int track = pendingTrack;
      clearPending();
      setPlaylist(list);
      playTrack(track);
      if (state == PlaybackState.Stopped) {
        stopSelf(lastStartId);
      }
      return;
    }
    if (playlist == null || playlist == list || !playlist.isSame(list)) {
      return;
    }
    // The current track keeps playing and stays current in the new list, found as an item or by
    // its uri.
    AudioItem item = currentItem != null ? currentItem : playlist.getCurrentItem();
    if (item != null) {
      int index = list.indexOf(item);
      if (index == -1) {
        index = list.indexOf(item.uri);
      }
      if (index != -1) {
        list.setCurrentIndex(index);
      }
    }
    // The user's modes are in the list the service held.
    list.playlistMode = playlist.playlistMode;
    list.repeatMode = playlist.repeatMode;
    if (list.playlistMode == Playlist.PlaylistMode.SHUFFLE) {
      list.shuffle();
    }
    setPlaylist(list);
  }

  /**
   * TRACK_INDEX -1 plays the list's current track or, without one, the first of the play order.
   * With PLAYLIST_ID naming a list this service does not hold, PLAYLIST_LOAD_INTENT loads it
   * first.
   */
  private void onPlay(Intent intent) {
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
    String listId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    if (listId != null && (playlist == null || !listId.equals(playlist.id))) {
      PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
      if (loadIntent != null) {
        waitForPlaylist(listId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
            intent.getStringExtra(EXTRA_TITLE), loadIntent);
      }
      return;
    }
    // A PLAY for the list in hand replaces a pending one.
    clearPending();
    playTrack(index);
  }

  private void waitForPlaylist(String listId, int track, String managerPrefix, String title,
      PendingIntent loadIntent) {
    clearPending();
    pendingPlaylistId = listId;
    pendingTrack = track;
    pendingTitle = title;
    // A load that fails ends the wait. Success comes through onPlaylistLoaded.
    if (managerPrefix != null) {
      IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(managerPrefix + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      pendingLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // The manager's other errors (expanding, saving) are not about this load.
          String status = intent.getStringExtra(MANAGER_EXTRA_STATUS);
          if (intent.getAction().endsWith(".ERROR") && (status == null || !status.endsWith("_LOADING"))) {
            return;
          }
          pendingLoadFailed();
        }
      };
      broadcastManager.registerReceiver(pendingLoadReceiver, filter);
    }
    try {
      loadIntent.send();
    } catch (PendingIntent.CanceledException e) {
      pendingLoadFailed();
    }
  }

  private void pendingLoadFailed() {
    String title = pendingTitle != null ? pendingTitle : pendingPlaylistId;
    clearPending();
    sendError(getString(R.string.audio_service_playlist_not_loaded, title));
    if (state == PlaybackState.Stopped) {
      stopSelf(lastStartId);
    }
  }

  private void clearPending() {
    if (pendingLoadReceiver != null) {
      broadcastManager.unregisterReceiver(pendingLoadReceiver);
      pendingLoadReceiver = null;
    }
    pendingPlaylistId = null;
    pendingTrack = -1;
    pendingTitle = null;
  }

  // A PLAY of the track already in the player resumes it when paused and lets it play on.
  private void playTrack(int index) {
    if (playlist == null) {
      return;
    }
    if (index == -1) {
      index = playlist.getCurrentIndex();
    }
    if (index == -1) {
      index = playlist.next(Playlist.AdvanceReason.MANUAL);
    }
    AudioItem item = playlist.getItem(index);
    if (item == null) {
      return;
    }
    playlist.setCurrentIndex(index);
    if (item.isSame(currentItem)) {
      if (state == PlaybackState.Paused) {
        resume();
      }
      return;
    }
    startTrack(index);
  }

  // Plays the list's track at index from startPosition, replacing the one in the player.
  private void startTrack(int index) {
    AudioItem item = playlist != null ? playlist.getItem(index) : null;
    if (item == null) {
      stop();
      return;
    }
    playlist.setCurrentIndex(index);
    releasePlayer();
    currentItem = item;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      player.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build());
    } else {
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
    try {
      if (item.isAsset()) {
        String folder = playlist.folder;
        String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
        // The player keeps its own copy of the descriptor, so it is closed right away.
        AssetFileDescriptor afd = getAssets().openFd(path);
        try {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            player.setDataSource(afd);
          } else {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
          }
        } finally {
          afd.close();
        }
      } else {
        // A downloaded copy plays instead of the remote file.
        AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.CACHE_FILENAME);
        player.setDataSource(cache != null && cache.isCached(item.uri)
            ? cache.getFilePath(item.uri) : item.uri);
      }
      player.prepareAsync();
    } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
      // A missing asset, a bad address or a source the player refuses.
      fail(item);
      return;
    }
    setState(PlaybackState.Preparing);
    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
        .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    if (mp != player) {
      return;
    }
    prepared = true;
    if (startPosition > 0 && !isStreaming()) {
      mp.seekTo(startPosition);
    }
    startPosition = 0;
    // A pause that came while preparing holds the track.
    if (state == PlaybackState.Paused) {
      return;
    }
    mp.start();
    setState(PlaybackState.Playing);
  }

  // At a track's end the modes decide: the same track, the next one or a stop.
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp != player) {
      return;
    }
    int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
    if (next == -1) {
      stop();
    } else {
      startTrack(next);
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (mp == player) {
      fail(currentItem);
    }
    // Handled: no onCompletion follows.
    return true;
  }

  // Stopped first, so the screen's stopped title does not cover the message.
  private void fail(AudioItem item) {
    String title = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
    stop();
    sendError(getString(R.string.audio_service_unable_to_play, title));
  }

  private void pause() {
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    } else if (state == PlaybackState.Preparing) {
      setState(PlaybackState.Paused);
    }
  }

  private void resume() {
    if (prepared) {
      player.start();
      setState(PlaybackState.Playing);
    } else {
      setState(PlaybackState.Preparing);
    }
  }

  // The list keeps its current index, so the next PLAY starts that track again.
  private void stop() {
    releasePlayer();
    currentItem = null;
    startPosition = 0;
    if (state != PlaybackState.Stopped) {
      setState(PlaybackState.Stopped);
    }
    if (pendingPlaylistId == null) {
      stopSelf(lastStartId);
    }
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
    prepared = false;
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      playlist.playerState = newState;
    }
    broadcast(new Intent(BROADCAST_STATE_CHANGED)
        .putExtra(EXTRA_STATE, newState.name())
        .putExtra(EXTRA_PLAYER_TYPE, playerType));
    updateNotification();
  }

  private void sendError(String message) {
    broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  // Local to the app; the screens' filters ask for the default category.
  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Foreground with the notification while preparing or playing. Paused leaves the notification
   * for resuming; stopped removes it unless it is to be kept.
   */
  private void updateNotification() {
    if (state == PlaybackState.Preparing || state == PlaybackState.Playing) {
      startForeground(R.id.audio_service_notification, buildNotification());
    } else if (state == PlaybackState.Paused) {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
      notificationManager.notify(R.id.audio_service_notification, buildNotification());
    } else {
      ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
      if (keepNotification) {
        notificationManager.notify(R.id.audio_service_notification, buildNotification());
      } else {
        notificationManager.cancel(R.id.audio_service_notification);
      }
    }
  }

  private Notification buildNotification() {
    boolean playing = state == PlaybackState.Preparing || state == PlaybackState.Playing;
    AudioItem item = currentItem != null ? currentItem : playlist != null ? playlist.getCurrentItem() : null;
    int stateText;
    switch (state) {
      case Preparing:
        stateText = R.string.audio_service_preparing;
        break;
      case Playing:
        stateText = R.string.audio_service_playing;
        break;
      case Paused:
        stateText = R.string.audio_service_paused;
        break;
      default:
        stateText = R.string.audio_service_stopped;
        break;
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
        .setContentTitle(item != null ? titleOf(item) : getString(R.string.no_track))
        .setContentText(getString(stateText))
        .setContentIntent(screenIntent())
        .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setOngoing(playing);
    if (playing) {
      builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.button_pause),
          actionIntent(ACTION_PAUSE));
    } else {
      builder.addAction(android.R.drawable.ic_media_play, getString(R.string.button_play),
          actionIntent(ACTION_PLAY));
    }
    builder.addAction(android.R.drawable.ic_media_next, getString(R.string.button_next),
        actionIntent(ACTION_NEXT));
    builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop),
        actionIntent(ACTION_STOP));
    return builder.build();
  }

  // PLAY from here carries no index: the current track resumes or starts again.
  private PendingIntent actionIntent(String action) {
    return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
        immutable());
  }

  // The screen of the list: its id is the screen's class name. Without one, the launcher.
  private PendingIntent screenIntent() {
    Intent intent;
    if (playlist != null && playlist.id != null) {
      intent = new Intent().setClassName(this, playlist.id);
    } else {
      intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (intent == null) {
        return null;
      }
    }
    intent.putExtra(EXTRA_FROM_NOTIFICATION, true);
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    return PendingIntent.getActivity(this, 0, intent, immutable());
  }

  // No one fills these intents in, so they can be immutable where that exists.
  private static int immutable() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
  }

  private String titleOf(AudioItem item) {
    return item.title != null && item.title.length() > 0 ? item.title
        : getString(R.string.track_has_no_title);
  }

  String getPlayAction() {
    return ACTION_PLAY;
  }

  String getPauseAction() {
    return ACTION_PAUSE;
  }

  String getStopAction() {
    return ACTION_STOP;
  }

  String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  String getNextAction() {
    return ACTION_NEXT;
  }

  PlaybackState getPlaybackState() {
    return state;
  }

  // Preparing counts as playing: the track is on its way and the screen shows Pause.
  boolean isPlaying() {
    return state == PlaybackState.Playing || state == PlaybackState.Preparing;
  }

  boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  // The track in the player is a live stream.
  boolean isStreaming() {
    return currentItem != null && currentItem.mediaType.isLiveStream();
  }

  boolean hasCurrentTrack() {
    return currentItem != null;
  }

  AudioItem getCurrentItem() {
    return currentItem;
  }

  // The track's title; R.string.no_track when stopped, which the screen's share compares with.
  String getNowPlayingText() {
    return currentItem != null ? titleOf(currentItem) : getString(R.string.no_track);
  }

  // In ms; -1 when unknown.
  int getCurrentPosition() {
    return prepared ? player.getCurrentPosition() : -1;
  }

  // In ms; -1 when unknown, as for a live stream.
  int getDuration() {
    if (!prepared || isStreaming()) {
      return -1;
    }
    int duration = player.getDuration();
    return duration > 0 ? duration : -1;
  }

  // Before the track is prepared, the position is where it will start. Live streams do not seek.
  void seekTo(int ms) {
    if (currentItem == null || isStreaming()) {
      return;
    }
    if (prepared) {
      player.seekTo(ms);
    } else {
      startPosition = ms;
    }
    broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
  }

  Playlist getPlaylist() {
    return playlist;
  }

  /**
   * The list that PLAY, NEXT and PREVIOUS go by; null allowed. The track in the player plays on.
   * A different list that loses the service no longer shows a playing mark.
   */
  void setPlaylist(Playlist newPlaylist) {
    if (playlist != null && playlist != newPlaylist && !playlist.isSame(newPlaylist)) {
      playlist.playerState = PlaybackState.Stopped;
    }
    playlist = newPlaylist;
    if (playlist != null) {
      playlist.playerState = state;
    }
  }

  void setKeepNotification(boolean keep) {
    keepNotification = keep;
    if (!keep && state == PlaybackState.Stopped) {
      notificationManager.cancel(R.id.audio_service_notification);
    }
  }

  Playlist.PlaylistMode getPlaylistMode() {
    return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
  }

  Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }
}
