package com.mivorio.dev137436.app214722;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

/** One track of a playlist: where it is (uri), its title and its type. */
public class AudioItem implements Parcelable {
    public enum TrackType {
        FILE, ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public TrackType type;

    public AudioItem(String uri, String title, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.type = type;
    }

    /** The uri is a file name in the APK's assets, under the playlist's audio folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a web URL. */
    public boolean isUrl() {
        return URLUtil.isNetworkUrl(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
