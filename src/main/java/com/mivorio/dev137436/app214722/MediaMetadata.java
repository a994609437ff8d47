/*
 * An immutable set of track tags built through Builder; any tag that was never set stays null.
 */
package com.mivorio.dev137436.app214722;

/** The tags of one track; a missing tag is null. */
public final class MediaMetadata {
    /**
     * One shared instance whose tags are all null, returned by empty().
     */
    private static final MediaMetadata EMPTY = new Builder().build();

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String duration;
    public final String genre;

    /**
     * Copies the builder's current values, so changing the builder afterwards does not alter an
     * instance already built.
     */
    private MediaMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        duration = builder.duration;
        genre = builder.genre;
    }

    public static MediaMetadata empty() {
        return EMPTY;
    }

    public static final class Builder {
        private String title, artist, album, year, duration, genre;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setArtist(String artist) {
            this.artist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            this.album = album;
            return this;
        }

        public Builder setYear(String year) {
            this.year = year;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setGenre(String genre) {
            this.genre = genre;
            return this;
        }

        public MediaMetadata build() {
            // Each call makes a new instance, so one builder can produce several.
            return new MediaMetadata(this);
        }
    }
}
