/*
 * Shows one playlist of audio tracks in a list, with playback controls, a seek bar and shuffle and
 * repeat indicators, and drives playback through a bound AudioService. The playlist is either
 * built at once from resource arrays or, when expandable, loaded and expanded by the
 * Audio606288_PlaylistManager service, which hands it back through a static getter plus a local
 * broadcast. Playback state reaches the activity through AudioServiceReceiver broadcasts and the
 * service connection, and the shown playlist may be swapped for the service's own instance. A
 * context menu per track sets ringtones after storage and system-settings permissions, shares,
 * queues cache downloads or opens a track info dialog. Shuffle and repeat modes persist in shared
 * preferences and are pushed into both playlists.
 */
package com.mivorio.dev728034.app1046187;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its own click listener for every control button and the adapter's item-click and
 * context-menu listener; refreshPlaylistView passes this instance to AudioListAdapter in those
 * roles.
 */
public class Audio606288 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It stays null while the playlist manager is still loading,
     * and onServiceConnected may replace it with the service's instance so that both sides share
     * one object and one current index.
     */
    private Playlist playlist;

    /**
     * Set only when the connection arrives. serviceBindRequested is set before bindService so that
     * onStart does not bind again while a connection is still pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private static boolean defaultEnabled = true;
    /**
     * Each of these flags starts true. onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu check them before they add or act on the matching entry.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * autoPlayTrack holds the track index from the launching intent, with -1 meaning none. It is
     * consumed once, by whichever of onServiceConnected or refreshPlaylistView first runs with
     * both a playlist and a service; autoPlayPending asks for track 0 instead.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Track info state for dialogs 2 and 3. onSaveInstanceState writes the strings, the scroll
     * offset and pendingItem, and onCreate reads them back, so an open dialog or a running lookup
     * survives a restart.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched for the progress dialog. onPrepareDialog reads it when
     * dialog 3 is shown, and showTrackInfo or a cancel clears it.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or onDestroy can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * This holds the last bad lookup result. isNewStatusUrl() skips the Shoutcast lookup while an
     * item's uri equals it.
     */
    volatile String lastBadStatusUrl;

    private boolean blinkVisible = false;

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each tick shows the label when blinkVisible is true and hides it otherwise, then
                // flips the flag, so the label alternates on successive ticks.
                int visible = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visible);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * True when the track resources need the playlist manager to load or expand them. It chooses
     * the branch in onCreate, gates saving in onStop and is kept across restarts.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean configChanging;
    private CacheController cacheLoader;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop. The
     * null checks in onStart keep a receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * -1 means not chosen yet; onCreate replaces it with the app's default color, and it is passed
     * to AppInfo.getAppName for share text.
     */
    int accentColor = -1;
    private int toolbarColor;
    private String statusText;
    private MenuItem refreshItem;
    private boolean refreshAnimating;
    private boolean needsRefresh;
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * applyToolbarColors replaces both colors when a toolbar theme or accent is available; the
     * repeat and shuffle icons use inactiveColor for their off state and activeColor for their on
     * state.
     */
    private int activeColor = -1 ^ 0x20000000;
    private int inactiveColor = -1 ^ 0x20000000;
    private SetRingtoneReceiver ringtoneReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * -1 means no pending request. Otherwise it holds the sound type (1 ringtone, 2 notification,
     * 3 alarm) and the track index, kept across the system settings page and the runtime
     * permission dialog until a result arrives.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;
    /**
     * Created on the thread that constructs the activity, so posted runnables run there; dialog
     * changes are posted through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Static, so every instance of this activity shares one helper for the parent reachability
     * check.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * Keys in the preference file from getPrefs; each value is the name() of a Playlist enum
     * constant.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Runs when bindService from onStart or playTrack connects. It takes the service reference,
     * syncs the controls, reconciles the two playlists and then performs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder, so the service must return that type. The
            // reference taken from it can be null, which is why later steps check audioService
            // again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update playback controls and now playing view.
            updatePlaybackUi();

            // A service that is already paused on this playlist gets the blinking time label right
            // away, as the Paused broadcast would give.
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTask != null)
                {
                    blinkTask.start();
                }
            }

            // If a playlist is already loaded, move it to the audio service,
            // and start playing if autoplay was requested.
            if (playlist != null && audioService != null)
            {
                // If the audio service already has a playlist that matches the
                // one we loaded, attach the playlist in the audio service to the
                // view.
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three outcomes: the service holds the same non-empty playlist, and its instance
                // is adopted and shown; the service holds none or an empty one, and ours is handed
                // over; the service holds a different non-empty playlist, and both are left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                }

                // If autoplay was requested, do it now.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update shuffle and repeat indicators.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service is told which data file to use before it is asked to load its
            // entries, in that order.
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.ensureLoaded("Audio606288_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheService itself is not cleared, only the flag and cacheLoader.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Picks the control colors and applies them. An accent of -1 means the primary color of the
     * toolbar theme is used; with no theme, activeColor keeps its previous value. inactiveColor is
     * the theme's secondary color derived from activeColor, or equals activeColor when there is no
     * theme.
     */
    private void applyToolbarColors(int accent)
    {
        if (accent == -1)
        {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                accent = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                activeColor = accent;
            }
        }
        else
        {
            activeColor = accent;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        // Play, pause, previous, next, title and both time labels get activeColor. The shuffle and
        // repeat indicators start with inactiveColor here, and updateShuffleIcon and
        // updateRepeatIcon later recolor them by mode.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(activeColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Obtained first because onStart registers every receiver through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio606288_activity_title);

        // The controls layout is inflated into the stub. With NO_ID the inflated root keeps the id
        // from its own layout, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updateControlButtons toggles their visibility.
        // Every control routes to onClick, which tells them apart by view id.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton view = (ImageButton) findViewById(R.id.prev);
        if (view != null)
        {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.next);
        if (view != null)
        {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setOnClickListener(this);
        }

        view = (ImageButton) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setOnClickListener(this);
        }

        // Set up track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Many methods use recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getDefaultColor(this);
        }

        // Restore instance state
        boolean showingOrGettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingOrGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingOrGettingTrackInfo;
            // The bad lookup url is restored so that isNewStatusUrl still skips that address after
            // a restart.
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingOrGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is re-applied so that the controls show the same text before the
            // service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // See if we should auto-play, and on what track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist manager is busy loading, leave playlist null, for now.
        // (When done loading or if an error occurs, the playlist manager
        // will send either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.)
        if (!Audio606288_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio606288_track_types, R.array.Audio606288_track_files);
            if (playlistExpandable)
            {
                needsRefresh = true;
                // The saved playlist may be up to a day old, unless track info is being shown.
                long maxAgeMillis = (!this.showingTrackInfo && !showingOrGettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0;
                Intent plInt = new Intent("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.action.LOAD",
                        null, this, Audio606288_PlaylistManager.class);
                plInt.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME",
                        "Audio606288_playlist.json");
                plInt.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                // The answer arrives later as a broadcast to PlaylistManagerReceiver, which
                // onStart registers.
                startService(plInt);
            }
            else
            {
                // All tracks are created from resources. Just build the playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio606288/playlist_1046187_728034_606288";
                builder = builder.fromResources(this,
                        R.array.Audio606288_track_files, R.array.Audio606288_track_titles,
                        R.array.Audio606288_track_descriptions, R.array.Audio606288_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh start the expandable flag is computed here; on a restore the saved value
            // from the bundle is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio606288_track_types, R.array.Audio606288_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio606288_PlaylistManager.isExpanding(this))
            {
                // Playlist is expanding already. Wait for it to finish.
                startRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AppAnalytics.isAdFree();

        // Remember the display rotation.
        WindowManager windowMgr = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the accent from the toolbar theme; onToolbarSwatchReady
        // calls it again with a real accent.
        applyToolbarColors(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AppAnalytics.isAdFree();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Reported only for expandable playlists.
            AppAnalytics.trackRestart();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Read player preference.
        playerType = PodcastPreferences.getPlayerType(this);

        // If we aren't already bound to the audio service, request that it
        // be bound to us.
        boolean mustBindService = !serviceBound && !serviceBindRequested;
        // Binding is requested at most once between onStart and onStop. The connection arrives
        // asynchronously in playerConnection, and BIND_AUTO_CREATE creates the service if it is
        // not running.
        if (mustBindService)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev728034.app1046187.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts from the audio service.
        if (audioReceiver == null)
        {
            // Listens for five service broadcasts; AudioServiceReceiver ignores them unless the
            // service holds this playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app1046187.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev728034.app1046187.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev728034.app1046187.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev728034.app1046187.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev728034.app1046187.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        // Register ringtone receiver.
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app1046187.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev728034.app1046187.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register playlist manager receiver.
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update playback controls and now playing view.
        updatePlaybackUi();
    }

    /**
     * Synchronizes the cache status of the playlist items with the
     * cache service and the playback state of the audio service.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist, audio service
         * and cache service from the worker thread without a null check on this field.
         */
        Audio606288 activity;

        /**
         * Walks every track of the playlist and brings its cache entry in line with the files on
         * disk, the caching preferences and, when the service is available, the service's current
         * item. Returns a Boolean telling whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] voids)
        {
            boolean update = false;
            Playlist p = activity.playlist;
            if (p != null && activity.cacheService != null)
            {
                // keepCachedItems turns off the pending state when caching is disabled;
                // keepQueuedItems lets queued entries be downloaded again.
                boolean keepCachedItems = CachePrefs.isEnabled();
                boolean keepQueuedItems = CachePrefs.isAutoDownload();

                if (activity.audioService != null)
                {
                    // Compares against the service's playlist, so the service's current item only
                    // counts when both sides hold the same playlist.
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlaylistPlaying)
                    {
                        // Use the item currently playing from the service.
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // A placeholder item, so that isSameItem has something to compare with
                        // when this playlist is not the service's.
                        currentItem = AudioItem.empty();
                    }
                    int tracks = activity.playlist.size();
                    // The loop stops early on cancel; changes already made to the cache service
                    // stay.
                    for (int i = 0; i < tracks && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            boolean isSameItem = track.isSameItem(currentItem);

                            if (activity.cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pending)
                                {
                                    // Reset pending items whose file is gone or if caching is disabled
                                    if (!(keepCachedItems && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setPending(uri, false);
                                        update = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Set downloaded files to pending if they still exist, or to none otherwise
                                    if (keepCachedItems && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setPending(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }

                                // Read from the cacheItem fetched above.
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // With auto download on, a queued entry is downloaded again, but
                                // only when its track is cacheable and not live.
                                if (keepQueuedItems && cacheStatus == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isCacheable() && !track.trackType.isLive())
                                    {
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistPlaying || !isSameItem))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }

                            // Check whether playback status needs to be updated
                            if (isPlaylistPlaying && isSameItem)
                            {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(uri, status);
                                update = true;
                            }
                        }
                    }
                }
                else
                {
                    // Audio service is not available
                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String uri = track.uri;
                            if (activity.cacheService.hasEntry(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pending)
                                {
                                    if (keepCachedItems && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setPending(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (keepCachedItems && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setPending(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;
            // The adapter is refreshed only when the task was not cancelled and something changed.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False without a bound cache service and for a null or empty file name; otherwise it checks
     * the path the cache service builds for that name.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the current playlist, unless the playlist manager is
        // already saving it.
        if (playlistExpandable && !Audio606288_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        // Cancel any cache sync task that may be running
        if (cacheTask != null)
        {
            // cancel(true) may interrupt the worker thread; the loop also checks isCancelled on
            // each track.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A binding whose connection has not arrived yet is released too, and the flags are reset
        // so that onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing trackTitleView makes updatePlaybackUi take the title from the service again.
        // Clearing seekBar stops the progressUpdater chain, which reposts only while seekBar is
        // set.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * this activity's own preferences. A NO_POSITION result is stored as 0, and
     * refreshPlaylistView reads listIndex back to scroll the list.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before the activity
                    // stops.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save playback state
        savePlaybackState();

        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only when set, so getParcelable in onCreate returns null otherwise.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is stored only while the info dialog shows; otherwise onCreate's
        // default of 0 applies.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Mark that the configuration is changing.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is an indeterminate progress dialog while
     * info is fetched. Each is created once; onPrepareDialog fills or starts it on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2: // track info
                // The inflated view is kept in a field so that onPrepareDialog, showInfoSection
                // and onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag so that a restore does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: // getting track info
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface d)
                    {
                        // Cancelling stops the lookup, drops the pending item and discards the
                        // managed dialog. Nothing happens when no lookup is running.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Filled only while showingTrackInfo is set, using the strings from fillTrackInfo or
            // from the restored state.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty or null title falls back on the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                // The scroll offset is restored only when the description section is shown. post
                // runs it after layout, so scrollTo has content to move.
                if (showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription))
                {
                    // Restore the previous scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Three paths: live items go to the status lookup; asset items are read from the app's
            // assets; all others are read remotely. With no pending item the progress dialog is
            // removed.
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.trackType.isLive())
                {
                    // A url that matches lastBadStatusUrl skips the lookup and shows empty status
                    // info at once.
                    if (isNewStatusUrl(item.uri))
                    {
                        // Only live items go through the Shoutcast lookup, and an address that
                        // last had a bad status page is not looked up again.
                        pendingItem = item;
                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener()
                        {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo shoutcastInfo)
                            {
                                // Both listener callbacks end in showTrackInfo, which clears the
                                // task state and switches dialogs.
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onLoadError(String url, int errorCode)
                            {
                                // The bad result is recorded only on the live path, for a bad or
                                // missing status page. isNewStatusUrl() compares it with the item's
                                // uri when the dialog is next prepared.
                                if (errorCode == TrackInfoLoader.NO_STATUS_PAGE
                                        || errorCode == TrackInfoLoader.BAD_PAGE)
                                {
                                    lastBadStatusUrl = url;
                                }
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        TrackInfoLoader task = new TrackInfoLoader(listener);
                        infoTask = task;
                        // The lookup runs with the item's uri as its only argument.
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                // The callback keeps this activity and the item so the result can be shown when
                // the task finishes.
                TrackInfoCallback listener = new Audio606288_TrackInfoLoadedCallback(this, item);
                if (item.isAsset())
                {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    infoTask = task;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // For example, folder "a" and uri "b.mp3" give "a/b.mp3"; a null or empty
                        // folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the asset cannot be opened, for example
                        // when it is missing or stored compressed.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        // The fallback shows the info dialog with only the item's own title and
                        // description, since fillTrackInfo gets null; the dialog switch is posted
                        // to run after onPrepareDialog returns.
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // Reached when dialog 3 is shown with no pending item, for example after its lookup
            // was cleared; the progress dialog is removed once this call returns.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    // Shows or hides one heading/line/text group of the track info dialog.
    // Returns true if the text was shown.
    private boolean showInfoSection(int headingId, int lineId, int textId, String text)
    {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        // Heading, divider line and text share one visibility, so a null or empty text hides all
        // three.
        boolean hasText = text != null && text.length() > 0;
        int visibility = hasText ? View.VISIBLE : View.GONE;
        if (heading != null)
        {
            heading.setVisibility(visibility);
        }
        if (line != null)
        {
            line.setVisibility(visibility);
        }
        if (textView != null)
        {
            if (hasText)
            {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        // False when the text view is absent even if there is text, so the caller does not restore
        // the scroll offset.
        return hasText && textView != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionEnabled the share item always shows in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only while needsRefresh is set. Its reference is kept for the
        // spinner, and a spinner request made before the menu existed is started here.
        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the manager replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices are handled only when a playlist exists; otherwise the superclass
            // gets the item.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
            {
                // Share text comes from the service's now playing text plus the current item's uri
                // when it is public. With no loaded track it describes the playlist's current
                // item, and with neither it names the app.
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasPublicUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Null details means setShuffleMode shows no toast.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Update active shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                // For example, a stored SEQUENTIAL mode checks shuffle_mode_off, and any other
                // mode checks shuffle_mode_on.
                int checkedShuffleModeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedShuffleModeItem = shuffleModeMenu.findItem(checkedShuffleModeId);
                if (checkedShuffleModeItem != null)
                {
                    checkedShuffleModeItem.setChecked(true);
                }
            }
        }

        // Update active repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                // OFF and any unknown mode check repeat_mode_off.
                int checkedRepeatModeId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedRepeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedRepeatModeItem = repeatModeMenu.findItem(checkedRepeatModeId);
                if (checkedRepeatModeItem != null)
                {
                    checkedRepeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the shown playlist to the service, resets its error count and starts the
            // current index, or 0 without a playlist. Without a service the click does nothing.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev728034.app1046187.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // While the service holds this playlist it moves to the previous track itself;
            // otherwise only the local playlist's index moves and the list is redrawn.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            // Same split as previous: the service advances when it holds this playlist, otherwise
            // the local index moves with a MANUAL reason.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Each click moves the repeat mode one step: OFF to ONE_TRACK to ALL_TRACKS and back
            // to OFF.
            switch (getRepeatMode())
            {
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
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu stores the track index as the item id and the action as the
        // group id, so both are read back here.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Group 6 stores the track as pendingItem and shows dialog 3, whose onPrepareDialog starts
        // the lookup.
        if (groupId == 6) // track info
        {
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(index);
                if (track != null)
                {
                    track.trackType.isLive();
                    pendingItem = track;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId)
        {
            // Groups 1 to 3 set a system sound. Without permission to write settings the user is
            // sent to the system page first, and onActivityResult resumes with the stored type and
            // index.
            case 1: // ringtone
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetSound(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            case 2: // notification
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetSound(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            case 3: // alarm
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetSound(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            case 4: // share
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            // describeItem wraps the text in the listening_to string.
                            String shareText = describeItem(track);
                            if (shareText.length() == 0)
                            {
                                String appDescription = AppInfo.getAppName(this, accentColor);
                                shareText = getString(R.string.listening_to, appDescription);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;
            // Queues a download and builds a PLAY intent for this track, wrapped in a
            // PendingIntent, so that playback can start once the file is cached. It also carries
            // the playlist id, the manager's action prefix, the title and a PendingIntent that
            // reloads the playlist.
            case 11: // cache
                if (playlist != null)
                {
                    // Queue a cacheable, non-live item for download, and
                    // start playback once it is downloaded.
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.trackType.isLive())
                    {
                        // Fresh request codes from NotificationIds keep these PendingIntents from
                        // matching and replacing ones created earlier.
                        int retryRequestCode = NotificationIds.next();
                        Playlist currentPlaylist = playlist;
                        String label = track.title;
                        Intent retry = new Intent("com.mivorio.dev728034.app1046187.audio.action.PLAY",
                                null, this, AudioService.class);
                        retry.putExtra("com.mivorio.dev728034.app1046187.extra.TRACK_INDEX", index);
                        retry.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            retry.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        retry.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio606288_PlaylistManager.getActionPrefix());
                        if (label != null && !label.isEmpty())
                        {
                            retry.putExtra("com.mivorio.dev728034.app1046187.extra.TITLE", label);
                        }

                        // Intent that reloads the playlist before playback.
                        Intent loadIntent = Audio606288_PlaylistManager.createLoadIntent(this,
                                "Audio606288_playlist.json");
                        retry.putExtra("com.mivorio.dev728034.app1046187.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

                        PendingIntent retryIntent = PendingIntent.getService(this, retryRequestCode, retry, 0);
                        if (retryIntent != null)
                        {
                            // The bound cache service is used directly; otherwise a DOWNLOAD start
                            // command carries the uri and the autoplay intent.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(track.uri, false, true, retryIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev728034.app1046187.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY_INTENT",
                                        retryIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returns null; the user sees an error toast
                        // and nothing is queued.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Like group 11 but with autoplay off; live or uncacheable tracks are ignored.
            case 12: // queue download without autoplay
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.trackType.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(track.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev728034.app1046187.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI", track.uri);
                        cacheIntent.putExtra("com.mivorio.dev728034.app1046187.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            case 13: // delete from cache
                // Deleting from the cache needs the bound cache service; otherwise nothing
                // happens.
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        cacheService.deleteCachedFile(track.uri);
                        return true;
                    }
                }
                return true;
            case 14: // play
            case 15: // default
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act only on the track the service is on, and only when the
                // service holds this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.errorCount = 0;
                    audioService.setContinuePlayback(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18: // reset progress
                if (audioService != null && playlist != null)
                {
                    boolean didSomething = false;
                    // The current track is sought to 0 in the service and its stored progress
                    // reset; any other track only has its stored progress reset, which needs the
                    // cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        // The current item: pause it and seek to the start.
                        audioService.errorCount = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        didSomething = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(index), 0);
                        didSomething = true;
                    }
                    if (didSomething)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // delete file
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        // Without a bound cache service a DELETE start command carries the uri
                        // instead.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev728034.app1046187.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev728034.app1046187.extra.FROM_URI", track.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev728034.app1046187.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev728034.app1046187.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private boolean canWriteSettings()
    {
        // From API 23 writing system settings needs a user grant; older versions grant it at
        // install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    private boolean hasTelephony()
    {
        // True when there is no TelephonyManager or the device has a phone type; ringtone entries
        // and ringtone setting are refused otherwise.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showChoiceDialog(String text,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener onCancelListener)
    {
        // One listener serves both buttons and tells them apart by the button id it receives.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private void requestWriteSettingsPermission(int requestCode, final int arg)
    {
        // The type and index are stored before the dialog so they survive the trip to the settings
        // page.
        pendingPermissionRequest = requestCode;
        pendingPermissionArg = arg;

        String message = getString(R.string.write_settings_permission_request);
        showChoiceDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show the system settings page for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings page is opened for this package with request code
                                // 50, which onActivityResult checks.
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev728034.app1046187"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear pending permission request.
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear pending permission request.
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    private void checkPermissionAndSetSound(int type, int audioItemIndex)
    {
        // Stored first, because when the permission is missing the runtime request answers later
        // in onRequestPermissionsResult, which reads the index from here.
        pendingPermissionRequest = type;
        pendingPermissionArg = audioItemIndex;
        boolean havePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (havePermission)
        {
            // 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; the pending
            // values are cleared once the service has been started.
            switch (type)
            {
                case 1:
                    startSetRingtoneService(audioItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(audioItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(audioItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
        else
        {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale)
            {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(message, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                switch (id)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type doubles as the request code, so
                                        // onRequestPermissionsResult can map it back to the sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio606288.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        }
                );
            }
            else
            {
                // Without a rationale the permission is requested directly, with the sound type as
                // the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            // Returning from the write settings page.
            boolean havePermission = canWriteSettings();
            if (havePermission)
            {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
                {
                    checkPermissionAndSetSound(pendingPermissionRequest, pendingPermissionArg);
                }
            }
            else
            {
                // Clear pending permission request.
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // An empty grantResults, as from an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after any result, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    private String getSoundTypeName(int type)
    {
        int typeId;
        switch (type)
        {
            // Callers pass only these three RingtoneManager constants; any other value throws
            // IllegalArgumentException.
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeId);
    }

    private void startSetRingtoneService(int audioItemIndex, int type)
    {
        String storageState = Environment.getExternalStorageState();
        // Sound files need mounted external storage; otherwise a toast names the sound type that
        // could not be set.
        boolean canSaveFiles = Environment.MEDIA_MOUNTED.equals(storageState);
        if (canSaveFiles)
        {
            if (playlist != null)
            {
                AudioItem track = null;
                // An invalid index leaves track null, which gives the could-not-get-item toast.
                if (playlist.isValidIndex(audioItemIndex))
                {
                    track = playlist.getItem(audioItemIndex);
                }
                if (track != null)
                {
                    // Live streams are refused, and a ringtone is refused on a device without
                    // telephony.
                    if (track.trackType.isLive())
                    {
                        String unableToSetLiveStreamMessage = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(Audio606288.this,
                                unableToSetLiveStreamMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio606288.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item, the playlist folder and the sound type;
                        // its result comes back as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(Audio606288.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev728034.app1046187.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.mivorio.dev728034.app1046187.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev728034.app1046187.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio606288.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio606288.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String unableToSetNoExternalFilesMessage = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(Audio606288.this,
                    unableToSetNoExternalFilesMessage, Toast.LENGTH_LONG).show();
        }
    }

    // Builds the "listening to" text: title (artist, album, year) followed by the
    // track's address when it can be shared.
    private String describeItem(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, title "T" with artist "A" and year "Y" gives "T (A, Y)"; album "B"
                // and year "Y" give "T (B, Y)"; year alone gives "T (Y)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                        {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // A public uri follows the title after one space; otherwise the title stands
                // alone.
                text = item.hasPublicUri()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            }
            else
            {
                // Without a title the uri alone is used, when present.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            // One Toast object is reused, so rapid toggles replace its text instead of queueing
            // several toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is looked up lazily and cached; nothing is set when the layout lacks it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void updateControlButtons(boolean playing)
    {
        // Play is hidden and pause shown only when playing is true and the service holds this
        // playlist.
        boolean playlistPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playlistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playlistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlaylistPlaying()
    {
        // True whenever the service holds a playlist matching this one, whether it is playing,
        // paused or stopped.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setTrackTitle(String text)
    {
        // Stored even when the view is absent, so the text is saved in onSaveInstanceState and
        // reused in updatePlaybackUi.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlaybackUi()
    {
        // The seek bar is looked up on each call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // When the service does not hold this playlist everything shows idle: seek bar
            // disabled at 0, times at 0:00, the no_track title, no blinking and a redrawn list.
            if (audioService == null || !isPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControlButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                // Update track title
                String noTrack = getString(R.string.no_track);
                setTrackTitle(noTrack);

                stopBlink();

                // Rebuild track list to update playing icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded())
                {
                    // The service duration becomes the seek bar maximum, so progress values are
                    // positions in the same unit.
                    seekBar.setMax(audioService.getDuration());

                    // Update track title if we don't have one yet.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int rawPosition = audioService.getCurrentPosition();
                    String timeText;
                    // A position of -1 from the service shows as 0 and 0:00.
                    if (rawPosition != -1)
                    {
                        seekBar.setProgress(rawPosition);
                        timeText = TimeFormatter.format(rawPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    int rawDuration = audioService.getDuration();
                    if (rawDuration != -1)
                    {
                        timeText = TimeFormatter.format(rawDuration);
                    }
                    else
                    {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // If the media is currently playing, setup a periodic updater
                    // to make the seek bar march smoothly.
                    if (audioService.isPlaying())
                    {
                        // progressUpdater reposts itself every 1000 ms while the service keeps
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Set up the seekbar so the user can seek within the current file.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistPlaying())
                                {
                                    // Set the playback position.
                                    audioService.seekTo(progress);
                                }
                                String position = TimeFormatter.format(progress);
                                setCurrentTimeText(position);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updateControlButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Moves the seek bar and time label once a second. The chain ends when seekBar is cleared, as
     * onStop does, or the service stops playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int rawPosition = audioService.getCurrentPosition();
                    String timeText;
                    if (rawPosition != -1)
                    {
                        seekBar.setProgress(rawPosition);
                        timeText = TimeFormatter.format(rawPosition);
                    }
                    else
                    {
                        seekBar.setProgress(rawPosition);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode rm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored name defaults to OFF. valueOf throws IllegalArgumentException when the
            // stored string is not a RepeatMode constant.
            rm = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (rm == null)
        {
            if (playlist != null)
            {
                // Read preference from playlist, if available.
                rm = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                // Use repeat mode from audioService if the playlist is not available.
                rm = audioService.getRepeatMode();
            }
            else
            {
                // Use default repeat mode as last resort.
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode sm = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // The stored name defaults to SEQUENTIAL; valueOf throws for a string that is not a
            // ShuffleMode constant.
            sm = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (sm == null)
        {
            if (playlist != null)
            {
                // Read preference from playlist, if available.
                sm = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                // Use shuffle mode from audioService if the playlist is not available.
                sm = audioService.getShuffleMode();
            }
            else
            {
                // Use default shuffle mode as last resort.
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    private SharedPreferences getPrefs()
    {
        // A named preference file, separate from the activity preferences that hold the list
        // position.
        return getSharedPreferences("com.mivorio.dev728034.app1046187.AudioActivity", Activity.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String details)
    {
        // Update audio service with repeat mode.
        if (audioService != null)
        {
            // The new mode goes to the service, the playlist, the icon and the preference file in
            // that order; the optional toast comes last.
            audioService.setRepeatMode(repeatMode);
        }

        // Update playlist with repeat mode.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update repeat mode indicator.
        updateRepeatIcon(repeatMode);

        // Save the repeat mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        // Show a toast?
        if (details != null && details.length() > 0)
        {
            showToast(details);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int cfColor;
            switch (repeatMode)
            {
                // OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in
                // activeColor and ALL_TRACKS the repeat icon in activeColor. The final
                // setColorFilter replaces the colorPrimary filter set for ALL_TRACKS.
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    cfColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    cfColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    cfColor = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(cfColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String details)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Each switch into SHUFFLE reshuffles the local playlist.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When transitioning to shuffle mode, always (re)shuffle the
                // playlist.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service playlist too, unless it has the same
                // items as our playlist.
                boolean isDifferentList = playlist != null ? !servicePlaylist.hasSameItems(playlist) : true;
                if (isDifferentList)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update shuffle mode indicator.
        updateShuffleIcon(shuffleMode);

        // Save the shuffle mode.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Show a toast?
        if (details != null && details.length() > 0)
        {
            showToast(details);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            int cfColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    cfColor = inactiveColor;
                    break;
                // SHUFFLE keeps whatever drawable is set and only recolors it with activeColor.
                case SHUFFLE:
                    cfColor = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(cfColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onDestroy()
    {
        // The lookup is cancelled and the service reference dropped; onStop has already unbound
        // the service.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int accentColor)
    {
        // A main color of -1 means no swatch color, and the controls background is left unchanged;
        // the accent is applied either way.
        if (mainColor != -1)
        {
            toolbarColor = mainColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null)
            {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accentColor);
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the playlist is no longer playing, no need to process.
            boolean playlistPlaying = isPlaylistPlaying();
            // Broadcasts about a playlist other than this one are ignored.
            if (!playlistPlaying)
                return;

            if ("com.mivorio.dev728034.app1046187.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.STATE");
                intent.getIntExtra("com.mivorio.dev728034.app1046187.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is null or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(playbackStateName))
                {
                    case Preparing:
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the seek bar and time label to 0.
                        if (audioService != null)
                        {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updateControlButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlButtons(false);
                        stopBlink();
                        // Stopped clears the title to an empty string unless it shows the no_track
                        // text.
                        if (statusText != null)
                        {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    case Playing:
                        // Playing refreshes the whole playback UI, which also restarts the
                        // progress updater.
                        updatePlaybackUi();
                        updateControlButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blinking time label.
                        updateControlButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rebuild track list to update playing icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev728034.app1046187.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update seek bar.
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev728034.app1046187.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.mivorio.dev728034.app1046187.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a non-empty text
                // blanks a shown title instead of replacing it.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // While stopped, clear the text if a track title is already shown.
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                        if (playbackState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                String noTrack = getString(R.string.no_track);
                                if (!statusText.equals(noTrack)) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev728034.app1046187.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev728034.app1046187.broadcast.ERROR".equals(action))
            {
                String statusMessage = intent.getStringExtra("com.mivorio.dev728034.app1046187.extra.ERROR_MESSAGE");
                if (statusMessage != null)
                {
                    setTrackTitle(statusMessage);
                }
            }
        }
    }

    void stopBlink()
    {
        // This stops the blink timer and leaves the time label visible.
        // blinkTask.start() is what starts blinking, and it is used only for the paused state.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshSpinner()
    {
        // refreshAnimating records a deferred request: it is true only when the menu item does not
        // exist yet, and onCreateOptionsMenu calls this again once it does.
        refreshAnimating = false;
        if (refreshItem != null)
        {
            // Expanding the refresh item's action view starts the spinner.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else
        {
            // Start the spinner once the menu item is available.
            refreshAnimating = true;
        }
    }

    void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Also cancels a deferred spinner request.
        refreshAnimating = false;
    }

    private void expandPlaylist()
    {
        // The manager receives an empty playlist with this activity's path and modes through a
        // static setter, plus the four resource array ids. It expands from them, saves the result,
        // and answers with PLAYLIST_EXPANDED or ERROR.
        Intent plInt = new Intent("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio606288_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio606288/playlist_1046187_728034_606288";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist emptyPlaylist = builder.build();

        // Set before startService so the manager finds the playlist when it handles the intent.
        Audio606288_PlaylistManager.setCurrentPlaylist(emptyPlaylist);

        plInt.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio606288_track_files);
        plInt.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio606288_track_titles);
        plInt.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio606288_track_descriptions);
        plInt.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio606288_track_types);
        plInt.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME",
                "Audio606288_playlist.json");
        plInt.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(plInt);

        startRefreshSpinner();
    }

    private void savePlaylist()
    {
        Intent plInt = new Intent("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.action.SAVE",
                null, this, Audio606288_PlaylistManager.class);
        plInt.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME",
                "Audio606288_playlist.json");
        // The playlist goes to the manager through the static setter, not the intent, so it must
        // be set before the service starts.
        Audio606288_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plInt);
    }

    void refreshPlaylistView()
    {
        // Creates the adapter on the first call and swaps its playlist afterwards, scrolls to the
        // saved row, then performs any pending autoplay when the service is bound.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio606288));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            // The row saved by savePlaybackState, or 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. For example, a stopped service plays; one paused on
                // another playlist plays; one paused on this playlist does not.
                if (audioService.isStopped() || audioService.isPaused() && !isSameList)
                {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when it was not played, so it is tried only
                // once.
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    // With no request, autoPlayPending is left untouched.
                    return;
                }
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the
    // service's current track and playback state where possible.
    private void transferPlaylist(Playlist newPlaylist)
    {
        // Keeps the service on its current track when the new list replaces the one it plays. A
        // service list that neither matches nor is the same playlist is left alone; the method
        // then returns before handing over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareTransfer();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is trusted only when its item is the service's current
                    // item; otherwise the item is looked up in the new list by identity and then
                    // by uri.
                    int targetPosition = servicePlaylist.getCurrentIndex();
                    if (targetPosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(targetPosition), audioService.getCurrentItem()))
                    {
                        // Look up the service's current item in the new playlist,
                        // falling back on matching its address.
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (serviceCurrent != null)
                        {
                            targetPosition = newPlaylist.indexOf(serviceCurrent);
                            if (targetPosition == -1)
                            {
                                targetPosition = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        }
                        else
                        {
                            targetPosition = -1;
                        }
                    }
                    // An index that is still -1 or out of range leaves the new list's index
                    // unchanged.
                    if (newPlaylist.isValidIndex(targetPosition))
                    {
                        newPlaylist.setCurrentIndex(targetPosition);
                    }
                }
                // The new list takes the service's playback state so its rows show the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or its list matched or was the same
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the audio service is playing our playlist (or none),
                // so it should switch to the new one.
                boolean serviceHasControl = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist comes from the manager's static getter; the broadcast only
                // signals that it is ready.
                Playlist newPlaylist = Audio606288_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The stored preferences override the modes in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylist(playlist);

                    // Update the list view.
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saved again right after loading, through the manager.
                    savePlaylist();

                    if (serviceHasControl)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Update the UI to match the state of AudioService.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded, or whose file was older than the max age,
                // is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceHasControl = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio606288_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylist(playlist);

                    // Update the list view.
                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceHasControl)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshSpinner();
            }
            else if (!"com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev728034.app1046187.Audio606288.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.STATUS");
                if (playlistStatus != null)
                {
                    // valueOf throws for a status that is not a PlaylistStatus name; only an
                    // expanding error stops the spinner.
                    switch (PlaylistStatus.valueOf(playlistStatus))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    @Override
    public void onItemClick(int audioItemIndex)
    {
        // A negative index from the adapter is ignored.
        if (audioItemIndex < 0)
            return;

        playTrack(audioItemIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int audioItemIndex)
    {
        // An invalid index adds nothing. The group id carries the action and the item id the track
        // index, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(audioItemIndex))
        {
            AudioItem item = playlist.getItem(audioItemIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, audioItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its flag.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(1, audioItemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, audioItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, audioItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, audioItemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getAnalyticsEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio606288_activity_title);
    }

    private void playTrack(int track)
    {
        // The playlist's current index moves first, then the item comes from the adapter. Playback
        // starts only when the adapter has an item at that index and the service is set.
        if (playlist != null)
        {
            playlist.setCurrentIndex(track);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev728034.app1046187.extra.TRACK_INDEX", track);
            startService(intent);

            // Clearing the view makes updatePlaybackUi take the title from the service again.
            trackTitleView = null;
            // When not bound yet, the same play intent is used to bind, and onServiceConnected
            // updates the UI later.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo)
    {
        String shoutcast;
        // Compared by identity with ShoutcastInfo.empty(). With real info the title gains a blank
        // line and the stream's song title, and five status lines are joined with the platform
        // line separator.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? item.title + separator
                    + separator
                    + shoutcastInfo.getSongTitle()
                    : item.title;
            // A non-zero status shows online, 0 shows offline.
            String metadataStatusMsg = getString(shoutcastInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            String metadataCurrentMsg = getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners,
                    shoutcastInfo.uniqueListeners);
            String metadataPeakMsg = getString(R.string.metadata_peak_listeners,
                    shoutcastInfo.peakListeners);
            String metadataMaxMsg = getString(R.string.metadata_max_listeners,
                    shoutcastInfo.maxListeners);
            String metadataBitrateMsg = getString(R.string.metadata_bitrate,
                    shoutcastInfo.bitrate);

            shoutcast = metadataStatusMsg + separator
                    + metadataCurrentMsg + separator
                    + metadataPeakMsg + separator
                    + metadataMaxMsg + separator
                    + metadataBitrateMsg;
        }
        else
        {
            // Shoutcast metadata is not available for this item.
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so showInfoSection hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
    {
        // The task state is cleared at once; the dialog switch runs later on the handler's thread.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is no longer needed.
                    removeDialog(3);

                    fillTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    private boolean isNewStatusUrl(String url)
    {
        // This returns false for a null url or one equal to lastBadStatusUrl.
        return url != null && !url.equals(lastBadStatusUrl);
    }
}
