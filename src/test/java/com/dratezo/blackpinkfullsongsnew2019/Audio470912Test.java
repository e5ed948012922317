/*
 * Drives the Audio470912 playlist screen under Robolectric through its list, playback controls,
 * notification, track info dialog, sound settings and download cache. Each test builds the screen
 * with open(), which waits until the adapter has rows, and many then wait for the manager's stored
 * status to reach SAVED before acting, so the remote list's expansion does not overlap the step
 * under test. A receiver registered in setUp counts PLAYLIST_SAVED broadcasts in a shared counter,
 * which close() reads to see that leaving the screen caused a save. Host provides the application
 * setup, request counts, the slow and unreachable paths, and the pump and wait calls that move
 * queued work and the main looper along.
 */
package com.dratezo.blackpinkfullsongsnew2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.dratezo.blackpinkfullsongsnew2019.Screens.menuItem;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of the first playlist screen, through the screen as the app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio470912Test {

  /**
   * Set by open(); a second open() replaces both, so later steps act on the newest screen and
   * controller only.
   */
  private Audio470912 screen;
  private ActivityController<Audio470912> controller;

  // The manager's PLAYLIST_SAVED broadcasts.
  private final java.util.concurrent.atomic.AtomicInteger saves =
      new java.util.concurrent.atomic.AtomicInteger();

  /**
   * Host.setUp runs before every test; the receiver is registered here, before any open(), so the
   * first save broadcast is counted too.
   */
  @Before
  public void setUp() throws Exception {
    Host.setUp(RuntimeEnvironment.getApplication());
    android.content.IntentFilter filter =
        new android.content.IntentFilter(Audio470912_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
    // An intent matches a filter only if every category it carries is in the filter, so the
    // default category is added to let broadcasts that carry it through.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    android.support.v4.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
        .registerReceiver(new android.content.BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            // Each saved playlist adds one; close() takes the count before destroying the screen
            // and waits for it to grow.
            saves.incrementAndGet();
          }
        }, filter);
  }

  private Audio470912 open() throws Exception {
    // An empty intent carries no AutoPlayTrack extra, so nothing starts playing by itself.
    return open(new Intent());
  }

  // The list comes through the playlist manager, which expands its remote list.
  private Audio470912 open(Intent intent) throws Exception {
    // setup() takes the activity through create, start, resume and visible; the list arrives later
    // through the manager, hence the wait below.
    controller = Robolectric.buildActivity(Audio470912.class, intent).setup();
    screen = controller.get();
    Host.waitFor("the list", () -> adapter().getItemCount() > 0);
    return screen;
  }

  // Leaves the screen as a user would, once the manager has saved its list.
  private void close() throws Exception {
    // Waiting for the first save first means the count taken next already includes it; if before
    // is 1, the wait below needs a second broadcast, caused by pause, stop and destroy.
    Host.waitFor("the first save", () -> status() == PlaylistStatus.SAVED);
    int before = saves.get();
    controller.pause().stop().destroy();
    Host.waitFor("the save", () -> saves.get() > before);
  }

  private RecyclerView.Adapter<?> adapter() {
    RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    // Until the recycler has an adapter, a PlaylistAdapter built with null data is returned, so
    // the condition in open() does not throw on null.
    return adapter != null ? adapter : new PlaylistAdapter(screen, null, null, null, 0);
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

  private void click(int id) throws Exception {
    // The pump lets work posted by the click run before the caller asserts on the screen or the
    // player.
    screen.findViewById(id).performClick();
    Host.pump();
  }

  // Lets the player's time pass, as the device's clock would.
  private static void play(long millis) throws Exception {
    // The first pump lets queued work start, idleFor moves the main looper's clock by millis and
    // runs the posts that fall due, and the second pump runs what those released; play(3100) after
    // play(200) carries the player past Tone One's end.
    Host.pump();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    Host.pump();
  }

  private static AudioService player() {
    return Host.service(AudioService.class);
  }

  private String title() {
    return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
  }

  private MenuItem refreshItem() {
    return ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu()
        .findItem(R.id.refresh);
  }

  private PlaylistStatus status() {
    return Audio470912_PlaylistManager.readStatus(screen);
  }

  private static int listFetches() {
    // Zero until the list is first requested; one after the first start, two after a refresh or a
    // stale reload.
    return Host.requests.getOrDefault("/Audio470912/list.m3u", 0);
  }

  // Chooses "Track info" in a row's menu and waits for the info dialog; returns its text.
  private String trackInfo(int position) throws Exception {
    // Item 6 is "Track info", as rowMenuOffersItsEntriesAndSharesThatTrack checks; the wait needs
    // a showing dialog with title_text, which the progress dialog shown first does not have.
    screen.onContextItemSelected(menuItem(rowMenu(position), 6));
    Host.waitFor("the info dialog", () -> ShadowDialog.getLatestDialog() != null
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
        && ShadowDialog.getLatestDialog().isShowing());
    android.app.Dialog dialog = ShadowDialog.getLatestDialog();
    StringBuilder text = new StringBuilder(text(dialog.findViewById(R.id.scrollview), R.id.title_text));
    // Only visible fields are joined, each after a '|'; with artist, album and year hidden the
    // result is "Tone Two|A short tone from the server".
    for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
        R.id.description_text}) {
      View view = dialog.findViewById(id);
      if (view.getVisibility() == View.VISIBLE) {
        text.append('|').append(((TextView) view).getText());
      }
    }
    return text.toString();
  }

  private String sharedText() {
    return Screens.sharedText(screen);
  }

  @Test
  public void launcherListsTheScreenAndOpensIt() {
    // The launcher entry is labelled "Playlist 1" and opens this screen.
    Screens.assertLauncherOpens("Playlist 1", Audio470912.class);
  }

  @Test
  public void upGoesBackToTheLauncher() throws Exception {
    open();
    Screens.assertUpReturnsToLauncher(screen);
  }

  @Test
  public void listShowsTheTracks() throws Exception {
    open();
    // Five rows: assets and remote files, with the live stream at position 2 and the last row
    // coming from the remote list.
    assertEquals(5, adapter().getItemCount());
    assertEquals("Tone One", text(row(0), R.id.row_title));
    assertEquals("A short tone in the app", text(row(0), R.id.row_description));
    assertEquals("Live Radio", text(row(2), R.id.row_title));
    assertEquals("Tone Four", text(row(4), R.id.row_title));
    assertEquals("From the remote list", text(row(4), R.id.row_description));
  }

  @Test
  public void menuShareSharesTheAppLabelWhileNothingPlays() throws Exception {
    open();
    shadowOf(screen).clickMenuItem(R.id.share);
    // With nothing playing the shared text names the app's label rather than a track.
    assertEquals("Listening to Music Player", sharedText());
  }

  @Test
  public void rowMenuOffersItsEntriesAndSharesThatTrack() throws Exception {
    open();
    ContextMenuBuilder menu = rowMenu(1);
    assertEquals("Tone Two", menu.getHeaderTitle().toString());
    // Menu item ids: 2 notification sound, 3 alarm sound, 4 share, 6 track info; 1 is the
    // ringtone, as the sound tests use it.
    assertEquals("Track info", menuItem(menu, 6).getTitle());
    assertEquals("Set as notification sound", menuItem(menu, 2).getTitle());
    assertEquals("Set as alarm sound", menuItem(menu, 3).getTitle());
    screen.onContextItemSelected(menuItem(menu, 4));
    // The shared text holds the row's title and its URL on the local server.
    assertEquals("Listening to Tone Two http://localhost:8089/Audio470912/tone2.mp3", sharedText());
  }

  @Test
  public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
    open();
    row(0).performClick();
    play(200);
    assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
    assertEquals("Tone One", title());
    // "0:03" is what TimeFormat.format gives for any duration from 3000 to 3999 ms: 3 seconds, 0
    // hours, so the m:ss form.
    assertEquals("0:03", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    // The playing row gets a state mark in its own state column.
    assertEquals("\u25B6", text(row(0), R.id.row_state));
    Notification notification = shadowOf((NotificationManager) screen.getSystemService(
        Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    // The playback notification carries three actions; theNotificationsControlsAct uses the first
    // to pause.
    assertEquals(3, notification.actions.length);
  }

  @Test
  public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
    open();
    row(0).performClick();
    play(200);
    click(R.id.pause);
    assertTrue(player().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    View time = screen.findViewById(R.id.time_current);
    // The current time is expected to blink while paused, so its visibility 500 ms later differs
    // from the value read now.
    int before = time.getVisibility();
    play(500);
    assertTrue(time.getVisibility() != before);
    click(R.id.play);
    play(200);
    assertTrue(player().isPlaying());
    // Once play resumes the time stays visible whatever phase the blink was in.
    assertEquals(View.VISIBLE, time.getVisibility());
  }

  @Test
  public void nextPreviousAndMenuStop() throws Exception {
    open();
    row(0).performClick();
    play(200);
    click(R.id.next);
    play(200);
    assertEquals("Tone Two", title());
    assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
    click(R.id.prev);
    play(200);
    assertEquals("Tone One", title());
    shadowOf(screen).clickMenuItem(R.id.stop);
    Host.pump();
    assertTrue(player().isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void draggingTheSeekBarSeeks() throws Exception {
    open();
    row(0).performClick();
    play(200);
    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    Host.pump();
    // At least 2000 rather than equal, since playback may move on between the seek and the read;
    // "0:02" covers 2000 to 2999 ms.
    assertTrue(player().getCurrentPosition() >= 2000);
    assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
  }

  @Test
  public void atATracksEndTheNextPlaysAsRepeatSays() throws Exception {
    open();
    row(0).performClick();
    play(200);
    // Tone One lasts about three seconds, so 3100 ms more passes its end and the next row, Tone
    // Two, starts.
    play(3100);
    assertEquals("Tone Two", title());
    // After one click on the repeat indicator, playing 4100 ms, past Tone Two's end, still leaves
    // Tone Two playing.
    click(R.id.indicator_repeat);
    play(4100);
    assertEquals("Tone Two", title());
    assertTrue(player().isPlaying());
  }

  @Test
  public void shuffleAndRepeatAreStoredAndFollowed() throws Exception {
    open();
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    SharedPreferences prefs = screen.getSharedPreferences(
        "com.dratezo.blackpinkfullsongsnew2019.AudioActivity", Context.MODE_PRIVATE);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    // Shuffled, every track plays once before the list comes round again.
    row(1).performClick();
    play(200);
    // The title is taken before each next; five distinct titles over five steps means no track
    // came twice within the round.
    java.util.Set<String> heard = new java.util.HashSet<>();
    for (int i = 0; i < 5; i++) {
      heard.add(player().getCurrentItem().title);
      click(R.id.next);
      play(200);
    }
    assertEquals(5, heard.size());
  }

  @Test
  public void theNotificationsControlsAct() throws Exception {
    open();
    row(0).performClick();
    play(200);
    Notification notification = shadowOf((NotificationManager) screen.getSystemService(
        Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    notification.actions[0].actionIntent.send();
    Host.pump();
    assertTrue(player().isPaused());
  }

  @Test
  public void autoPlayTrackInTheLaunchingIntentPlaysThatTrack() throws Exception {
    // AutoPlayTrack is a row index: 1 is Tone Two.
    open(new Intent().putExtra("AutoPlayTrack", 1));
    play(200);
    assertEquals("Tone Two", player().getCurrentItem().title);
  }

  @Test
  public void aTrackThatFailsShowsTheErrorAsTitle() throws Exception {
    // Robolectric's media player throws this IOException when given this data source, so Tone Two
    // cannot start.
    ShadowMediaPlayer.addException(DataSource.toDataSource(Host.FILES + "Audio470912/tone2.mp3"),
        new IOException("unreachable"));
    open();
    row(1).performClick();
    play(200);
    assertTrue(player().isStopped());
    // The title view still names the track while it shows the error; the message passed to
    // assertTrue is the title itself.
    assertTrue(title(), title().contains("Tone Two"));
  }

  @Test
  public void firstStartExpandsTheRemoteListAndSavesIt() throws Exception {
    open();
    Host.waitFor("the save", () -> status() == PlaylistStatus.SAVED);
    // One fetch of list.m3u, a saved JSON file and a collapsed refresh spinner mark a finished
    // first start.
    assertEquals(1, listFetches());
    assertTrue(screen.getFileStreamPath("Audio470912_playlist.json").exists());
    assertEquals(false, refreshItem().isActionViewExpanded());
  }

  @Test
  public void theNextStartWithinADayLoadsTheSavedList() throws Exception {
    open();
    close();
    open();
    assertEquals("Tone Four", text(row(4), R.id.row_title));
    // onRestart follows the stored status: SAVED loads the file again.
    controller.pause().stop();
    Host.waitFor("the save", () -> status() == PlaylistStatus.SAVED);
    controller.restart();
    Host.waitFor("the load", () -> status() == PlaylistStatus.SAVED);
    // Two opens and a restart still cost one fetch: the saved list served every later load.
    assertEquals(1, listFetches());
  }

  @Test
  public void aStaleSavedListIsExpandedAgain() throws Exception {
    open();
    close();
    java.io.File saved = screen.getFileStreamPath("Audio470912_playlist.json");
    String json = new String(Host.read(saved), "UTF-8");
    // Two days is 172800000 ms; rewriting every "timestamp" value in the saved JSON makes the list
    // look older than a day, so the next open fetches it again.
    long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
    java.nio.file.Files.write(saved.toPath(), json.replaceAll("\"timestamp\":\\d+",
        "\"timestamp\":" + twoDaysAgo).getBytes("UTF-8"));
    open();
    assertEquals(2, listFetches());
  }

  @Test
  public void refreshExpandsAgainWithTheSpinner() throws Exception {
    open();
    Host.waitFor("the save", () -> status() == PlaylistStatus.SAVED);
    shadowOf(screen).clickMenuItem(R.id.refresh);
    // The refresh item's action view is expanded at once, as the spinner, and collapses when
    // expansion ends.
    assertTrue(refreshItem().isActionViewExpanded());
    Host.waitFor("the expansion", () -> listFetches() == 2 && !refreshItem().isActionViewExpanded());
  }

  @Test
  public void aRefreshThatEndsWhileTheScreenIsAwayHandsThePlayerTheExpandedList() throws Exception {
    open();
    Host.waitFor("the save", () -> status() == PlaylistStatus.SAVED);
    row(0).performClick();
    play(200);
    // Hands the shared helper the list path to refresh and the manager's loaded playlist to
    // compare with what the player holds.
    Screens.assertARefreshWhileAwayReachesThePlayer(controller, "/Audio470912/list.m3u",
        Audio470912_PlaylistManager::getLoadedPlaylist);
  }

  @Test
  public void anUnreachableListStopsTheSpinnerWithAnError() throws Exception {
    open();
    Host.waitFor("the save", () -> status() == PlaylistStatus.SAVED);
    // Requests for the list now fail, so the refresh that follows must end in ERROR_EXPANDING.
    Host.unreachable.add("/Audio470912/list.m3u");
    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refreshItem().isActionViewExpanded());
    Host.waitFor("the error to stop the spinner", () -> status() == PlaylistStatus.ERROR_EXPANDING
        && !refreshItem().isActionViewExpanded());
    // The failed refresh keeps the five rows already shown.
    assertEquals(5, adapter().getItemCount());
  }

  @Test
  public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
    open();
    // An asset's tags replace its row title, and its description comes last.
    assertEquals("Tone One Tag|Test Artist|Test Album|2019|A short tone in the app", trackInfo(0));
  }

  @Test
  public void trackInfoShowsTheTagsOfARemoteFile() throws Exception {
    open();
    // A remote file's tags are read over HTTP from the local server.
    assertEquals("Tone Two Tag|Remote Artist|Remote Album|2018|A short tone from the server",
        trackInfo(1));
  }

  @Test
  public void trackInfoShowsALiveStreamsServerStatistics() throws Exception {
    open();
    // One listener on the stream, so the server's figures are its own connection.
    try (java.io.InputStream listener = new java.net.URL(Host.STREAM).openStream()) {
      // Reading a byte makes sure the connection is open and counted by the server before the
      // dialog asks for its statistics.
      listener.read();
      // The dialog joins its statistics lines with the platform's line separator, so the expected
      // text is built with it.
      String n = System.getProperty("line.separator");
      // The figures come from the server's 7.html: one current and one unique listener, peak 1,
      // max 8 and 32 kbps, after the title it streams.
      assertEquals("Live Radio" + n + n + Host.STREAM_TITLE + "|Server is online" + n
          + "Listeners: 1 (1 unique)" + n + "Peak listeners: 1" + n + "Max listeners: 8" + n
          + "Bitrate: 32 kbps|The live stream", trackInfo(2));
    }
  }

  @Test
  public void aTrackWithoutTagsShowsItsTitleAndDescription() throws Exception {
    // The metadata retriever throws for this source, so no tags are read and the row's own title
    // and description are shown.
    ShadowMediaMetadataRetriever.addException(
        DataSource.toDataSource(Host.FILES + "Audio470912/tone2.mp3", new java.util.HashMap<>()),
        new IllegalArgumentException("no tags"));
    open();
    assertEquals("Tone Two|A short tone from the server", trackInfo(1));
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
    open();
    java.util.List<Runnable> held = new java.util.ArrayList<>();
    // Tasks are held instead of run, so the progress dialog can be cancelled before the task's
    // work even starts.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    screen.onContextItemSelected(menuItem(rowMenu(1), 6));
    android.app.Dialog progress = ShadowDialog.getLatestDialog();
    progress.cancel();
    Host.pump();
    // The held work runs only after the cancel; a cancelled task delivers no result, so no info
    // dialog appears.
    held.forEach(Runnable::run);
    Host.pump();
    // The progress dialog stays the latest dialog and is no longer showing.
    assertTrue(ShadowDialog.getLatestDialog() == progress);
    assertTrue(!progress.isShowing());
  }

  private static void grant(String permission) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
  }

  // The user's choice on the system's "modify system settings" screen.
  private static void allowWriteSettings(boolean allowed) {
    android.app.Application app = RuntimeEnvironment.getApplication();
    // MODE_ERRORED stands for a refused write settings grant, MODE_ALLOWED for a given one.
    shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
        app.getPackageName(), allowed ? android.app.AppOpsManager.MODE_ALLOWED
            : android.app.AppOpsManager.MODE_ERRORED);
  }

  private Uri defaultSound(int type) {
    // Null until the screen has set a default sound of that type.
    return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
  }

  @Test
  public void rowEntriesSetTheTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
    grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    allowWriteSettings(true);
    open();
    // Each pair is a row menu item id and the sound type it should set: 1 ringtone, 2
    // notification, 3 alarm.
    int[][] entries = {{1, RingtoneManager.TYPE_RINGTONE}, {2, RingtoneManager.TYPE_NOTIFICATION},
        {3, RingtoneManager.TYPE_ALARM}};
    for (int[] entry : entries) {
      screen.onContextItemSelected(menuItem(rowMenu(0), entry[0]));
      Host.waitFor("the sound", () -> defaultSound(entry[1]) != null);
    }
  }

  @Test
  public void withoutTheWriteSettingsGrantTheSettingsScreenComesFirst() throws Exception {
    grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    allowWriteSettings(false);
    open();
    screen.onContextItemSelected(menuItem(rowMenu(0), 2));
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(
        DialogInterface.BUTTON_POSITIVE).performClick();
    Host.pump();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    allowWriteSettings(true);
    // The result, once the grant is given, lets the held notification request finish.
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    Host.waitFor("the sound", () -> defaultSound(RingtoneManager.TYPE_NOTIFICATION) != null);
  }

  @Test
  public void aDeniedStorageGrantDropsTheRequest() throws Exception {
    allowWriteSettings(true);
    open();
    screen.onContextItemSelected(menuItem(rowMenu(0), 3));
    // The storage request uses the menu item's id, 3 for the alarm sound, as its request code.
    assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
    screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_DENIED});
    Host.pump();
    // A denial leaves the alarm sound unset.
    assertEquals(null, defaultSound(RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void aLiveStreamIsRefusedAsASound() throws Exception {
    grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    allowWriteSettings(true);
    open();
    // Row 2 is the live stream; it cannot become the alarm sound.
    screen.onContextItemSelected(menuItem(rowMenu(2), 3));
    assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void aRemoteTrackThatWasNeverDownloadedBecomesTheAlarmSound() throws Exception {
    grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    allowWriteSettings(true);
    open();
    java.io.ByteArrayOutputStream stored = new java.io.ByteArrayOutputStream();
    // The row the screen inserts in the media store is expected to get id 1; the bytes written to
    // it are captured in stored.
    Uri sound = android.content.ContentUris.withAppendedId(
        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
    shadowOf(screen.getContentResolver()).registerOutputStream(sound, stored);
    screen.onContextItemSelected(menuItem(rowMenu(1), 3));
    Host.waitFor("the sound", () -> defaultSound(RingtoneManager.TYPE_ALARM) != null);
    assertEquals(sound, defaultSound(RingtoneManager.TYPE_ALARM));
    // The stored bytes must equal the server's copy of tone2.mp3, so the file was fetched and
    // written whole.
    assertTrue(java.util.Arrays.equals(
        Host.read(new java.io.File(Host.WWW, "Audio470912/tone2.mp3")), stored.toByteArray()));
  }

  /**
   * The cache keys a remote file by the same URL the playlist gives it.
   */
  private static final String REMOTE = Host.FILES + "Audio470912/tone2.mp3";

  private static AudioCacheMap cache() {
    return AudioCacheService.getCache(AudioCacheService.CACHE_FILENAME);
  }

  /**
   * Row menu group ids as these tests use them: 11 download and play, 12 download, 13 cancel, 16
   * pause, 17 stop, 18 rewind, 19 delete.
   */
  private void choose(int position, int group) throws Exception {
    Screens.choose(screen, position, group);
    Host.pump();
  }

  private boolean downloadNotificationShows() {
    return shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(R.id.audio_download_notification) != null;
  }

  @Test
  public void downloadPutsTheTrackInTheCache() throws Exception {
    open();
    // A slow download keeps the progress notification up long enough to be seen.
    Host.slow.add("/Audio470912/tone2.mp3");
    choose(1, 12);
    Host.waitFor("the progress", this::downloadNotificationShows);
    Host.waitFor("the download", () -> cache() != null && cache().isCached(REMOTE));
    assertTrue(new java.io.File(cache().getFilePath(REMOTE)).length() > 0);
    // The download notification goes away once the file is cached.
    Host.waitFor("the notification to go", () -> !downloadNotificationShows());
  }

  @Test
  public void downloadAndPlayPlaysTheDownloadedCopy() throws Exception {
    // The player cannot reach the remote file: only the copy can play.
    ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("offline"));
    open();
    choose(1, 11);
    Host.waitFor("the playback", () -> player().getCurrentItem() != null);
    play(200);
    assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
    assertEquals("Tone Two", player().getCurrentItem().title);
    // Tone Two played although its remote file was unreachable, so the cached copy was played.
    assertTrue(cache().isCached(REMOTE));
  }

  @Test
  public void cancelStopsARunningDownload() throws Exception {
    open();
    Host.slow.add("/Audio470912/tone2.mp3");
    choose(1, 12);
    // The cancel is sent only while the cache reports the download running.
    Host.waitFor("the download to run", () -> cache() != null
        && cache().getState(REMOTE) == CacheItem.CacheState.DOWNLOADING);
    choose(1, 13);
    Host.waitFor("the cancel", () -> cache().getState(REMOTE) == CacheItem.CacheState.CANCELLED);
    // A cancelled download leaves nothing cached for the URL.
    assertTrue(!cache().isCached(REMOTE));
  }

  @Test
  public void deleteRemovesTheDownloadedCopy() throws Exception {
    open();
    choose(1, 12);
    Host.waitFor("the download", () -> cache() != null && cache().isCached(REMOTE));
    java.io.File copy = new java.io.File(cache().getFilePath(REMOTE));
    choose(1, 19);
    Host.waitFor("the delete", () -> !cache().isCached(REMOTE));
    // Delete removes both the index entry and the file on disk.
    assertTrue(!copy.exists());
  }

  @Test
  public void theRowMenuPausesStopsAndRewindsThePlayingTrack() throws Exception {
    open();
    row(0).performClick();
    // 2100 ms in, the rewind entry brings the position back below 500 ms.
    play(2100);
    choose(0, 18);
    assertTrue(player().getCurrentPosition() < 500);
    choose(0, 16);
    assertTrue(player().isPaused());
    choose(0, 17);
    assertTrue(player().isStopped());
  }

  @Test
  public void theCacheIndexSurvivesARestart() throws Exception {
    open();
    choose(1, 12);
    // Waits also for the index file on disk, since the new start below can only load what was
    // saved.
    Host.waitFor("the saved index", () -> cache() != null && cache().isCached(REMOTE)
        && screen.getFileStreamPath(AudioCacheService.CACHE_FILENAME).exists());
    // A new process: services, static state and screens start afresh over the same files.
    Host.setUp(RuntimeEnvironment.getApplication());
    open();
    // The fresh cache finds the file from before, read from the saved index.
    Host.waitFor("the loaded index", () -> cache() != null && cache().isCached(REMOTE));
  }
}
