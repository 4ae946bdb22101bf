/*
 * Shows a playlist in a RecyclerView and, on a long press, a dialog with one track's info. The
 * list comes from Audio606619_PlaylistManager, a service driven by intents: onCreate asks it to
 * LOAD a saved file, and PlaylistManagerReceiver, registered between onStart and onStop, either
 * takes the list or starts an EXPAND from resource arrays; the list itself passes through the
 * manager's static current playlist. Track info follows a fixed order: a context menu choice sets
 * pendingTrackItem, showing dialog 3 starts a lookup in onPrepareDialog, and a callback or posted
 * runnable fills the trackInfo fields and shows dialog 2.
 */
package com.mivorio.dev728034.app1046187;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A playlist screen with its track info: the list comes from its own playlist manager, and a long
 * press on a track offers its info. It plays nothing.
 */
public class Audio606619 extends MivorioActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    /**
     * Managed dialog ids, as the nested track-info helpers use them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * The context menu group of the Track info item.
     */
    private static final int TRACK_INFO = 6;

    /**
     * Created with the activity on the UI thread, so runnables posted to it run on that thread
     * after the current callback returns.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RecyclerView playlistView;
    /**
     * Null until PLAYLIST_LOADED or PLAYLIST_EXPANDED hands over a list; the context menu paths
     * check it before reading items.
     */
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner is asked for before the options menu exists; onCreateOptionsMenu reads
     * it once the refresh item has been found.
     */
    private boolean progressWhenReady;
    private View trackInfoView;
    /**
     * The lookup in flight, kept so the progress dialog's cancel or onDestroy can cancel it; null
     * when none runs.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * The item picked from the context menu: set before dialog 3 is shown, read in
     * onPrepareDialog, and cleared when the lookup ends or is cancelled.
     */
    private AudioItem pendingTrackItem;
    /**
     * The nested callbacks set this when they show the info dialog; its OK button and cancel
     * listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * The info dialog's texts, written by the callbacks and runnables and read only by
     * updateTrackInfoViews.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds only the last bad URL, so a second failing stream replaces the first; volatile, so a
     * write from whichever thread reports the error is seen by onPrepareDialog.
     */
    volatile String lastBadStatusUrl;

    @Override
    protected void setContentView() {
        // onCreate casts the view with id recycler in this layout to a RecyclerView.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio606619_activity_title);
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when the adapter's
        // contents change.
        playlistView.setHasFixedSize(true);
        playlistView.setLayoutManager(new LinearLayoutManager(this));
        // A running load reports back through PlaylistManagerReceiver; only an expansion shows the
        // spinner.
        if (!Audio606619_PlaylistManager.isLoading(this)) {
            // A saved playlist up to one day old is used; otherwise the manager reports
            // PLAYLIST_NOT_LOADED and the playlist is expanded from the resource arrays.
            Intent intent = new Intent("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.action.LOAD", null, this,
                    Audio606619_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", "Audio606619_playlist.json");
            // Worked out: 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms.
            intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
            startService(intent);
        } else if (Audio606619_PlaylistManager.isExpanding(this)) {
            // A load is already running; if it is an expansion, the spinner is started again for
            // this screen, while a plain load shows none.
            startRefreshAnimation();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check stops a second onStart from registering a second receiver; onStop clears
        // the field, so each start and stop pair registers exactly once.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            // PLAYLIST_SAVED is received, but onReceive takes no action for it.
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on leaving, unless the manager is saving it already.
        if (!Audio606619_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (playlistManagerReceiver != null) {
            // Broadcasts that arrive while the screen is stopped are not received, since nothing
            // is registered until the next onStart.
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Also clears progressWhenReady, so a stopped screen does not start the spinner when its
        // menu is built again.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled, so its callback never shows a dialog for a finished
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Of the shared menu, this screen offers only the refresh item.
        for (int i = menu.size() - 1; i >= 0; i--) {
            // The loop walks from the end because removing an item moves later ones down: with [a,
            // refresh, b] it removes b at 2, keeps refresh at 1 and removes a at 0.
            if (menu.getItem(i).getItemId() != R.id.refresh) {
                menu.removeItem(menu.getItem(i).getItemId());
            }
        }
        // Null if the menu has no refresh item; both spinner methods check for that.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (progressWhenReady) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            // Refresh always rebuilds from the resource arrays; it never reloads the saved file.
            expandPlaylist();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays into an empty
     * playlist handed over before the service starts. The result arrives as PLAYLIST_EXPANDED and
     * is saved after expanding.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio606619_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio606619/playlist_1046187_728034_606619";
        // The id is this activity's class name, here com.mivorio.dev728034.app1046187.Audio606619.
        builder.id = getClass().getName();
        Audio606619_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids, not the arrays' contents, are passed; the manager resolves the arrays
        // itself.
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILES_RES_ID", R.array.Audio606619_track_files);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio606619_track_titles);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio606619_track_descriptions);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio606619_track_types);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", "Audio606619_playlist.json");
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on PLAYLIST_EXPANDED or on an ERROR whose status is ERROR_EXPANDING.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.action.SAVE", null, this,
                Audio606619_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.FILENAME", "Audio606619_playlist.json");
        // The playlist is handed over before the service starts, so the SAVE action finds it.
        Audio606619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without the menu item the request is remembered, and onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshAnimation() {
        // The refresh item's action view is expanded as the spinner, and progressWhenReady is
        // cleared because the request has now been served.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Package-private because the nested callbacks call it; with no menu yet, it only clears the
     * pending request.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity and the screen's own row layout;
        // later calls hand the new list to the same adapter through setPlaylist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio606619));
        } else {
            ((AudioListAdapter) playlistView.getAdapter()).setPlaylist(playlist);
        }
    }

    /**
     * Registered only between onStart and onStop and delivered by LocalBroadcastManager on the
     * main thread; it reads the list from the manager's static current playlist, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // A null current playlist leaves the list on screen as it was.
                Playlist loadedPlaylist = Audio606619_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    refreshPlaylistView();
                    // A loaded list is written back at once through the same SAVE action.
                    savePlaylist();
                }
            } else if ("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources, and the manager
                // saves it after expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist expandedPlaylist = Audio606619_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    refreshPlaylistView();
                }
                // The spinner stops even when the manager hands back no list.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev728034.app1046187.Audio606619.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only a failed expansion stops the spinner.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(
                        intent.getStringExtra("com.mivorio.dev728034.app1046187.PlaylistManager.extra.STATUS"))) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    /**
     * This screen plays nothing: a tap does nothing, a long press offers the track's info.
     */
    @Override
    public void onItemClick(int audioItemIndex) {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int audioItemIndex) {
        // The index comes from the adapter; when no item is found, the menu gets no entry.
        AudioItem item = playlist != null ? playlist.getItem(audioItemIndex) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The track's index is stored as the menu item's id, which onContextItemSelected reads
            // back with getItemId.
            menu.add(TRACK_INFO, audioItemIndex, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Showing the progress dialog is what starts the lookup, in onPrepareDialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only this screen's group is handled here; other context items go to super.
        if (item.getGroupId() == TRACK_INFO && playlist != null) {
            pendingTrackItem = playlist.getItem(item.getItemId());
            if (pendingTrackItem != null) {
                // onPrepareDialog runs on every showDialog, so each selection starts a fresh
                // lookup.
                showDialog(DIALOG_PROGRESS);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so updateTrackInfoViews can fill it;
                // until then that method does nothing.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling cancels the task and clears the pending item, then removes the dialog
                // so the next showDialog builds a new one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                        }
                        pendingTrackItem = null;
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        } else if (id == DIALOG_PROGRESS && pendingTrackItem != null) {
            // One of three lookups follows: a live stream's status page, an asset's tags read
            // locally, or a remote file's tags; each stores its task in trackInfoTask so it can be
            // cancelled.
            AudioItem item = pendingTrackItem;
            if (item.trackType.isLive()) {
                // A stream whose status page was bad or missing last time is not asked again.
                if (item.uri == null || item.uri.equals(lastBadStatusUrl)) {
                    // Posted rather than run here, so the progress dialog finishes showing before
                    // the runnable removes it and shows the item's own title and description.
                    handler.post(new ShowTrackInfoRunnable(this, item));
                } else {
                    TrackInfoLoader task = new TrackInfoLoader(new TrackInfoLoaderListener(this, item));
                    trackInfoTask = task;
                    // The stream's uri is the lookup's input; a result comes back through
                    // showTrackInfo.
                    task.execute(item.uri);
                }
            } else if (item.isAsset()) {
                try {
                    // The path joins the playlist's folder and the item's uri: a folder music and
                    // a uri one.mp3 give music/one.mp3. openFd throws an IOException when the
                    // asset is missing or stored compressed.
                    AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.uri);
                    AssetTrackInfoTask task = new AssetTrackInfoTask(new TrackInfoLoadedCallback(this, item));
                    trackInfoTask = task;
                    // AssetTrackInfoTask closes the descriptor itself once it has read it.
                    task.execute(file);
                } catch (IOException e) {
                    trackInfoTask = null;
                    pendingTrackItem = null;
                    // Posted, so dialog 3 is not removed while its own onPrepareDialog runs.
                    handler.post(new UnableToGetTrackInfoRunnable(this));
                }
            } else {
                // Any other item is read from its uri by RemoteTrackInfoTask and reported through
                // the same callback as an asset.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(new TrackInfoLoadedCallback(this, item));
                trackInfoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Shows a live stream's status: its current song after the title, and the station's figures.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // Removed, not dismissed, so the next showDialog(DIALOG_PROGRESS) creates it anew with its
        // cancel listener.
        removeDialog(DIALOG_PROGRESS);
        prepareTrackInfoDialog();
        String lineSeparator = System.getProperty("line.separator");
        // Title Radio and song Night Drive give Radio, a blank line, then Night Drive; an empty
        // song title leaves just Radio.
        trackInfoTitle = info.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
        // A status of 0 reads as offline and any other value as online; five lines follow, joined
        // by the system line separator, each a string resource filled with the station's figures.
        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
        // These sections are hidden by their empty text in the stream's dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // Filled before showDialog so a dialog that already exists shows the new text;
        // onPrepareDialog fills it once more.
        updateTrackInfoViews();
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The lookup is over: nothing is pending any more, and the info dialog starts at its top.
     */
    void prepareTrackInfoDialog() {
        // Every success path calls this, so onDestroy and the progress dialog's cancel no longer
        // reach a finished task.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (trackInfoView != null) {
            // Without this, the previous item's scroll position would carry over to the next
            // dialog.
            trackInfoView.scrollTo(0, 0);
        }
    }

    /**
     * Fills the info dialog's views from the trackInfo fields; a section without text is hidden.
     */
    void updateTrackInfoViews() {
        // Before dialog 2 is first created there is no view; onPrepareDialog calls this again once
        // it exists.
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                ? trackInfoTitle : getString(R.string.track_has_no_title));
        // Unlike the title, which falls back to track_has_no_title when empty, each section below
        // is hidden when its text is null or empty.
        showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    private void showInfoSection(int headingId, int lineId, int textId, String text) {
        // Heading, line and text share one visibility: an empty year hides all three views of its
        // section.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Forwards a status-page result to showTrackInfo; on BAD_PAGE or NO_STATUS_PAGE it stores the
     * URL so onPrepareDialog skips that stream next time, and other errors change nothing.
     */
    static final class TrackInfoLoaderListener implements TrackInfoLoader.Listener {
        final Audio606619 owner;
        final AudioItem item;

        TrackInfoLoaderListener(Audio606619 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onInfoLoaded(ShoutcastInfo info) {
            this.owner.showTrackInfo(this.item, info);
        }

        @Override
        public final void onLoadError(String url, int errorCode) {
            if(errorCode == TrackInfoLoader.BAD_PAGE || errorCode == TrackInfoLoader.NO_STATUS_PAGE) {
                this.owner.lastBadStatusUrl = url;
            }

        }
    }

    /**
     * Turns a tag result into the info dialog; AssetTrackInfoTask calls it from onPostExecute.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Audio606619 owner;
        final AudioItem item;

        TrackInfoLoadedCallback(Audio606619 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.owner.removeDialog(DIALOG_PROGRESS);
            this.owner.stopRefreshAnimation();
            this.owner.trackInfoTitle = this.item.title;
            // Null info, as when the retriever failed, still shows the dialog, and these three
            // sections are hidden by their empty text.
            if(info != null) {
                this.owner.trackInfoArtist = info.artist;
                this.owner.trackInfoAlbum = info.album;
                this.owner.trackInfoYear = info.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }

            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.updateTrackInfoViews();
            this.owner.showingTrackInfo = true;
            // Clears the task and pending item and scrolls the view to its top before the dialog
            // is shown.
            this.owner.prepareTrackInfoDialog();
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted by onPrepareDialog for a live stream with no uri, or whose URL already gave a bad or
     * missing status page.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio606619 owner;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio606619 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_PROGRESS);
            this.owner.stopRefreshAnimation();
            this.owner.prepareTrackInfoDialog();
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.updateTrackInfoViews();
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the asset cannot be opened; onPrepareDialog has already cleared the task and the
     * pending item.
     */
    static final class UnableToGetTrackInfoRunnable implements Runnable {
        final Audio606619 owner;

        UnableToGetTrackInfoRunnable(Audio606619 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
