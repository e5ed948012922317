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
 * Acts as the click listener for every transport button, and as both item-click and context-menu
 * listener for the PlaylistAdapter, so taps on rows and long-press actions all arrive at methods
 * of this activity.
 */
public class Audio470961 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker shared by all instances of this activity; isParentReachable asks it about the
     * parent named "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only when onToolbarSwatchReady receives a background color other than -1, and then
     * painted onto the music controls bar.
     */
    private int toolbarColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * The activity's own view of the track list. It is replaced wholesale when the playlist
     * manager broadcasts a loaded or expanded list, and by the service's playlist object when
     * onServiceConnected finds that the service holds the same list.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
     * onSaveInstanceState; several paths compare it with the no_track string to decide whether a
     * new title may overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * At most one reconcile task is kept here; updateCacheState cancels the previous one before
     * starting another, and onStop cancels and drops it.
     */
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Starts as STREAM and is overwritten from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * On API 23 and later the system write-settings permission must be granted by the user through
     * a settings screen; on earlier releases it is assumed. The sound-setting context actions
     * check this before moving on to the storage permission step.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Lower-cases the literal before appending the suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the name "material".
        return parentChecker.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470961_activity_title);
    }

    /**
     * Ids for the managed dialogs: TRACK_INFO_DIALOG shows collected metadata, and
     * GETTING_TRACK_INFO is the progress dialog whose onPrepareDialog starts the metadata fetch.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO = 3;


    /**
     * Looks the view up lazily on first use and caches it; when the layout has no time_current
     * view the text is silently dropped.
     */
    private void setCurrentTime(String currentTime) {
        if(currentTimeView==null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView!=null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * -1 means the label id has not been looked up yet; onCreate resolves it once, and the share
     * actions use it to build the fallback "listening to" text.
     */
    int labelIndex = -1;

    /**
     * Builds the screen in a fixed order: inflate the controls, wire the buttons and list, restore
     * saved state, read the auto-play request, then obtain the playlist either directly or through
     * the playlist manager. Services are not bound here; onStart does that, and the auto-play
     * request waits in fields until both a playlist and a service exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio470961_activity_title);
        // The ViewStub is swapped for the music_controls layout before any button lookup. NO_ID
        // keeps the inflated root's own id rather than giving it the stub's inflated id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub!=null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated==null) {
                stub.setVisibility(View.GONE);
            }
        }
        // These lookups run after the stub is inflated, so controls that live in the inflated
        // layout can be found; any missing button is simply left without a listener.
        if(playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton!=null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton!=null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton!=null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton!=null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton!=null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton!=null) {
            repeatButton.setOnClickListener(this);
        }
        // Unlike the buttons, the RecyclerView is used without a null check, so the layout set by
        // setContentView must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(labelIndex==-1) {
            labelIndex = AppLabels.getLabelId(this);
        }
        // Becomes true when a track-info fetch was in progress at the time the activity was
        // recreated; it then forces the playlist load below to ignore cached age.
        boolean getTrackInfo = false;
        // Restores everything onSaveInstanceState wrote, under the same keys. A non-null
        // statusText is pushed back to the title view at once, while the managed dialogs are
        // rebuilt later by the framework using the restored trackInfo fields.
        if(savedInstanceState!=null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfo!=null) {
                getTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText!=null) {
                setTrackTitle(statusText);
            }
            pendingRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack names a track index to start, -1 when the extra is absent; it is consumed
        // by updateList or onServiceConnected, whichever first finds both a playlist and a bound
        // service.
        Intent intent = getIntent();
        if(intent!=null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // Only starts new playlist work when the manager is idle. An expandable list is loaded
        // from the saved JSON with a one-day maximum age, or age 0 when a track-info dialog was
        // showing or being fetched; a fixed list is built here from the four resource arrays and
        // shown at once.
        if(!Audio470961_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio470961_track_types, R.array.Audio470961_track_files);
            if(playlistExpandable) {
                refreshNeeded = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if(showingTrackInfo || getTrackInfo) {
                    maxAge = 0;
                }
                startLoadService(maxAge);
            } else {
                // The fixed name and the class name as id give every instance of this activity the
                // same playlist identity; the cache save-and-play action later sends this id as
                // PLAYLIST_ID.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio470961/playlist_900151_715513_470961";
                builder = builder.addTracks(
                        this,
                        R.array.Audio470961_track_files,
                        R.array.Audio470961_track_titles,
                        R.array.Audio470961_track_descriptions,
                        R.array.Audio470961_track_types
                );
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                updateList();
            }
        } else {
            // The manager is already busy. On a fresh start expandability is recomputed because
            // there is no bundle; on recreation the restored flags are kept. If it is expanding,
            // the refresh indicator is started, or deferred through pendingRefresh until the menu
            // exists.
            if(savedInstanceState==null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio470961_track_types, R.array.Audio470961_track_files);
                refreshNeeded = playlistExpandable;
            }
            if(Audio470961_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null) {
            rotation = display.getRotation();
        }
        // Colors are first derived from the toolbar theme (-1 means no recommended color);
        // onToolbarSwatchReady may repaint them later with a swatch color.
        applyColors(-1);
    }

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissal by back press or touching outside, so every exit path reaches one
     * of the two callbacks.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(
                        cancelListener
                )
                .create()
                .show();
    }

    /**
     * Carry a sound request across the asynchronous permission dialog, system permission prompt
     * and write-settings screen: pendingRequestCode holds the sound type code (1 to 3) and
     * pendingAction the track index. Both return to -1 after every outcome, and -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingAction = -1;

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is younger than maxAge
     * milliseconds. The answer arrives as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver expand the list from resources instead.
     */
    private void startLoadService(long maxAge) {
        Intent intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.action.LOAD", null, this, Audio470961_PlaylistManager.class);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", "Audio470961_playlist.json");
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total-duration label.
     */
    private void setTotalTime(String totalTime) {
        if(totalTimeView==null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView!=null) {
            totalTimeView.setText(totalTime);
        }
    }

    // if toast is null or empty, no toast is shown
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String toast) {
        // Shuffles the local list first, then lets the service's list follow. The service copy is
        // reshuffled only when it does not already have the local order; it can share that order
        // when onServiceConnected adopted the service's playlist object as this.playlist, and a
        // second shuffle would reorder it again.
        if(this.playlist!=null) {
            this.playlist.playlistMode = playlistMode;
            if(playlistMode== Playlist.PlaylistMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(this.audioService!=null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if(servicePlaylist!=null) {
            servicePlaylist.playlistMode = playlistMode;
            if(playlistMode== Playlist.PlaylistMode.SHUFFLE) {
                if(this.playlist==null ||
                        !servicePlaylist.hasSameOrder(this.playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // After both lists change, the indicator is repainted and the mode persisted; commit
        // writes synchronously, so getPlaylistMode and onPrepareOptionsMenu see the new mode at
        // once.
        updateShuffleIndicator(playlistMode);
        SharedPreferences prefs = getPrefs();
        if(prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if(toast!=null&&toast.length()>0) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the muted secondary color, SHUFFLE tints it with the
     * primary color. Both colors come from applyColors, so a call before applyColors has run uses
     * the field defaults.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(indicator!=null) {
            int color;
            switch(playlistMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 means no pending request; a track index arrives from the launching intent in onCreate.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    /**
     * The stored preference wins, defaulting to SEQUENTIAL when the key is unset, so whenever
     * prefs is non-null the result is not null. valueOf throws on a stored name that is not a
     * PlaylistMode constant rather than returning null. The playlist, service and SEQUENTIAL
     * fallbacks apply only when getPrefs returns null.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs!=null) {
            String mode = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            playlistMode = Playlist.PlaylistMode.valueOf(mode);
        }
        if(playlistMode==null) {
            if(this.playlist!=null) {
                playlistMode = this.playlist.playlistMode;
            } else if(this.audioService!=null) {
                playlistMode = this.audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Seeds the manager with an empty playlist that already carries this activity's name, id,
     * shuffle and repeat modes through the static setLoadedPlaylist, then sends the resource array
     * ids so the manager can fill it in the background. SAVE_AFTER_EXPANDING makes the manager
     * write the JSON file itself, and the filled list comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio470961_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio470961/playlist_900151_715513_470961";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Audio470961_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio470961_track_files);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio470961_track_titles);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio470961_track_descriptions);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio470961_track_types);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", "Audio470961_playlist.json");
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then starts a
     * cache reconcile and restores the saved scroll position. Auto-play runs last because it needs
     * both a playlist and a bound service; without either it waits for onServiceConnected.
     */
    void updateList() {
        if(recyclerView==null) return;
        if(recyclerView.getAdapter()==null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio470961));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter!=null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        updateCacheState();
        // The scroll position lives in the activity's private preferences, unlike the shuffle and
        // repeat modes, which live in the named file from getPrefs.
        SharedPreferences myPrefs = getPreferences(Context.MODE_PRIVATE);
        if(myPrefs!=null) {
            int listIndex = myPrefs.getInt(LIST_INDEX, 0);
            if(layoutManager!=null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if(this.playlist==null||this.audioService==null) {
            return;
        }
        // A requested track plays only when the service is stopped, or paused on a different
        // playlist; a service paused on this same list is left alone. For example, paused on track
        // 3 of this list with a request for track 5, nothing plays, yet the request is still
        // cleared so it cannot fire later.
        if(this.autoPlayTrack>=0) {
            boolean sameAsService = this.playlist.isSame(this.audioService.getPlaylist());
            boolean shouldPlay = this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService);
            if(shouldPlay) {
                playTrack(this.autoPlayTrack);
            }
            this.autoPlayTrack = -1;
            this.autoPlayFirst = false;
        } else if(this.autoPlayFirst) {
            boolean sameAsService = this.playlist.isSame(this.audioService.getPlaylist());
            boolean shouldPlay = this.audioService.isStopped() || (this.audioService.isPaused() && !sameAsService);
            if(shouldPlay) {
                playTrack(0);
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Writes the keys that onCreate reads back. The dialog scroll offset is taken from the live
     * view only while the info dialog is showing; otherwise the last stored value is not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(gettingTrackInfo!=null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView!=null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", pendingRefresh);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // restored by onCreate
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * These codes double as requestPermissions request codes and as pendingRequestCode values, and
     * match the three context-menu sound groups numerically; onContextItemSelected still maps
     * group to code explicitly.
     */
    private static final int PERMISSION_REQUEST_FOR_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM_SOUND = 3;

    /**
     * Reports a phone service unless a TelephonyManager exists and reports PHONE_TYPE_NONE; a
     * missing TelephonyManager counts as having one. It decides whether the ringtone menu item
     * appears and whether setAsSound accepts a ringtone.
     */
    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            result = true;
        } else {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Records the request first, because the dialog callbacks and onRequestPermissionsResult only
     * have the fields to work from. Without the storage permission it either explains first (when
     * the platform says a rationale is due) or asks directly; with it, the sound is set
     * immediately and the pending values are cleared.
     */
    private void requestStoragePermission(int contextGroup, int contextItem) {
        this.pendingRequestCode = contextGroup;
        this.pendingAction = contextItem;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field rather than the parameter; both hold the
                                        // same code here because the method stored it just above.
                                        ActivityCompat.requestPermissions(Audio470961.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingAction = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingAction = -1;
                            }
                        }
                );
            } else {
                // The sound type code is used as the permission request code so
                // onRequestPermissionsResult can tell which sound to set.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, contextGroup);
            }
        } else {
            // Permission already held: act now. A code outside the three constants does nothing
            // but still clears the pending values.
            switch (contextGroup) {
                case PERMISSION_REQUEST_FOR_RINGTONE:
                    setAsSound(contextItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
                    setAsSound(contextItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_FOR_ALARM_SOUND:
                    setAsSound(contextItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingAction = -1;
        }
    }

    /**
     * Shows an explanation and, on OK, opens the system write-settings screen for this package
     * with request code 50. The pending values stay set so onActivityResult can continue the chain
     * with the storage permission step.
     */
    private void requestWriteSettingsPermission(int contextGroup, int contextItem) {
        this.pendingRequestCode = contextGroup;
        this.pendingAction = contextItem;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS
                                        );
                                // The package URI makes the settings screen open on this app's own
                                // toggle rather than a list of apps.
                                intent.setData(Uri.parse("package:com.dratezo.blackpinkfullsongsnew2019"));
                                Audio470961.this.startActivityForResult(
                                        intent, 50
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingAction = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingAction = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen. The screen reports no useful result
        // code, so the permission is checked again; if granted and a request is pending, the flow
        // continues with the storage permission, otherwise the pending request is dropped.
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    if(this.pendingRequestCode!=-1&&this.pendingAction!=-1) {
                        requestStoragePermission(this.pendingRequestCode, this.pendingAction);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingAction = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code selects the sound type and pendingAction supplies the track index. A grant
     * array that is empty, as when the prompt is interrupted, or denied means no sound is set; the
     * pending values are cleared in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingAction = -1;
    }

    /**
     * All four flags are true here; they gate both which context-menu items are added and whether
     * a selected item is acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;

    /**
     * Maps the three RingtoneManager types to label strings for toasts; any other type throws
     * IllegalArgumentException, and the callers only pass those three.
     */
    private String getTypeLabel(int ringtoneType) {
        int typeLabel = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return getString(typeLabel);
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be a live stream, and a ringtone needs a phone service. Only
     * then is SetRingtoneService started with the item, the playlist folder and the type; each
     * failed check shows its own toast, using the type label where relevant.
     */
    private void setAsSound(int contextItem, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if(playlist!=null) {
                if(playlist.isValidIndex(contextItem)) {
                    item = playlist.getItem(contextItem);
                }
                if(item!=null) {
                    if (item.mediaType.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        if(!hasPhoneService()&&ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * True when a service is bound and holds a playlist that isSame as ours, whether or not it is
     * currently playing; this gates broadcasts, seeking and prev/next handling.
     */
    private boolean isServicePlayingPlaylist() {
        return this.audioService!=null &&
                this.playlist!=null&&
                this.playlist.isSame(this.audioService.getPlaylist());
    }

    /**
     * Moves the local cursor, then reads the item through the adapter, which shows the same
     * playlist. Without a service it returns after moving the cursor. Otherwise it hands the
     * playlist to the service from position 0 and sends the play action with the index through
     * startService, so playback keeps running after the activity unbinds.
     */
    private void playTrack(int contextItem) {
        if(this.playlist!=null) {
            this.playlist.setCurrentIndex(contextItem);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter!=null) {
            audioItem = (AudioItem) adapter.getItem(contextItem);
        }
        if(audioItem!=null) {
            if(this.audioService!=null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setKeepNotification(false);
            } else {
                return;
            }
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX", contextItem);
            startService(intent);
            // Dropping the cached title view forces the next setTrackTitle to look it up again.
            trackTitleView = null;
            // audioService can still be set after onServiceDisconnected while serviceBound is
            // false; binding again lets onServiceConnected refresh the controls, otherwise they
            // are refreshed directly.
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private static final String LIST_INDEX = "listIndex";

    /**
     * Saves the first fully visible row; -1, when no row is fully visible or the list is empty, is
     * stored as 0 so updateList can always scroll to it. The player state and current track are
     * saved alongside when a playlist exists.
     */
    private void saveListState() {
        if(layoutManager==null) return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences myPrefs = getPreferences(Context.MODE_PRIVATE);
        if(myPrefs!=null) {
            SharedPreferences.Editor editor = myPrefs.edit();
            if(editor!=null) {
                editor.putInt(LIST_INDEX, listIndex);
                if(playlist!=null) {
                    String playerState = playlist.playerState.name();
                    editor.putString(PLAYER_STATE, playerState);
                    int currentTrack = playlist.getCurrentIndex();
                    editor.putInt(CURRENT_TRACK, currentTrack);
                }
                editor.commit();
            }
        }
    }

    /**
     * Share becomes an always-visible action when enabled. The refresh item is kept only when
     * refreshNeeded, which holds for expandable playlists, and is remembered in refreshItem; a
     * refresh started before the menu existed (pendingRefresh) is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled) {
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
        if(this.refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if(this.pendingRefresh) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Null until the menu is created or when the refresh item was removed; start and stop of the
     * refresh indicator go through it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a refresh requested before refreshItem existed, so onCreateOptionsMenu can start
     * it later; it is saved in the bundle.
     */
    private boolean pendingRefresh;
    /**
     * True when the playlist can be refreshed by expansion, which is what keeps the refresh item
     * in the menu.
     */
    private boolean refreshNeeded;

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat radio items always reflect
     * the stored preferences. Any shuffle mode other than SEQUENTIAL checks "on"; a repeat mode
     * outside the two named cases checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item!=null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu!=null) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                int menuId = R.id.shuffle_mode_on;
                if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem!=null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu!=null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context items carry the track position as their item id and the action as their group id, as
     * added in onCreateItemContextMenu. An item id of -1 or an unknown group goes to super; every
     * handled group returns true even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int contextItem = item.getItemId();
        boolean playSet = false;
        Intent intent;
        if(contextItem!=-1) {
            int group = item.getGroupId();
            switch(group) {
                // Stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog, so it also restarts after recreation.
                case VIEW_TRACK_INFO_GROUP:
                    if(this.playlist!=null) {
                        AudioItem audioItem = this.playlist.getItem(contextItem);
                        if (audioItem != null) {
                            audioItem.mediaType.isLiveStream();
                            gettingTrackInfo = audioItem;
                            showDialog(GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Sound actions need write-settings access first and the storage permission
                // second; each step picks up from the pending fields if the user has to go through
                // a dialog or the settings screen.
                case RINGTONE_GROUP:
                    if(ringtoneEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_FOR_RINGTONE, contextItem);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_RINGTONE, contextItem);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_GROUP:
                    if(notificationEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, contextItem);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND, contextItem);
                        }
                    }
                    break;
                case ALARM_SOUND_GROUP:
                    if(alarmEnabled) {
                        if(canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, contextItem);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_FOR_ALARM_SOUND, contextItem);
                        }
                    }
                    break;
                // Shares the track description as plain text, falling back to "listening to" plus
                // the app label when the item yields an empty description; a missing playlist or
                // item shows an error toast instead.
                case SHARE_GROUP:
                    if(shareContextEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(contextItem);
                            if (audioItem != null) {
                                String description = getTrackDescription(audioItem);
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only downloadable, non-live items qualify. The play intent carries the track,
                // playlist id, manager prefix, optional title and a PendingIntent that reloads the
                // playlist JSON, and is wrapped in a PendingIntent the cache service fires after
                // download. Fresh request codes keep these PendingIntents distinct, since ones
                // built from equal intents with the same code would be merged and share extras.
                case CACHE_SAVE_AND_PLAY_GROUP:
                    if(this.playlist!=null) {
                        AudioItem audioItem = this.playlist.getItem(contextItem);
                        if(audioItem!=null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = this.playlist;
                            String title = audioItem.title;
                            Intent autoPlayIntent = new Intent("com.dratezo.blackpinkfullsongsnew2019.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX", contextItem);
                            autoPlayIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
                            if(p!=null) {
                                autoPlayIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_ID", p.id);
                            }
                            autoPlayIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_MANAGER_PREFIX", Audio470961_PlaylistManager.getActionPrefix());
                            if(title!=null&&!title.isEmpty()) {
                                autoPlayIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio470961_PlaylistManager.createLoadIntent(this, "Audio470961_playlist.json");
                            autoPlayIntent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pi = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if(pi!=null) {
                                // A bound cache service is called directly; otherwise the download
                                // is requested through a DOWNLOAD intent with the same auto-play
                                // PendingIntent, so the result is the same in both paths.
                                if(this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, pi);
                                } else {
                                    intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                // Same eligibility as save-and-play, but without auto-play extras.
                case CACHE_SAVE_GROUP:
                    if(this.playlist!=null) {
                        AudioItem audioItem = this.playlist.getItem(contextItem);
                        if(audioItem!=null) {
                            if (audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
                                if(this.cacheService != null) {
                                    this.cacheService.download(audioItem.uri);
                                } else {
                                    intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancels an ongoing download only when the cache service is bound; there is no
                // intent fallback here.
                case CACHE_COPY_DELETE_GROUP:
                    if(this.playlist!=null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(contextItem);
                        if(audioItem!=null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case AUDIO_GROUP:
                case AUDIO_ALTERNATE_GROUP:
                    playTrack(contextItem);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop only apply when the service holds this playlist and the chosen
                // row is its current track; for any other row the request is ignored.
                case PAUSE_GROUP:
                    if(this.audioService!=null&&this.playlist!=null) {
                        boolean isInPlaylist = playlist.isSame(audioService.getPlaylist());
                        if(isInPlaylist&&this.playlist.isCurrentIndex(contextItem)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setKeepNotification(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_GROUP:
                    if(this.audioService!=null&&this.playlist!=null) {
                        boolean isInPlaylist = playlist.isSame(audioService.getPlaylist());
                        if(isInPlaylist&&this.playlist.isCurrentIndex(contextItem)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setKeepNotification(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the service's current track it seeks to 0 and resets the saved cache
                // progress; for another row only the saved progress is reset, which needs a bound
                // cache service. The list is repainted only when something changed.
                case START_FROM_BEGINNING_GROUP:
                    if(this.audioService!=null&&this.playlist!=null) {
                        boolean isInPlaylist = playlist.isSame(audioService.getPlaylist());
                        if(isInPlaylist&&this.playlist.isCurrentIndex(contextItem)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setKeepNotification(false);
                            this.audioService.seekTo(0);
                            if(cacheService!=null) {
                                cacheService.setProgress(this.playlist.getUri(contextItem), 0);
                            }
                            playSet = true;
                        } else if(cacheService!=null) {
                            cacheService.setProgress(this.playlist.getUri(contextItem), 0);
                            playSet = true;
                        }
                        if (playSet) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly through a bound service, or through a DELETE
                // intent when not bound.
                case CACHE_DELETE_GROUP:
                    if(this.playlist!=null) {
                        AudioItem audioItem = this.playlist.getItem(contextItem);
                        if(audioItem!=null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Set when the framework retains state for a configuration change, and cleared on each
     * onPause.
     */
    private boolean retainingInstance;
    private boolean shareMenuEnabled = true;
    /**
     * One Toast is reused so quick successive messages replace the visible text instead of
     * queueing behind each other.
     */
    private Toast toast = null;
    private static final String CURRENT_TRACK = "currentTrack";
    private static final String PLAYER_STATE = "playerState";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Overwritten by applyColors, which onCreate calls; the shuffle and repeat indicators use
     * these when choosing their tint.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    @Override
    protected void onPause() {
        // Saving here makes the scroll position and current track persist even when the activity
        // is not stopped afterwards.
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return from the stopped state. An EXPANDED
        // status expands again, a SAVED status reloads the JSON with a one-day maximum age, and
        // any other status leaves the current list as is.
        super.onRestart();
        if(playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status = Audio470961_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                startLoadService(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null or empty text shows nothing, so callers may pass either to mean no message.
     */
    private void showToast(String toastText) {
        if(toastText!=null&&toastText.length()>0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Repeat choices need a playlist to be handled. Shuffle choices leave handled false, so super
     * also receives the item after the mode is set. goto_current_track always shows the
     * no_current_track toast, and refresh saves the list position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        int id = item.getItemId();
        switch(id) {
            case R.id.repeat_mode_off:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.stop:
                if(this.audioService!=null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // With a current service track the text is "listening to" plus its now-playing
                // text, unless that is the no_track string; when the item showsUri, the URI
                // follows after a space, giving for example "listening to Song A" then " " and the
                // URI. Without one, the local current track's description is used; an empty result
                // falls back to the app label.
                String description = "";
                if(this.audioService!=null&&this.audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            description = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if(audioItem!=null) {
                        if(audioItem.showsUri()) {
                            if(description.length()>0) {
                                description += " ";
                            }
                            description += audioItem.uri;
                        }
                    }
                } else {
                    if(this.playlist!=null) {
                        int currentTrack = this.playlist.getCurrentIndex();
                        if(currentTrack!=-1) {
                            description = getTrackDescription(this.playlist.getCurrentItem());
                        }
                    }
                }
                if(description.length()==0) {
                    description = getString(R.string.listening_to, AppLabels.getLabel(this, labelIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if(!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Saved scroll offset of the info dialog; onPrepareDialog restores it, and a fresh fetch
     * resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Managed dialogs: the framework caches the created dialog per id, so onPrepareDialog fills it
     * each time it is shown. The info view is kept in trackInfoView for that and for
     * onSaveInstanceState; both OK and cancel clear showingTrackInfo so the dialog is not restored
     * later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and removes the dialog, so
                // the next showDialog builds and prepares a fresh one; with no task running, the
                // cancel only dismisses it.
                dialog.setOnCancelListener(
                       new DialogInterface.OnCancelListener()  {
                           @Override
                           public void onCancel(DialogInterface dialogInterface) {
                               if (trackInfoTask != null) {
                                   trackInfoTask.cancel(true);
                                   trackInfoTask = null;
                                   gettingTrackInfo = null;
                                   removeDialog(GETTING_TRACK_INFO);
                               }
                           }
                       }
                );
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The activity re-shows managed dialogs after recreation and calls this again, so the info
     * dialog is refilled from restored fields and a pending fetch restarts with gettingTrackInfo
     * from the bundle.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG:
                if(this.showingTrackInfo&&this.trackInfoView!=null) {
                    TextView trackInfoTitleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if(trackInfoTitleText!=null) {
                        // An empty or null title shows the track_has_no_title text instead of a
                        // blank line.
                        boolean hasTitleText = trackInfoTitle!=null && trackInfoTitle.length()>0;
                        if(hasTitleText) {
                            trackInfoTitleText.setText(trackInfoTitle);
                        } else {
                            trackInfoTitleText.setText(R.string.track_has_no_title);
                        }
                    }
                    // Each optional section (artist, album, year, stream statistics, description)
                    // shows its heading, divider and text only when the value is non-empty, and
                    // hides all three otherwise, so absent metadata leaves no empty rows.
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist!=null&&trackInfoArtist.length()>0) {
                        if(artistHeading!=null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine!=null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText!=null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading!=null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine!=null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText!=null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum!=null&&trackInfoAlbum.length()>0) {
                        if(albumHeading!=null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine!=null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText!=null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading!=null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine!=null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText!=null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear!=null&&trackInfoYear.length()>0) {
                        if(yearHeading!=null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine!=null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText!=null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading!=null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine!=null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText!=null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0) {
                        if(shoutcastHeading!=null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine!=null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText!=null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading!=null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine!=null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText!=null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription!=null&&trackInfoDescription.length()>0) {
                        if(descriptionHeading!=null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine!=null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText!=null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll restore is posted so it runs after the dialog's layout
                            // pass; scrolling earlier would be clamped against a view that has not
                            // been measured.
                            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView!=null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading!=null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine!=null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText!=null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO:
                // Live streams fetch stream statistics unless this URI equals lastBadStreamUri, in
                // which case empty stats are shown. Other tracks read their own metadata.
                final AudioItem audioItem = this.gettingTrackInfo;
                if(audioItem!=null) {
                    if(audioItem.mediaType.isLiveStream()) {
                        if(differsFromLastBadStream(audioItem.uri)) {
                            this.gettingTrackInfo = audioItem;
                            // The fetch result may arrive off the main thread. showTrackInfo posts
                            // to the handler before touching the dialogs.
                            // Audio470961_ResultListener hands the result to showTrackInfo. It also
                            // keeps a stream whose statistics failed in lastBadStreamUri.
                            StreamInfoTask fetcher = new StreamInfoTask(new Audio470961_ResultListener(this, audioItem));
                            trackInfoTask = fetcher;
                            fetcher.execute(audioItem.uri);
                        } else {
                            // The stream failed before, so no network call is made; empty stats
                            // make showTrackInfo show only the title with no statistics.
                            showTrackInfo(audioItem, StreamStats.empty());
                        }
                    } else {
                        this.gettingTrackInfo = audioItem;
                        // The callback may run off the main thread, so it clears the task fields
                        // immediately and touches the dialogs only through the handler. An empty
                        // metadata title falls back to the item's own title, and the stream
                        // statistics section stays blank for files.
                        OnTaskCompleted metadataCallback = new OnTaskCompleted() {
                            @Override
                            public void onTaskCompleted(final String title, final String album, final String artist, final String year) {
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);
                                            trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                            trackInfoArtist = artist;
                                            trackInfoAlbum = album;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3". openFd
                        // throws IOException when the asset is missing or stored compressed, and
                        // then the progress dialog is removed without showing info.
                        if(audioItem.isAsset()) {
                            AssetInfoTask fetcher = new AssetInfoTask(metadataCallback);
                            trackInfoTask = fetcher;
                            try {
                                String path = audioItem.uri;
                                String folder = this.playlist.folder;
                                if(folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                fetcher.execute(this.getAssets().openFd(path));
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if(handler!=null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Tracks that are neither assets nor live streams are read from their
                            // URI by MediaInfoTask, reporting through the same callback.
                            MediaInfoTask fetcher = new MediaInfoTask(metadataCallback);
                            trackInfoTask = fetcher;
                            fetcher.execute(audioItem.uri);
                        }
                    }
                } else {
                    // No item to fetch, as when the dialog is prepared without a pending request,
                    // so the progress dialog is just removed.
                    if(handler!=null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * True while the info dialog is meant to be visible; saved so a recreated activity shows it
     * again with a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Volatile because the result listener may write it from a background thread while the main
     * thread reads it in onPrepareDialog.
     */
    volatile String lastBadStreamUri;
    /**
     * Non-null while a fetch is pending; saved as a Parcelable so the fetch restarts after
     * recreation, and cleared on completion, cancel and onDestroy.
     */
    AudioItem gettingTrackInfo;

    /**
     * False for a null URL. Otherwise true when the URL differs from lastBadStreamUri.
     */
    private boolean differsFromLastBadStream(String url) {
        if(url==null) return false;
        return !url.equals(lastBadStreamUri);
    }

    /**
     * Filled just before TRACK_INFO_DIALOG is shown and saved in the bundle, so a restored dialog
     * shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Clears pendingRefresh too, so a later onCreateOptionsMenu does not restart the indicator.
     */
    void stopRefreshAnimation() {
        if(refreshItem!=null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        this.pendingRefresh = false;
    }

    /**
     * With a menu, the refresh item's action view is expanded at once; without one, the request is
     * parked in pendingRefresh for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshItem!=null) {
            MenuItemCompat.expandActionView(refreshItem);
            this.pendingRefresh = false;
        } else {
            this.pendingRefresh = true;
        }
    }

    /**
     * Stores the text before touching the view, so it is kept for saving even when the layout has
     * no track_title view.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if(this.trackTitleView==null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(this.trackTitleView!=null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * A background of -1 means the swatch supplied none, so the controls bar keeps its color; the
     * foreground is passed on, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls!=null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foregroundColor);
    }

    /**
     * The primary color is the recommended foreground, or the contrast color of the toolbar theme
     * when none is given; the secondary is a muted blend of the theme color and primary, or equal
     * to primary when the theme attribute is missing. Transport buttons and time and title labels
     * take primary, the shuffle and repeat indicators take secondary until their update methods
     * retint them.
     */
    private void applyColors(int recommendedPri) {
        if(recommendedPri==-1) {
            int attribute = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                this.primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, attribute));
            }
        } else {
            this.primaryColor = recommendedPri;
        }
        this.secondaryColor = this.primaryColor;
        int attribute = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
        if(attribute!=0) {
            this.secondaryColor = ThemeUtils.getMutedColor(ThemeUtils.getThemeColor(this, attribute), this.primaryColor);
        }
        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if(imageView!=null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.pause);
        if(imageView!=null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if(textView!=null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if(textView!=null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) this.findViewById(R.id.prev);
        if(imageView!=null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.next);
        if(imageView!=null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if(imageView!=null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(imageView!=null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) this.findViewById(R.id.time_total);
        if(textView!=null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Refreshes the seek bar and elapsed time once, and reposts itself every second only while the
     * service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService!=null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Reconciles the rows' cache states with the cache service in the background.
    private void updateCacheState() {
        if(cacheService==null) {
            return;
        }
        // Cancelling the previous task means only the latest reconcile repaints the list, because
        // onPostExecute skips cancelled tasks.
        if(playlistCacheTask!=null) {
            playlistCacheTask.cancel(true);
        }
        playlistCacheTask = new PlaylistCacheTask();
        playlistCacheTask.activity = this;
        playlistCacheTask.execute();
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file existing at the cache
     * path for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Brings the cache service's records in line with what is on disk and with the service's
     * playback, off the main thread. For each track the service knows: a cached flag without a
     * file (or with caching disabled) is cleared, a DOWNLOADED state with a file is flagged and
     * without one reset to NONE, queued items start downloading when auto-download is on, and rows
     * shown as playing that are not the current service track become STOPPED. It returns whether
     * any record changed.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Set by updateCacheState before execute; the task reads the activity's playlist and
         * services through it.
         */
        Audio470961 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean cacheChg = false;
            String uri;
            if(playlist!=null&&activity.cacheService!=null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean serviceMatches = activity.playlist.isSame(activity.audioService.getPlaylist());
                    // serviceMatches is checked alongside isServiceTrack wherever the latter is
                    // used, so rows are marked playing, streaming or paused only when the service
                    // holds this playlist.
                    AudioItem serviceTrack = serviceMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            boolean isServiceTrack = item.isSame(serviceTrack);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filename))) {
                                        activity.cacheService.setDownloadFlag(uri, false);
                                        cacheChg = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChg = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                if (autoCache && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!serviceMatches || !isServiceTrack)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    cacheChg = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other state, such as stopped, it is
                            // skipped without counting as a change.
                            if (serviceMatches && isServiceTrack) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                cacheChg = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only the cached-flag and file checks run, with no
                    // playback-state marking and no auto-download.
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloadFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filename)) {
                                        activity.cacheService.setDownloadFlag(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChg = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheChg);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread, so it may touch the adapter; the list is repainted only when
         * something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object o) {
            boolean cacheChg = (Boolean)o;
            if(!this.isCancelled() && cacheChg) {
                if(activity.recyclerView!=null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter!=null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Prev and next go to the service only when it holds this playlist; otherwise they just move
     * the local cursor and repaint the list. Play hands the current playlist to the service from
     * position 0 and starts its current index, or 0 with no playlist.
     */
    @Override
    public void onClick(View view) {
        if(view!=null) {
            int id = view.getId();
            Intent intent;
            switch (id) {
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int currentTrack = this.playlist!=null ? this.playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if(this.isServicePlayingPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else {
                        if(this.playlist!=null) {
                            this.playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                case R.id.next:
                    if(this.isServicePlayingPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else {
                        if(this.playlist!=null) {
                            this.playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter!=null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                // Shuffle flips between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                case R.id.indicator_shuffle:
                    if(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, toasting
                    // each new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Exactly one of the two buttons is visible: pause only when playing and the service holds
     * this playlist, play in every other case, including when another playlist is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isServicePlayingPlaylist();
        if(playButton==null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton!=null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton==null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton!=null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blinker and makes the elapsed-time view visible again, since the blinker may have
     * left it invisible; nothing happens when the view has not been looked up.
     */
    void resetTitleBlink() {
        if(titleBlinker!=null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * bindRequested is true from the bindService call until onStop unbinds, which keeps onStart
     * from binding twice; serviceBound is true only between connect and disconnect.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive a disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Ignores every broadcast unless the service holds this playlist, so events from another
     * activity's playback never touch these controls. After a state change it repaints the list
     * and reconciles cache states, since row states follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isOurService = isServicePlayingPlaylist();
            if(!isOurService) {
                return;
            }
            if ("com.dratezo.blackpinkfullsongsnew2019.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.STATE");
                intent.getIntExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for an
                // unknown name or null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stop clears the title unless it already reads no_track, so that text
                        // survives the stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateCacheState();
            } else if("com.dratezo.blackpinkfullsongsnew2019.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar!=null) {
                    int seekPosition = intent.getIntExtra("com.dratezo.blackpinkfullsongsnew2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if("com.dratezo.blackpinkfullsongsnew2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes no_track; when the service is stopped, any
                // text is blanked unless the title already reads no_track, so a late update does
                // not reappear after a stop.
                String nowPlayingText = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText==null|| nowPlayingText.length()==0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if(audioService!=null&&audioService.getPlaybackState()==AudioService.PlaybackState.Stopped) {
                    if(statusText!=null&&!statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if("com.dratezo.blackpinkfullsongsnew2019.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.dratezo.blackpinkfullsongsnew2019.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message leaves the title
                // unchanged.
                String errorString = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.extra.ERROR_MESSAGE");
                if(errorString!=null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Applies playlist manager results. Loaded and expanded lists both replace the local list,
     * reapply the stored modes, sync the service and refresh the list and indicators. Only a
     * loaded list is saved back, because expansion was started with SAVE_AFTER_EXPANDING. A failed
     * load falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it compares the service's
                // list with the old local one: the service follows the new list only when it had
                // none or held ours.
                boolean updateService = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio470961_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist!=null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    // A paused service restarts the elapsed-time blink, since refreshControls may
                    // have reset it.
                    if(audioService!=null&&isServicePlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio470961_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist!=null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.STATUS");
                if(status!=null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only an expansion
                    // error stops the refresh indicator; the other statuses change nothing.
                    PlaylistStatus plStat =PlaylistStatus.valueOf(status);
                    switch(plStat) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the service; when the service already holds an equivalent list,
    // its current track is carried over to the new list first
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new list to this.playlist first, so the matches check compares
        // the service's list with the new one. When the service holds a different but isSame list,
        // its current track is carried over: its index if that still points at the service's
        // current item, otherwise the item's index in the new list, found by item and then by URI.
        // For example, index 4 no longer holding the current item, which sits at 7 in the new
        // list, gives 7.
        if(audioService!=null&&newPlaylist!=null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist!=null) {
                Playlist.validate();
                if(!servicePlaylist.matches(this.playlist)) {
                    // A service playing an unrelated playlist is left untouched: no state copy and
                    // no hand-over.
                    if(!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if(currentTrack==-1||!AudioItem.same(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if(currentTrackItem!=null) {
                            currentTrack = newPlaylist.indexOf(currentTrackItem);
                            if(currentTrack==-1) {
                                currentTrack = newPlaylist.indexOf(currentTrackItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The new list takes the service's playback state so its rows show the right play,
                // pause or stop state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On connect the controls are refreshed first, then the playlists are reconciled: a non-empty
     * service list that isSame as ours replaces the local object, so both share one cursor and
     * state, while an empty or missing service list receives ours. Pending auto-play runs only
     * after that, so it starts from the reconciled list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The later null checks cover a service reference that comes back null.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if(audioService!=null&&isServicePlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            if(playlist!=null&&audioService!=null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist!=null&&servicePlaylist.size()!=0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setKeepNotification(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter!=null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setKeepNotification(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheApi cacheApi;
    /**
     * Points the cache service at its shared data file, asks it to load this activity's own cache
     * file, then reconciles row states once the service is usable.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.requestLoad("Audio470961_cache.dat");
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // serviceBound-style flags are reset here, while cacheService itself stays set after a
            // disconnect.
            cacheApi = null;
        }
    };

    /**
     * Looks the seek bar up again on each call, because onStop drops it. With the service holding
     * this playlist, it sets max to the duration, shows elapsed and total time (-1 shown as
     * "0:00"), schedules the progress updater while playing and installs a seek listener;
     * otherwise every control is reset to its idle state and the list repainted.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar!=null) {
            if(this.audioService!=null&&isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if(this.audioService.hasCurrentTrack()) {
                    seekBar.setMax(this.audioService.getDuration());
                    // The now-playing text is applied only when the title view is not cached yet,
                    // no text is stored, or it reads no_track, so an error message or fresher
                    // title is not overwritten.
                    if(trackTitleView==null||statusText==null||statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTimeString = "0:00";
                    if(currentPosition!=-1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeString = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeString);
                    int totalPosition = audioService.getDuration();
                    String totalTimeString = "0:00";
                    if(totalPosition!=-1) {
                        totalTimeString = TimeFormat.format(totalPosition);
                    }
                    setTotalTime(totalTimeString);
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds this playlist;
                        // progress set by code reports fromUser false and is ignored.
                        if(fromUser&&audioService!=null) {
                            if(isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the service and the local playlist, then the indicator, persists the mode with a
     * synchronous commit, and toasts only a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService!=null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist!=null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if(message!=null&&message.length()>0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both tinted primary; the icon and tint together tell the three
     * modes apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if(indicator!=null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Named file for the shuffle and repeat modes, separate from the activity's own getPreferences
     * file, which holds the scroll position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dratezo.blackpinkfullsongsnew2019.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Same precedence as getPlaylistMode: the stored value, defaulting to OFF, wins whenever prefs
     * is non-null, and valueOf throws on an unknown stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs!=null) {
            String mode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        if(repeatMode==null) {
            if(this.playlist!=null) {
                repeatMode = this.playlist.repeatMode;
            } else if(this.audioService!=null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * True when Playlist.isExpandable judges the resource arrays as needing expansion; it selects
     * the manager path for loading, refreshing and saving, and is saved in the bundle.
     */
    private boolean playlistExpandable;

    /**
     * Pairs with onStop: binds the audio and cache services, registers the three local receivers
     * (each only if not already registered), then refreshes the controls, which stay idle until
     * onServiceConnected refreshes them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound) {
            if(!bindRequested) {
                bindRequested = true;
                // Binding with BIND_AUTO_CREATE creates the service if needed but does not deliver
                // this intent to its start command; playback starts later through startService.
                Intent intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if(!cacheBound) {
            bindService(new Intent("com.dratezo.blackpinkfullsongsnew2019.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        if(audioReceiver==null) {
            IntentFilter filter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.broadcast.STATE_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.POSITION_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.TRACK_CHANGED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver!=null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if(ringtoneReceiver==null) {
            IntentFilter filter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver!=null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if(playlistReceiver==null) {
            IntentFilter filter = new IntentFilter("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver!=null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshControls();
    }

    /**
     * The playlist is handed over through the manager's static slot before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dratezo.blackpinkfullsongsnew2019.Audio470961.PlaylistManager.action.SAVE", null, this, Audio470961_PlaylistManager.class);
        intent.putExtra("com.dratezo.blackpinkfullsongsnew2019.PlaylistManager.extra.FILENAME", "Audio470961_playlist.json");
        Audio470961_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, unbinds both services and unregisters the receivers. Dropping the cached
     * views makes the next onStart and refreshControls look them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable) {
            if(!Audio470961_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if(this.playlistCacheTask!=null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }
        if(bindRequested) {
            unbindService(audioConnection);
            serviceBound=false;
            bindRequested=false;
        }
        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound=false;
        }
        if(audioReceiver!=null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver=null;
        }
        if(ringtoneReceiver!=null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver=null;
        }
        if(playlistReceiver!=null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver=null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels a pending metadata fetch so its callback no longer reopens dialogs, and drops the
     * service reference, which onStop has already unbound.
     */
    @Override
    protected void onDestroy() {
        if(this.trackInfoTask!=null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Phase of the blink: the next tick makes the elapsed time visible when true and invisible
     * when false.
     */
    private boolean titleVisible = false;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * While paused, each tick toggles the elapsed-time view between visible and invisible;
     * resetTitleBlink stops it and leaves the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Created when the activity is constructed on the main thread, so posted work from background
     * callbacks runs on the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds "title (a, b, c)" from the non-empty fields, with the year slot filled from songName
     * and the album slot from stationName. For example title "Song", artist "A", empty songName
     * and stationName "B" give "Song (A, B)". A URI is appended when the item showsUri; an item
     * without a title falls back to its URI. A non-empty result is wrapped in listening_to, while
     * an empty one returns "" so callers can substitute their own fallback.
     */
    private String getTrackDescription(AudioItem audioItem) {
        String description = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String artist = audioItem.artistName;
            String year = audioItem.songName;
            String album = audioItem.stationName;
            boolean hasArtist = false, hasYear = false, hasAlbum = false;
            if (artist != null && artist.length() > 0) {
                hasArtist = true;
            }
            if (year != null && year.length() > 0) {
                hasYear = true;
            }
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            }
            if (hasArtist || hasYear || hasAlbum) {
                description = title + " (";
                if (hasArtist) {
                    description += artist;
                    if (hasYear) {
                        description += ", " + year;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                    } else if (hasAlbum) {
                        description += ", " + album;
                    }
                } else if (hasYear) {
                    description += year;
                    if (hasAlbum) {
                        description += ", " + album;
                    }
                } else if (hasAlbum) {
                    description += album;
                }
                description += ")";
            } else {
                description = title;
            }
            if (audioItem.showsUri()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            description = audioItem.uri;
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * May be called from a background thread, so only fields are cleared here and the dialog work
     * is posted. With real stats, the title gains the stream's song title after a blank line and
     * the statistics become five lines (online status, current and unique listeners, peak,
     * maximum, bitrate); with empty stats only the title is shown. Artist, album and year are
     * blanked.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStats streamStats) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    // A reference comparison: only the very object returned by StreamStats.empty()
                    // counts as no statistics.
                    if (streamStats != null && streamStats != StreamStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        boolean hasTitle = streamStats.getSongTitle().length() > 0;
                        if (hasTitle) {
                            Audio470961.this.trackInfoTitle = audioItem.title + nl + nl + streamStats.getSongTitle();
                        } else {
                            Audio470961.this.trackInfoTitle = audioItem.title;
                        }
                        // Any non-zero server status counts as online.
                        boolean isOnline = streamStats.serverStatus != 0;
                        String onlineStatus = getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        int connected = streamStats.currentListeners, total = streamStats.uniqueListeners;
                        String currentListeners = getString(R.string.metadata_current_listeners, connected, total);
                        int peak = streamStats.peakListeners;
                        String peakListeners = getString(R.string.metadata_peak_listeners, peak);
                        int max = streamStats.maxListeners;
                        String maxListeners = getString(R.string.metadata_max_listeners, max);
                        int bitRate = streamStats.bitrate;
                        String br = getString(R.string.metadata_bitrate, bitRate);
                        String shoutCastInfo = onlineStatus + nl +
                                currentListeners + nl +
                                peakListeners + nl +
                                maxListeners + nl +
                                br;
                        Audio470961.this.trackInfoShoutcast = shoutCastInfo;
                    } else {
                        Audio470961.this.trackInfoTitle = audioItem.title;
                        Audio470961.this.trackInfoShoutcast = "";
                    }
                    Audio470961.this.trackInfoArtist = "";
                    Audio470961.this.trackInfoAlbum = "";
                    Audio470961.this.trackInfoYear = "";
                    Audio470961.this.trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    Audio470961.this.showingTrackInfo = true;
                    Audio470961.this.showDialog(TRACK_INFO_DIALOG);
                    differsFromLastBadStream(audioItem.uri);
                }
            });
        }
    }

    /**
     * Negative positions, such as a click on a row whose position is no longer known, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if(position<0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Used as context-menu group ids; the item id carries the track position, so one group per
     * action is enough to know both what to do and to which track.
     */
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int VIEW_TRACK_INFO_GROUP = 6;
    private static final int CACHE_SAVE_AND_PLAY_GROUP = 11;
    private static final int CACHE_SAVE_GROUP = 12;
    private static final int CACHE_COPY_DELETE_GROUP = 13;
    private static final int AUDIO_GROUP = 14;
    private static final int AUDIO_ALTERNATE_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int START_FROM_BEGINNING_GROUP = 18;
    private static final int CACHE_DELETE_GROUP = 19;

    /**
     * Adds nothing when the position is not valid in the playlist. The ringtone item appears only
     * with a phone service, and a row with no item still gets the sound and share items under a
     * generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist!=null&&this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if(audioItem!=null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(VIEW_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled&&this.hasPhoneService()) {
                menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareContextEnabled) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The running metadata or stream-info task, kept so cancelling the progress dialog or
     * onDestroy can cancel it; completion paths set it back to null.
     */
    TrackInfoTask trackInfoTask;

}
