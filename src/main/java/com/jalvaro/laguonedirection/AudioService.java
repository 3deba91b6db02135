/*
 * Keeps the last playlist in a volatile static field, so a write from a worker thread is visible
 * to readers on any thread.
 */
package com.jalvaro.laguonedirection;

/**
 * Keeps the playlist that Audio496465_PlaylistManager last loaded or expanded, for playback to
 * take up. Playback itself is not part of this app's code.
 */
final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void playlistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void playlistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
