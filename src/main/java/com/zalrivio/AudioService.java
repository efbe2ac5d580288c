package com.zalrivio;

/**
 * Keeps in memory the playlist that the playlist manager last loaded or expanded.
 */
final class AudioService {

    /**
     * Volatile, so a playlist set on one thread is seen by others.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void playlistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
