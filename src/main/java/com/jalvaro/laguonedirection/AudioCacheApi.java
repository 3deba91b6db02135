/*
 * Declares the cache operations a bound client may call, keyed by source URI, and a listener for
 * download state changes.
 */
package com.jalvaro.laguonedirection;

/**
 * What a bound client asks of the audio cache.
 */
public interface AudioCacheApi {

    interface AudioCacheListener {
        void onStateChanged(String fromUri, CacheItem.State state);
    }

    boolean isCached(String fromUri);

    String getPath(String fromUri);

    boolean enqueueDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);
}
