/*
 * Holds a track's metadata source and whether it names an asset rather than a path or web address.
 */
package com.jalvaro.laguonedirection;

/**
 * Where a track's metadata can be read: an asset name, a file path or a web address, or null
 * when there is none to read.
 */
final class TrackInfo {
    final String source;
    final boolean asset;

    TrackInfo(String source, boolean asset) {
        this.source = source;
        this.asset = asset;
    }
}
