package com.zalrivio;

/**
 * Where a track is read from: its downloaded copy, or its own address.
 */
final class ResolveResult {

    /**
     * Either the cache's path for the track or the track's own address as given.
     */
    final String address;

    ResolveResult(final String address) {
        this.address = address;
    }
}
