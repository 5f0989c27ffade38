/*
 * Immutable track description, passed between components as a Parcelable. Instances come from the
 * package-private constructor or the mutable Builder, and a null type always becomes ASSET. equals
 * compares every field while hashCode uses only uri, so equal items always hash alike. The player
 * opens an ASSET through the asset manager and anything else by URL, and it refuses seeking for a
 * STREAM.
 */
package com.ixtaren.yelyelpramuka;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the playlist's folder, a file on a web server or a live
 * stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET,
        FILE,
        STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Shared placeholder with every text field empty, returned by empty() in place of null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    AudioItem(String uri, String title, String description, String artist, String album, String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        // Because the default is applied here, Builder users can leave type unset.
        this.type = type != null ? type : Type.ASSET;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for a web address, which means something to whoever the share goes to.
     */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable() {
        // Only a FILE with an http or https uri counts; an ASSET or STREAM never does.
        return type == Type.FILE && hasShareableUri();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item never are.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Trims the address and drops a trailing slash, so "http://x/a/ " and "http://x/a" match.
     */
    public static String normalizeUri(String uri) {
        String result = uri.trim();
        // A loop, so any number of trailing slashes go; a string made only of slashes ends up
        // empty.
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in createFromParcel, and type travels as its
        // constant name.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the fields are read in the order they
            // were written. Type.valueOf throws for a name that isn't a constant.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String artist;
        public String album;
        public String year;
        public Type type;

        public AudioItem build() {
            return new AudioItem(uri, title, description, artist, album, year, type);
        }
    }
}
