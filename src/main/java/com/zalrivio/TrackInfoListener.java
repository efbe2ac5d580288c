package com.zalrivio;

/**
 * Receives the metadata read from a track.
 */
interface TrackInfoListener {
    /**
     * Any field of trackMeta may be null where the file does not say.
     */
    void onTrackInfo(TrackMetadata trackMeta);
}
