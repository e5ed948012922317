/*
 * Drives the fourth playlist screen under Robolectric from end to end. Each test calls open(),
 * which waits on Host until the remote list is expanded or loaded and then saved. The test then
 * acts through views, menus and row-menu groups, and checks the services that Host runs. A click
 * or menu pick reaches AudioService or AudioCacheService only when Host.pump delivers its start
 * intent, so each action is followed by pump or waitFor. The fields controller and screen are set
 * by open and shared by every helper; a test that reopens the screen replaces both.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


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
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the fourth playlist screen, whose list holds a remote M3U list that its playlist
 * manager expands, through the screen as the app joins it. Rows: 0 an asset, 1 a remote file, 2
 * the live stream, 3 and 4 the tracks of the remote list.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio470993Test {

  /**
   * The remote file of row 1 on Host's file server; the cache and share assertions key on this
   * exact URL.
   */
  private static final String CHIME = Host.FILES + "Audio470993/chime.mp3";
  /**
   * Prefix of the manager's broadcast actions; managerBroadcasts strips it together with
   * "broadcast." so that results read as PLAYLIST_LOADED or PLAYLIST_EXPANDED.
   */
  private static final String MANAGER = "com.dratezo.blackpinkfullsongsnew2019.Audio470993.PlaylistManager.";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by open; tests drive the lifecycle through it with stop, restart and destroy to reopen or
   * resync the screen.
   */
  private ActivityController<Audio470993> controller;
  private Audio470993 screen;

  @Before
  public void setUp() throws Exception {
    // Host resets its request records, service instances, media registrations and the static
    // broadcast manager and cache maps, so nothing an earlier test left carries over.
    Host.setUp(app);
  }

  // Opens the screen and waits until its manager has brought the list and saved it.
  private Audio470993 open() throws Exception {
    // setup() takes the activity through create, start and resume, so the manager's first load
    // begins here; it finishes later, hence the wait below.
    controller = Robolectric.buildActivity(Audio470993.class).setup();
    screen = controller.get();
    // Both conditions are needed, because rows can appear before the manager has written the list.
    Host.waitFor("the list", () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() > 0
        && Audio470993_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
    return screen;
  }

  private RecyclerView rows() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  // A list that arrives later is laid out on the next frame.
  private View row(int position) {
    return Screens.row(screen, position);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    // The pump after the click delivers any service start the click sent, so assertions on the
    // player see its effect.
    Host.pump();
  }

  // The row menu's entry of that group, as the user picks it; services get what it starts at the
  // next pump.
  private void choose(int position, int group) {
    Screens.choose(screen, position, group);
  }

  private AudioService player() {
    // Host creates the service on first use, so this never returns null, but it may return an
    // instance that has not yet had a start.
    return Host.service(AudioService.class);
  }

  private AudioCacheService cache() {
    return Host.service(AudioCacheService.class);
  }

  // The shadow player takes 100 ms of the main looper's clock to prepare, so the clock moves on.
  private void waitPlaying(int position) throws Exception {
    // later() runs first on every poll, so each check moves the main looper's clock on by 100 ms.
    // The index and state checks together reject a player that is still preparing or is on another
    // row.
    Host.waitFor("row " + position + " playing", () -> later() && player().isPlaying()
        && player().getPlaylist().getCurrentIndex() == position
        && player().getPlaybackState() == AudioService.PlaybackState.Playing);
  }

  private static boolean later() {
    // idleFor advances the virtual clock and runs the tasks that fall due, which lets the shadow
    // player finish preparing; returning true keeps it neutral inside the && chain.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    return true;
  }

  private String sharedText() {
    return Screens.sharedText(screen);
  }

  // Picks "Track info" on the row and waits for the info dialog.
  private Dialog trackInfo(int position) throws Exception {
    choose(position, 6);
    // Polls because the dialog may appear only after more pumping; an earlier dialog that is not
    // an AlertDialog does not satisfy the check.
    Host.waitFor("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  private List<String> managerBroadcasts() {
    // The receiver appends to this list, so the caller sees, in order, each broadcast that arrives
    // after registration. Nothing unregisters it, but Host.setUp drops the LocalBroadcastManager
    // instance before each test.
    final List<String> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
    filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
    // Lets broadcasts that carry CATEGORY_DEFAULT match, since a filter matches only if it holds
    // every category of the intent.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // For example, an action of MANAGER + "broadcast.PLAYLIST_LOADED" is stored as
        // PLAYLIST_LOADED.
        received.add(intent.getAction().substring((MANAGER + "broadcast.").length()));
      }
    }, filter);
    return received;
  }

  // Whether the user has let the app change system settings.
  private void canWriteSettings(boolean allowed) {
    // MODE_ERRORED makes the write-settings check fail, which sends the screen to the settings
    // screen first; MODE_ALLOWED lets it set the sound at once.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private void waitSound(int type) throws Exception {
    // Passes once the default for that sound type points somewhere, that is, after the app has set
    // it.
    Host.waitFor("the sound", () -> RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
  }

  @Test
  public void launcherOpensTheScreenAndUpGoesBack() throws Exception {
    Screens.assertLauncherOpens("Playlist 4", Audio470993.class);
    open();
    Screens.assertUpReturnsToLauncher(screen);
  }

  @Test
  public void firstStartExpandsTheRemoteList() throws Exception {
    // Registered before open so that the first start's broadcast is caught; a single EXPANDED and
    // no LOADED shows the list was fetched rather than read from storage.
    List<String> broadcasts = managerBroadcasts();
    open();
    assertEquals("[PLAYLIST_EXPANDED]", broadcasts.toString());
    // Five rows: the three fixed ones plus the two tracks the remote list expanded into.
    assertEquals(5, rows().getAdapter().getItemCount());
    assertEquals("Bell", text(row(0), R.id.row_title));
    assertEquals("High Tone", text(row(3), R.id.row_title));
    assertEquals("A tone of the server's list", text(row(4), R.id.row_description));
  }

  @Test
  public void nextStartWithinADayLoadsTheSavedList() throws Exception {
    open();
    // The destroyed screen leaves the list its manager saved, so the second open takes the load
    // path.
    controller.pause().stop().destroy();
    // Registered after the first screen's broadcasts were sent, so the list holds only the second
    // start's.
    List<String> broadcasts = managerBroadcasts();
    open();
    assertEquals("[PLAYLIST_LOADED]", broadcasts.toString());
    assertEquals("Higher Tone", text(row(4), R.id.row_title));
  }

  @Test
  public void refreshExpandsAgainWithTheSpinner() throws Exception {
    open();
    List<String> broadcasts = managerBroadcasts();
    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    // The refresh item's action view is the spinner: it expands when the refresh starts and
    // collapses once the expansion broadcast arrives.
    assertFalse(refresh.isActionViewExpanded());
    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    Host.waitFor("the expanded list", () -> !broadcasts.isEmpty());
    assertEquals("[PLAYLIST_EXPANDED]", broadcasts.toString());
    assertFalse(refresh.isActionViewExpanded());
  }

  @Test
  public void aRefreshThatEndsWhileTheScreenIsAwayHandsThePlayerTheExpandedList() throws Exception {
    open();
    // Playback is started first so that the player holds a playlist when the refresh ends.
    row(0).performClick();
    waitPlaying(0);
    Screens.assertARefreshWhileAwayReachesThePlayer(controller, "/Audio470993/list.m3u",
        Audio470993_PlaylistManager::getLoadedPlaylist);
  }

  @Test
  public void playbackFollowsTheRowsAndControls() throws Exception {
    open();
    row(0).performClick();
    waitPlaying(0);
    assertEquals("Bell", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    // The player service's foreground notification carries the playing row's title.
    Notification shown = shadowOf(player()).getLastForegroundNotification();
    assertEquals("Bell", shown.extras.getString(Notification.EXTRA_TITLE));

    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // Calls the listener as a user drag would, with fromUser true, at 1000 ms; the pump then lets
    // the label and the player's position catch up.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
    Host.pump();
    assertEquals("0:01", text(R.id.time_current));
    assertTrue(player().getCurrentPosition() >= 1000);

    click(R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

    click(R.id.next);
    // Next moves from row 0 to row 1, and the player must prepare the remote file, so the test
    // waits rather than asserting at once.
    waitPlaying(1);
    assertEquals("Chime", text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatReachTheService() throws Exception {
    open();
    row(0).performClick();
    waitPlaying(0);
    // Each indicator click toggles the mode through the service and shows a toast. The menu items
    // below set modes directly, and the repeat mode is stored in the preferences named after
    // AudioActivity.
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylistMode());
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player().getPlaylistMode());
    assertEquals("ALL_TRACKS", app.getSharedPreferences("com.dratezo.blackpinkfullsongsnew2019.AudioActivity",
        Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
  }

  @Test
  public void shareSharesWhatPlaysAndTheRowsTrack() throws Exception {
    open();
    // Row 1 is the remote file, so the shared text for what plays ends with its URL; the row-menu
    // share of row 0 (group 4), an asset, has no URL.
    row(1).performClick();
    waitPlaying(1);
    shadowOf(screen).clickMenuItem(R.id.share);
    assertEquals("Listening to Chime " + CHIME, sharedText());
    choose(0, 4);
    assertEquals("Listening to Bell", sharedText());
  }

  @Test
  public void trackInfoOfAnAssetShowsItsTags() throws Exception {
    open();
    // Asset tags come from the ID3 frames that Host read from the asset file and registered with
    // the metadata shadow.
    Dialog info = trackInfo(0);
    assertEquals("Bell", text(info, R.id.title_text));
    assertEquals("Placeholder Band", text(info, R.id.artist_text));
    assertEquals("Asset Tones", text(info, R.id.album_text));
    assertEquals("2019", text(info, R.id.year_text));
  }

  @Test
  public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
    open();
    Dialog info = trackInfo(1);
    assertEquals("Remote Band", text(info, R.id.artist_text));
    assertEquals("Server Tones", text(info, R.id.album_text));
    assertEquals("A chime from the server", text(info, R.id.description_text));
  }

  @Test
  public void trackInfoOfTheLiveStreamShowsTheServersFigures() throws Exception {
    open();
    Dialog info = trackInfo(2);
    // The title joins the row's name and the title Host's stream server announces, with a blank
    // line between them.
    assertEquals("Live Radio\n\n" + Host.STREAM_TITLE, text(info, R.id.title_text));
    String figures = text(info, R.id.shoutcast_text);
    assertTrue(figures, figures.startsWith("Server is online\n"));
    // Only the start and end are fixed, as the lines between come from the running server; 8 and
    // 32 are the numbers Host passes to the StreamServer.
    assertTrue(figures, figures.endsWith("Max listeners: 8\nBitrate: 32 kbps"));
  }

  @Test
  public void ringtoneGoesThroughTheWriteSettingsScreen() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Storage is granted but settings writes are denied, so group 1 asks in a dialog whose
    // positive button starts the settings screen for a result.
    canWriteSettings(false);
    open();
    choose(0, 1);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.pump();
    // This intent is sent back as the result once access is allowed, which the screen takes as the
    // user returning from settings.
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    canWriteSettings(true);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    Host.pump();
    waitSound(RingtoneManager.TYPE_RINGTONE);
  }

  @Test
  public void notificationSoundAsksForStorage() throws Exception {
    // Settings access is allowed but storage is not granted, so group 2 requests the storage
    // permission first.
    canWriteSettings(true);
    open();
    choose(0, 2);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission()
        .requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Robolectric only records the request, so the result is delivered by calling the callback
    // with request code 2; the grant above makes the later permission check pass.
    screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    Host.pump();
    waitSound(RingtoneManager.TYPE_NOTIFICATION);
  }

  @Test
  public void alarmSoundIsSetAtOnceWithThePermissions() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    canWriteSettings(true);
    open();
    // With both permissions in place, group 3 sets the alarm sound with no dialog and no request.
    choose(0, 3);
    waitSound(RingtoneManager.TYPE_ALARM);
  }

  @Test
  public void downloadKeepsACopyInTheCache() throws Exception {
    open();
    // Group 12 downloads the row's file into the cache; the file on disk is checked as well as the
    // cache's record.
    choose(1, 12);
    Host.waitFor("the download", () -> cache().isCached(CHIME));
    assertTrue(new File(cache().getFilePath(CHIME)).isFile());
  }

  @Test
  public void downloadAndPlayPlaysOnceDownloaded() throws Exception {
    open();
    // Group 11 downloads and then plays row 1, so playback waits for the download, and the cache
    // holds the file afterwards.
    choose(1, 11);
    waitPlaying(1);
    assertTrue(cache().isCached(CHIME));
  }

  @Test
  public void cancelStopsAQueuedDownload() throws Exception {
    open();
    String higher = Host.FILES + "Audio470993/higher.mp3";
    // The second download waits behind the first, so the cancel finds it queued.
    choose(3, 12);
    choose(4, 12);
    // Group 13 cancels row 4's download; the cancelled item must also not count as cached.
    choose(4, 13);
    Host.waitFor("the cancel", () -> cache().getItem(higher).state == CacheItem.CacheState.CANCELLED);
    assertFalse(cache().isCached(higher));
  }

  @Test
  public void deleteRemovesTheCachedCopy() throws Exception {
    open();
    choose(1, 12);
    Host.waitFor("the download", () -> cache().isCached(CHIME));
    File copy = new File(cache().getFilePath(CHIME));
    // Group 19 deletes; the wait covers both the cache's record and the file at the path read
    // before the delete.
    choose(1, 19);
    Host.waitFor("the delete", () -> !cache().isCached(CHIME) && !copy.exists());
  }

  @Test
  public void playFromTheBeginningRewindsAndResetsTheSavedPosition() throws Exception {
    open();
    row(1).performClick();
    waitPlaying(1);
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
    // The saved position is set by hand to 1000 ms so that the reset to 0 can be seen.
    cache().setProgress(CHIME, 1000);
    Host.pump();
    // Group 18 plays from the beginning: it rewinds the player below 1000 ms and zeroes the item's
    // saved progress.
    choose(1, 18);
    Host.pump();
    assertEquals("0:00", text(R.id.time_current));
    assertTrue(player().getCurrentPosition() < 1000);
    assertEquals(0, cache().getItem(CHIME).progress);
  }

  @Test
  public void cacheSyncForgetsACopyWhoseFileIsGone() throws Exception {
    open();
    choose(1, 12);
    Host.waitFor("the download", () -> cache().isCached(CHIME));
    // The file is removed without the cache knowing; the restart below makes the cache sync and
    // drop the entry.
    assertTrue(new File(cache().getFilePath(CHIME)).delete());
    List<String> broadcasts = managerBroadcasts();
    // stop, restart and start replay the screen's return to the foreground without recreating it.
    controller.stop().restart().start();
    Host.waitFor("the sync", () -> !cache().isCached(CHIME));
    // The restart also reloads the list and saves it back: that work ends here, not in the next
    // test.
    Host.waitFor("the reload", () -> broadcasts.contains("PLAYLIST_LOADED")
        && Audio470993_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
  }

  @Test
  public void goToCurrentTrackShowsItsToast() throws Exception {
    open();
    shadowOf(screen).clickMenuItem(R.id.goto_current_track);
    // Before any playback there is no current track, so the menu item only shows a toast.
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }
}
