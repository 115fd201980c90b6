package com.lantavel.eminembestsongtop;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Screens put it in extras and saved state, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * The values of a section's track_types array. A PLAYLIST entry is a list of tracks (an M3U
     * file at a URL) that the expander replaces with the tracks it lists.
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Every empty() call returns this one object, so its public fields must not be changed.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; null never matches a non-null item.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        // Identity is type plus URI; title and the other text fields are ignored, so one URI as
        // ASSET and as REMOTE gives two different items.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /** A file in the app's assets, under the playlist's folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** An asset's path in the app's assets: its uri, under the playlist's folder when it has one. */
    public String getAssetPath(String folder) {
        // For example, folder "rap" and uri "a.mp3" give "rap/a.mp3".
        return TextUtils.isEmpty(folder) ? uri : folder + "/" + uri;
    }

    /** Played from its URL (a remote file or a live stream), so the URL is worth sharing. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
    }

    /** A remote file of a fixed length, which the audio cache can download. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type is written by name and must not be null here.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the three reads fill uri, title and
            // description in that order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // An unknown type name throws IllegalArgumentException.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
