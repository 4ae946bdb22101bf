/*
 * Keeps an ordered list of AudioItems with a current index, a shuffle order and repeat rules, and
 * moves through them with previous() and moveNext(), which both go through one stepping routine
 * over the active play order. PlaylistBuilder makes a playlist from parallel resource arrays,
 * downloading and parsing any RSS feed track on the calling thread, while cancel() may be called
 * from another thread; build() must follow addTracks() and yields null if that failed or was
 * cancelled. PlaylistLoader stores a playlist and its write time as JSON in a private app file and
 * reads it back, with a state that another thread may set to CANCELLED.
 */
package com.mivorio.dev728034.app1046187;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current index, played in list order or in a shuffled order, with the
 * metadata of the podcast it may come from.
 */
public class Playlist
{

    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum LoadMode
    {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: the user asked for it, or the current track ended.
     */
    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    /**
     * One generator shared by all playlists and used only by shuffle().
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    /** Asset folder that asset track uris are relative to. */
    public String folder;
    public String description;
    public String imageUrl;
    public String author;
    public String link;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track; step() and setCurrentIndex() only ever store a valid index or -1.
     */
    public int currentIndex = -1;
    /** Playback position within the current track, in ms. */
    public int position;
    /**
     * Package-private so the nested builder and loader can fill it directly; both add all items
     * before setting the current index.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order under SHUFFLE: a permutation of the item indexes. */
    private List<Integer> shuffleOrder;

    /**
     * Called before a playlist is handed to AudioService. Playlists hold no shared state to
     * settle, so there is nothing to do.
     */
    public static void prepareTransfer()
    {
    }

    /**
     * True when a track of the arrays is a feed, so the playlist must be expanded by a playlist
     * manager instead of being built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
    {
        // Each type name goes through AudioItem.TrackType.fromName; the first FEED ends the scan,
        // and an empty array gives false.
        for (String type : context.getResources().getStringArray(trackTypesRes))
        {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.FEED)
                return true;
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // An index out of range is not clamped: 5 on a three-track list, or any negative value,
        // leaves no current track (-1).
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // Checking -1 first means that no track ever counts as current, even when currentIndex is
        // also -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        // Matches by AudioItem.isSameItem, not by reference; with duplicates the lowest index
        // wins, and -1 means no match.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameItem(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // Tracks without a uri are skipped, and a null argument never matches because
            // equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /** The same logical playlist: the same id, whatever its contents. */
    public boolean isSamePlaylist(Playlist other)
    {
        // Two playlists whose id is null never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very playlist object. */
    public boolean matches(Object other)
    {
        return this == other;
    }

    /** The same tracks in the same list order. */
    public boolean hasSameItems(Playlist other)
    {
        // A length mismatch ends the check before any item is compared; ids and modes are not
        // compared at all.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameItem(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Draws a new shuffled play order that starts at the current track, so every other track
     * follows before the order ends.
     */
    public void shuffle()
    {
        // Every index but the current one is shuffled, then the current one is put in front: with
        // four tracks and currentIndex 2, [0, 1, 3] might become [3, 0, 1] and then [2, 3, 0, 1].
        // With no current track (-1) all indexes are shuffled and none is prepended.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
        {
            if (i != currentIndex)
                order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex))
            order.add(0, currentIndex);
        shuffleOrder = order;
    }

    private List<Integer> playOrder()
    {
        if (shuffleMode == ShuffleMode.SHUFFLE)
        {
            // A fresh order is drawn when none exists yet or the track count changed, which keeps
            // it a permutation of 0..size-1; edits that keep the count leave the old order in
            // place, and switching shuffleMode alone does not redraw it.
            if (shuffleOrder == null || shuffleOrder.size() != items.size())
                shuffle();
            return shuffleOrder;
        }
        // Under SEQUENTIAL the order is simply 0..size-1, built anew on each call.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the previous track of the play order; from the first one only when all tracks
     * repeat. Returns false when there is no previous track.
     */
    public boolean previous()
    {
        return step(-1, AdvanceReason.MANUAL);
    }

    /**
     * Moves to the next track of the play order. A track that ended repeats under ONE_TRACK; past
     * the last track the order starts again only under ALL_TRACKS. Returns false when there is no
     * next track.
     */
    public boolean moveNext(AdvanceReason reason)
    {
        // When a track ends under ONE_TRACK, currentIndex stays put and true is returned so the
        // same track plays again; a MANUAL move still steps on, and with no current track the
        // usual step applies.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        return step(1, reason);
    }

    private boolean step(int delta, AdvanceReason reason)
    {
        List<Integer> order = playOrder();
        // An empty playlist has no order, so neither direction can move.
        if (order.isEmpty())
            return false;
        // This is the position within the play order, which under SHUFFLE differs from the list
        // index.
        int at = order.indexOf(currentIndex);
        // With no current track, either direction starts at the first track of the order, so
        // previous() on a fresh playlist lands there too.
        if (at == -1)
        {
            currentIndex = order.get(0);
            return true;
        }
        at += delta;
        // Without ALL_TRACKS, running off either end leaves currentIndex unchanged and reports
        // false.
        if (at < 0 || at >= order.size())
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Wraps both ways: with four tracks, -1 becomes 3 and 4 becomes 0; adding the size
            // first keeps the remainder non-negative.
            at = (at + order.size()) % order.size();
        }
        currentIndex = order.get(at);
        return true;
    }

    /**
     * Builds a playlist from a screen's arrays of files, titles, descriptions and track types.
     * Created with an id and a title, it is the expander of a playlist manager: each feed track
     * is fetched on the calling thread and replaced by the episodes of the feed. It can be
     * cancelled from another thread.
     */
    public static class PlaylistBuilder
    {
        public String id;
        public String title;
        /** Asset folder of the playlist, which is also its title. */
        public String path;
        /**
         * Used by build() as the playlist id when no id was given.
         */
        public String ownerClassName;
        public String description;
        public String imageUrl;
        public String author;
        public String link;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Applied by build() through setCurrentIndex, so an index outside the built items becomes
         * -1.
         */
        public int currentIndex = -1;
        public int position;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * The flags are volatile because cancel() and the status queries run on other threads than
         * addTracks(); started and finished are set only by addTracks(), cancelled only by
         * cancel().
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The feed request in progress, kept so cancel() can disconnect it from another thread and
         * end a blocked connect or read.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder(String id, String title)
        {
            this.id = id;
            this.title = title;
            // The title doubles as the asset folder, which build() copies into both the playlist's
            // title and its folder.
            this.path = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            android.content.res.Resources resources = context.getResources();
            // The four arrays are parallel: entry i of each describes the same track.
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            started = true;
            try
            {
                // Every array must be at least as long as files, since index i is read from all
                // four. A cancel is seen between tracks; the tracks gathered so far are kept, but
                // build() will return null.
                for (int i = 0; i < files.length && !cancelled; i++)
                {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                    if (type == AudioItem.TrackType.FEED)
                        addFeed(files[i]);
                    else
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            catch (IOException | XmlPullParserException e)
            {
                // A cancel disconnects the open connection, which surfaces here as an IOException;
                // it is expected then and not printed. Either way failed is set, so one unreadable
                // feed makes build() return null.
                if (!cancelled)
                    e.printStackTrace();
                failed = true;
            }
            finally
            {
                // Set even when an exception leaves the method, so isRunning() turns false after
                // every outcome.
                finished = true;
            }
            return this;
        }

        private void addFeed(String url) throws IOException, XmlPullParserException
        {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Published before the request is sent so cancel() can reach it while connecting.
            connection = http;
            // Connecting and each read may block for up to 15 seconds before failing with an
            // IOException.
            http.setConnectTimeout(15000);
            http.setReadTimeout(15000);
            try
            {
                // Any status other than 200 aborts the whole build through failed in addTracks().
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                InputStream in = http.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // Prefixed names such as itunes:author are matched as written.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser detect it from the stream.
                parser.setInput(in, null);
                readFeed(parser);
            }
            finally
            {
                // Clearing the field keeps cancel() from disconnecting a request that is already
                // over.
                http.disconnect();
                connection = null;
            }
        }

        /**
         * Reads an RSS channel: its metadata fills the fields still empty, and each item with an
         * enclosure becomes a remote track.
         */
        private void readFeed(XmlPullParser parser) throws IOException, XmlPullParserException
        {
            // Kept per feed and used as each episode's album; it is never copied into the
            // builder's title.
            String channelTitle = null;
            // Non-null only between an item's start and end tags, which is how channel-level tags
            // are told apart from episode tags.
            AudioItem item = null;
            // Marks the channel's image element, whose title, url and link must not be taken for
            // the channel's own.
            boolean inImage = false;
            // A cancel ends the parse early; episodes already added stay in items.
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
            {
                String tag = parser.getName();
                if (event == XmlPullParser.END_TAG)
                {
                    if ("item".equals(tag))
                    {
                        // Episodes without an enclosure url are dropped.
                        if (item.uri != null)
                            items.add(item);
                        item = null;
                    }
                    else if ("image".equals(tag))
                        inImage = false;
                    // End tags other than item and image need no handling.
                    continue;
                }
                // Text, comments and other events are skipped; nextText() below consumes the text
                // and end tag of the elements it reads.
                if (event != XmlPullParser.START_TAG)
                    continue;
                // Channel-level fields (imageUrl, description, author, link) are filled only while
                // still null, so values set on the builder beforehand or by an earlier feed are
                // kept. An enclosure's url attribute becomes the episode's uri, the last one
                // winning.
                if ("item".equals(tag))
                {
                    // An episode starts as a remote file with no uri and empty title and
                    // description, taking the channel title and the author known so far; an
                    // itunes:author read after the first item never reaches earlier episodes.
                    item = new AudioItem(null, "", "", AudioItem.TrackType.REMOTE_FILE);
                    item.album = channelTitle;
                    item.artist = author;
                }
                else if ("enclosure".equals(tag) && item != null)
                    item.uri = parser.getAttributeValue(null, "url");
                else if ("itunes:image".equals(tag) && item == null && imageUrl == null)
                    imageUrl = parser.getAttributeValue(null, "href");
                else if ("image".equals(tag))
                    inImage = true;
                else if ("url".equals(tag) && inImage && imageUrl == null)
                    imageUrl = parser.nextText();
                else if ("title".equals(tag) && !inImage)
                {
                    // A title inside image belongs to the image and is skipped; otherwise it names
                    // the episode or, outside items, the channel.
                    if (item != null)
                        item.title = parser.nextText();
                    else
                        channelTitle = parser.nextText();
                }
                else if ("description".equals(tag))
                {
                    // Episode descriptions always overwrite; the channel description is taken only
                    // if none is set yet.
                    if (item != null)
                        item.description = parser.nextText();
                    else if (description == null)
                        description = parser.nextText();
                }
                else if ("itunes:author".equals(tag) && item == null && author == null)
                    author = parser.nextText();
                else if ("link".equals(tag) && item == null && !inImage && link == null)
                    link = parser.nextText();
            }
        }

        /**
         * The playlist, or null when the builder was cancelled or a feed could not be read.
         */
        public Playlist build()
        {
            // A cancelled or failed build yields no partial playlist, even though items may hold
            // tracks from before the failure.
            if (cancelled || failed)
                return null;
            Playlist playlist = new Playlist();
            // Without an explicit id, ownerClassName serves as the id, so playlists built for the
            // same owner count as the same under isSamePlaylist().
            playlist.id = id != null ? id : ownerClassName;
            playlist.title = path;
            playlist.folder = path;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.position = position;
            // Items are copied into the playlist's own list, so later additions to the builder do
            // not reach it.
            playlist.items.addAll(items);
            // Set after the items so the index is checked against them.
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        public void cancel()
        {
            // The flag is raised before disconnecting, so the IOException the disconnect causes is
            // treated as a cancel in addTracks().
            cancelled = true;
            // Read once into a local, since addFeed() may clear the field at the same moment.
            HttpURLConnection http = connection;
            if (http != null)
                http.disconnect();
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isPending()
        {
            // Pending means addTracks() has not begun and no cancel came first.
            return !started && !cancelled;
        }

        public boolean isRunning()
        {
            return started && !finished;
        }
    }

    /**
     * Writes a playlist as JSON to a file in the app's files dir, with the time it was written,
     * and reads it back. Setting state to CANCELLED stops a read in progress.
     */
    public static class PlaylistLoader
    {
        public enum FileState
        {
            PENDING, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile so a CANCELLED written by another thread is seen by the reading thread between
         * chunks.
         */
        public volatile FileState state = FileState.PENDING;
        /** When the file read was written, in ms since the epoch. */
        public long timestamp;
        /**
         * The playlist to save, or the one read by load().
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == FileState.FAILED;
        }

        public boolean isPending()
        {
            return state == FileState.PENDING;
        }

        public boolean isRunning()
        {
            return state == FileState.READING || state == FileState.WRITING;
        }

        /**
         * Moves to the new state only if the current state is still the expected one, checked and
         * set under the loader's lock.
         */
        private boolean setState(FileState from, FileState to)
        {
            // A cancel from another thread wins over the loader's own progress.
            synchronized (this)
            {
                if (state != from)
                    return false;
                state = to;
                return true;
            }
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none and IOException when it
         * cannot be read or parsed.
         */
        public void load(Context context, String filename) throws IOException
        {
            // Only a PENDING loader reads, so each loader reads at most once and one cancelled
            // beforehand never touches the file.
            if (!setState(FileState.PENDING, FileState.READING))
                return;
            StringBuilder text = new StringBuilder();
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8"))
            {
                char[] buffer = new char[4096];
                // The file is read in 4096-char chunks; a cancel seen between chunks returns with
                // state CANCELLED and playlist unchanged.
                for (int n; (n = reader.read(buffer)) != -1; )
                {
                    if (isCancelled())
                        return;
                    text.append(buffer, 0, n);
                }
                JSONObject json = new JSONObject(text.toString());
                // A missing timestamp or playlist key throws JSONException, reported as a broken
                // file.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            }
            catch (IOException | JSONException | IllegalArgumentException e)
            {
                // Only a load still READING becomes FAILED, so a cancel during the read stays
                // CANCELLED.
                setState(FileState.READING, FileState.FAILED);
                // FileNotFoundException and other IOExceptions pass through unchanged; JSON errors
                // and unknown enum names from valueOf are wrapped with the file name.
                throw e instanceof IOException ? (IOException) e : new IOException("Broken playlist file " + filename, e);
            }
            // Also conditional, so a cancel arriving after the parse leaves CANCELLED, though
            // playlist and timestamp are already set.
            setState(FileState.READING, FileState.DONE);
        }

        public Playlist getPlaylist(Context context)
        {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException
        {
            // Assigned directly, without the compare load() uses, so save() runs whatever the
            // current state is.
            state = FileState.WRITING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                JSONObject file = new JSONObject();
                file.put("timestamp", System.currentTimeMillis());
                file.put("playlist", toJson(playlist));
                OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
                writer.write(file.toString());
                // Flushing is needed because the try closes only the underlying stream; characters
                // still buffered in the writer would be lost.
                writer.flush();
                state = FileState.DONE;
            }
            catch (JSONException e)
            {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            catch (IOException e)
            {
                state = FileState.FAILED;
                throw e;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException
        {
            JSONObject o = new JSONObject();
            // Enums are stored by name, so renaming a constant makes older files unreadable. Null
            // strings are left out, since JSONObject.put with a null value removes the key.
            o.put("id", p.id).put("title", p.title).put("folder", p.folder).put("description", p.description)
                    .put("imageUrl", p.imageUrl).put("author", p.author).put("link", p.link)
                    .put("loadMode", p.loadMode.name()).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("playbackState", p.playbackState.name())
                    .put("currentIndex", p.currentIndex).put("position", p.position);
            JSONArray list = new JSONArray();
            for (AudioItem item : p.items)
            {
                list.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("trackType", item.trackType.name()));
            }
            return o.put("items", list);
        }

        private static String text(JSONObject o, String key)
        {
            // isNull is true both for a missing key and for JSON null, so fields written as null
            // come back as null rather than as the text "null".
            return o.isNull(key) ? null : o.optString(key);
        }

        private static Playlist fromJson(JSONObject o) throws JSONException
        {
            Playlist p = new Playlist();
            p.id = text(o, "id");
            p.title = text(o, "title");
            p.folder = text(o, "folder");
            p.description = text(o, "description");
            p.imageUrl = text(o, "imageUrl");
            p.author = text(o, "author");
            p.link = text(o, "link");
            // Unknown names make valueOf throw IllegalArgumentException, which load() reports as a
            // broken file.
            p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
            p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.playbackState = AudioService.PlaybackState.valueOf(o.getString("playbackState"));
            p.position = o.getInt("position");
            JSONArray list = o.getJSONArray("items");
            for (int i = 0; i < list.length(); i++)
            {
                JSONObject itemJson = list.getJSONObject(i);
                AudioItem item = new AudioItem(text(itemJson, "uri"), text(itemJson, "title"), text(itemJson, "description"),
                        AudioItem.TrackType.valueOf(itemJson.getString("trackType")));
                item.artist = text(itemJson, "artist");
                item.album = text(itemJson, "album");
                item.year = text(itemJson, "year");
                p.items.add(item);
            }
            // Set last so the stored index is checked against the loaded items; an index past the
            // end becomes -1.
            p.setCurrentIndex(o.getInt("currentIndex"));
            return p;
        }
    }
}
