/*
 * Exercises the Audio496465 list screen end to end under Robolectric: listing shipped and saved
 * tracks, tapping tracks to show metadata for web, asset, unknown and offline cases, and
 * long-pressing to cache and delete a web track served by a local HTTP server. Each test starts
 * from AndroidHost.reset, writes a playlist with save when it needs one, then opens the screen
 * with open, which binds the cache service before the activity starts and runs the services it
 * asks for. Dialog 3 is the progress dialog and 2 the info dialog.
 */
package com.jalvaro.laguonedirection;

import static android.media.MediaMetadataRetriever.*;
import static com.jalvaro.laguonedirection.AndroidHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio496465Test {
    /**
     * Used as a web track's address; the tests register its metadata with
     * ShadowMediaMetadataRetriever instead of serving it.
     */
    private static final String WEB = "http://example.com/song.mp3";

    @Before
    public void setUp() {
        AndroidHost.reset();
    }

    @Test
    public void listsShippedTracksOnAFreshAppThenTheSavedOnes() {
        List<String> shipped = Arrays.asList("Placeholder Track", "Web Track");
        assertEquals(shipped, titles(open()));
        // Opening a fresh app also saves the shipped playlist to PLAYLIST_FILE.
        assertTrue(AndroidHost.app().getFileStreamPath(Audio496465.PLAYLIST_FILE).exists());

        // reset forgets the loaded playlist, so this second open must read it back from the saved
        // file.
        AndroidHost.reset();
        assertEquals(shipped, titles(open()));
        assertEquals(PlaylistStatus.FRESH, Audio496465_PlaylistManager.getStatus(AndroidHost.app()));
    }

    @Test
    public void tappingAWebTrackShowsProgressThenItsMetadata() {
        save(track(WEB, "Song", "About the song", "web"));
        // Registers artist, album and genre for the address with no headers; the expected text
        // below shows all three.
        DataSource source = DataSource.toDataSource(WEB, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, "Pop");
        Audio496465 screen = open();

        // The progress dialog is shown at once, before the background work finishes.
        Dialog progress = tap(screen, 0);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertSame(progress, shadowOf(screen).getDialogById(3));
        assertInfo(awaitInfo(screen), "Song", text("Ann", "First", "Pop", "About the song"));
    }

    @Test
    public void longPressingAWebTrackCachesItAndAgainDeletesTheCopy() throws Exception {
        byte[] body = {1, 2, 3, 4, 5};
        // Port 0 picks a free port on the loopback address, and the URL is built from the address
        // the server actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            InetSocketAddress at = server.getAddress();
            String url = "http://" + at.getHostString() + ":" + at.getPort() + "/track.mp3";
            save(track(url, "Song", "d", "web"));
            Audio496465 screen = open();
            ListView list = screen.getListView();

            // A long press on an uncached track starts the download; run then drives the services
            // it started until they are done.
            assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
            AndroidHost.run();
            assertTrue(screen.cache.isCached(url));
            File copy = new File(screen.cache.getPath(url));
            assertArrayEquals(body, Files.readAllBytes(copy.toPath()));

            // A second long press on the now cached track deletes the copy; that finishes
            // asynchronously, hence await.
            assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
            await(() -> !screen.cache.isCached(url));
            assertFalse(copy.exists());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void tappingTheShippedAssetTrackShowsItsInfo() {
        Audio496465 screen = open();

        tap(screen, 0);
        // The shipped asset yields no artist, album or genre here, so those fields are empty and
        // only the description shows.
        assertInfo(awaitInfo(screen), "Placeholder Track",
                text("", "", "", "A short placeholder sound bundled with the app."));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsOnlyThePlaylistInfo() {
        // An asset name not among the shipped assets; reading it fails, yet the dialog still shows
        // the title and description.
        save(track("missing.wav", "Gone", "Not shipped", "asset"));
        Audio496465 screen = open();

        tap(screen, 0);
        assertInfo(awaitInfo(screen), "Gone", text("", "", "", "Not shipped"));
    }

    @Test
    public void aTrackOfUnknownTypeToastsThatItHasNoInfo() {
        save(track("clip.mp4", "Clip", "d", "video"));
        Audio496465 screen = open();

        tap(screen, 0);
        // An unknown type gives a null TrackInfo, so the screen toasts instead of showing info.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void offlineASecondTrackReusesTheDialogWithItsOwnFieldsAndTheStatus() {
        // The second address differs by its query, so the metadata registered for WEB does not
        // apply to it.
        save(track(WEB, "Song", "About the song", "web"), track(WEB + "?2", "Other", "Second", "web"));
        ShadowMediaMetadataRetriever.addMetadata(WEB, METADATA_KEY_ARTIST, "Ann");
        Audio496465 screen = open();
        tap(screen, 0);
        AlertDialog first = awaitInfo(screen);
        assertTrue(shadowOf(first).getMessage().toString().startsWith("Artist: Ann\n"));

        // With no active network, NetworkCheck reports offline, so the second tap gets the offline
        // status and a null source.
        shadowOf(AndroidHost.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap(screen, 1);
        AlertDialog second = awaitInfo(screen);

        String offline = screen.getString(R.string.offline);
        // statusMessage keeps the offline text, and the info dialog appends it after a blank line.
        assertEquals(offline, screen.statusMessage);
        // The same dialog object is reused, yet its title and message are replaced by the second
        // track's.
        assertSame(first, second);
        assertInfo(second, "Other", text("", "", "", "Second") + "\n\n" + offline);
    }

    private static String[] track(String file, String title, String description, String type) {
        return new String[] {file, title, description, type};
    }

    /** Saves the tracks as the app's playlist file, then forgets the loaded playlist. */
    private static void save(String[]... tracks) {
        // Transposes rows into the four column arrays that addTracks takes: for two tracks,
        // columns[0] holds both files and columns[3] both types.
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            for (int c = 0; c < 4; c++) {
                columns[c][i] = tracks[i][c];
            }
        }
        Audio496465_PlaylistManager.setLoadedPlaylist(new Playlist.Expander("saved", "saved")
                .addTracks(columns[0], columns[1], columns[2], columns[3]).build());
        // The action prefix plus action.SAVE, with the file name extra; AndroidHost.start runs the
        // IntentService's save to its end before returning.
        AndroidHost.start(new Intent(Audio496465_PlaylistManager.getActionPrefix() + "action.SAVE", null,
                AndroidHost.app(), Audio496465_PlaylistManager.class)
                .putExtra("com.jalvaro.laguonedirection.PlaylistManager.extra.FILENAME", Audio496465.PLAYLIST_FILE));
        // reset drops the loaded playlist so that the next open reads the saved file.
        AndroidHost.reset();
    }

    private static Audio496465 open() {
        // The cache service must be bindable before the activity starts so that its bind finds the
        // binder.
        AndroidHost.bindable(AudioCacheService.class);
        Audio496465 screen = Robolectric.buildActivity(Audio496465.class).setup().get();
        // Runs every service the activity asked to start, so the list is filled when this returns.
        AndroidHost.run();
        return screen;
    }

    private static List<String> titles(Audio496465 screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getListAdapter().getCount(); i++) {
            titles.add((String) screen.getListAdapter().getItem(i));
        }
        return titles;
    }

    /** Taps the track and returns the dialog that it shows at once. */
    private static Dialog tap(Audio496465 screen, int position) {
        // ShadowDialog.getLatestDialog returns whatever was shown last, which for a web track is
        // the progress dialog.
        shadowOf(screen.getListView()).performItemClick(position);
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the info dialog (2); the progress dialog (3) is removed by then. */
    private static AlertDialog awaitInfo(Audio496465 screen) {
        // trackInfoReady is set by the screen; polling it gives the background metadata read time
        // to finish.
        await(() -> screen.trackInfoReady);
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
        return (AlertDialog) shadowOf(screen).getDialogById(2);
    }

    private static void assertInfo(AlertDialog info, String title, String message) {
        assertTrue(info.isShowing());
        assertEquals(title, shadowOf(info).getTitle().toString());
        assertEquals(message, shadowOf(info).getMessage().toString());
    }

    private static String text(String artist, String album, String genre, String description) {
        // Expected message layout: four labelled lines whose comment is always empty, a blank
        // line, then the description.
        return "Artist: " + artist + "\nAlbum: " + album + "\nGenre: " + genre + "\nComment: \n\n" + description;
    }
}
