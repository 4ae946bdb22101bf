/*
 * Shows one fixed audio playlist in a RecyclerView with play, pause, seek, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService. The list is either built
 * at once from resource arrays or loaded and expanded by the Audio606939_PlaylistManager service,
 * which hands the result back through a static current playlist and a local broadcast caught by
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers, and onStop
 * saves the list, unbinds and unregisters them, so the service reference and the receivers are
 * live only between those calls. Per-track context menus set a track as ringtone, notification or
 * alarm sound through SetRingtoneService after the write-settings and storage permission steps,
 * share a description, or open a track-info dialog filled by a background lookup. Shuffle and
 * repeat modes are saved in a named SharedPreferences file and pushed to both the local playlist
 * and the service's playlist.
 */
package com.mivorio.dev728034.app1046187;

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
 * Acts as its own click listener for the player buttons and as the row-click and row-context-menu
 * listener of AudioListAdapter, which it creates in refreshPlaylistView with this passed for both
 * listener roles.
 */
public class Audio606939 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Managed dialog ids for showDialog and removeDialog; the getting-info id shows a progress
     * dialog, and preparing it is what starts the metadata lookup in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Checked in onActivityResult when the system write-settings screen returns; it lives apart
     * from the runtime-permission request codes, which are the TYPE_SET_* values.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * TYPE_SET_* values are passed as the runtime-permission request code, so
     * onRequestPermissionsResult can tell which sound to set; setAsSound maps them to the
     * RingtoneManager TYPE_* constants.
     */
    private static final int TYPE_SET_RINGTONE = 1;
    private static final int TYPE_SET_NOTIFICATION_SOUND = 2;
    private static final int TYPE_SET_ALARM_SOUND = 3;
    /**
     * Context menu group ids; onContextItemSelected switches on the group id, while the item id
     * carries the track's position in the playlist.
     */
    private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
    private static final int CONTEXT_MENU_TYPE_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_TYPE_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_TYPE_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate to restore the
     * track-info dialog, the status line and the refresh-menu state after recreation.
     */
    private static final String SAVED_STATE_TRACK_INFO_SHOWING = "ShowingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Extra giving a track index to play as soon as the playlist and the service are both ready;
     * -1 or absent means no auto-play.
     */
    private static final String INTENT_DATA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String INTENT_DATA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Action sent to the playlist manager to load the saved list; it answers with a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.action.LOAD";
    /**
     * The same JSON file name is passed for load, save and expand, so a list expanded and saved is
     * the one loaded on the next start.
     */
    private static final String PLAYLIST_JSON_FILENAME = "Audio606939_playlist.json";
    /**
     * Local broadcast actions from the audio service; onStart registers AudioServiceReceiver for
     * all five.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev728034.app1046187.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT = "com.mivorio.dev728034.app1046187.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev728034.app1046187.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev728034.app1046187.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev728034.app1046187.broadcast.ERROR";

    /**
     * Static, so one value is shared by every instance of this activity in the process.
     */
    private static boolean enabled = true;
    /**
     * Shared helper consulted by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every use
     * null-checks it because clicks and broadcasts can arrive before the connection or after
     * destruction.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    // Track info (started when context menu selected)
    private View trackInfoView;
    /**
     * Track-info dialog contents: filled by showTrackInfo or the metadata callback in
     * onPrepareDialog, read when the dialog is prepared, and kept across recreation through the
     * saved-state keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a metadata lookup for this item is running or must be restarted; it is saved
     * as a parcelable so a recreated activity knows a lookup was pending.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last live-stream URL whose status lookup produced no info; isNewStatusUrl compares against
     * it so a failed URL is not queried again. volatile makes a write on one thread visible to
     * reads on another.
     */
    volatile String lastBadStatusUrl;
    /**
     * True when the resource arrays describe a list that must be expanded by the playlist manager;
     * it decides between building and loading in onCreate and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView and the service connection start playing from the first track
     * and then clear it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean lastRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item whose expanded action view acts as the busy spinner; null before the options
     * menu exists or when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner when it sees this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable lists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The activity's own playlist; after connection or a load broadcast it may be the very object
     * the service holds, so changes to one show in the other.
     */
    private Playlist playlist;
    private CacheController cacheSyncState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName for share texts.
     */
    int defaultColor = -1;
    /**
     * Pending sound request: which TYPE_SET_* value and which track, kept across the permission
     * dialogs and cleared to -1 when the request ends or is refused.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB tints for the controls, replaced by applyToolbarColors; textColor marks an active
     * shuffle or repeat mode and accentColor an inactive one.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * bound is set on connection; binding is set before bindService so onStart and playTrack do
     * not bind twice, and onStop clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
    /**
     * Current phase of the time-label blink; each tick of blinker flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * loader callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotationValue = -1;
    private int autoPlayTrack = -1;
    /**
     * On connection, aligns the activity's playlist with the service's before anything is played.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through a reference whose get can return null, which
            // is why the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            updatePlayerUi();
            // A paused service playing this list starts the time-label blink, the same cue the
            // Paused broadcast gives.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's object so both share index and state; if the service
            // holds none or an empty one, it gets this list; a different non-empty list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // An auto-play index from the intent wins over a pending refresh, and both flags
                // are cleared so the track is played once only.
                if (autoPlayTrack >= 0) {
                    // A track number was specified, so play it.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // No auto-play track specified; start from the first item.
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Icons are refreshed from the saved modes because the adopted service list may carry
            // other modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            audioServiceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Binds the cache service, which gets its file selected and its cache loaded in that
            // order as soon as the connection is up.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.ensureLoaded("Audio606939_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Losing the cache service also drops the cache sync state that depends on it.
            cacheServiceBound = false;
        	cacheSyncState = null;
        }
    };
    /**
     * Each tick flips the current-time label: with blinkOn false it hides the label and sets
     * blinkOn true, so the next tick shows it again; stopTitleBlink forces it visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Runs every 1000 ms while the service is playing and stops re-posting itself once playback
     * stops or pauses; a position of -1 means none, shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int currentPos = audioService.getCurrentPosition();
                if (currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Gets a formatted description of the specified track, starting with the
     * track's title and adding subfields enclosed in parentheses if they exist,
     * then adding the track's URI where applicable.
     */
    private String describeTrack(AudioItem track) {
        // A null track, or one with neither title nor URI, leaves the description empty, so that
        // callers can fall back to the app name. Any other is wrapped in the listening-to string.
        String desc = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // with only an album "B" it gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A track with a public URI gets it appended after one space, so the share text
                // carries a link the receiver can open.
                if (track.hasPublicUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                desc = title;
            } else {
                String fileUri = track.uri;
                if (fileUri != null && fileUri.length() > 0) {
                    desc = track.uri;
                }
            }
        }
        if (desc.length() > 0)
            desc = getString(R.string.listening_to, desc);
        return desc;
    }

    private void setAsSound(int whichSoundSetting, int trackIndex) {
        // Both values are stored before any permission prompt, because the answer arrives later in
        // onRequestPermissionsResult or onActivityResult.
        permissionRequestCode = whichSoundSetting;
        pendingTrackIndex = trackIndex;
        // Saving the sound file requires WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                		new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                            // Uses the stored field rather than the parameter, so the request code
                            // is whatever pending setting is current when OK is tapped.
                            ActivityCompat.requestPermissions(Audio606939.this, permissions, permissionRequestCode);
                            break;
                        // Cancel, or any other button, ends the request and clears the pending
                        // state so a later result is not acted on.
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        whichSoundSetting);
        } else {
            // Permission already granted: the TYPE_SET_* value is mapped to its RingtoneManager
            // type and the pending state cleared at once; an unknown value sets nothing but still
            // clears it.
            switch (whichSoundSetting) {
            case TYPE_SET_RINGTONE:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case TYPE_SET_NOTIFICATION_SOUND:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case TYPE_SET_ALARM_SOUND:
                setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Called from the loader callbacks for streams and on asset open failure; the UI work is
     * posted to the handler so it runs on the main thread. The task and item are cleared first, so
     * a save after this point no longer restarts a lookup.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String nl = System.getProperty("line.separator");
                    StringBuilder sb;
                    // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                    // line, then "Tune", each break being the platform line separator.
                    if (scInfo != null && scInfo.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + nl + nl + scInfo.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    String shoutcast = "";
                    // The listener section is filled only for a result other than null or
                    // ShoutcastInfo.empty(). Artist, album and year stay empty for streams.
                    if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
                        // Listener section: online or offline from a non-zero status, then current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        sb = new StringBuilder()
                            .append(getString((scInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))).append(nl)
                            .append(getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners)).append(nl)
                            .append(getString(R.string.metadata_peak_listeners, scInfo.peakListeners)).append(nl)
                            .append(getString(R.string.metadata_max_listeners, scInfo.maxListeners)).append(nl)
                            .append(getString(R.string.metadata_bitrate, scInfo.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The dialog is shown after all fields are set, because onPrepareDialog reads
                    // them when the dialog appears.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    /**
     * Returns whether the given URI differs from the last one whose
     * info could not be read.
     */
    private boolean isNewStatusUrl(String fileUri) {
        // A null URI counts as not new, so a live item without a URI skips the network lookup.
        return fileUri != null && !fileUri.equals(lastBadStatusUrl);
    }

    /** Shows a dialog asking for the specified permission. */
    private void showPermissionDialog(String message,
    		DialogInterface.OnClickListener clickListener,
    		DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one click listener that tells them apart by the which argument; back
        // or an outside tap goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Sets visibility of the play/pause buttons based on the player state,
     * and whether the player is playing the current playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and the service holds this activity's list; in
        // every other case the play button shows. Both views are looked up lazily and cached.
        boolean canStop = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (canStop) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (canStop) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the pending request and sends the user to the system write-settings screen for this
     * app; onActivityResult then re-enters setAsSound, which may still ask for storage permission.
     */
    private void requestWriteSettingsPermission(int whichSoundSetting, int trackIndex) {
        permissionRequestCode = whichSoundSetting;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the write-settings page of this app's own entry rather
                    // than the general list.
                    intent.setData(Uri.parse("package:com.mivorio.dev728034.app1046187"));
                    // The result is handled in onActivityResult
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Shows the specified message in a toast.
     * @param message The text to show.
     */
    private void showToast(String message) {
        // One Toast object is kept and its text replaced, so quick successive messages update one
        // toast; null or empty messages show nothing.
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
     * WHITE means use the toolbar theme: the text tint becomes the theme's primary color; any
     * other color is used as given. The accent is the theme's secondary color, with textColor
     * passed to getSecondaryColor, and all player controls are then re-tinted.
     */
    private void applyToolbarColors(int contentColor) {
        if (contentColor == android.graphics.Color.WHITE) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
            }
        } else {
            textColor = contentColor;
        }
        accentColor = textColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr), textColor);
        }
        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView prevBtn = (ImageView) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextBtn = (ImageView) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            // Shuffle and repeat start with the accent tint; updateShuffleIcon and
            // updateRepeatIcon later switch an active mode to textColor.
            shuffleBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(textColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, a non-live track,
     * and telephony when a ringtone is asked; only then is SetRingtoneService started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int trackIndex, int whichSoundSetting) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLive()) {
                        // getTypeLabel throws for types other than the three RingtoneManager ones,
                        // so callers must pass one of those.
                        Toast.makeText(Audio606939.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(whichSoundSetting)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            whichSoundSetting == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio606939.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev728034.app1046187.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev728034.app1046187.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev728034.app1046187.SetRingtoneService.RINGTONE_TYPE",
                                whichSoundSetting);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio606939.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio606939.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio606939.this,
            		getString(R.string.unable_to_set_no_external_storage,
            				getTypeLabel(whichSoundSetting)),
            		Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The active SHUFFLE mode keeps its drawable and gets textColor; SEQUENTIAL and any other mode
     * reset the icon and get the dimmer accent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to both playlists; when the service list already has the same items as the
     * local one it is not shuffled a second time. The mode is saved under PLAYLIST_MODE as its
     * enum name, which getShuffleMode reads back with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameItems(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so a getShuffleMode right after sees the new value.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted textColor to
     * look active, OFF and others the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                // This call replaces the filter set on the line before, so the icon ends up tinted
                // with textColor.
                repeatView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, then the icon, and saves it
     * under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear this one.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The position is an adapter position; the track is read from the adapter and, if the service
     * exists, the playlist is handed over and a play intent with TRACK_INDEX is started.
     * startService keeps playback alive beyond the binding. When not bound yet, it binds with the
     * same intent and returns, leaving the UI update to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(position) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev728034.app1046187.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi take the title from the
            // service's now-playing text.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns the string "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Alarm is tested first, then ringtone and notification; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return getString(labelId);
    }

    /**
     * statusText is kept even when the view is missing, so it is saved in onSaveInstanceState and
     * compared against the no-track text by the broadcast handlers.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a playlist with only path, modes and owner class and gives it to the manager through
     * its static setCurrentPlaylist; the manager receives the resource array ids to read tracks
     * from, the JSON file name and a save-after flag. The spinner runs until PLAYLIST_EXPANDED or
     * an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio606939_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio606939/playlist_1046187_728034_606939";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio606939_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio606939_track_files);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio606939_track_titles);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio606939_track_descriptions);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio606939_track_types);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first call and otherwise swaps its playlist, then scrolls to the row
     * saved by saveListPosition. With a service present it may start playback, and it clears
     * refreshPending and any auto-play index.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio606939));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll position lives in the activity's private preferences, apart from the named file
        // holding the modes.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: play when stopped, or when paused on another list.
                // Example: paused on this same list plays nothing, yet autoPlayTrack is still
                // reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!refreshPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Named file, so every activity opening it shares the saved shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev728034.app1046187.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default; a stored name that is not a constant makes valueOf
     * throw. The playlist, service and OFF fallbacks apply only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with PLAYLIST_MODE and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is saved as 0 so
            // the restore scroll stays in range.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playback state is saved by enum name and the current index alongside
                        // the scroll row.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and the local list exist and the service holds the same playlist;
     * most controls and the service broadcasts act only then.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * API 23 made changing system settings need a user grant; below that it is always allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only devices, returns false and hides or refuses the ringtone option.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the busy indicator; if the menu is not built
     * yet the request is remembered for onCreateOptionsMenu.
     */
    void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The menu isn't ready yet; start the spinner once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * Resets the seek bar and time label to the start.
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
     * Collapses the action view and drops any remembered spinner request.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each call, since onStop drops it. With the service playing this
     * list it enables seeking, sets maximum, position, times and title from the service and
     * schedules progressUpdater; otherwise it resets every control to the no-track state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only if the title view was not yet found or the title
                    // is unset or the no-track text, so an error or stream title already shown is
                    // kept.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    String currentTime;
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentTime = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call; only user drags seek, and only while the
                // service still plays this list, though the time label follows the drag in any
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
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
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // Redrawing the rows clears any now-playing marks the adapter shows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list is handed over through the manager's static field and saved to the same JSON file
     * that load and expand use.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.action.SAVE", null,
                this, Audio606939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
        Audio606939_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the time view has been found; otherwise stops blinking and leaves the
     * label visible, so it never stays hidden.
     */
    void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track selected when the service was playing the same list.
     */
    private void showListFor(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareTransfer();
                // When the service's list matches the current local one, the index is left as is
                // and only the state is copied. Otherwise the new list is handed over only if it
                // is the same playlist as the service's, so a service playing another list is left
                // alone.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused if it still points at the service's current
                    // item; otherwise that item is searched in the new list by item, then by URI.
                    // Example: the playing item found at index 5 of the new list makes 5 the
                    // current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state makes the new list show playing or paused like the
                // service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service holds no list, in which case the new list is handed
            // over with no index matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio606939_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions, such as the -1 a RecyclerView reports for a row no longer bound, are
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the track position and its group id the action, which
     * onContextItemSelected reads back. The track-info entry appears only when the item exists,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
			if (ringtoneMenuEnabled && hasTelephony()) {
			    menu.add(CONTEXT_MENU_TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
			    menu.add(CONTEXT_MENU_TYPE_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
			    menu.add(CONTEXT_MENU_TYPE_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
			    menu.add(CONTEXT_MENU_TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
			}
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable when the shared helper reports it for this activity and
        // "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
    	return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the system settings screen, a grant re-enters setAsSound with the stored
        // request, which may then ask for storage permission; a refusal clears the pending state.
        // super always gets the result too.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1
                        && pendingTrackIndex != -1) {
                    setAsSound(permissionRequestCode, pendingTrackIndex);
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
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the local list to the service and plays the list's current index,
                    // or 0 without a list, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev728034.app1046187.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this list, previous and next go to the service;
                // otherwise only the local selection moves and the rows are redrawn, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with a toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId(); // Between 0 and items.length - 1
        // An id of -1 does not name a track, so the event goes to the superclass.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case CONTEXT_MENU_TYPE_RINGTONE:
			if (ringtoneMenuEnabled) {
	            // Where the system needs a write-settings grant, that is asked for first; the
	            // sound is set only after it, and every sound entry consumes the event even when
	            // its option is turned off.
	            if (canWriteSettings()) {
	                setAsSound(Audio606939.TYPE_SET_RINGTONE, id);
	            } else {
	                requestWriteSettingsPermission(Audio606939.TYPE_SET_RINGTONE, id);
	            }
			}
            return true;
        case CONTEXT_MENU_TYPE_NOTIFICATION_SOUND:
			if (notificationMenuEnabled) {
	            if (canWriteSettings()) {
	                setAsSound(Audio606939.TYPE_SET_NOTIFICATION_SOUND, id);
	            } else {
	                requestWriteSettingsPermission(Audio606939.TYPE_SET_NOTIFICATION_SOUND, id);
	            }
			}
            return true;
        case CONTEXT_MENU_TYPE_ALARM_SOUND:
			if (alarmMenuEnabled) {
	            if (canWriteSettings()) {
	                setAsSound(Audio606939.TYPE_SET_ALARM_SOUND, id);
	            } else {
	                requestWriteSettingsPermission(Audio606939.TYPE_SET_ALARM_SOUND, id);
	            }
			}
            return true;
        case CONTEXT_MENU_TYPE_SHARE:
            if (shareMenuEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                	AudioItem audioItem = playlist.getItem(id);
                	if (audioItem != null) {
	                    // An item with no title or URI gives an empty description, and the share
	                    // text falls back to the app name.
	                    String shareText = describeTrack(audioItem);
	                    if (shareText.length() == 0) {
	                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
	                    }
	                    shareIntent = new Intent(Intent.ACTION_SEND);
	                    shareIntent.setType("text/plain");
	                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(Audio606939.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio606939.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;
        case CONTEXT_MENU_TRACK_INFO:
		    if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.trackType.isLive();
                    // Only the item is recorded here; showing the progress dialog leads to
                    // onPrepareDialog, which starts the actual lookup.
                    trackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        case 11:
            // Cache the track, then play it
			if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                    // Each PendingIntent gets its own request code from NotificationIds.next().
                    // Without this, the load intent and the play intent could resolve to a single
                    // shared PendingIntent, or overwrite an earlier one still held by the cache
                    // service.
                    int requestCode = NotificationIds.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    // The play intent carries what the service needs to find the playlist: the
                    // track index, the playlist id, the manager's action prefix, an optional title
                    // and a pending load intent with its own request code.
                    Intent playIntent = new Intent("com.mivorio.dev728034.app1046187.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev728034.app1046187.extra.TRACK_INDEX", id);
                    playIntent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio606939_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev728034.app1046187.extra.TITLE", title);
                    }
                    Intent loadIntent = Audio606939_PlaylistManager.createLoadIntent(this, PLAYLIST_JSON_FILENAME);
                    playIntent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // With the cache service bound, the download is asked for directly with the
                    // autoplay intent; otherwise the service is started with a DOWNLOAD intent
                    // carrying the same data.
                    if (autoplayIntent != null) {
                        // If the cache service isn't bound, just start it
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev728034.app1046187.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventAction();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            return true;
        case 12:
			if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLive()) {
                    // A plain download without autoplay, direct when bound and by a started
                    // DOWNLOAD intent otherwise; live or non-cacheable items are skipped.
                    if (cacheService != null) {
                        cacheService.download(audioItem.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev728034.app1046187.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY", false);
                    startService(intent);
                    return true;
                }
            }
            return true;
        case 13:
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.uri);
                    return true;
                }
            }
            return true;
        case 14:
        case 15:
            playTrack(id);
            getEventAction();
            getActivityTitleForAnalytics();
            return true;
        case 16:
			// Pause and stop act only when the service plays this list and the chosen row is its
			// current track.
			if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.startPosition = 0;
                audioService.setContinuePlayback(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
			}
            return true;
        case 17:
			if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.startPosition = 0;
                audioService.setContinuePlayback(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
                return true;
			}
            return true;
        case 18:
            // Rewind the track to the beginning
			if (audioService != null && playlist != null) {
                boolean handled = false;
    			// For the current track, playback seeks to 0 and the cached progress is reset; for
    			// any other track only the cached progress is reset, which needs the cache
    			// service. Rows are redrawn when either happens.
    			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(id), 0);
                    }
                    handled = true;
    			} else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemUri(id), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
			}
            return true;
        case 19:
			if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    // Deletes the cached file directly when bound, otherwise through a started
                    // DELETE intent.
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(audioItem.uri);
                        return true;
                    }
                    Intent intent = new Intent("com.mivorio.dev728034.app1046187.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI", audioItem.uri);
                    startService(intent);
                    return true;
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the player controls and list, restores saved dialog and status state, reads the
     * auto-play extra, then chooses where the playlist comes from: built from resources, loaded by
     * the manager, or left to a load already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio606939_activity_title);
        // Check if a music_controls resource has been defined for this
        // activity, and if not, assume no player UI
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking one from the
            // stub.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                // The layout is missing! Ignore it.
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired to onClick only when the inflated layout contains them.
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
        // Gets a handle to the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // To improve performance if the contents of the layout don't change
        // we use setHasFixedSize(true)
        recyclerView.setHasFixedSize(true);
        // Use a LinearLayoutManager for an ListView-style RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }
        boolean trackInfoShowing;
        if (savedInstanceState != null) {
            // The local flag becomes true when the dialog was open or a lookup was still pending;
            // it picks the load age below.
            trackInfoShowing = savedInstanceState.getBoolean(SAVED_STATE_TRACK_INFO_SHOWING);
            showingTrackInfo = trackInfoShowing;
            lastBadStatusUrl = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                // The saved title is shown at once, before the service connects and updatePlayerUi
                // runs.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoShowing = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read once per creation; refreshPlaylistView or the service connection plays it and
            // resets it to -1.
            autoPlayTrack = intent.getIntExtra(INTENT_DATA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(INTENT_DATA_FROM_NOTIFICATION, false);
        }
        refreshPending = false;
        // When the manager is already loading or expanding, for example after recreation, no
        // second request is sent and its broadcast is awaited.
        if (!Audio606939_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expand, or load and schedule update if necessary
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio606939_track_types,
                    R.array.Audio606939_track_files);
            // A non-expandable list is built straight from the four resource arrays and shown at
            // once, without the manager.
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio606939/playlist_1046187_728034_606939";
                builder = builder.fromResources(this,
                        R.array.Audio606939_track_files,
                        R.array.Audio606939_track_titles,
                        R.array.Audio606939_track_descriptions,
                        R.array.Audio606939_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
    			refreshPlaylistView();
            } else {
                needRefreshAction = true;
                // The age is 24*60*60*1000 = 86,400,000 ms normally, and 0 when the track-info
                // dialog was showing or pending.
                long maxAge = 0;
                if (!showingTrackInfo && !trackInfoShowing) {
                    maxAge = 24*60*60*1000; // one day in milliseconds
                }
                Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, this, Audio606939_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILENAME);
                loadIntent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent); // will send broadcast when playlist is loaded
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the chained assignment sets both flags from the resources;
                // after recreation the saved values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio606939_track_types,
                        R.array.Audio606939_track_files);
            }
            if (Audio606939_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Makes the volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AppAnalytics.isAdFree();
        Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
        	lastRotationValue = display.getRotation();
        }
        // WHITE here selects the theme-derived tints until onToolbarSwatchReady supplies real
        // colors.
        applyToolbarColors(android.graphics.Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(Audio606939.this)
                    .inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(Audio606939.this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    	public final void onClick(DialogInterface dialog, int which) {
                    	    showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                        	showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // Cancelling the progress dialog stops a running lookup and removes the dialog, so a
            // recreated activity does not show it again; with no task running cancel changes
            // nothing.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO); // Make sure dialog isn't reinvoked if activity is re-created
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
    	// The share item is pinned to the action bar with its icon, or removed when sharing is
    	// off.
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
	    // The refresh item is kept only when needed; a spinner requested before the menu existed
	    // is started now.
	    if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
    	    if (startProgressWhenReady) {
    	        startRefreshSpinner();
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
        findViewById(R.id.contentAdLayout);
        AppAnalytics.isAdFree();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the service reference dropped, so late callbacks and
        // broadcasts find nothing to act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The shuffle items leave handled false, so the event is also passed to the superclass.
        case R.id.shuffle_mode_on:
        	setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
        	setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists.
            if (playlist != null) {
            	setRepeatMode(Playlist.RepeatMode.OFF, null);
	            handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
        	    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	            handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
        	    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	            handled = true;
            }
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // once the new list arrives.
            saveListPosition();
            expandPlaylist();
            getEventAction();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.share:
            String shareText = "";
            // With a loaded track, the text is the listening-to string with the now-playing text,
            // followed by one space and the item's public URI; without a service track, the local
            // list's current item is described. Example: only a public URI and no now-playing text
            // gives just the URI.
            if (audioService != null && audioService.isTrackLoaded()) {
                String playingString = audioService.getNowPlayingText();
                if (playingString != null && playingString.length() > 0 && !playingString.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, playingString);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasPublicUri()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem track = playlist.getCurrentItem();
                shareText = describeTrack(track);
            }
            // An empty text falls back to the app name, so the share sheet never gets an empty
            // message.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
            handled = true;
            break;
	    }
        if (handled) {
            return true;
        } else
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else
                return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    	// Saving in onPause keeps the scroll row even when the activity is killed afterwards.
    	saveListPosition();
        lastRotation = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Every section is shown only when its text is non-empty and hidden with its heading and
        // divider otherwise; an empty title shows the no-title text.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && (trackInfoView != null)) {
                // Set title
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Set artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Set album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                		trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                // Set year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                		trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                // Set shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                		trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                		trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content;
                            // an earlier call would have no height to scroll in.
                            scrollView.post(new Runnable() {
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
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the lookup for the recorded item. Live streams
            // query their status URL; files are read by an asset or remote task; both routes end
            // in showing the info dialog.
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.trackType.isLive()) {
                    // A URL that failed before skips the network and shows the item's basic info
                    // with an empty status.
                    if (isNewStatusUrl(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoLoader taskLoader = new TrackInfoLoader(
                                new TrackInfoLoader.Listener() {
                            @Override
                            public void onLoadError(String url, int errorCode) {
                                onInfoLoaded(null);
                            }

                            @Override
                            public void onInfoLoaded(ShoutcastInfo scInfo) {
                                if (scInfo == null) {
                                    lastBadStatusUrl = item.uri;
                                }
                                showTrackInfo(item, scInfo);
                            }
                        });
                        trackInfoTask = taskLoader;
                        taskLoader.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    final TrackInfoCallback metadataCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            // A file whose tags could not be read shows the item's own title.
                            final String titleFound = info != null ? info.title : null;
                            // Without tag info the artist, album and year are empty and the title
                            // falls back to the item's title.
                            final String artistFound = info != null ? info.artist : "";
                            final String albumFound = info != null ? info.album : "";
                            final String yearFound = info != null ? info.year : "";
                            // Cleared before the post, so a save in between no longer marks a
                            // lookup as pending.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = titleFound != null && titleFound.length() > 0
                                                ? titleFound : item.title;
                                        trackInfoArtist = artistFound;
                                        trackInfoAlbum = albumFound;
                                        trackInfoYear = yearFound;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask taskAsset = new AssetTrackInfoTask(metadataCallback);
                        trackInfoTask = taskAsset;
                        try {
                            String fileUri = item.uri;
                            String folder = playlist.folder;
                            String filePath = fileUri;
                            // Asset path: example folder "audio" and URI "a.mp3" give
                            // "audio/a.mp3"; without a folder the URI alone is opened.
                            if (folder != null
                                    && !"".equals(folder)) {
                                filePath = folder + "/" + fileUri;
                            }
                            AssetFileDescriptor assetFD = getAssets().openFd(filePath);
                            taskAsset.execute(assetFD);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO); // Remove "waiting"
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask taskRemote = new RemoteTrackInfoTask(metadataCallback);
                        trackInfoTask = taskRemote;
                        taskRemote.execute(item.uri);
                    }
                }
            } else {
                // No track to look up; just close the progress dialog.
                if (handler != null) {
                    // Posted so the dialog is removed after showDialog has finished showing it.
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle and repeat modes each time the
        // menu opens; unknown repeat modes check the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem submenuItem = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    submenuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int submenuItemId = R.id.repeat_mode_off;
                switch (mode) {
                case ONE_TRACK:
                    submenuItemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    submenuItemId = R.id.repeat_mode_all;
                    break;
                case OFF:
                default:
                    break;
                }
                MenuItem submenuItem = repeatMenu.findItem(submenuItemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the TYPE_SET_* values passed by setAsSound, and
        // pendingTrackIndex is the track index saved there. On denial nothing is set, and the
        // pending state is always cleared at the end.
        switch (requestCode) {
        case TYPE_SET_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case TYPE_SET_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case TYPE_SET_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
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
        // The restart is reported only for expandable lists.
        if (playlistExpandable) {
            AppAnalytics.trackRestart();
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
        // Marks that the activity is being recreated for a configuration change.
        lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a lookup is pending, which onCreate uses to know the dialog
        // must come back.
        if (trackInfoItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadStatusUrl);
        outState.putBoolean(SAVED_STATE_TRACK_INFO_SHOWING, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate restores 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start, so a changed preference applies without
        // recreation.
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind the audio service if not already bound
        if (!audioServiceBound &&
                !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.mivorio.dev728034.app1046187.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, matching onStop,
        // which unregisters it and sets the field back to null.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app1046187.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev728034.app1046187.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls now, before the connection; onServiceConnected refreshes them
        // again.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is busy saving or expanding.
        if (playlistExpandable) {
            if (!Audio606939_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
	    }
        // Unbinding when bound or still binding. Both flags are reset, so onStart can bind again.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // The service connection starts it again while playback is paused.
        stopTitleBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int contentColor) {
        // A title color other than white becomes the controls' background; the content color
        // always goes to applyToolbarColors for the tints.
        if (titleColor != android.graphics.Color.WHITE) {
            toolbarColor = titleColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app1046187.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev728034.app1046187.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the playlist the manager left in its static field and installs it here and in the
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced: true when the service has no list or holds
                // the old local one, so the new list then replaces the service's.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist retPlaylist = Audio606939_PlaylistManager.getCurrentPlaylist();
                if (retPlaylist != null) {
                    playlist = retPlaylist;
                    // The saved modes overwrite those read from the file, so the user's choice
                    // survives a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showListFor(playlist);
                    refreshPlaylistView();
	            	updateShuffleIcon(getShuffleMode());
	            	updateRepeatIcon(getRepeatMode());
	            	// Only a load saves right away; the expand request itself asked the manager to
	            	// save after expanding.
	            	savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
            	    updatePlayerUi();
                    // A paused service playing the new list starts the blink, as on connection.
                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built again by expanding the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist retPlaylist = Audio606939_PlaylistManager.getCurrentPlaylist();
                if (retPlaylist != null) {
                    playlist = retPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showListFor(playlist);
                    refreshPlaylistView();
	            	updateShuffleIcon(getShuffleMode());
	            	updateRepeatIcon(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager produced a playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev728034.app1046187.Audio606939.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra is parsed with valueOf, so it must be a PlaylistStatus
                    // constant name; only an expanding error stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Mirrors service events into the controls, but only while the service plays this activity's
     * list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // Ignore broadcasts unless this activity's playlist is playing
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.STATE");
                intent.getIntExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
                // A missing STATE extra or an unknown name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(statusString);
                switch (playbackState) {
                // Preparing shows the pause button and resets the position; Playing refreshes
                // everything; Paused shows the play button and blinks; Stopped resets and blanks
                // the title unless it already shows the no-track text.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updatePlayerUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the adapter can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    // The position comes from the broadcast, defaulting to 0 when the extra is
                    // absent.
                    int currentPos = intent.getIntExtra("com.mivorio.dev728034.app1046187.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT.equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track text; a non-empty one while
                // stopped is blanked unless the title already shows the no-track text.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (BROADCAST_ERROR.equals(action)) {
                // A service error message replaces the title; a null message leaves the title
                // unchanged.
                String errorString = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Reconciles the cache entries of every playlist item with the cache preferences and with
     * playback, off the main thread, and reports whether any entry changed; activity must be set
     * before execute, since every step reads it.
     */
    final class CacheSyncTask extends AsyncTask {
    	Audio606939 activity;

        @Override
        protected final void onPostExecute(Object result) {
	    	// Rows are redrawn only for a true result from a task that was not cancelled.
	    	Boolean boolResult = (Boolean) result;
	    	if (!isCancelled()) {
		        if (boolResult) {
					if (activity.recyclerView != null) {
			            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			            if (adapter != null) {
			            	adapter.notifyDataSetChanged();
			            }
					}
				}
			}
		}

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
	        Boolean changed = false;
	        if (activity.playlist != null
	            && activity.cacheService != null) {
	            // Both preferences are read once, so one run applies a single consistent setting.
	            boolean keepInCache = CachePrefs.isEnabled();
	            boolean autoDownload = CachePrefs.isAutoDownload();
	            if (activity.audioService != null) {
	            	boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	            	// When another list is playing, the empty item is the comparison, so the
	            	// current-item step below is skipped.
	            	AudioItem currentAudioItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
			        int itemCount = activity.playlist.size();
			        // The loop checks isCancelled on each item, so onStop's cancel stops it
			        // between items.
			        for (int i = 0; i < itemCount && !isCancelled(); i++) {
			    	    AudioItem audioItem = activity.playlist.getItem(i);
			    	    if (audioItem != null) {
			    	    	String fileUri = audioItem.uri;
				            boolean isCurrentItem = audioItem.isSameItem(currentAudioItem);
					        if (activity.cacheService.hasEntry(fileUri)) {
					            CacheItem cacheItem = activity.cacheService.getItem(fileUri);
					            // A pending entry loses its pending mark when keep-in-cache is off
					            // or its cache file is missing; a downloaded entry becomes pending
					            // when kept and its file exists, and is set to NONE otherwise.
					            if (cacheItem.pending) {
					                // Don't keep the file in cache if the preference is off, or if its cache file doesn't exist
					                if (!keepInCache
					                        || activity.cacheService == null
					    	    		|| cacheItem.fileName == null
					    	    		|| cacheItem.fileName.length() == 0
					    	    		|| !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
					                    activity.cacheService.setPending(fileUri, false);
					                    changed = true;
						            }
					            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
					                if (keepInCache && activity.cacheService != null
					                    && cacheItem.fileName != null
						    	            && cacheItem.fileName.length() > 0
							    	        && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
					                    activity.cacheService.setPending(fileUri, true);
					                } else {
											activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
					                }
					                changed = true;
							    }
							    CacheItem.CacheState cacheState = cacheItem.state;
							    // Queued entries are downloaded only with auto-download on and for
							    // cacheable, non-live items; PLAYING or STREAMING entries that are
							    // not the current track become STOPPED.
							    if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
								    if (audioItem.isCacheable() && !audioItem.trackType.isLive()) {
										activity.cacheService.download(audioItem.uri);
								    }
								} else if (cacheState == CacheItem.CacheState.PLAYING
								        || cacheState == CacheItem.CacheState.STREAMING) {
								    if (!playingPlaylist || !isCurrentItem) {
								        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
								        changed = true;
                                    }
			           		    }
			            	}
	                        // Runs for the current item even without a cache entry: STREAMING or
	                        // PLAYING while playing, PAUSED while paused, and unchanged when
	                        // stopped.
	                        if (playingPlaylist && isCurrentItem) {
	                        	if (activity.audioService.isPlaying()) {
		                        	if (activity.audioService.isStreaming()) {
				                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
							            changed = true;
	                            	} else {
				                        activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
							            changed = true;
			                        }
	                        	} else if (activity.audioService.isPaused()) {
	                        		activity.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
	                        	}
	                        }
			    		}
			        }
			    } else {
			        // Without the audio service only the pending and downloaded rules apply; no
			        // playback states are set.
			        int itemCount = activity.playlist.size();
			        for (int i = 0; i < itemCount && !isCancelled(); i++) {
			    	    AudioItem audioItem = activity.playlist.getItem(i);
			    	    if (audioItem != null) {
			    	    	String fileUri = audioItem.uri;
					        if (activity.cacheService.hasEntry(fileUri)) {
					            CacheItem cacheItem = activity.cacheService.getItem(fileUri);
					            if (cacheItem.pending) {
						            // Don't keep the file in cache if the preference is off, or if its cache file doesn't exist
					                if (!keepInCache
				                        || activity.cacheService == null
						    	    	|| cacheItem.fileName == null
						    	    	|| cacheItem.fileName.length() == 0
						    	    	|| !(new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
					                    activity.cacheService.setPending(fileUri, false);
					                    changed = true;
							        }
					            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED){
					                if (keepInCache && activity.cacheService != null
					                    && cacheItem.fileName != null
							    	    && cacheItem.fileName.length() > 0
								        && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists()) {
					                    activity.cacheService.setPending(fileUri, true);
					                } else {
											activity.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
					                }
					                changed = true;
							    }
							}
				        }
				    }
			    }
			} else if (activity.playlist != null) {
	            AudioCacheService audioCacheService = activity.cacheService;
	        }
	        // The boxed result is unboxed in onPostExecute.
	        return new Boolean(changed);
    	}
    }
}
