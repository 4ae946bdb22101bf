/*
 * Describes one playlist track and carries it between components as a Parcelable. A track's
 * identity is its type plus its uri, so two items with different titles can still be the same
 * track. The type also decides whether the track is local, cacheable or live. writeToParcel and
 * CREATOR must handle the seven strings in the same order, with the type stored by its enum name.
 */
package com.mivorio.dev728034.app1046187;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a path inside the playlist's asset folder for asset tracks,
 * and a URL for the others.
 */
public class AudioItem implements Parcelable
{

    /**
     * Kind of track, as named (case aside) in a screen's track types array.
     */
    public enum TrackType
    {
        ASSET, REMOTE_FILE, LIVE_STREAM, FEED;

        public boolean isLive()
        {
            return this == LIVE_STREAM;
        }

        static TrackType fromName(String name)
        {
            // Trims and upper-cases with a fixed locale, so " live_stream " maps to LIVE_STREAM
            // whatever the device language. An unknown name makes valueOf throw
            // IllegalArgumentException, and a null name throws NullPointerException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * A placeholder that matches no real track.
     */
    public static AudioItem empty()
    {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same because a == b. A null against a non-null item gives false,
        // since isSameItem rejects a null other.
        return a == b || (a != null && a.isSameItem(b));
    }

    /**
     * Same track: the same kind and the same uri, whatever the metadata.
     */
    public boolean isSameItem(AudioItem other)
    {
        // A null uri never matches, not even another item whose uri is also null.
        return other != null && trackType == other.trackType && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset()
    {
        return trackType == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded to the cache; assets are local and live streams endless.
     */
    public boolean isCacheable()
    {
        return trackType == TrackType.REMOTE_FILE;
    }

    public boolean hasPublicUri()
    {
        return trackType != TrackType.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Stored by enum name, which createFromParcel turns back with valueOf, so renaming a
        // constant breaks parcels already written. trackType must be non-null here, or name()
        // throws.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Reads in exactly the order writeToParcel wrote: uri, title, description, then
            // artist, album and year, then the type. The type is passed as null first and set from
            // the last string.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
