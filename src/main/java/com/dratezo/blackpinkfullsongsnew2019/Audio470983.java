/*
 * Shows one playlist of audio tracks in a RecyclerView with player controls, and drives playback
 * through a bound AudioService and track caching through a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or loaded and expanded by
 * Audio470983_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver, while the player service reports its state changes to
 * AudioServiceReceiver. onStart binds both services and registers the receivers, and onStop undoes
 * all of it and saves an expandable playlist. Shuffle and repeat modes live in shared preferences
 * and are pushed to both the activity's and the service's playlist copies, and row long-presses
 * lead to track info dialogs, ringtone setting after permission steps, sharing and cache actions.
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
 * Serves as click listener for the player buttons and as the adapter's row click and context menu
 * callbacks; refreshList passes this activity into PlaylistAdapter for all three roles.
 */
public class Audio470983 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the string
     * material.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour received in onToolbarSwatchReady and applied to the music controls bar.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last put in the track title view, so it exists before the view does and
     * survives recreation under the StatusText key; code compares it with the no_track string to
     * tell whether a real title is showing.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it can be null at almost
     * any point, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onStop unbinds; onStart checks it so the cache
     * service is not bound twice.
     */
    private boolean cacheServiceBound;
    /**
     * Reached directly while bound; when it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Started once the cache service connects and cancelled in onStop, so it does not keep running
     * after the binding is gone.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * Text sections of the track info dialog (id 2); each is filled before showDialog(2), saved in
     * onSaveInstanceState and restored in onCreate, and onPrepareDialog hides any section that is
     * null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; saved under
     * GettingTrackInfo so a recreated activity restarts the fetch, and cleared once a result or a
     * cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of a stream whose info fetch gave no stats; volatile makes a write from one thread
     * visible to reads on another. differsFromLastBadStream compares against it, and
     * onPrepareDialog then skips the fetch for that same stream.
     */
    volatile String lastBadStreamUri;
    /**
     * True when the tracks come through the playlist manager's load and expand steps rather than
     * straight from resources; it also turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate and after use; when set, track 0 plays once the service and a playlist
     * are both ready.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null while that item is removed
     * from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a startRefreshing call made before the menu existed, so onCreateOptionsMenu can
     * start the spinner then; it is saved across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be up; both of the dialog's close paths clear
     * it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resolved in onCreate while still -1; used to name the app in share text when no track text
     * exists.
     */
    int appLabelId = -1;
    /**
     * Action code 1, 2 or 3 (ringtone, notification sound, alarm) waiting on a permission step,
     * with -1 meaning none; pendingTrackIndex holds the row for it. Both survive the trip through
     * a confirm dialog, the settings screen or the permission prompt and are reset to -1 when that
     * step ends.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queuing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyToolbarColors in onCreate and again when the toolbar swatch is ready;
     * iconColor tints active controls and indicatorColor tints shuffle and repeat while they are
     * off.
     */
    private int iconColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBound turns true only when the connection arrives, while serviceStartRequested turns
     * true as soon as bindService is called; onStart checks both so it never binds twice, and
     * onStop unbinds only when a bind was requested.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blinker run gives the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int toolbarOrientation = -1;
    /**
     * Track to play from the AutoPlayTrack intent extra, -1 for none; it is consumed once by
     * onServiceConnected or refreshList, whichever first finds both the service and a playlist,
     * and refreshList plays it only when the service is idle.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's LocalBinder, so the service object is taken straight from
            // it; if the reference yields null, the checks on audioService below skip the rest.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // Draws the controls before the playlist handover below; refreshPlayerUi shows the
            // empty state unless the service already plays this playlist.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three cases: the service holds a non-empty playlist isSame to ours, so the activity
            // adopts the service's object and both sides share one instance and its current index;
            // the service holds nothing or an empty list, so ours is handed over; or it holds a
            // different list, which keeps playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        // The service already plays this playlist, so adopt its copy.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setKeepNotification(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepNotification(false);
                }
                // A requested track wins over autoPlayFirst; both are cleared so a later
                // reconnection does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Cache Service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // switchFile and requestLoad run first because the CacheSyncTask started below reads
            // cacheService state for every track.
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio470983_cache.dat");
            // Reconciles the rows with the cache index and the player; onStop cancels it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio470983.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Each run flips the current time view between visible and invisible; startBlinking uses it
     * while this playlist is paused, and stopBlinking stops it and leaves the view visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once a second and reposts itself only while the service is playing, so the
     * loop ends by itself after a pause or stop; a position of -1 means none and shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns the share text for a track: its title with album, artist and year info, followed by
     * its address for remote tracks.
     */
    private String formatTrackTitle(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                // stationName, artistName and songName fill the bracket in that order, comma
                // separated, each only when non-empty. With title T, stationName S, an empty
                // artistName and songName N the text is "T (S, N)"; with only artistName A it is
                // "T (A)".
                boolean hasAlbum, hasArtist, hasYear;
                String albumTitle = item.stationName;
                hasAlbum = albumTitle != null && albumTitle.length() > 0;
                String artistText = item.artistName;
                hasArtist = artistText != null && artistText.length() > 0;
                String yearText = item.songName;
                hasYear = yearText != null && yearText.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += albumTitle;
                        if (hasArtist) {
                            trackTitle += ", " + artistText;
                        }
                        if (hasYear) {
                            trackTitle += ", " + yearText;
                        }
                    } else if (hasArtist) {
                        trackTitle += artistText;
                        if (hasYear) {
                            trackTitle += ", " + yearText;
                        }
                    } else if (hasYear) {
                        trackTitle += yearText;
                    }
                    trackTitle += ")";
                }
                // When showsUri is true the address follows after a space, giving "T (S, N) uri".
                if (item.showsUri()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                text = trackTitle;
            } else {
                // Without a title the address alone is used; if that is also empty the method
                // returns "" unwrapped, and both share paths then fall back to the app label.
                String uriString = item.uri;
                if (uriString != null && uriString.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text is wrapped in the listening_to format string.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Second permission step for setting a sound: with storage write access it calls
     * startSetRingtone at once for code 1, 2 or 3; without it the code and row are stored so the
     * rationale dialog or onRequestPermissionsResult can carry on.
     */
    private void setAudioWithPermission(int id, int trackIndex) {
        permissionRequestCode = id;
        pendingTrackIndex = trackIndex;
        boolean hasPermission = (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            // After an earlier refusal a rationale dialog comes first; OK asks again with the
            // stored code, and any other button or a cancel drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio470983.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String permissionRequest = getString(R.string.file_save_permission_request);
                showConfirmDialog(permissionRequest, listener, cancelListener);
            } else {
                // The request code doubles as the action code, so onRequestPermissionsResult maps
                // 1, 2 and 3 back to the sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        id);
            }
        } else {
            switch (id) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The action has started, so nothing is left pending.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Signals the PlaylistManager service to attempt to load the playlist that was saved to
     * internal storage.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        // The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
        // PlaylistManagerReceiver. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0, and
        // the manager applies the limit.
        Intent intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.action.LOAD",
                null, this, Audio470983_PlaylistManager.class);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME",
                "Audio470983_playlist.json");
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Displays the track info dialog using the supplied StreamStats and AudioItem, replacing the
     * progress dialog.
     */
    void showTrackInfoDialog(final AudioItem item, final StreamStats stats) {
        // Cleared first so cancelling the progress dialog no longer cancels a finished task and
        // onSaveInstanceState no longer saves the item.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // The UI work is posted because callers include fetch callbacks; the handler runs it
            // on the main thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog.
                    removeDialog(3);

                    // Update the metadata strings from the StreamStats.
                    if (stats != null && stats != StreamStats.empty()) {
                        // Reached only when stats is neither null nor the empty() sentinel, which
                        // is compared by identity; both of those take the plain title branch
                        // below.
                        String lineSeparator = System.getProperty("line.separator");

                        String titleStr = stats.getSongTitle();
                        // A song title reported by the stream follows the item title after a blank
                        // line.
                        if (titleStr.length() > 0) {
                            trackTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Any nonzero serverStatus counts as online; listener counts, peak,
                        // maximum and bitrate then follow, one per line.
                        int statusRes = (stats.serverStatus != 0)
                                ? R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        trackShoutcast = getString(statusRes) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(stats.currentListeners),
                                        Integer.valueOf(stats.uniqueListeners)) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(stats.peakListeners)) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(stats.maxListeners)) + lineSeparator +
                                getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
                    } else {
                        // Set the title string from the item.
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so these sections are emptied
                    // and onPrepareDialog hides them.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Finally show the UI.
                    showDialog(2);
                    differsFromLastBadStream(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE is drawn in iconColor, and SEQUENTIAL or any other mode in the muted indicatorColor;
     * only the sequential branch resets the drawable.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorRef;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorRef = indicatorColor;
                    break;
                case SHUFFLE:
                    colorRef = iconColor;
                    break;
            }
            imageButton.setColorFilter(colorRef, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a mode to the activity's playlist and to the service's playlist, stores it and shows
     * an optional toast.
     */
    private void setPlaylistMode(Playlist.PlaylistMode shuffleMode, String toastText) {
        // Check the mode on the two places the mode is stored.
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service copy is shuffled only when hasSameOrder reports it differs from the activity
        // copy, so when the two already agree it keeps the order just produced above.
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                boolean upToDate = false;
                if (playlist != null) {
                    upToDate = servicePlaylist.hasSameOrder(playlist);
                }
                if (!upToDate) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // Store the new mode value in the persistent state so we can restore it correctly.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads back;
                // commit writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu paths pass null and change the mode quietly; the toggle button passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain repeat drawable in indicatorColor; ONE_TRACK uses the repeat-one drawable
     * and ALL_TRACKS the plain drawable, both in iconColor, which the last setColorFilter applies.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int colorRef;
            switch (repeatMode) {
                default:
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorRef = indicatorColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorRef = iconColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tint = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
                    imageView.setColorFilter(tint);
                    colorRef = iconColor;
                    break;
            }
            imageView.setColorFilter(colorRef, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, redraws the icon and stores
     * the enum name under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIcon(newRepeatMode);

        // Store the new mode value in the persistent state so we can restore it correctly.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String dlgMessage, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(dlgMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while the service plays and its playlist is this one; otherwise
     * play shows, so exactly one of the two is visible. Both views are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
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
     * Called from CacheSyncTask's background thread; a null or empty name, or no bound cache
     * service, counts as not available.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True unless url equals the uri of the last stream whose info fetch returned no stats. Null
     * is never treated as new.
     */
    private boolean differsFromLastBadStream(String url) {
        return url != null && !(url.equals(lastBadStreamUri));
    }

    /**
     * First permission step: OK opens the system write settings screen for this package with
     * request code 50, and onActivityResult resumes with the stored code and row; the negative
     * button or a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dratezo.blackpinkfullsongsnew2019"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface d) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String permissionRequest = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionRequest, listener, cancelListener);
    }

    /**
     * Carries the position of the service's current track over to a newly loaded playlist and
     * hands that playlist to the service.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.validate();
                // The index carry-over runs only when the service list no longer matches the
                // current playlist but isSame the new one; if it matches neither, the method
                // returns before handing anything over.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by uri. If the service plays the item at index 4 of the old
                    // list and the new list holds it at 6, the new list's current index becomes 6;
                    // a result that isValidIndex rejects is not applied.
                    int selectedTrackIndex = serviceList.getCurrentIndex();
                    if (selectedTrackIndex == -1 || !AudioItem.same(
                            serviceList.getItem(selectedTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            selectedTrackIndex = newPlaylist.indexOf(currentTrack);
                            if (selectedTrackIndex == -1) {
                                selectedTrackIndex = newPlaylist.indexOf(currentTrack.uri);
                            }
                        } else {
                            selectedTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedTrackIndex)) {
                        newPlaylist.setCurrentIndex(selectedTrackIndex);
                    }
                }
                // The service's playback state is copied onto the new list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service holds no list or one the checks above accepted, so the new
            // list becomes the service's.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch: the icon colour is then the contrast colour of the toolbar theme, and
     * when the theme attribute is 0 the previous iconColor stays. indicatorColor is a muted mix of
     * the theme colour and iconColor, or equals iconColor when there is no theme.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                iconColor = swatchColor;
            }
        } else {
            iconColor = swatchColor;
        }
        indicatorColor = iconColor;
        int toolbarTheme = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeColor(this, toolbarTheme), iconColor);
        }

        // Play, pause, prev, next, the title and both time labels take iconColor; shuffle and
        // repeat start in indicatorColor until updateModeIcons sets the colour for their state.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(iconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
     * live stream and, for ringtones only, that the device has telephony; the first failure shows
     * a toast. On success SetRingtoneService gets the item, the playlist folder and the type, and
     * reports back through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.mediaType.isLiveStream()) {
                        String audioType = getTypeLabel(ringtoneType);
                        String text = getString(R.string.unable_to_set_live_stream, audioType);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String audioType = getTypeLabel(ringtoneType);
            String text = getString(R.string.unable_to_set_no_external_storage, audioType);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter at the same index; playback needs both it and the
        // service, while the index above is set even without them.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setKeepNotification(false);
            // The index travels in TRACK_INDEX; the service plays from the playlist handed over
            // just above.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes refreshPlayerUi read the now playing text again
            // instead of keeping the old title.
            trackTitleView = null;
            // Without a live binding the same intent also binds; onServiceConnected then redraws
            // the controls, so the refresh here is skipped.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by this class are valid; any other throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    private void setTrackTitle(String newTitle) {
        // Update the member first because the TextView might not be valid until the Activity
        // is fully created.
        statusText = newTitle;

        // Set the text on the view if it exists.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Builds an empty playlist with this activity's name, id and saved modes, sets it as the
     * manager's current playlist, then asks the manager to fill it from the four resource arrays
     * and save it to the playlist file. The refresh spinner runs until PlaylistManagerReceiver
     * gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio470983_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio470983/playlist_900151_715513_470983";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio470983_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio470983_track_files);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio470983_track_titles);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio470983_track_descriptions);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio470983_track_types);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME",
                "Audio470983_playlist.json");
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Returns at once without a RecyclerView. The adapter is created on the first call and later
     * calls swap in the current playlist; the scroll position comes from the listIndex preference
     * written by savePlaybackState.
     */
    void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int rowResId = R.layout.audio_list_row_audio470983;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowResId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        // Autoplay starts only when the service is stopped, or paused on another playlist, since
        // && binds before ||; a service that is playing, or paused on this list, is left alone.
        // autoPlayTrack is cleared even when nothing played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without any pending request the method ends here and autoPlayFirst is left as
                // is.
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameList = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The modes live in this named file, apart from the activity's own getPreferences file, which
     * holds the scroll position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.dratezo.blackpinkfullsongsnew2019.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Enum.valueOf never returns null and throws IllegalArgumentException for an unknown name, so
     * the fallbacks below run only if no preferences object is returned; a missing key yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL for a missing key.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistMode.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, so refreshList can scroll back; the
     * playlist's player state and current index are stored alongside.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * isSame against the service's playlist decides whether the player controls and service
     * broadcasts belong to this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Below API level M (23) writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no phone; a missing manager
     * counts as a phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tele = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tele != null && tele.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Expanding the refresh item's action view shows the spinner; before the menu exists the
     * request is parked in refreshSpinnerPending.
     */
    private void startRefreshing() {
        boolean delay = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            // The menu item isn't available yet, so start once the options menu is created.
            delay = true;
        }
        refreshSpinnerPending = delay;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerPending = false;
    }

    /**
     * Rebuilds the controls from the service. Without the service, or with another playlist
     * playing, everything goes to the empty state; otherwise the seek bar, times, title and
     * buttons follow the service's current track.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            String text;
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The maximum is set before the progress so the progress is not clamped to an
                    // old maximum.
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when none is showing, when the
                    // title view was dropped (as playTrack and onStop do) or when it reads
                    // no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        text = TimeFormat.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        text = TimeFormat.format(totalDuration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);
                    // The once a second updater starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call; only user drags seek, and only while this
                // playlist plays, while the time label follows any user drag when the service
                // exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager takes the playlist from its static current slot, so that is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.action.SAVE",
                null, this, Audio470983_PlaylistManager.class);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME",
                "Audio470983_playlist.json");
        Audio470983_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blinker and
     * leaves the time visible.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both read the saved preferences, not the playlist fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // Play the selected track using our audio service.
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action (6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share) and the item id carries the row position; onContextItemSelected reads both
     * back. The ringtone entry also needs telephony, and track info needs a non-null item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470983_activity_title);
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
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission; if write access now holds and
        // a request is pending, the storage permission step runs with the stored code and row,
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent intent;
            switch (view.getId()) {
                case R.id.play: {
                    // Play hands the playlist over and starts its current index, or 0 without a
                    // playlist, with the same PLAYER_TYPE 0 that onStart binds with.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays this playlist, prev goes to the service; otherwise
                    // only the playlist's own index moves and the list redraws, without playback.
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    // Same as prev, advancing the playlist with AdvanceReason.MANUAL.
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle:
                    // The current mode comes from preferences; SEQUENTIAL flips to SHUFFLE and any
                    // other mode to SEQUENTIAL.
                    Playlist.PlaylistMode playlistMode = getShuffleMode();
                    if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                        playlistMode = Playlist.PlaylistMode.SHUFFLE;
                        String toastText = getString(R.string.audio_shuffle_is_on);
                        setPlaylistMode(playlistMode, toastText);
                    } else {
                        playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
                        String toastText = getString(R.string.audio_shuffle_is_off);
                        setPlaylistMode(playlistMode, toastText);
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    String toastText;
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own toast.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            toastText = getString(R.string.repeating_current_song);
                            setRepeatMode(repeatMode, toastText);
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            toastText = getString(R.string.repeating_all_songs);
                            setRepeatMode(repeatMode, toastText);
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            toastText = getString(R.string.repeat_is_off);
                            setRepeatMode(repeatMode, toastText);
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The menu item id carries the track index and the group id carries the action, as set up in
     * onCreateItemContextMenu. An id of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            int menuGroup = menuItem.getGroupId();
            // Group 6, track info, takes the else branch further down.
            if (menuGroup != 6) {
                Intent intent = null;
                boolean positionReset = false;
                groups:
                switch (menuGroup) {
                    // Each sound action first needs permission to write system settings, then
                    // storage write permission; a disabled action falls out of the switch and is
                    // still reported as handled by the final return true.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                setAudioWithPermission(1, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(1, trackIndex);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                setAudioWithPermission(2, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(2, trackIndex);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                setAudioWithPermission(3, trackIndex);
                                return true;
                            }
                            requestWriteSettingsPermission(3, trackIndex);
                            return true;
                        }
                        break;
                    // Share uses formatTrackTitle, or the app label when that is empty; with no
                    // playlist or item a toast shows and the event still counts as handled.
                    case 4:
                        if (shareMenuEnabled) {
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(trackIndex);
                                if (item != null) {
                                    String text = formatTrackTitle(item);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to,
                                                AppLabels.getLabel(this, appLabelId));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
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
                    // Groups 11 to 19 are cache and playback actions on the row, and any other
                    // group goes to the superclass. A plain break leaves only the inner switch and
                    // ends at the return true below it, while break groups leaves the outer
                    // switch.
                    default: {
                        Intent cacheIntent;
                        Intent serviceIntent;
                        switch (menuGroup) {
                            case 11:
                                // Stream the track while it is being cached.
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(trackIndex);
                                    // Only downloadable items that are not live streams can be
                                    // cached.
                                    if (item != null && item.isDownloadable() && !item.mediaType.isLiveStream()) {
                                        // Each PendingIntent gets its own request code from
                                        // RequestCodes.next(): PendingIntents whose intents differ
                                        // only in extras match when their request codes are equal,
                                        // and with flags 0 an existing match keeps its old extras.
                                        int downloadRequestCode = RequestCodes.next();
                                        String title = item.title;
                                        // This play intent becomes the cache service's autoplay
                                        // intent; it carries the track index, player type,
                                        // playlist id, manager prefix, title and a PendingIntent
                                        // that loads the saved playlist file.
                                        Intent playIntent = new Intent(
                                                "com.dratezo.blackpinkfullsongsnew2019.audio.action.PLAY", null, this,
                                                AudioService.class);
                                        playIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX",
                                                trackIndex);
                                        playIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_ID",
                                                    playlist.id);
                                        }
                                        playIntent.putExtra(
                                                "com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio470983_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TITLE", title);
                                        }
                                        Intent loadServiceIntent = Audio470983_PlaylistManager.createLoadIntent(this,
                                                "Audio470983_playlist.json");
                                        playIntent.putExtra(
                                                "com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, RequestCodes.next(), loadServiceIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, downloadRequestCode,
                                                playIntent, 0);
                                        if (autoplayIntent != null) {
                                            // With a bound cache service the download starts
                                            // directly; otherwise AudioCacheService is started
                                            // with the DOWNLOAD action and the same autoplay
                                            // intent.
                                            if (cacheService != null) {
                                                cacheService.startDownload(item.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI",
                                                    item.uri);
                                            downloadIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY",
                                                    true);
                                            downloadIntent.putExtra(
                                                    "com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when getService returned null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                // Plain download without autoplay, either directly or through a
                                // DOWNLOAD intent with AUTOPLAY false.
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(trackIndex);
                                    if (item != null && item.isDownloadable() && !item.mediaType.isLiveStream()) {
                                        if (cacheService != null) {
                                            cacheService.download(item.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent(
                                                "com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI",
                                                item.uri);
                                        cacheIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY",
                                                false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancelling needs a bound cache service; without one the action
                                // is consumed with no effect.
                                if (playlist != null && cacheService != null) {
                                    AudioItem item = playlist.getItem(trackIndex);
                                    if (item != null) {
                                        cacheService.cancelDownload(item.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                // Groups 14 and 15 both play the row.
                                playTrack(trackIndex);
                                break;
                            case 16:
                                // Pause, and stop below, apply only when the row is the current
                                // track of the playlist the service is playing; both reset
                                // startPosition and drop the kept notification first.
                                if (audioService != null && playlist != null
                                        && playlist.isSame(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startPosition = 0;
                                    audioService.setKeepNotification(false);
                                    serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSame(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(trackIndex)) {
                                    audioService.startPosition = 0;
                                    audioService.setKeepNotification(false);
                                    serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(serviceIntent);
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Rewind the track and clear its saved playback position.
                                if (audioService != null && playlist != null) {
                                    // A row that is the service's current track is also sought to
                                    // 0 and the list redraws; for any other row the rewind needs
                                    // the bound cache service to zero its saved progress.
                                    if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                        audioService.startPosition = 0;
                                        audioService.setKeepNotification(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        }
                                        positionReset = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        positionReset = true;
                                    }
                                    if (positionReset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Deletes the cached file, directly or through a DELETE intent.
                                if (playlist != null) {
                                    AudioItem item = playlist.getItem(trackIndex);
                                    if (item != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteFile(item.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent(
                                                "com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI",
                                                item.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                // The item is parked in pendingItem and the progress dialog opens; onPrepareDialog
                // for id 3 starts the fetch.
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    item.mediaType.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio470983_activity_title);
        // The music controls come from a ViewStub; View.NO_ID lets the inflated root keep the id
        // from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control routes to onClick; controls missing from the layout are skipped.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks from here on, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelId(this);
        }
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; a saved pendingItem means an info fetch was
        // running, which counts like an open track info dialog when choosing the playlist age
        // limit below.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadStreamUri = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Reapplied at once so the title survives recreation before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags come back so the next options menu can show the item and the
            // spinner again.
            refreshSpinnerPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A requested track is kept for onServiceConnected or refreshList; autoPlayFirst
            // starts off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // With the manager idle, an expandable playlist is loaded from its saved file, accepting
        // one day of age or 0 when track info is pending; a fixed playlist is built from the
        // resource arrays and shown at once.
        if (!Audio470983_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio470983_track_types,
                    R.array.Audio470983_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylistService(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio470983/playlist_900151_715513_470983";
                builder.addTracks(this, R.array.Audio470983_track_files,
                        R.array.Audio470983_track_titles,
                        R.array.Audio470983_track_descriptions,
                        R.array.Audio470983_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playlistMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // While the manager is busy its result arrives by broadcast once onStart registers the
            // receiver; a fresh start recomputes the expandable flags, and an expansion in
            // progress shows the spinner.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio470983_track_types,
                        R.array.Audio470983_track_files);
            }
            if (Audio470983_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            toolbarOrientation = defaultDisplay.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: showDialog creates each id once and calls onPrepareDialog on every
        // show, and removeDialog discards a dialog so the next show creates it anew.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, positiveListener)
                        .setOnCancelListener(cancelListener)
                        .create();
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and discards the dialog;
                // without a pending task nothing is cleared.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            // Request the pendingTask be cancelled, and clear the pending members.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item always sits in the toolbar; otherwise it is removed.
        if (shareActionEnabled) {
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
        // The refresh item stays only when needRefresh is set; a spinner requested before the menu
        // existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch and drops the pending item and the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the playlist is rebuilt, so refreshList can
                // restore it afterwards.
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String selectedTrackTitle = "";
                // Share prefers the service's now playing text plus a shown uri, then the current
                // item of this playlist through formatTrackTitle, then the app label.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitleText = audioService.getNowPlayingText();
                    if (trackTitleText != null && trackTitleText.length() > 0
                            && !trackTitleText.equals(getString(R.string.no_track))) {
                        selectedTrackTitle = getString(R.string.listening_to, trackTitleText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (selectedTrackTitle.length() > 0) {
                            selectedTrackTitle += " ";
                        }
                        selectedTrackTitle += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    selectedTrackTitle = formatTrackTitle(playlist.getCurrentItem());
                }
                if (selectedTrackTitle.length() == 0) {
                    selectedTrackTitle = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appLabelId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, selectedTrackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Both shuffle entries leave handled false, so the call also reaches the superclass,
            // whose result becomes the return value.
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            return true;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback state and the scroll position of the list so we can restore when
        // we next run.
        savePlaybackState();

        // Set a flag so we know if we were paused by a retaining configuration change, or a
        // change to another Activity.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section shows its heading, rule and text only when it has text; for a null
                // or empty value all three are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView, textView;
                    View view;
                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title;
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title = trackTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    lineView = trackInfoView.findViewById(R.id.year_line);
                    view = trackInfoView.findViewById(R.id.year_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (view != null) view.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position the dialog had before it was recreated.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (view != null) view.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Android also calls this when it restores the managed progress dialog after
                // recreation, so a pendingItem restored in onCreate restarts the fetch.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // A live stream whose uri last failed skips the fetch and shows the dialog at
                    // once with the empty stats sentinel.
                    if (item.mediaType.isLiveStream()) {
                        if (differsFromLastBadStream(item.uri)) {
                            // This AudioItem represents a live stream, so get the stream's info using
                            // Shoutcast.
                            pendingItem = item;
                            // TrackInfoResultListener shows the stats, and records a stream whose
                            // fetch failed, which the task reports to onError.
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoResultListener(this, item));
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfoDialog(item, StreamStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        // Shared by both file fetches: it clears the pending state, then on the
                        // main thread swaps the progress dialog for the info dialog, keeping the
                        // item title when the file gave none.
                        OnTaskCompleted metadataListener = new OnTaskCompleted() {
                            @Override
                            public void onTaskCompleted(final String title, final String album,
                                                        final String artist, final String year) {
                                pendingTask = null;
                                pendingItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackAlbum = album;
                                        trackArtist = artist;
                                        trackYear = year;
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        };
                        // An asset is opened from the app's assets, under the playlist folder when
                        // one is set, so folder f and uri a.mp3 give f/a.mp3. If opening fails,
                        // the dialog shows only the item's title and description.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                            pendingTask = assetTask;
                            try {
                                String audioFilename = item.uri;
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    audioFilename = audioFolder + "/" + audioFilename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(audioFilename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfoDialog(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other track is fetched by its uri.
                            MediaInfoTask httpTask = new MediaInfoTask(metadataListener);
                            pendingTask = httpTask;
                            httpTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With nothing pending the progress dialog has no task behind it, so it is
                    // removed.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved shuffle and repeat modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 are the action codes from setAudioWithPermission; a grant starts the
        // pending sound change, and the pending pair is cleared whatever the outcome.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload: an EXPANDED status expands again, SAVED reloads the
        // file with a one day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio470983_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(86400000L);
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
        // Marks a retained configuration change; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys match those onCreate reads. The dialog scroll offset is read only while the
        // dialog shows; otherwise none is saved and onCreate falls back to 0.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadStreamUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action; serviceStartRequested stays true until onStop, so a
        // repeated onStart or playTrack does not bind again.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when absent, and onStop unregisters and
        // clears it, so registrations stay paired; LocalBroadcastManager delivers only within this
        // process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.broadcast.STATE_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the service connects, so the first draw is usually the empty state;
        // onServiceConnected draws again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio470983_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, since it reads
        // cacheService.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The cached views are dropped so the next lookups find current ones; clearing
        // trackTitleView also makes refreshPlayerUi reload the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // -1 means no background colour; the foreground value goes to applyToolbarColors, where -1
        // means derive it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results, delivered on the main thread by
     * LocalBroadcastManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playerActive is judged against the old playlist before it is replaced: true when
                // the service exists and holds no playlist or one isSame to ours.
                boolean playerActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    playerActive = false;
                }
                // The saved modes override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio470983_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    // mergeServicePlaylist carries the playing track's index over, then the list,
                    // icons and saved file are brought up to date.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (playerActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same as LOADED but without saving, since the expand request asked the manager to
                // save; the spinner stops even when no playlist came back.
                boolean playerActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist)) {
                    playerActive = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio470983_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (playerActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if ("com.dratezo.blackpinkfullsongsnew2019.Audio470983.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an expand failure changes the UI here, by stopping the spinner.
                String status = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this playlist, so another
            // screen's playback leaves these controls alone.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.STATE");
                intent.getIntExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with the time at 0:00;
                // Stopped resets progress, shows play and blanks a real title; Playing redraws
                // everything; Paused shows play and flashes the time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows redraw after any state change so their state marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts move the seek bar between the once a second polls.
                    int pos = intent.getIntExtra("com.dratezo.blackpinkfullsongsnew2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, a new text blanks a
                // shown title instead of replacing it.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache state of the playlist's tracks in line with the files on disk and the
     * player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the task reads the activity's fields from its background thread.
         */
        Audio470983 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // caching holds the verify setting: a cached flag survives only when verify is on
                // and the file exists. A tracked item marked cached with verify off has its flag
                // cleared; a DOWNLOADED item not yet marked cached is marked when the file is
                // found and reset to NONE when not.
                boolean caching = CacheSettings.isVerifyEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a service, rows also get their playing state: the current item of this
                    // playlist becomes STREAMING, PLAYING or PAUSED from the service, and any
                    // other item left in PLAYING or STREAMING becomes STOPPED.
                    boolean sameList = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem playingItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem != null) {
                            String uri = currentItem.uri;
                            boolean current = currentItem.isSame(playingItem);
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    if (!(caching && activity.isCachedFileAvailable(item.filename))) {
                                        activity.cacheService.setDownloadFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (caching && activity.isCachedFileAvailable(item.filename)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued downloads are started only when auto-download is
                                // enabled, and never for live streams or tracks that cannot be
                                // cached.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (currentItem.isDownloadable() && !currentItem.mediaType.isLiveStream()) {
                                        activity.cacheService.download(currentItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !current)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (sameList && current) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // status.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            if (activity.cacheService.isTracked(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.cached) {
                                    if (caching && activity.isCachedFileAvailable(item.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (caching && activity.isCachedFileAvailable(item.filename)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Reports whether any status changed so onPostExecute can skip a needless redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn after a cancel or when no status changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
