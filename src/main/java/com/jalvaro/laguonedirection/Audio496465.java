/*
 * Runs the playlist screen. On creation it registers for the playlist manager's local broadcasts,
 * asks the manager to load the saved playlist and binds the audio cache service. A not-loaded
 * broadcast starts expansion of the shipped playlist, and any other registered broadcast refills
 * the list from the manager's loaded playlist. A tap shows progress dialog 3 and starts a
 * TrackInfoTask, whose listener passes the result to fetchMetadata. Artist, album and genre are
 * read on a background thread, then one of the Show classes fills the shared info fields on the
 * main thread and shows dialog 2. A long press deletes a cached copy or queues a web track's
 * download, and does so only while the cache service is bound.
 */
package com.jalvaro.laguonedirection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The audio screen: lists the playlist's tracks, shows a track's info when it is tapped, and
 * caches a web track, or deletes its cached copy, when it is long-pressed.
 */
public class Audio496465 extends ListActivity implements AdapterView.OnItemLongClickListener {
    /**
     * Used as the file that load and expand requests name, and as both Expander arguments.
     */
    static final String PLAYLIST_FILE = "playlist";
    static final String CACHE_FILE = "audio_cache";
    /**
     * Each expand extra's key is this prefix followed by the extra's name, such as FILENAME.
     */
    private static final String EXTRA = "com.jalvaro.laguonedirection.PlaylistManager.extra.";

    /**
     * Reset on each tap and set by TrackInfoListener only for codes -3 and -1. When it is
     * non-null, infoText appends it after a blank line.
     */
    String statusMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Stays false from a tap until a Show class has filled the fields, and onCreateDialog builds
     * dialog 2 only while it is true.
     */
    boolean trackInfoReady;
    /**
     * Dialog 2 as last built. It is kept so a later track can dismiss it and write its own fields
     * into it.
     */
    private AlertDialog infoDialog;
    /**
     * Set when the service connects and null before that and after a disconnect, so every use
     * checks for null first.
     */
    AudioCacheService cache;
    /**
     * Kept in the same order as the adapter's titles, so a list position indexes the same track
     * here.
     */
    private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matching on the end of the action picks out the not-loaded broadcast, while LOADED
            // and EXPANDED both show the manager's current playlist.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showTracks(Audio496465_PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds only if the service's onBind returns a ServiceBinder for
            // AudioCacheService.
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Points the service at this screen's cache file before any tap or long press asks it
            // about a track.
            cache.setCurrentFile(CACHE_FILE, true);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        // Each action is the manager's prefix, then "broadcast.", then the name, so the filter
        // matches exactly these three.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED"}) {
            filter.addAction(Audio496465_PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        }
        // An intent matches only if every category it carries is in the filter, so broadcasts that
        // add CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load request is started, so an answer that comes back quickly
        // still reaches the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        getListView().setOnItemLongClickListener(this);
        startService(Audio496465_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * No playlist is saved yet: the shipped one is expanded onto an empty playlist and saved.
     */
    private void expandPlaylist() {
        Audio496465_PlaylistManager.setLoadedPlaylist(new Playlist.Expander(PLAYLIST_FILE, PLAYLIST_FILE).build());
        // The four resource arrays supply the files, titles, descriptions and track types.
        // SAVE_AFTER_EXPANDING together with FILENAME asks for the result to be written to the
        // playlist file.
        startService(new Intent(Audio496465_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
                Audio496465_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE));
    }

    private void showTracks(Playlist playlist) {
        // Cleared first, so a second broadcast replaces the list instead of appending to it.
        tracks.clear();
        ArrayList<String> titles = new ArrayList<String>();
        for (AudioItem track : playlist.tracks) {
            tracks.add(track);
            titles.add(track.title);
        }
        // A new adapter is set on every call, and a position in the view is the index into tracks.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // Both are reset before the new request, so a status or ready flag left from the previous
        // track can't carry over. With the flag false, onCreateDialog won't build dialog 2 early.
        statusMessage = null;
        trackInfoReady = false;
        // Dialog 3 is the indeterminate progress dialog, and every Show path removes it.
        showDialog(3);
        // A path is passed only when the service is bound and reports the file cached; in every
        // other case it is null.
        String cachedPath = cache != null && cache.isCached(item.file) ? cache.getPath(item.file) : null;
        new TrackInfoTask(this, item, cachedPath, new TrackInfoListener(this, item)).execute();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // While the service is unbound, the long press is reported as unhandled.
        if (cache == null) {
            return false;
        }
        // A cached track's file is deleted whatever its type, and only an uncached web track is
        // queued. For example, an asset track with no cached copy returns false.
        if (cache.isCached(item.file)) {
            return cache.deleteCachedFile(item.file);
        }
        return AudioItem.TYPE_WEB.equals(item.type) && cache.enqueueDownload(item.file);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // A fresh progress dialog is built each time, because removeDialog(3) drops the old one.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        // Dialog 2 is built only once its fields are ready. Otherwise the call falls back to the
        // Activity default, which gives no dialog.
        if (id == 2 && trackInfoReady) {
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    private String infoText() {
        // The track_info string takes artist, album, genre, comment and description in that order.
        String text = getString(R.string.track_info, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
        // For example, a status "Offline" gives the formatted text, a blank line, then "Offline".
        return statusMessage != null ? text + "\n\n" + statusMessage : text;
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    /**
     * Reads the metadata of the track's source off the main thread and hands it to
     * ShowMetadata on the main thread; an asset that can't be opened goes to ShowBlankMetadata and
     * a track with no info to ShowNoInfo.
     */
    static void fetchMetadata(final Audio496465 outer, final AudioItem item, final TrackInfo trackInfo) {
        // Null info never starts a thread, and only the failure toast follows.
        if (trackInfo == null) {
            outer.runOnUiThread(new ShowNoInfo(outer));
            return;
        }
        new Thread() {
            @Override
            public void run() {
                AssetFileDescriptor descriptor = null;
                // An asset source is opened as a descriptor here, on the background thread. Any
                // other source goes on as a string with a null descriptor.
                if (trackInfo.asset) {
                    try {
                        descriptor = outer.getAssets().openFd(trackInfo.source);
                    } catch (IOException e) {
                        // A failed asset open ends the thread after posting the blank dialog, so
                        // readMetadata never runs.
                        outer.runOnUiThread(new ShowBlankMetadata(outer, item));
                        return;
                    }
                }
                final TrackMetadata metadata = readMetadata(descriptor, trackInfo.source);
                // The result goes back through runOnUiThread because ShowMetadata changes dialogs
                // and fields on the activity.
                outer.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ShowMetadata(outer, item).onMetadata(metadata);
                    }
                });
            }
        }.start();
    }

    private static TrackMetadata readMetadata(AssetFileDescriptor descriptor, String source) {
        // With neither a descriptor nor a source there is nothing to read, and the null result
        // leads ShowMetadata to blank the fields.
        if (descriptor == null && source == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (descriptor != null) {
                // The offset and length limit the read to the asset's own bytes, since an asset
                // descriptor can point into the packed APK file.
                retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
            } else if (URLUtil.isNetworkUrl(source)) {
                // Network URLs use the overload that takes a header map, and local paths use the
                // plain one.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (RuntimeException e) {
            // Any RuntimeException from setDataSource or extraction yields null, which
            // ShowMetadata turns into blank fields.
            return null;
        } finally {
            // The retriever is released and the descriptor closed on every path, the successful
            // return included.
            try {
                retriever.release();
                if (descriptor != null) {
                    descriptor.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes the info dialog of the previous track if it is still showing.
     */
    static void dismissInfoDialog(Audio496465 outer) {
        // Skips a dialog that was never built or is already closed.
        if (outer.infoDialog != null && outer.infoDialog.isShowing()) {
            outer.infoDialog.dismiss();
        }
    }

    /**
     * Fields that had no value are shown blank.
     */
    static void blankMissingInfo(Audio496465 outer) {
        // A null title or description from the item would otherwise show as "null", through
        // setTitle or through the format string.
        outer.infoTitle = orEmpty(outer.infoTitle);
        outer.infoArtist = orEmpty(outer.infoArtist);
        outer.infoAlbum = orEmpty(outer.infoAlbum);
        outer.infoGenre = orEmpty(outer.infoGenre);
        outer.infoComment = orEmpty(outer.infoComment);
        outer.infoDescription = orEmpty(outer.infoDescription);
    }

    /**
     * Puts the fields into the info dialog once it exists; showDialog(2) reuses the dialog as it
     * is.
     */
    static void updateInfoDialog(Audio496465 outer) {
        // showDialog builds dialog 2 only on its first call and then shows the same instance, so
        // without this the dialog would keep the first track's text. Before the first build
        // nothing is written, and onCreateDialog reads the fields itself.
        if (outer.infoDialog != null) {
            outer.infoDialog.setTitle(outer.infoTitle);
            outer.infoDialog.setMessage(outer.infoText());
        }
    }

    /**
     * Carries one tapped item through the TrackInfoTask callbacks and back to the activity.
     */
    static final class TrackInfoListener
        implements TrackInfoTask.Listener
    {
        final Audio496465 outer;
        final AudioItem item;

        TrackInfoListener(Audio496465 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Passes the captured item along with the received info to the outer activity.
            fetchMetadata(outer, item, trackInfo);
        }

        @Override
        public final void onStatus(String message, int code)
        {
            // Only codes -3 and -1 fall through to the assignment. Every other code returns and leaves
            // statusMessage unchanged.
            switch (code)
            {
                default:
                    return;
                case -3:
                case -1:
            }
            outer.statusMessage = message;
        }
    }

    static final class ShowMetadata
        implements MetadataListener
    {
        final Audio496465 outer;
        final AudioItem item;

        ShowMetadata(Audio496465 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata)
        {
            // Dialog 3 is removed before the track fields are refilled.
            outer.removeDialog(3);
            // The previous track's dialog is closed before its fields are overwritten.
            dismissInfoDialog(outer);
            outer.infoTitle = item.title;
            // Null metadata blanks the fields, so values left from a previous track are never shown.
            if (metadata != null)
            {
                outer.infoArtist = metadata.artist;
                outer.infoAlbum = metadata.album;
                outer.infoGenre = metadata.genre;
            }
            else
            {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }
            outer.infoComment = "";
            // The description always comes from the item, never from the metadata.
            outer.infoDescription = item.description;
            blankMissingInfo(outer);
            // All fields and the ready flag are set before showDialog(2) is called.
            outer.trackInfoReady = true;
            updateInfoDialog(outer);
            outer.showDialog(2);
            // The label records which path produced the track info.
            Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
        }
    }

    static final class ShowBlankMetadata
        implements Runnable
    {
        final Audio496465 outer;
        final AudioItem item;

        ShowBlankMetadata(Audio496465 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Runs when the file descriptor could not be read. It fills the same fields as the metadata
            // path, with every metadata field blank.
            outer.removeDialog(3);
            dismissInfoDialog(outer);
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoDescription = item.description;
            blankMissingInfo(outer);
            outer.trackInfoReady = true;
            updateInfoDialog(outer);
            outer.showDialog(2);
            Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
        }
    }

    /**
     * Used when the task gives no TrackInfo. No info dialog appears and trackInfoReady stays
     * false.
     */
    static final class ShowNoInfo
        implements Runnable
    {
        final Audio496465 outer;

        ShowNoInfo(Audio496465 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Dialog 3 is closed before the failure message.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
