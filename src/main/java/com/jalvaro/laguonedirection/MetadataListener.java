/*
 * Declares the callback through which a track's metadata, or null, is delivered.
 */
package com.jalvaro.laguonedirection;

/**
 * Receives a track's metadata on the main thread; null when it could not be read.
 */
interface MetadataListener {
    void onMetadata(TrackMetadata metadata);
}
