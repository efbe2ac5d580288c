package com.zalrivio;

/**
 * What a track's file says of itself. A field is null where the file does not say.
 */
final class TrackMetadata {

    final String artist;

    final String album;

    final String genre;

    /**
     * Values are stored as passed, nulls included.
     */
    TrackMetadata(final String artist, final String album, final String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
