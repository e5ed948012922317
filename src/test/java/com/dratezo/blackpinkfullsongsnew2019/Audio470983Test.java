/*
 * Drives the Audio470983 activity under Robolectric through launch, playlist loading and refresh,
 * playback controls, sharing, track info, system sounds and the cache entries. open builds the
 * activity and waits until five expanded rows are shown and the playlist manager reports SAVED, so
 * every test begins after the first save. managerResults registers a receiver that records the
 * manager's LOADED and EXPANDED broadcasts, which tells whether a start read the saved file or
 * expanded the remote list. Cache actions go through chooseCacheEntry, which calls
 * onContextItemSelected with a built menu item, and playback waits on prepare, which moves the
 * main looper's clock.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the third playlist screen, through the screen as the app joins it. Its list names a
 * remote M3U list, so it always goes through the playlist manager. After expanding, the rows are:
 * 0 an asset, 1 a remote file, 2 and 3 the remote list's files, 4 the live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio470983Test {

  /**
   * Package name with its trailing dot, joined to AudioActivity to name the preference file.
   */
  private static final String PREFIX = "com.dratezo.blackpinkfullsongsnew2019.";
  /**
   * URL of row 1's remote file; share text and cache lookups are keyed by this string.
   */
  private static final String HUM = Host.FILES + "Audio470983/hum.mp3";
  /**
   * URL of row 2, the remote list's first file.
   */
  private static final String LIST1 = Host.FILES + "Audio470983/list1.mp3";

  /**
   * Created with the test instance and handed to Host.setUp before each test, so the helpers and
   * the screen share one Application.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private ActivityController<Audio470983> controller;
  private Audio470983 screen;

  @Before
  public void setUp() throws Exception {
    Host.setUp(app);
  }

  private Audio470983 open() throws Exception {
    controller = Robolectric.buildActivity(Audio470983.class).setup();
    screen = controller.get();
    // Waiting for SAVED as well as five rows means the save file exists before any test reads it
    // or restarts the screen.
    Host.waitFor("the list and its saved file", () -> rows().getAdapter() != null
        && rows().getAdapter().getItemCount() == 5
        && Audio470983_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED);
    return screen;
  }

  private RecyclerView rows() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private View row(int position) {
    return Screens.row(screen, position);
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private ContextMenuBuilder rowMenu(int position) {
    return Screens.rowMenu(screen, position);
  }

  /**
   * No pump follows here, so each caller waits or pumps for the action's result itself.
   */
  private void choose(int position, int group) {
    Screens.choose(screen, position, group);
  }

  // The cache entries (groups 11 to 19) are handled but, as written, not offered by the row menu:
  // they are chosen as the menu would hand them on.
  private void chooseCacheEntry(int position, int group) {
    // The item id carries the row position and the group picks the action: 11 download and play,
    // 12 download, 13 cancel, 18 play from the beginning, 19 delete.
    screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, position, 0, "cache"));
  }

  // The playlist manager's LOADED and EXPANDED broadcasts from now on, by their last name.
  private List<String> managerResults() {
    // The receiver fills this list as broadcasts arrive, so a caller registers it before the
    // action and reads it after; toString then gives, for example, [PLAYLIST_LOADED].
    final List<String> broadcasts = new ArrayList<String>();
    IntentFilter filter = new IntentFilter(Audio470983_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
    filter.addAction(Audio470983_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
    // The category lets a broadcast carrying CATEGORY_DEFAULT match this filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Keeps what follows the last dot: for a prefix ending in broadcast.PLAYLIST_LOADED,
        // lastIndexOf('.') + 1 points just past the dot before PLAYLIST_LOADED, leaving that name.
        broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
    return broadcasts;
  }

  private AudioService player() {
    return Host.service(AudioService.class);
  }

  private AudioCacheService cache() {
    return Host.service(AudioCacheService.class);
  }

  // The player prepares a track in 100 ms of the device's clock, which only the test moves on.
  private static void prepare() throws Exception {
    // The pump comes first so that the play request reaches the player before the clock moves on
    // to finish preparing.
    Host.pump();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
  }

  private void playRow(int position, String title) throws Exception {
    row(position).performClick();
    prepare();
    // The title in music_controls is checked too, so the wait does not end while some other row is
    // playing.
    Host.waitFor(title + " playing", () -> player().getPlaybackState() == AudioService.PlaybackState.Playing
        && title.equals(text(screen.findViewById(R.id.music_controls), R.id.track_title)));
  }

  private String sharedText() {
    return Screens.sharedText(screen);
  }

  private Dialog trackInfo(int position) throws Exception {
    choose(position, 6);
    // Track info first shows a ProgressDialog while the tags are fetched; the info itself comes
    // later as an AlertDialog.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    Host.waitFor("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
        && ShadowDialog.getLatestDialog().isShowing());
    return ShadowDialog.getLatestDialog();
  }

  // The system's "modify system settings" switch for this app.
  private void writeSettings(int mode) {
    // Sets the mode on the shadow AppOpsManager for this process's uid and the app's package.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
  }

  private Uri ringtone(int type) {
    // Null while no default of that type has been set.
    return RingtoneManager.getActualDefaultRingtoneUri(app, type);
  }

  @Test
  public void launcherListsTheScreenAndOpensIt() {
    Screens.assertLauncherOpens("Playlist 3", Audio470983.class);
  }

  @Test
  public void upGoesBackToTheLauncher() throws Exception {
    open();
    Screens.assertUpReturnsToLauncher(screen);
  }

  @Test
  public void firstStartExpandsTheRemoteListAndSavesIt() throws Exception {
    open();
    assertEquals("Bell Tone", text(row(0), R.id.row_title));
    assertEquals("A hum from the server", text(row(1), R.id.row_description));
    assertEquals("First of the List", text(row(2), R.id.row_title));
    assertEquals("From the server's list", text(row(2), R.id.row_description));
    assertEquals("Second of the List", text(row(3), R.id.row_title));
    assertEquals("Live Radio", text(row(4), R.id.row_title));
    // isFile confirms the save wrote a regular file to the private files directory.
    assertTrue(screen.getFileStreamPath("Audio470983_playlist.json").isFile());
  }

  @Test
  public void nextStartWithinADayLoadsTheSavedList() throws Exception {
    open();
    controller.pause().stop().destroy();
    // The receiver is registered after the old screen is gone, so only the new start's broadcasts
    // count; a lone PLAYLIST_LOADED, with no EXPANDED, shows the saved file was used.
    List<String> broadcasts = managerResults();
    open();
    assertEquals("[PLAYLIST_LOADED]", broadcasts.toString());
    assertEquals("Second of the List", text(row(3), R.id.row_title));
  }

  @Test
  public void refreshExpandsTheListAgainWithTheSpinner() throws Exception {
    open();
    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    List<String> broadcasts = managerResults();
    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    // The spinner is the refresh item's expanded action view; it collapses once the manager is
    // done.
    Host.waitFor("the spinner to stop", () -> !refresh.isActionViewExpanded());
    assertEquals("[PLAYLIST_EXPANDED]", broadcasts.toString());
    assertEquals(5, rows().getAdapter().getItemCount());
  }

  @Test
  public void aRefreshThatEndsWhileTheScreenIsAwayHandsThePlayerTheExpandedList() throws Exception {
    open();
    // Something must be playing, so the shared check can see the player receive the refreshed
    // list.
    playRow(0, "Bell Tone");
    Screens.assertARefreshWhileAwayReachesThePlayer(controller, "/Audio470983/list.m3u",
        Audio470983_PlaylistManager::getCurrentPlaylist);
  }

  @Test
  public void tappingARowPlaysItWithANotification() throws Exception {
    open();
    playRow(1, "Low Hum");
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals("0:03", text(screen.findViewById(R.id.music_controls), R.id.time_total));
    // The notification is looked up by R.id.audio_service_notification, the id the player's
    // notification is posted under.
    Notification notification = shadowOf((NotificationManager) app.getSystemService(
        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_service_notification);
    assertEquals("Low Hum", notification.extras.getString(Notification.EXTRA_TITLE));
  }

  @Test
  public void pauseHoldsTheTrackAndNextPlaysTheFollowingOne() throws Exception {
    open();
    playRow(1, "Low Hum");
    screen.findViewById(R.id.pause).performClick();
    Host.waitFor("paused", () -> player().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    screen.findViewById(R.id.next).performClick();
    // The next track is prepared like any other, so the clock must move again before it plays.
    prepare();
    Host.waitFor("the next track", () -> player().isPlaying()
        && "First of the List".equals(player().getNowPlayingText()));
    assertEquals("First of the List", text(screen.findViewById(R.id.music_controls), R.id.track_title));
  }

  @Test
  public void draggingTheSeekBarSeeks() throws Exception {
    open();
    playRow(1, "Low Hum");
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Only the listener is called, with fromUser true, which is enough to reach the player's seek.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
    Host.pump();
    assertEquals(1000, player().getCurrentPosition());
    assertEquals("0:01", text(screen.findViewById(R.id.music_controls), R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatButtonsSetTheModesThatThePlayerFollows() throws Exception {
    open();
    playRow(1, "Low Hum");
    screen.findViewById(R.id.indicator_shuffle).performClick();
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
    screen.findViewById(R.id.indicator_repeat).performClick();
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertEquals("ONE_TRACK", app.getSharedPreferences(PREFIX + "AudioActivity", 0)
        .getString("REPEAT_MODE", null));
    // At the track's end, repeat one plays it again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    // Three seconds is the track's length shown by time_total, so idling that long reaches its
    // end; prepare then readies the repeated track.
    prepare();
    Host.waitFor("the same track again", () -> player().isPlaying());
    assertEquals("Low Hum", player().getNowPlayingText());
  }

  @Test
  public void shuffleAndRepeatSubmenusSetTheModes() throws Exception {
    open();
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    // The checked state is shown when the menu is prepared, so it is invalidated and pumped before
    // being read.
    screen.invalidateOptionsMenu();
    Host.pump();
    MenuItem all = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.repeat_mode_all);
    assertTrue(all.isChecked());
  }

  @Test
  public void menuShareSharesWhatPlays() throws Exception {
    open();
    playRow(1, "Low Hum");
    shadowOf(screen).clickMenuItem(R.id.share);
    assertEquals("Listening to Low Hum " + HUM, sharedText());
  }

  @Test
  public void rowMenuSharesThatTrack() throws Exception {
    open();
    ContextMenuBuilder menu = rowMenu(2);
    // The row menu's header carries the row's title.
    assertEquals("First of the List", menu.getHeaderTitle().toString());
    choose(2, 4);
    assertEquals("Listening to First of the List " + LIST1, sharedText());
  }

  @Test
  public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
    open();
    Dialog info = trackInfo(0);
    // The dialog's fields are found through its window's decor view.
    assertEquals("Bell Tone", text(info.getWindow().getDecorView(), R.id.title_text));
    assertEquals("Studio Three", text(info.getWindow().getDecorView(), R.id.artist_text));
    assertEquals("Tones in the App", text(info.getWindow().getDecorView(), R.id.album_text));
    assertEquals("2019", text(info.getWindow().getDecorView(), R.id.year_text));
  }

  @Test
  public void trackInfoShowsTheTagsOfARemoteFile() throws Exception {
    open();
    Dialog info = trackInfo(1);
    assertEquals("Low Hum", text(info.getWindow().getDecorView(), R.id.title_text));
    assertEquals("Remote Band", text(info.getWindow().getDecorView(), R.id.artist_text));
    assertEquals("2018", text(info.getWindow().getDecorView(), R.id.year_text));
    assertEquals("A hum from the server", text(info.getWindow().getDecorView(), R.id.description_text));
  }

  @Test
  public void trackInfoShowsALiveStreamsServerFigures() throws Exception {
    open();
    Dialog info = trackInfo(4);
    View view = info.getWindow().getDecorView();
    // The title joins the station name and the stream's current title with a blank line between
    // them.
    assertEquals("Live Radio\n\n" + Host.STREAM_TITLE, text(view, R.id.title_text));
    String figures = text(view, R.id.shoutcast_text);
    assertTrue(figures, figures.startsWith("Server is online\nListeners: "));
    // The listener count changes, so only the start and the end are fixed.
    assertTrue(figures, figures.endsWith("Max listeners: 8\nBitrate: 32 kbps"));
    assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
  }

  @Test
  public void ringtoneGoesThroughTheWriteSettingsScreen() throws Exception {
    // External storage is reported as mounted for the sound entries.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    writeSettings(AppOpsManager.MODE_ERRORED);
    open();
    choose(0, 1);
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.pump();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    writeSettings(AppOpsManager.MODE_ALLOWED);
    // Both the switch and storage are allowed before the result returns, so the result alone lets
    // the ringtone be set without a further request.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    Host.waitFor("the ringtone", () -> ringtone(RingtoneManager.TYPE_RINGTONE) != null);
  }

  @Test
  public void notificationSoundIsSetWhenAllowed() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With storage granted and write settings left as they are, the notification sound is set with
    // no dialog or request.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    open();
    choose(0, 2);
    Host.waitFor("the notification sound", () -> ringtone(RingtoneManager.TYPE_NOTIFICATION) != null);
  }

  @Test
  public void alarmSoundAsksForStorageFirst() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    open();
    choose(0, 3);
    // The request code equals the chosen group, and the same code is handed back with the grant.
    assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    Host.waitFor("the alarm sound", () -> ringtone(RingtoneManager.TYPE_ALARM) != null);
  }

  @Test
  public void downloadCachesTheTrack() throws Exception {
    open();
    // Group 12 on row 1 queues a download of the hum.
    chooseCacheEntry(1, 12);
    Host.waitFor("the download", () -> cache().isCached(HUM));
    assertTrue(new File(cache().getFilePath(HUM)).isFile());
  }

  @Test
  public void downloadAndPlayPlaysOnceCached() throws Exception {
    open();
    // Group 11 on row 2 downloads the list's first file and then plays it.
    chooseCacheEntry(2, 11);
    Host.waitFor("the cached track playing", () -> cache().isCached(LIST1) && player().isPlaying());
    assertEquals("First of the List", player().getNowPlayingText());
  }

  @Test
  public void cancelDropsAQueuedDownload() throws Exception {
    open();
    chooseCacheEntry(1, 12);
    // The second download is queued and then cancelled; the first is waited on to finish, while
    // the second must end CANCELLED and uncached.
    chooseCacheEntry(2, 12);
    chooseCacheEntry(2, 13);
    Host.waitFor("the first download", () -> cache().isCached(HUM));
    Host.waitFor("the cancel", () -> cache().getItem(LIST1).state == CacheItem.CacheState.CANCELLED);
    assertFalse(cache().isCached(LIST1));
  }

  @Test
  public void deleteRemovesTheCachedCopy() throws Exception {
    open();
    chooseCacheEntry(1, 12);
    Host.waitFor("the download", () -> cache().isCached(HUM));
    // The path is read before the delete, since the copy's file must be gone afterwards.
    File copy = new File(cache().getFilePath(HUM));
    chooseCacheEntry(1, 19);
    Host.waitFor("the delete", () -> !cache().isCached(HUM));
    assertFalse(copy.exists());
  }

  @Test
  public void playFromTheBeginningRewindsTheTrack() throws Exception {
    open();
    playRow(1, "Low Hum");
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
    // The seek puts the player at 1000 ms; group 18 on the same row rewinds it to 0.
    chooseCacheEntry(1, 18);
    Host.pump();
    assertEquals(0, player().getCurrentPosition());
    assertEquals("0:00", text(screen.findViewById(R.id.music_controls), R.id.time_current));
  }

  @Test
  public void goToCurrentTrackOnlyShowsItsToast() throws Exception {
    open();
    shadowOf(screen).clickMenuItem(R.id.goto_current_track);
    // Nothing has played, so the entry only reports that there is no current track.
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }
}
