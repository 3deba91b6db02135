/*
 * Holds one track's fixed fields. The long-press handler queues a download only when type equals
 * TYPE_WEB.
 */
package com.jalvaro.laguonedirection;

/**
 * One track of a playlist: its file (an asset name or a web address), title, description and
 * track type.
 */
public class AudioItem {
    static final String TYPE_ASSET = "asset";
    static final String TYPE_WEB = "web";

    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
