/*
 * Activity that lists the tracks of one playlist, drives playback through a bound AudioService and
 * mirrors that service's state in a seek bar, play and pause buttons, time labels and a title
 * line. onCreate either builds the playlist straight from resource arrays or asks
 * Audio608197_PlaylistManager to load it; PlaylistManagerReceiver then adopts the loaded playlist,
 * syncs it with the service and redraws the list. onStart binds the service and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them, so the broadcast-driven UI
 * updates only run between those two calls. Shuffle and repeat modes are kept in an app-wide
 * preferences file and copied into both this screen's playlist and the service's. Row context
 * menus open a track-info dialog filled by background loaders, set a track as ringtone,
 * notification or alarm sound after permission checks, and start, cancel or delete cache downloads
 * or control playback of a single row.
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
 * Handles the control buttons itself, and also takes the row click and row context-menu callbacks
 * of AudioListAdapter. refreshPlaylistView passes this activity to the adapter as context and as
 * both listeners.
 */
public class Audio608197 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private final static String ACTIVITY_NAME = "Audio";
    /**
     * Builds the analytics event name from ACTIVITY_NAME; with "Audio" this gives "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio608197_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They live in a different id
     * space from the request codes below, so DIALOG_TRACK_INFO sharing the value 2 with
     * SET_NOTIFICATION causes no clash.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    // Request codes; also used as context menu group ids
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;

    /**
     * Background colour applied to the music controls in onToolbarSwatchReady, taken from the
     * separator colour when that is not -1.
     */
    private int toolbarColor;
    /**
     * Cache reconciliation task; onStop cancels it with interruption and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Refresh action of the options menu. It stays null until onCreateOptionsMenu finds it, and
     * also when needRefreshAction is false and the item is removed.
     */
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu can start
     * the animation once the refresh item is found; it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be visible. showTrackInfo sets it, and the dialog's
     * OK button and cancel clear it. onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Text fields shown in the track-info dialog. They are kept as fields rather than read from
     * the item so that onSaveInstanceState can save them and a recreated dialog shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Item whose info is being fetched behind the progress dialog. It is saved as a parcelable
     * while non-null, so a recreated screen treats track info as active and onPrepareDialog can
     * restart the fetch.
     */
    AudioItem pendingTrackItem;
    String trackInfoDescription;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Vertical scroll of the track-info dialog. It is saved in onSaveInstanceState and reapplied
     * after layout in onPrepareDialog; showTrackInfo resets it to 0 for a new item.
     */
    int trackInfoScrollY;
    private AudioCacheService cacheService;
    /**
     * True between the cache service's onServiceConnected and onServiceDisconnected.
     */
    private boolean cacheBound;
    private CacheController cacheHandle;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getDefaultColor, and the share
     * actions use it to get the app name.
     */
    int brandColor = -1;
    private View trackInfoView;
    /**
     * Last status URL that isNewStatusUrl refuses to fetch again. It is volatile because it is
     * read from more than one place; onCreate restores it and onSaveInstanceState saves it under
     * LAST_BAD_HTML.
     */
    volatile String lastBadStatusUrl;
    /**
     * Whether the playlist comes from Audio608197_PlaylistManager rather than being built directly
     * from resources. It controls the refresh item, saving in onStop and the restart analytics.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance during recreation, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Called from the loader callbacks and from onPrepareDialog. The dialog work is posted to
     * handler so it runs on that handler's thread. trackInfoTask and pendingTrackItem are cleared
     * first, so the progress dialog's cancel listener has nothing left to cancel and
     * onSaveInstanceState stops saving the item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String metadata = null;
                    // A ShoutcastInfo that is the very object returned by ShoutcastInfo.empty() is
                    // treated like null: the title is used alone and the station block stays
                    // empty. The test compares references, not contents.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "Morning" and song title "Song A" give "Morning",
                        // two line separators, then "Song A". An empty song title leaves only
                        // "Morning".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status counts as online; only 0 gives the offline string.
                        String statusStr = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // Five lines are joined with the platform line separator: status, current
                        // and unique listeners, peak, maximum, then bitrate.
                        metadata = statusStr + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        metadata = "";
                    }
                    trackInfoShoutcast = metadata;
                    // Artist, album and year are blanked so that values left from an earlier
                    // dialog disappear; onPrepareDialog hides every section whose text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item always opens at the top, unlike a restored dialog, which keeps
                    // the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    /**
     * Gives true only for a non-null URL that differs from lastBadStatusUrl. A live item with no
     * URL therefore also gets false and is shown without a fetch.
     */
    private boolean isNewStatusUrl(String newValue) {
        return newValue != null && !newValue.equals(lastBadStatusUrl);
    }

    /**
     * Running track-info loader. The progress dialog's cancel and onDestroy cancel it;
     * showTrackInfo and the asset error path clear it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Request code and row saved across the permission round trip; -1 in either means nothing is
     * pending. Every outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance reused by showToast, so a new message replaces the text of the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Start values for the control tints; applyThemeColor overwrites both during onCreate and
     * again when the toolbar swatch arrives.
     */
    private int normalTint = 0xdfffffff;
    private int accentTint = 0xdfffffff;
    /**
     * Switches for the row context-menu entries. onCreateItemContextMenu adds an entry only when
     * its flag is set, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility phase of the blinking time label; blinkTimer flips it on each tick.
     */
    private boolean timeVisible = false;

    /**
     * Builds the share text for one item: the title with any artist, album and year in
     * parentheses, followed by the uri when the item has a public uri. An untitled item uses its
     * uri alone, and a null item gives an empty link. The result is always passed through the
     * listening_to format string.
     */
    private String formatListeningTo(AudioItem item) {
        String linkUrl = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With only an album "B", it gives "Song (B)". With no extra fields, the
                // parentheses are left out.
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
                // For a public uri, a space and the uri are appended to the title, e.g. "Song (A,
                // 1999)" followed by " " and the uri; otherwise only the title is shared.
                if (item.hasPublicUri()) {
                    String titleUrl = "";
                    if (title.length() > 0) {
                        titleUrl += title + " ";
                    } else {
                        titleUrl = title;
                    }
                    titleUrl += item.uri;
                    linkUrl = titleUrl;
                } else {
                    linkUrl = title;
                }
            } else {
                // Untitled items fall back to their uri; if that is null or empty too, linkUrl
                // stays "" and only the format string is shared.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    linkUrl = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, linkUrl);
    }

    /**
     * Records the request so that the permission callbacks know which row and sound type to use.
     * Without storage permission it asks the system directly, or first shows the rationale dialog,
     * and returns. With the permission it starts SetRingtoneService at once and clears the pending
     * request.
     */
    private void applyWithStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the platform says an explanation is due.
            // Otherwise the system permission prompt is opened directly.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The request code doubles as the permission request code, so
                // onRequestPermissionsResult can switch on SET_RINGTONE, SET_NOTIFICATION and
                // SET_ALARM.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            } else {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Reads pendingRequestCode, not the parameter, because
                                            // the dialog outlives this call and the field holds
                                            // the request being answered.
                                            ActivityCompat.requestPermissions(Audio608197.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            // Cancel, or any button other than OK, drops the
                                            // pending request so that a later permission result
                                            // does not act on it.
                                            pendingRequestCode = -1;
                                            pendingItemIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            });
            }
            // The action resumes in onRequestPermissionsResult, or ends when the rationale dialog
            // is dismissed.
            return;
        }
        // A request code outside the three sound types starts nothing, but the pending fields are
        // still cleared below.
        switch (requestCode) {
            case SET_RINGTONE:
                startSetRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION:
                startSetRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM:
                startSetRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal with back or an outside touch, which calls neither button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The button reflects the mode: SEQUENTIAL gets the shuffle drawable with the accent tint,
     * SHUFFLE keeps its current drawable with the normal tint, and any other value falls back to
     * the accent tint. It does nothing when the controls were not inflated.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView == null) {
            return;
        }
        int tint = 0;
        switch (mode) {
            case SEQUENTIAL:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                tint = accentTint;
                break;
            case SHUFFLE:
                tint = normalTint;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The pause button shows only when the service is playing and its playlist is this screen's
     * one; in every other case the play button shows instead. Both buttons are looked up lazily,
     * because onStop and playTrack can run before or after the views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean hasThisTrack = false;
        if (playing && isPlayingPlaylist()) {
            hasThisTrack = true;
        }
        // playButton is looked up again here because the field can still be null when a broadcast
        // arrives before onCreate has stored the button.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasThisTrack) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasThisTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode first to this screen's playlist, then to the service's current playlist,
     * reshuffling each one when SHUFFLE is chosen. It then updates the icon, stores the mode name
     * under PLAYLIST_MODE and shows the message, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Stays null when the service is not bound or holds no playlist, and then only the local
        // list is changed.
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameItems reports that it differs
                // from this screen's list, which was already shuffled above.
                boolean similar = playlist != null ? currentPlaylist.hasSameItems(playlist) : false;
                // Example: when both sides hold the same playlist object, hasSameItems presumably
                // reports a match and the list is not shuffled a second time; a separate service
                // list with other items gets its own shuffle.
                if (!similar) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        // commit writes synchronously, so getShuffleMode reads the new value as soon as this
        // returns, for instance from onPrepareOptionsMenu.
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null and gets no toast; the shuffle button passes a message and
        // shows it.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the drawable and tint for each repeat mode: OFF uses the repeat drawable with the
     * accent tint, ONE_TRACK uses the repeat-one drawable with the normal tint, and ALL_TRACKS
     * uses the repeat drawable with the normal tint. It does nothing when the indicator is not in
     * the layout.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        int tint = 0;
        switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                tint = accentTint;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                tint = normalTint;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                imageView.setColorFilter(color);
                tint = normalTint;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Repeat mode goes to the service before the local playlist, so playback follows the change at
     * once even when this screen holds another list. It is then persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getAppPreferences();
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
     * False without a bound cache service or with a null or empty path. Otherwise the cache
     * service maps the stored name to a full path, and the file must exist on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Used on devices where canWriteSettings is false. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult resumes the stored request from
     * there. Cancel or dismissal drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app's own package, or the
                                // settings screen would show another app's toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev728034.app1046187"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. If the service holds
     * a different list that does not match this one, the method returns early and the service list
     * is left alone. If the service already plays this playlist from another instance, its current
     * track is carried over. Without a service list, the new one is simply handed over.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Prepared before any comparison; this follows the order the Playlist API uses
                // here and runs only when the service has a list.
                Playlist.prepareTransfer();
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that is a different playlist altogether is left alone, and
                    // newPlaylist is not handed to the service at all.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current. Otherwise the item is searched in the new list,
                    // first as an object and then by uri. Example: the service index is 3, but the
                    // current track sits at 5 in the reloaded list, so 5 is used.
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
                    // An index of -1, or one outside the new list, leaves newPlaylist's current
                    // index as loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so that rows drawn from the new list show
                // the state of the track actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every hand-over of a playlist to the service in this class is followed by resetting
            // errorCount to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Ignores null or empty messages; otherwise it reuses the shared Toast so that a quick series
     * of mode changes shows only the latest text.
     */
    private void showToast(String message) {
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
     * A themeColor of -1 means "derive from the toolbar theme": the normal tint becomes that
     * theme's primary colour. When the theme attribute is missing, the previous normal tint is
     * kept. The accent tint is the toolbar theme's secondary colour computed from the normal tint,
     * or equals the normal tint without a toolbar theme.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resid != 0) {
                Context themedContext = ThemeUtils.createThemedContext(this, resid);
                themeColor = ThemeUtils.getPrimaryColor(themedContext);
                normalTint = themeColor;
            }
        } else {
            normalTint = themeColor;
        }
        // Starts equal to the normal tint, so a missing toolbar theme leaves shuffle and repeat in
        // the same colour as the other controls.
        accentTint = normalTint;
        int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resid != 0) {
            Context themedContext = ThemeUtils.createThemedContext(this, resid);
            accentTint = ThemeUtils.getSecondaryColor(themedContext, normalTint);
        }
        // Each control is tinted only if present, since the controls layout comes from a ViewStub
        // and may not have been inflated.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageViewRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageViewRepeat != null) {
            imageViewRepeat.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalTint);
        }
    }

    /**
     * Checks every precondition before handing the job to SetRingtoneService: external storage
     * must be mounted, the position must name an item, the item must not be a live stream, and a
     * ringtone needs telephony. Each failure shows a long toast naming the sound type and starts
     * nothing.
     */
    private void startSetRingtoneService(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Reads the activity's playlist once, so the checks and the intent extras all use the same
        // list even if a broadcast replaces the field meanwhile.
        Playlist playlist = Audio608197.this.playlist;
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem != null) {
                if (audioItem.trackType.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are still allowed without telephony; only
                // TYPE_RINGTONE is refused.
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The service gets the item itself, the playlist folder and the RingtoneManager
                // type; its results come back as the RINGTONE_SET and ERROR local broadcasts.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev728034.app1046187.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev728034.app1046187.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev728034.app1046187.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the total-time label once and caches it; setting text is skipped while the view is
     * absent.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index to the row, and then, only when the service is bound and the
     * adapter has an item there, hands this playlist to the service and starts the play action for
     * that index. Without a service the only effect is the new current index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                // Continued playback is turned off so that the explicit track request is what
                // plays, not a resumed earlier position.
                audioService.setContinuePlayback(false);
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null, Audio608197.this,
                        audioService.getClass());
                startIntent.putExtra("com.mivorio.dev728034.app1046187.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                // When not yet bound, the same intent is used to bind, and bindingRequested marks
                // the pending connection so that onStart does not bind twice and onStop still
                // unbinds. When already bound, the UI is refreshed at once.
                if (!serviceBound) {
                    bindingRequested = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText is updated even when the view is missing, because it is saved in
     * onSaveInstanceState and compared with the no_track string elsewhere.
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
     * Asks Audio608197_PlaylistManager to rebuild the playlist from the resource arrays and save
     * it afterwards. The empty descriptor built here carries the path, id and current modes, and
     * is stored in the manager's static slot before the service starts. The reply comes as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Audio608197_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio608197/playlist_1046187_728034_608197";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // Uses the same id, the class name, as the resource-built playlist in onCreate, so both
        // forms of this screen's list carry one identity.
        builder.id = getClass().getName();
        Playlist playlist = builder.build();

        Audio608197_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio608197_track_files);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio608197_track_titles);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio608197_track_descriptions);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio608197_track_types);

        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", "Audio608197_playlist.json");
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the row saved as listIndex by savePlaybackState and finally handles any autoplay
     * request. Nothing happens while playlistView is null.
     */
    void refreshPlaylistView() {
        int listIndex = 0;
        RecyclerView list = playlistView;
        if (list == null) {
            return;
        }
        if (list.getAdapter() == null) {
            list.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio608197));
        } else {
            AudioListAdapter adapter =
                    (AudioListAdapter) list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // These activity-private preferences hold the list position, separate from the app
        // preferences that hold the modes.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // An autoplay request starts a track only when the service is stopped, or paused on a
        // different playlist. A requested track index is consumed either way. Without a service,
        // onServiceConnected handles the request.
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack is 2 and the service is stopped, so track 2 plays. With the
            // service playing, nothing starts, but autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist serviceList = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Returning here leaves autoPlayPending untouched, because no request was handled.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * App-wide file shared by the shuffle and repeat getters and setters; it is distinct from
     * getPreferences, which stores the list position per activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev728034.app1046187.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException. The playlist, service and OFF fallbacks apply only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default; an unknown
     * stored name throws, and the fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current index
     * when a playlist exists. It is called from onPause and before a refresh, so
     * refreshPlaylistView can scroll back later.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example in an empty list, and is
            // stored as 0.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist is the same playlist as this screen's.
     * Broadcast handling, the seek bar and the previous and next buttons all depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean rc = false;
        if (audioService != null) {
            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Below Android M (API 23) the write-settings permission is granted with the app, so this
     * returns true; from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE, as on a device without a phone radio,
     * gives false. A missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }
    /**
     * Expands the refresh item's action view to show progress. When the menu does not exist yet,
     * it only sets progressWhenReady, and onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears progressWhenReady, so a menu created
     * later does not start the animation again.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Re-reads the whole playback UI from the service. When there is no service or another
     * playlist is playing, it resets everything to zero and the no_track title; otherwise it loads
     * duration, position and title from the service. It also restarts the once-a-second progress
     * updates and installs the seek listener.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up again each time because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // The list is also redrawn in this branch so that rows lose any playing marker left from
        // before.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            // The title is taken from the service only when none is shown or the no_track text is
            // shown, so a title set by a broadcast or restored from saved state is kept.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            String text = "0:00";
            int position = audioService.getCurrentPosition();
            // -1 from the service means the position is unknown; the bar then sits at 0 and the
            // label shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
            }
            setCurrentTime(text);
            int duration = audioService.getDuration();
            if (duration != -1) {
                text = TimeFormatter.format(duration);
            } else {
                text = "0:00";
            }
            setTotalTime(text);
            if (audioService.isPlaying()) {
                // progressUpdater posts itself again each second while the service plays, so this
                // first post starts the chain.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, and only on this screen's playlist; the current-time label
                // follows the drag even when another list is playing.
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The play and pause buttons are set last, once it is known whether the service is
        // playing.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Stores the current playlist in the manager's static slot, then asks the manager to write it
     * to the JSON file; the reply is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.action.SAVE", null,
                this, Audio608197_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME",
                "Audio608197_playlist.json");
        Audio608197_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the pause blink and forces the time label visible, since the timer may have stopped on
     * an invisible phase.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last title text set; restored in onCreate and compared with the no_track string to tell a
     * real title from the placeholder.
     */
    private String statusText;
    /**
     * This screen's playlist. It can be replaced by the manager's loaded list or by the service's
     * own instance when both are the same playlist.
     */
    private Playlist playlist;
    private TextView totalTimeView;
    /**
     * Bound playback service, or null before binding and after onDestroy. onServiceDisconnected
     * does not clear it.
     */
    private AudioService audioService;
    protected RecyclerView playlistView;
    /**
     * Autoplay-the-first-track request; onCreate always sets it to false, and it is cleared when a
     * connection or refresh handles it.
     */
    private boolean autoPlayPending;
    /**
     * Row index from the AUTO_PLAY_TRACK start extra, -1 when absent; it is consumed by
     * onServiceConnected or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is true once the connection has arrived; bindingRequested is true as soon as
     * bindService has been called. onStop unbinds if either is set.
     */
    private boolean serviceBound;
    private boolean bindingRequested;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service that is read through get(), so
            // audioService can be null; the code below checks for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Restarts the blinking time label when this screen reconnects to a paused track of
            // its own playlist.
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused){
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service receives this playlist. If the service already holds the same
                // playlist, its instance is adopted here and given to the adapter, so both sides
                // share one current index and state. A service holding another playlist is left as
                // it is.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                } else {
                    boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                    if (samePlaylist) {
                        playlist = serviceList;
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Here autoplay runs whatever the service is doing, unlike refreshPlaylistView,
                // which waits for a stopped service or a paused one on another list.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are read back from the stored modes after the service has connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app1046187.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev728034.app1046187.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the service's local broadcasts to the UI. Every action is ignored unless this
     * screen's playlist is the one the service holds, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev728034.app1046187.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.STATE");
                intent.getIntExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant; valueOf throws
                // for any other string. The PLAYER_TYPE extra is read, but its value is not used.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and resets the position, so the
                    // controls react before playback really starts.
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
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title to "" unless the no_track text is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the position and blinks the current time label until playback
                    // resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn, so that rows can show the new
                // playing, paused or stopped state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev728034.app1046187.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null){
                    // Updates the bar and label only when the seek bar exists; a missing
                    // SEEK_POSITION reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev728034.app1046187.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev728034.app1046187.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.NOW_PLAYING_TEXT");
                // Empty text turns into the no_track string. While the service is stopped and a
                // real title is shown, the title is cleared to "" instead, matching the Stopped
                // branch.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))){
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev728034.app1046187.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev728034.app1046187.broadcast.ERROR".equals(action)) {
                // Error text replaces the title line; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Fixed answers to MivorioActivity's configuration hooks: no custom window colour, toolbar on,
     * not a detail screen, and parent class names from a resource array.
     */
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

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the current phase and then flips it, so the label alternates
            // between visible and invisible while paused.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and label, then posts itself again after 1000 ms
     * only while the service is still playing. The chain therefore ends by itself on pause or
     * stop. It does nothing when the service is null or onStop has cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio608197.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the shared ActivityHelper whether the "material" parent can be reached from this
     * screen.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background reconciliation of cache entries with the playlist and the playback service. It
     * reads and writes through activity's fields, so activity must be set before execute.
     * doInBackground returns whether any entry changed, and onPostExecute redraws the list only
     * then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio608197 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean dataChanged = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // Caching switches are read once per run, so every row in this pass sees the same
                // settings.
                boolean enabled = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownload();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another playlist, rows are compared against
                        // AudioItem.empty() rather than the service's current item.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked before every row, so the cancel(true) issued in
                    // onStop ends the loop at the next row.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.isSameItem(currentItem);
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A pending entry stays pending only while caching is enabled and
                                // its file still exists; otherwise the pending mark is removed.
                                if (cacheItem.pending) {
                                    if (!(enabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setPending(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry with its file present is marked pending;
                                    // if the file is gone or caching is off, it falls back to
                                    // NONE. Both outcomes count as a change.
                                    if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPending(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued entries for cacheable, non-live
                                // items are downloaded now.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Only cacheable, non-live items are downloaded; other queued
                                    // entries stay queued.
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isPlaying)) {
                                    // A PLAYING or STREAMING entry that is not the track now
                                    // playing on this playlist is marked STOPPED.
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, and PAUSED while paused. Any other service
                            // state leaves it as it is.
                            if (samePlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused: the row keeps its entry and
                                        // is not counted as changed.
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                }
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a bound playback service, only the pending and downloaded checks
                    // run; playing states are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pending) {
                                    if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        // A pending entry that is still valid is skipped without
                                        // counting as a change.
                                        continue;
                                    }
                                    activity.cacheService.setPending(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries that are neither pending nor downloaded need no
                                        // work when there is no service.
                                        continue;
                                    }
                                    if (enabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setPending(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result comes back from doInBackground as a boxed Boolean.
            Boolean isDirty = (Boolean)o;
            // The list is redrawn only for a run that finished uncancelled, changed something and
            // still has a view.
            if (!isCancelled() && isDirty && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles the replies of Audio608197_PlaylistManager. A loaded or expanded playlist becomes
     * this screen's list, gets the stored modes, is synced with the service and shown. A missing
     * saved list triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needSetPlaylist is decided against the old playlist, before the field is
                // replaced: it is true when the service has no list or holds the same playlist as
                // before the load.
                boolean needSetPlaylist = false;
                if (audioService != null) {
                    needSetPlaylist = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        needSetPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves its result in a static slot; the broadcast only signals that
                // it is ready.
                Playlist loadedPlaylist = Audio608197_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again at once, so the file reflects the modes and
                    // position applied above.
                    savePlaylist();
                    // Handed to the service even when syncWithServicePlaylist returned early, as
                    // long as the old list was the service's.
                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    // Refreshes the controls from the service, and restarts the blink when this
                    // playlist is paused there.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays;
                // the reply arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as PLAYLIST_LOADED, without an explicit save, because the expand
                // request already asked the manager to save afterwards.
                boolean needSetPlaylist = false;
                if (audioService != null) {
                    needSetPlaylist = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist)) {
                        needSetPlaylist = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio608197_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (needSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // needs handling here, because it ends the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the screen: it inflates the controls, wires their buttons, sets up the list, and
     * restores the track-info and menu state. It then either starts loading the playlist through
     * the manager or builds it from resources at once. The service binding and receivers are left
     * to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio608197_activity_title);
        // The controls come from a ViewStub. With NO_ID as inflated id, the inflated layout keeps
        // its own root id instead of taking the stub's.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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
        // playlistView has to exist in audio_main; later code calls getAdapter on it without a
        // null check.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only row contents change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (brandColor == -1) {
            brandColor = AppInfo.getDefaultColor(this);
        }
        boolean trackInfoActive;
        // After recreation, the dialog texts, scroll offset, status text and menu flags are
        // restored, so the dialogs and title look as they did before.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoActive;
            lastBadStatusUrl = savedInstanceState.getString(LAST_BAD_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            // An item still waiting for its info counts as active track info even when the dialog
            // flag was false.
            if (pendingTrackItem != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // The saved title is shown at once instead of waiting for the service connection.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_MENU_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            trackInfoActive = false;
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the start intent has no AUTO_PLAY_TRACK extra. The fromNotification extra is
            // read, but its value is not used.
            autoPlayTrack = startIntent.getIntExtra(AUTO_PLAY_TRACK, -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is already loading, for example after a rotation, no new load is
        // started; the running one reports through PlaylistManagerReceiver.
        boolean loading = Audio608197_PlaylistManager.isLoading(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio608197_track_types,
                    R.array.Audio608197_track_files);
            // An expandable list is loaded from the JSON file. MAX_AGE_MILLISECS is 24 × 60 × 60 ×
            // 1000 = 86,400,000 ms normally, and 0 when track info was open or being fetched.
            if (playlistExpandable) {
                needRefreshAction = true;
                long milliseconds = 0;
                if (!showingTrackInfo && !trackInfoActive) {
                    milliseconds = 24 * 60 * 60 * 1000;
                }
                Intent intent = new Intent("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.action.LOAD", null, this,
                        Audio608197_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME",
                        "Audio608197_playlist.json");
                intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        milliseconds);
                startService(intent);
            } else {
                // A non-expandable list is built straight from the four resource arrays with the
                // stored modes and shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio608197/playlist_1046187_728034_608197";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio608197_track_files,
                        R.array.Audio608197_track_titles, R.array.Audio608197_track_descriptions,
                        R.array.Audio608197_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While a load is running, a fresh start recomputes whether the list is expandable; a
            // restored start keeps the saved flags.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio608197_track_types,
                        R.array.Audio608197_track_files);
                needRefreshAction = playlistExpandable;

            }
            // An expansion already in progress gets its refresh animation back.
            if (Audio608197_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AppAnalytics.isAdFree();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 derives the tints from the toolbar theme; onToolbarSwatchReady may apply a measured
        // colour later.
        applyThemeColor(-1);
    }

    /**
     * Handler built with the activity, used to post dialog work from the track-info callbacks and
     * error paths.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Builds the two dialogs once; onPrepareDialog fills them on every show. The track-info view
     * is kept in trackInfoView, because onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                // OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                builder.setCancelable(true);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DIALOG_PROGRESS: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running loader and drops the
                        // pending item; with no loader running it does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // The loader is cancelled with interruption, and the service reference is dropped so that
        // late callbacks see no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AppAnalytics.isAdFree();
    }

    /**
     * The list position and playback state are saved on every pause, so they survive the screen
     * being killed in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }
    /**
     * Intent extra key for the row to play when the screen opens.
     */
    private static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Pause, play and stop send action intents to the bound service. Previous and next go to the
     * service only while it plays this playlist; otherwise they move this playlist's own current
     * index and redraw the list. Shuffle toggles the mode, and repeat cycles through its three
     * modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null, Audio608197.this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.play:
                    if (audioService != null) {
                        // Play first hands this playlist to the service and then requests its
                        // current index, or 0 without a playlist, so the service always plays this
                        // screen's list.
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, Audio608197.this,
                                audioService.getClass());
                        playIntent.putExtra("com.mivorio.dev728034.app1046187.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null, Audio608197.this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    // isPlayingPlaylist being true implies audioService is not null, so the
                    // service methods below are reachable.
                    if (isPlayingPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null, Audio608197.this,
                                audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null, Audio608197.this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycle example: OFF becomes ONE_TRACK, ONE_TRACK becomes ALL_TRACKS, and
                // ALL_TRACKS becomes OFF, each with its own toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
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
            }
        }
    }


    /**
     * Request code 50 is the return from the system write-settings screen. If the permission is
     * now granted, the stored request continues through applyWithStoragePermission, which may
     * still ask for storage access; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        applyWithStoragePermission(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }


    /**
     * Finishes a request started by applyWithStoragePermission, using the row stored in
     * pendingItemIndex. A denied or empty result starts nothing. Both pending fields are cleared
     * in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For DIALOG_TRACK_INFO it copies the stored texts into the dialog view and hides empty
     * sections. For DIALOG_PROGRESS it starts the fetch for pendingTrackItem. Any other id returns
     * after the base class.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            default:
                return;
            case DIALOG_TRACK_INFO:
                // The dialog is filled only while the flag is set and the view exists; otherwise
                // the method returns without touching it.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title is replaced by the track_has_no_title string.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, divider and text together, or hides
                    // all three, so no empty heading is left on screen.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because scrolling before layout would have
                                // no content height to move within; after layout, the saved offset
                                // can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    break;
                } else return;
            case DIALOG_PROGRESS: {
                // The item comes from the context menu or from saved state. A null item removes
                // the dialog and shows an error toast instead of fetching.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLive()) {
                        // A live stream whose URL equals lastBadStatusUrl, or that has no URL, skips
                        // the HTML fetch. The dialog then opens with empty station info.
                        if (!isNewStatusUrl(item.uri)) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                            break;
                        } else {
                            pendingTrackItem = item;
                            // Both outcomes reach showTrackInfo, which closes the progress dialog
                            // and opens the track-info dialog.
                            TrackInfoLoader.Listener responseHandler = new TrackInfoLoader.Listener() {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onLoadError(String url, int errorCode) {
                                    // A failed lookup is passed on as null, which showTrackInfo
                                    // handles the same way as empty info.
                                    showTrackInfo(item, null);
                                }
                            };
                            TrackInfoLoader task = new TrackInfoLoader(responseHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    } else {
                        // Non-live items use a callback object; assets are read through a file
                        // descriptor, and any other uri is fetched remotely.
                        pendingTrackItem = item;
                        TrackInfoCallback responseHandler = new Audio608197_TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(responseHandler);
                            trackInfoTask = task;
                            try {
                                String filePath = item.uri;
                                // The asset path is the playlist folder plus "/" plus the uri, or
                                // the uri alone when the folder is empty. Example: folder "tracks"
                                // and uri "a.mp3" give "tracks/a.mp3". playlist must be non-null
                                // here.
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    folder += "/";
                                } else {
                                    folder = "";
                                }
                                filePath = folder +
                                        filePath;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor.
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(filePath);
                                AssetFileDescriptor[] params = {assetDescriptor};
                                task.execute(params);
                            } catch (IOException e) {
                                // On failure the task state is cleared before the dialog is
                                // removed, so a cancel or a save afterwards sees no running fetch.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                            String errorMessage = getString(R.string.metadata_failed_to_access_asset,
                                                    item.uri);
                                            Toast.makeText(Audio608197.this, errorMessage, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(responseHandler);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                                Toast.makeText(Audio608197.this, R.string.error_no_track_information, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; unknown modes check the off entries.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = 0;
                Playlist.ShuffleMode mode = getShuffleMode();
                switch (mode) {
                    default:
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id = 0;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The share item is forced into the action bar with its icon while shareActionEnabled is set,
     * and removed otherwise. The refresh item is kept only for expandable playlists; an animation
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's three-argument variant with the already filled menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle entries leave handled false, so after the mode change the item is also passed to
     * super.onOptionsItemSelected. Repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the rebuild, so refreshPlaylistView can scroll
            // back once the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, Audio608197.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            // Share text comes from the service's now-playing text when a track is loaded, plus
            // the current item's public uri. Otherwise it comes from this playlist's current item,
            // and as last resort from the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no_track placeholder is never shared as a title.
                        if (!title.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasPublicUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = formatListeningTo(currentItem);
                    }
                }
                // An empty result falls back to the listening_to string filled with the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, brandColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * Each entry uses its action as group id and the row position as item id;
     * onContextItemSelected reads them back. The ringtone entry also requires telephony, matching
     * the check in startSetRingtoneService.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist playlist = this.playlist;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(Audio608197.TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(Audio608197.SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position from onCreateItemContextMenu; -1 goes straight to the
        // base class.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Groups this screen does not own are passed to the base class.
                default:
                    return super.onContextItemSelected(item);
                case Audio608197.TRACK_INFO:
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(index);
                        if (pendingItem != null) {
                            pendingItem.trackType.isLive();
                            // Showing DIALOG_PROGRESS runs onPrepareDialog, which starts the fetch
                            // for pendingTrackItem.
                            pendingTrackItem = pendingItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    return true;
                case SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is secured first and storage access second; both
                        // paths end in startSetRingtoneService.
                        if (canWriteSettings()) {
                            applyWithStoragePermission(SET_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                case SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(SET_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;
                case SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(SET_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM, index);
                        }
                        return true;
                    }
                    break;
                // Shares the row's formatted text; with no playlist or no item, a toast is shown
                // and the method falls through to return true.
                case SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String text = formatListeningTo(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, brandColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                // Stream and asset rows are played the same way, through playTrack.
                case Audio608197.PLAY_STREAM:
                case Audio608197.PLAY_ASSET:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Downloads a cacheable, non-live row and plays it afterwards. The play intent
                // carries the row index, playlist id, manager prefix, title and a PendingIntent
                // that reloads the playlist. It is wrapped in a PendingIntent for the cache
                // service to fire on success. Fresh request codes from NotificationIds keep these
                // PendingIntents apart.
                case Audio608197.DOWNLOAD_STREAM:
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(index);
                        if (pendingItem != null && pendingItem.isCacheable() &&
                                !pendingItem.trackType.isLive()) {
                            int requestCode = NotificationIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = pendingItem.title;
                            intent = new Intent("com.mivorio.dev728034.app1046187.audio.action.PLAY",
                                    null, Audio608197.this,
                                    AudioService.class);
                            intent.putExtra("com.mivorio.dev728034.app1046187.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio608197_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev728034.app1046187.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio608197_PlaylistManager.createLoadIntent(
                                    this, "Audio608197_playlist.json");
                            intent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            NotificationIds.next(),
                                            loadIntent, 0));
                            PendingIntent onSuccessIntent =
                                    PendingIntent.getService(this, requestCode,
                                            intent, 0);
                            if (onSuccessIntent != null) {
                                // A bound cache service is called directly. Otherwise
                                // AudioCacheService is started with the DOWNLOAD action, which
                                // carries the same autoplay intent.
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                            pendingItem.uri, false, true, onSuccessIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev728034.app1046187.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI",
                                            pendingItem.uri);
                                    intent.putExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY_INTENT",
                                            onSuccessIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                // Downloads without autoplay, either directly or by starting AudioCacheService
                // with AUTOPLAY false.
                case Audio608197.DOWNLOAD_ASSET:
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(index);
                        if (pendingItem != null && pendingItem.isCacheable() &&
                                !pendingItem.trackType.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(pendingItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev728034.app1046187.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI",
                                        pendingItem.uri);
                                intent.putExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the case falls through to
                // return true with no effect.
                case Audio608197.CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem pendingItem = playlist.getItem(index);
                        if (pendingItem != null) {
                            cacheService.cancelDownload(pendingItem.uri);
                            return true;
                        }
                    }
                    break;

                // Pause and stop act only on the row that is current in the playlist the service
                // is playing; any other row does nothing.
                case Audio608197.PAUSE_ASSET:
                    if (audioService != null && playlist != null) {
                        Playlist activeList = audioService.getPlaylist();
                        boolean currentTrack = playlist.isSamePlaylist(activeList) &&
                                playlist.isCurrentIndex(index);
                        if (currentTrack) {
                            audioService.errorCount = 0;
                            audioService.setContinuePlayback(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    Audio608197.this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case Audio608197.STOP_ASSET:
                    if (audioService != null && playlist != null) {
                        Playlist activeList = audioService.getPlaylist();
                        boolean currentTrack = playlist.isSamePlaylist(activeList) &&
                                playlist.isCurrentIndex(index);
                        if (currentTrack) {
                            audioService.errorCount = 0;
                            audioService.setContinuePlayback(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio608197.this,
                                    audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // On the current playing row this seeks to 0 and resets the cached progress; on
                // any other row it only resets the cached progress, which needs the cache service.
                // The list is redrawn after either change.
                case Audio608197.RESTART:
                    if (audioService != null && playlist != null) {
                        Playlist activeList = audioService.getPlaylist();
                        boolean currentTrack = playlist.isSamePlaylist(activeList)
                                && playlist.isCurrentIndex(index);
                        boolean needRefresh = false;
                        if (currentTrack) {
                            audioService.errorCount = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            needRefresh = true;
                        } else if (cacheService != null){
                            String uri = playlist.getItemUri(index);
                            cacheService.setProgress(uri, 0);
                            needRefresh = true;
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Deletes through the bound cache service when present, otherwise by starting
                // AudioCacheService with the DELETE action.
                case Audio608197.DELETE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(index);
                        if (pendingItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(pendingItem.uri);
                                return true;
                            }
                            intent = new Intent("com.mivorio.dev728034.app1046187.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI",
                                    pendingItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
            }
            // Every group this screen owns ends here as handled, even when its action had nothing
            // to do.
            return true;
        }
        return super.onContextItemSelected(item);
    }



    /**
     * Negative positions are ignored; any other row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
        } else {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Context-menu group ids; they differ from SET_RINGTONE, SET_NOTIFICATION and SET_ALARM (1 to
     * 3), which share the same switch.
     */
    private static final int TRACK_INFO = 6;
    private static final int SHARE = 4;
    private static final int PLAY_STREAM = 14;
    private static final int PLAY_ASSET = 15;
    /**
     * On connect, the cache service selects its data file first and then loads this screen's cache
     * file, so entries are ready for CacheSyncTask and the download actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.ensureLoaded("Audio608197_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last reference; only the bound flag and cacheHandle are
            // cleared.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static final int DOWNLOAD_STREAM = 11;
    private static final int DOWNLOAD_ASSET = 12;
    private static final int CANCEL_DOWNLOAD = 13;

    private static final int PAUSE_ASSET = 16;
    private static final int STOP_ASSET = 17;
    private static final int RESTART = 18;
    private static final int DELETE_DOWNLOAD = 19;


    /**
     * Bundle keys for the track-info dialog texts.
     */
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";


    /**
     * Counts a restart for analytics only when the playlist is expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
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

    /**
     * Marks that the screen is being recreated; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * pendingTrackItem is saved only while a fetch is running, and the scroll offset only while
     * the dialog is shown; all other fields are saved every time. The title and menu flags go with
     * them, so onCreate can restore the whole state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadStatusUrl);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_MENU_READY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }
    /**
     * Bundle keys for the status text and the dialog scroll offset.
     */
    private static final String STATUS_TEXT = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Binds the playback service with the START action unless a binding is live or pending, and
     * registers the three receivers. The null checks keep a receiver from being registered twice.
     * refreshPlaybackUi runs before the connection arrives and shows the idle state until
     * onServiceConnected refreshes again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindingRequested) {
            bindingRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev728034.app1046187.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app1046187.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev728034.app1046187.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev728034.app1046187.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev728034.app1046187.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev728034.app1046187.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio608197.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }

        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds, unregisters all receivers and drops cached views, in that order. A later onStart
     * rebuilds all of this.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio608197_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding whose connection has not arrived yet is released too.
        if (serviceBound || bindingRequested) {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            bindingRequested = false;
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
        // These views are found again on the next refresh, because setTrackTitle and
        // refreshPlaybackUi look them up lazily.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    /**
     * Bundle key for the item whose info is being fetched.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * A separator colour of -1 leaves the controls' background unchanged; the theme colour always
     * goes through applyThemeColor, where -1 means derive from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int separatorColor, int themeColor) {
        if (separatorColor != -1) {
            toolbarColor = separatorColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    /**
     * Bundle key for lastBadStatusUrl.
     */
    private static final String LAST_BAD_HTML = "LastBad7Html";

    /**
     * Bundle keys for the dialog flag and the menu-related flags restored in onCreate.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_MENU_READY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

}
