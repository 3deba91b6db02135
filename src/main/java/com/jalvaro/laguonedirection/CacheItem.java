/*
 * A new item starts READY with an empty path, not kept, at zero progress; all fields can be
 * changed afterwards.
 */
package com.jalvaro.laguonedirection;

/**
 * One entry of an AudioCacheMap: the state of a source URI's download, the path of its file,
 * whether that file is kept, and the download's progress in percent.
 */
public class CacheItem {
    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    State state = State.READY;
    String path = "";
    boolean persisted;
    int progress;

    /**
     * Returns a new object on each call, so changing one never alters another caller's item.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
