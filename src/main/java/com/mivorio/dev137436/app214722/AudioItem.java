/*
 * Describes a playable track and its type, compares tracks by URI and type, and travels between
 * components as a Parcelable. TrackType names come from string arrays through fromName, and the
 * static EMPTY item stands for no track.
 */
package com.mivorio.dev137436.app214722;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: a live stream, a file on the web, a local file or an asset. */
public class AudioItem implements Parcelable {

    /** How a track is played; the names are the values of the screens' track-type arrays. */
    public enum TrackType {
        /** A live stream. */
        STREAM,
        /** A remote .pls playlist, expanded into the streams it lists. */
        PLS,
        /** A remote .m3u playlist, expanded into the streams it lists. */
        M3U,
        /** An audio file on the web. */
        URL,
        /** A file on the device. */
        FILE,
        /** A file in the APK assets. */
        ASSET;

        /**
         * True for STREAM, PLS and M3U.
         */
        public boolean isLiveStream() {
            return this == STREAM || isRemotePlaylist();
        }

        public boolean isRemotePlaylist() {
            return this == PLS || this == M3U;
        }

        /** The type an array entry names; an unknown name is taken for a stream. */
        public static TrackType fromName(String name) {
            try {
                // Locale.US keeps upper-casing independent of the device language, for example for
                // "file" under a Turkish locale; " pls " becomes PLS.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (RuntimeException e) {
                return STREAM;
            }
        }
    }

    public String uri;
    public String title;
    /**
     * artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type = TrackType.STREAM;

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.STREAM);

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Only a file on the web can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    public boolean isUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // A FILE item and a URL item with the same URI differ. EMPTY never matches, not even
        // itself, though areSame(EMPTY, EMPTY) is still true through identity.
        return other != null && other != EMPTY && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        // The field order here must match createFromParcel exactly; the type travels as its enum
        // name.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so uri is read before title; the description
            // and type given here are placeholders overwritten below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), null, TrackType.STREAM);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
