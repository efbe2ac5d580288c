package com.zalrivio;

/**
 * One track of a playlist. The file name is the address the track is read from.
 */
final class AudioItem {

    /**
     * Also the URI the audio cache is asked to download when the track is long-pressed.
     */
    final String fileName;

    final String title;

    final String description;

    final String trackType;

    AudioItem(final String fileName, final String title, final String description, final String trackType) {
        this.fileName = fileName;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
