/*
 * Immutable holder for a track's artist, album and genre, as handed to MetadataListener.
 */
package com.jalvaro.laguonedirection;

/**
 * The metadata read from a track's media.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String genre;

    TrackMetadata(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
