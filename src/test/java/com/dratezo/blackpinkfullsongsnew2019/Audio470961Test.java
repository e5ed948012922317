/*
 * Drives the Audio470961 activity under Robolectric from launch through its playlist, player
 * controls, share, track info, system sounds and cache menu entries, checking each result on the
 * views, the services and the saved file. Every test gets Host.setUp from the @Before method, then
 * calls open, which runs the activity through its lifecycle and waits until the recycler shows
 * five rows. The helpers read the controller and screen fields that open sets, so they only work
 * after open. Playback needs prepare, which moves the main looper's clock by 100 ms, and most
 * actions end with Host.pump.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dratezo.blackpinkfullsongsnew2019.Screens.menuItem;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The jobs of the second playlist screen, through the screen as the app joins it. Its list holds
 * an asset, a remote file, the live stream and a remote list that the playlist manager expands
 * into two more remote files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Audio470961Test {

  /**
   * URL of the remote file in row 1, Tone Four. The share text and the cache service's lookups are
   * both keyed by this exact string, so it must match the entry in the screen's list.
   */
  private static final String TONE_FOUR = Host.FILES + "Audio470961/tone4.mp3";

  private Application app;
  /**
   * Set by open; a test that restarts the screen uses it to pause, stop and destroy the old
   * instance before open builds a new one.
   */
  private ActivityController<Audio470961> controller;
  private Audio470961 screen;

  @Before
  public void setUp() throws Exception {
    // Fetched before Host.setUp so that the same Application is handed to it and later serves the
    // preference, file and ringtone helpers.
    app = RuntimeEnvironment.getApplication();
    Host.setUp(app);
  }

  // Opens the screen and waits for its list, which the playlist manager brings.
  private Audio470961 open() throws Exception {
    // setup() runs create, start, resume and makes the activity visible, so its views exist before
    // the wait below polls them.
    controller = Robolectric.buildActivity(Audio470961.class).setup();
    screen = controller.get();
    // Five is the count after expansion: the asset, the remote file, the live stream, then the
    // remote list's two files. The unexpanded list has four entries, so this wait also covers the
    // playlist manager's work.
    Host.waitFor("the list",
        () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 5);
    // One more pump after the wait lets work queued by the list's arrival run before a test reads
    // rows.
    Host.pump();
    return screen;
  }

  // The player prepares a track in 100 ms of the device's clock.
  private void prepare() throws Exception {
    // idleFor runs the main looper's tasks that fall due within the next 100 ms, which includes
    // the player's delayed preparation.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Host.pump();
  }

  // Drags the seek bar to a position.
  private void seek(int millis) throws Exception {
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // setProgress moves the bar but reports fromUser as false, so the stored listener is called
    // again with true to reach the screen's seek handling.
    seekBar.setProgress(millis);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
    Host.pump();
  }

  private RecyclerView rows() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private View row(int position) {
    return Screens.row(screen, position);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private ContextMenuBuilder rowMenu(int position) {
    return Screens.rowMenu(screen, position);
  }

  // Chooses a row menu entry.
  private void choose(int position, int group) throws Exception {
    // The group picks the action as the tests use it: 1, 2 and 3 the sounds, 4 share, 6 track
    // info, 11 download and play, 12 download, 13 cancel, 18 play from the beginning, 19 delete.
    Screens.choose(screen, position, group);
    Host.pump();
  }

  private AudioService player() {
    return Host.service(AudioService.class);
  }

  private AudioCacheService cache() {
    return Host.service(AudioCacheService.class);
  }

  private String sharedText() {
    return Screens.sharedText(screen);
  }

  // The track info dialog, once the fetch has filled it.
  private Dialog trackInfo() throws Exception {
    // A dialog without title_text, such as a progress dialog shown during the fetch, does not end
    // the wait; only the filled info layout does.
    Host.waitFor("the track info", () -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  // The device's default sound of a type.
  private Uri sound(int type) {
    // Returns null while no default of that type has been set, which is what the sound test waits
    // on.
    return RingtoneManager.getActualDefaultRingtoneUri(app, type);
  }

  private String savedList() throws Exception {
    // The playlist manager's save file in the app's private files directory.
    File file = app.getFileStreamPath("Audio470961_playlist.json");
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void launcherListsTheScreenAndOpensIt() {
    Screens.assertLauncherOpens("Playlist 2", Audio470961.class);
  }

  @Test
  public void upGoesBackToTheLauncher() throws Exception {
    open();
    Screens.assertUpReturnsToLauncher(screen);
  }

  @Test
  public void firstStartExpandsTheRemoteListAndSavesIt() throws Exception {
    open();
    assertEquals("Tone Three", text(row(0), R.id.row_title));
    assertEquals("Live Radio", text(row(2), R.id.row_title));
    assertEquals("Tone Five", text(row(3), R.id.row_title));
    assertEquals("Tones from a list on the server", text(row(3), R.id.row_description));
    assertEquals("Tone Six", text(row(4), R.id.row_title));
    // SAVED means the expanded list has been written out; the next assertion confirms it by
    // finding the last expanded file in the saved text.
    assertEquals(PlaylistStatus.SAVED, Audio470961_PlaylistManager.getStatus(screen));
    assertTrue(savedList().contains("tone6.mp3"));
  }

  @Test
  public void nextStartLoadsTheSavedListAndRefreshExpandsItAgain() throws Exception {
    open();
    // A one-element array, so the anonymous receiver can set a flag that the wait's lambda reads.
    boolean[] saved = {false};
    IntentFilter filter = new IntentFilter(
        "com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_SAVED");
    // The category is added so that a broadcast carrying CATEGORY_DEFAULT still matches this
    // filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        saved[0] = true;
      }
    }, filter);
    // Leaving the screen makes the manager save again; the file is only edited after that
    // broadcast, or the save would write over the edit.
    controller.pause().stop().destroy();
    Host.waitFor("the save on leaving", () -> saved[0]);
    // The changed title marks the file, so a row showing it proves the next start loaded the saved
    // list instead of expanding the remote one.
    String edited = savedList().replace("Tone Five", "Tone Five, saved");
    Files.write(app.getFileStreamPath("Audio470961_playlist.json").toPath(),
        edited.getBytes(StandardCharsets.UTF_8));
    open();
    assertEquals("Tone Five, saved", text(row(3), R.id.row_title));

    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    // Refresh expands its action view while the manager works and collapses it when done; row 3
    // going back to Tone Five shows the remote list replaced the edited file.
    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    Host.waitFor("the expanded list", () -> !refresh.isActionViewExpanded());
    assertEquals("Tone Five", text(row(3), R.id.row_title));
  }

  @Test
  public void aRefreshThatEndsWhileTheScreenIsAwayHandsThePlayerTheExpandedList() throws Exception {
    open();
    // Waits for the first save before playing, so the shared check starts with the manager idle.
    Host.waitFor("the save", () -> Audio470961_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
    row(0).performClick();
    prepare();
    Screens.assertARefreshWhileAwayReachesThePlayer(controller, "/Audio470961/list.m3u",
        Audio470961_PlaylistManager::getLoadedPlaylist);
  }

  @Test
  public void rowTapPlaysAndTheControlsFollowThePlayer() throws Exception {
    open();
    row(1).performClick();
    // The pump delivers the tap to the player service; prepare then advances the clock so the
    // track is playing.
    Host.pump();
    prepare();
    assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
    assertEquals("Tone Four", text(R.id.track_title));
    // time_total shows the length as minutes and seconds; this track gives 0:03.
    assertEquals("0:03", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals("Tone Four",
        shadowOf(player()).getLastForegroundNotification().extras.getString("android.title"));

    seek(1000);
    // A seek to 1000 ms shows as 0:01, whole seconds of the position.
    assertEquals("0:01", text(R.id.time_current));
    assertEquals(1000, player().getCurrentPosition());

    screen.findViewById(R.id.pause).performClick();
    Host.pump();
    assertTrue(player().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

    // Next from Tone Four goes to row 2, the live stream, which the player reports as streaming.
    screen.findViewById(R.id.next).performClick();
    Host.waitFor("the next track", () -> "Live Radio".equals(text(R.id.track_title)));
    assertTrue(player().isStreaming());
  }

  @Test
  public void shuffleAndRepeatAreStoredAndThePlayerFollowsThem() throws Exception {
    open();
    screen.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    // The indicator tap reaches the player at once, with no pump in between.
    assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

    // The menu entries set fixed modes, so all-tracks and sequential hold whatever the indicator
    // taps set before.
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player().getPlaylistMode());
    // The repeat mode is stored by name in the AudioActivity preferences, so it outlasts this
    // screen.
    assertEquals("ALL_TRACKS", app.getSharedPreferences(
        "com.dratezo.blackpinkfullsongsnew2019.AudioActivity", Context.MODE_PRIVATE)
        .getString("REPEAT_MODE", null));
  }

  @Test
  public void shareSharesWhatPlaysAndTheRowsTrack() throws Exception {
    open();
    row(1).performClick();
    Host.pump();
    shadowOf(screen).clickMenuItem(R.id.share);
    // With Tone Four playing, the menu share adds the track's URL after its title.
    assertEquals("Listening to Tone Four " + TONE_FOUR, sharedText());
    choose(0, 4);
    // The row menu share for the asset in row 0 gives only its title, with no URL.
    assertEquals("Listening to Tone Three", sharedText());
  }

  @Test
  public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
    open();
    choose(0, 6);
    Dialog dialog = trackInfo();
    assertEquals("Tone Three Tag", text(dialog, R.id.title_text));
    assertEquals("Test Artist", text(dialog, R.id.artist_text));
    assertEquals("Test Album", text(dialog, R.id.album_text));
    assertEquals("2019", text(dialog, R.id.year_text));
    assertEquals("A short tone in the app", text(dialog, R.id.description_text));
  }

  @Test
  public void trackInfoShowsTheTagsOfARemoteFile() throws Exception {
    open();
    choose(1, 6);
    Dialog dialog = trackInfo();
    assertEquals("Tone Four Tag", text(dialog, R.id.title_text));
    assertEquals("Server Artist", text(dialog, R.id.artist_text));
    assertEquals("2018", text(dialog, R.id.year_text));
  }

  @Test
  public void trackInfoShowsTheStatisticsOfTheLiveStream() throws Exception {
    open();
    choose(2, 6);
    Dialog dialog = trackInfo();
    String nl = System.getProperty("line.separator");
    assertEquals("Live Radio" + nl + nl + Host.STREAM_TITLE, text(dialog, R.id.title_text));
    String stats = text(dialog, R.id.shoutcast_text);
    // The listener count changes, so only the start and the end of the text are fixed.
    assertTrue(stats, stats.startsWith("Server is online" + nl + "Listeners: "));
    assertTrue(stats, stats.endsWith("Max listeners: 8" + nl + "Bitrate: 32 kbps"));
    // A stream has no artist tag, so that field is hidden.
    assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
  }

  @Test
  public void rowMenuSetsTheRingtoneNotificationAndAlarmSound() throws Exception {
    AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    // Write settings starts refused, so the ringtone entry must first send the user to the system
    // settings screen.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
        app.getPackageName(), AppOpsManager.MODE_ERRORED);
    open();

    // The ringtone goes through the write settings screen, then the storage permission.
    choose(0, 1);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    Host.pump();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    // The switch is turned on before the result comes back, so the screen finds it allowed on
    // return and goes on to ask for storage.
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
        app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    // Robolectric does not answer permission requests itself, so the grant is made and the result
    // is handed to the screen with the request's own code.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    Host.waitFor("the ringtone", () -> sound(RingtoneManager.TYPE_RINGTONE) != null);

    // With both permissions held, the other two are set at once.
    choose(0, 2);
    choose(0, 3);
    Host.waitFor("the notification and alarm sounds",
        () -> sound(RingtoneManager.TYPE_NOTIFICATION) != null
            && sound(RingtoneManager.TYPE_ALARM) != null);
  }

  @Test
  public void cacheEntriesDownloadAndDeleteACopy() throws Exception {
    open();
    // Group 12 on the remote row starts a download, which the cache service runs in the foreground
    // with a Downloading notification.
    choose(1, 12);
    assertEquals("Downloading",
        shadowOf(cache()).getLastForegroundNotification().extras.getString("android.title"));
    Host.waitFor("the download", () -> cache().isCached(TONE_FOUR));
    // getFilePath names the local copy; delete (group 19) must remove the file as well as the
    // cache entry.
    File copy = new File(cache().getFilePath(TONE_FOUR));
    assertTrue(copy.exists());
    choose(1, 19);
    Host.waitFor("the deletion", () -> !cache().isCached(TONE_FOUR) && !copy.exists());
  }

  @Test
  public void cacheEntryDownloadsAndPlaysThenPlaysFromTheBeginning() throws Exception {
    open();
    // Group 11 on the expanded Tone Five row downloads it and then plays it, so its title appears
    // only after the download.
    choose(3, 11);
    Host.waitFor("the track after its download", () -> "Tone Five".equals(text(R.id.track_title)));
    prepare();
    assertTrue(cache().isCached(Host.FILES + "Audio470961/tone5.mp3"));
    seek(1000);
    assertEquals(1000, player().getCurrentPosition());
    // Play from the beginning resets both the player's position and the elapsed label to zero.
    choose(3, 18);
    assertEquals("0:00", text(R.id.time_current));
    assertEquals(0, player().getCurrentPosition());
  }

  @Test
  public void cacheEntryCancelsAQueuedDownload() throws Exception {
    open();
    // The downloader's worker is held, so the download is still queued when the cancel comes.
    Looper worker = ReflectionHelpers.getField(Host.service(FileDownloader.class), "mServiceLooper");
    // The looper is read from the downloader's mServiceLooper field; pausing it holds every task
    // queued on it.
    shadowOf(worker).pause();
    choose(1, 12);
    choose(1, 13);
    // The cancel is recorded on the cache item straight away, while the download is still waiting
    // on the worker.
    assertEquals(CacheItem.CacheState.CANCELLED, cache().getItem(TONE_FOUR).state);
    // Once the worker runs again and the queue is pumped, the cancelled download leaves nothing
    // cached.
    shadowOf(worker).unPause();
    Host.pump();
    assertFalse(cache().isCached(TONE_FOUR));
  }

  @Test
  public void gotoCurrentTrackShowsItsToast() throws Exception {
    open();
    shadowOf(screen).clickMenuItem(R.id.goto_current_track);
    // Nothing has been played in this test, so the entry only reports that there is no current
    // track.
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }
}
