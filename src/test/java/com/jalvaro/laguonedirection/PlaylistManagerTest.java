/*
 * Tests the LOAD, EXPAND, SAVE and CANCEL jobs of Audio496465_PlaylistManager and its Storage file
 * format. Each job is sent as an intent. expect() then idles the main looper and compares the
 * broadcast names in order. It also checks that every STATUS extra and the persisted status match,
 * and clears the record so the next check sees only new broadcasts. Playlists go in and come out
 * through the static setLoadedPlaylist and getLoadedPlaylist. saved() writes file "p" through a
 * real SAVE job.
 */
package com.jalvaro.laguonedirection;

import static com.jalvaro.laguonedirection.Audio496465_PlaylistManager.*;
import static com.jalvaro.laguonedirection.AndroidHost.*;
import static com.jalvaro.laguonedirection.PlaylistStatus.*;
import static com.jalvaro.laguonedirection.Playlist.Storage.State.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;
import com.jalvaro.laguonedirection.Playlist.*;
import java.io.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * ASSET and WEB are the two shipped tracks that EXPAND appends, written as
   * file|title|description|type, the same way tracks() joins them.
   */
  private static final String P = getActionPrefix(), X = "com.jalvaro.laguonedirection.PlaylistManager.extra.",
      ASSET = "placeholder.wav|Placeholder Track|A short placeholder sound bundled with the app.|asset",
      WEB = "https://example.com/audio/web_track.mp3|Web Track|A track played from the web; long-press it to keep a copy for offline use.|web";
  private List<Intent> heard;

  @Before public void listen() {
    reset();
    // a() splits the space-separated broadcast names into varargs.
    heard = FileDownloaderTest.record("Audio496465.PlaylistManager",
        a("PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR"));
  }

  private static Intent job(String action) {
    return new Intent(P + "action." + action, null, app(), Audio496465_PlaylistManager.class);
  }

  /**
   * A max age of 0 still loads as FRESH in these tests, while 1 ms after a 20 ms wait gives STALE.
   */
  private static Intent load(String file, long maxAge) {
    return job("LOAD").putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
  }

  private static Intent expand() {
    return job("EXPAND").putExtra(X + "FILES_RES_ID", R.array.playlist_files)
        .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
        .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
        .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
  }

  private static Intent save() {
    return job("SAVE").putExtra(X + "FILENAME", "p");
  }

  /** Runs the job as Android would; checks what it broadcast and the status left. */
  private List<Intent> run(PlaylistStatus status, Intent job, String... broadcasts) {
    start(job);
    return expect(status, broadcasts);
  }

  private List<Intent> expect(PlaylistStatus status, String... broadcasts) {
    idleMain();
    // Strips the prefix and "broadcast.", leaving names such as PLAYLIST_LOADED.
    assertEquals(asList(broadcasts), heard.stream().map(i -> i.getAction().replace(P + "broadcast.", "")).toList());
    // Only broadcasts that carry a STATUS extra are checked against the expected status.
    for (Intent i : heard) if (i.hasExtra(X + "STATUS")) assertEquals(status.name(), i.getStringExtra(X + "STATUS"));
    assertEquals(status, getStatus(app()));
    // Copies before clearing, because heard is the live list the receiver keeps appending to.
    var got = List.copyOf(heard);
    heard.clear();
    return got;
  }

  /** Saves a playlist through a SAVE job, leaving nothing loaded. */
  private Playlist saved(String... t) {
    // The same array is used for files, titles, descriptions and types, so track "a" reads back as
    // "a|a|a|a".
    Playlist p = new Expander("id", "name").addTracks(t, t, t, t).build();
    setLoadedPlaylist(p);
    run(SAVED, save(), "PLAYLIST_SAVED");
    // Clearing after the save forces a later LOAD to read the file rather than reuse memory.
    setLoadedPlaylist(null);
    return p;
  }

  private static String[] a(String words) {
    return words.split(" ");
  }

  private static List<String> tracks(Playlist p) {
    return p.tracks.stream().map(t -> String.join("|", t.file, t.title, t.description, t.type)).toList();
  }

  @Test public void loadBroadcastsSavedTracksAsFresh() {
    Playlist p = saved("a", "b");
    // createLoadIntent gives a LOAD whose broadcast carries the filename and the id read from the
    // file.
    Intent i = run(FRESH, createLoadIntent(app(), "p"), "PLAYLIST_LOADED").get(0);
    assertEquals("p", i.getStringExtra(X + "FILENAME"));
    assertEquals("id", i.getStringExtra(X + "PLAYLIST_ID"));
    assertEquals(tracks(p), tracks(getLoadedPlaylist()));
  }

  @Test public void loadKeepsFileOnlyWithinMaxAge() throws Exception {
    saved("a");
    // With no max-age extra, the default applies.
    run(FRESH, job("LOAD").putExtra(X + "FILENAME", "p"), "PLAYLIST_LOADED"); // default: one day
    setLoadedPlaylist(null);
    // The wait guarantees the file is older than the 1 ms limit used next.
    Thread.sleep(20);
    run(STALE, load("p", 1), "PLAYLIST_NOT_LOADED");
    assertNull(getLoadedPlaylist());
  }

  @Test public void loadOfMissingOrCorruptFileFails() throws IOException {
    run(NOT_FOUND, load("missing", 0), "PLAYLIST_NOT_LOADED");
    // Three arbitrary bytes are not a readable playlist, so this gives ERROR_LOADING rather than
    // NOT_FOUND. Both cases broadcast PLAYLIST_NOT_LOADED.
    try (OutputStream out = app().openFileOutput("corrupt", 0)) { out.write(new byte[] {1, 2, 3}); }
    run(ERROR_LOADING, load("corrupt", 0), "PLAYLIST_NOT_LOADED");
  }

  @Test public void loadWithoutFilenameIsError() {
    // An empty filename fails with the generic ERROR broadcast and ERROR_LOADING status.
    run(ERROR_LOADING, load("", 0), "ERROR");
  }

  @Test public void expandAppendsShippedTracks() {
    saved("a");
    run(FRESH, load("p", 0), "PLAYLIST_LOADED");
    assertEquals("id", run(EXPANDED, expand(), "PLAYLIST_EXPANDED").get(0).getStringExtra(X + "PLAYLIST_ID"));
    Playlist p = getLoadedPlaylist();
    // Expanding also hands the same Playlist instance to AudioService.playlist.
    assertSame(p, AudioService.playlist);
    assertEquals(asList("a|a|a|a", ASSET, WEB), tracks(p));
    // order and states grow to three entries: order in identity sequence and every state 0.
    assertEquals(asList(0, 1, 2), p.order);
    assertEquals(asList(0, 0, 0), p.states);
  }

  @Test public void expandWithSaveIsLoadedLater() {
    setLoadedPlaylist(new Expander("id", "name").build());
    // SAVE_AFTER_EXPANDING yields both broadcasts and leaves the status at SAVED.
    run(SAVED, expand().putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "p"),
        "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    setLoadedPlaylist(null);
    run(FRESH, load("p", 0), "PLAYLIST_LOADED");
    assertEquals(asList(ASSET, WEB), tracks(getLoadedPlaylist()));
  }

  @Test public void saveBroadcastsSaved() {
    setLoadedPlaylist(new Expander("id", "name").build());
    assertEquals("p", run(SAVED, save(), "PLAYLIST_SAVED").get(0).getStringExtra(X + "FILENAME"));
  }

  @Test public void expandOrSaveWithNothingLoadedFails() {
    run(ERROR_EXPANDING, expand(), "ERROR");
    run(ERROR_SAVING, save(), "ERROR");
  }

  /** Queues the job, then CANCELs on the same instance before the worker runs it. */
  private void runCancelled(PlaylistStatus status, Intent job) {
    // Pausing the worker looper makes the job only queue. The CANCEL start then reaches the same
    // instance, and idle() runs the job, which finds itself cancelled.
    var c = Robolectric.buildService(Audio496465_PlaylistManager.class).create();
    var worker = shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper"));
    worker.pause();
    c.withIntent(job).startCommand(0, 1);
    c.withIntent(job("CANCEL")).startCommand(0, 2);
    worker.idle();
    c.destroy();
    expect(status, "ERROR");
  }

  @Test public void cancelDuringLoad() {
    saved("a");
    runCancelled(CANCELLED_LOADING, load("p", 0));
    // A cancelled load leaves nothing loaded.
    assertNull(getLoadedPlaylist());
  }

  @Test public void cancelDuringExpand() {
    Playlist p = saved("a");
    setLoadedPlaylist(p);
    runCancelled(CANCELLED_EXPANDING, expand());
    // A cancelled expand keeps the same playlist instance loaded.
    assertSame(p, getLoadedPlaylist());
  }

  @Test public void statusQueriesAnswerFromAnyContext() {
    // Before any status is written, UNKNOWN is reported.
    assertEquals(UNKNOWN, getStatus(app()));
    for (PlaylistStatus s : PlaylistStatus.values()) {
      // Writes each status name straight into the shared preferences under STATUS. getStatus and
      // the helper queries must read it from any Context.
      app().getSharedPreferences("com.jalvaro.laguonedirection.Audio496465.PlaylistManager", 0)
          .edit().putString("STATUS", s.name()).commit();
      assertEquals(s, getStatus(app()));
      assertEquals(s == EXPANDING, isExpanding(app()));
      assertEquals(s == LOADING || s == EXPANDING, isLoadingOrExpanding(app()));
      assertEquals(s == SAVING || s == EXPANDING, isSavingOrExpanding(app()));
    }
  }

  @Test public void storageRoundTripKeepsPlaylistAndSaveTime() throws IOException {
    var e = new Expander("id", "name");
    e.extras.put("k", "v");
    Playlist p = e.addTracks(a("f1 f2"), a("t1 t2"), a("d1 d2"), a("y1 y2")).build();
    // Reversed order is [1, 0], and setting states[0] to 2 gives [2, 0]; both must survive the
    // round trip.
    Collections.reverse(p.order);
    p.states.set(0, 2);
    // save() stamps the current time, so the loaded timestamp must fall between before and the
    // check.
    long before = System.currentTimeMillis();
    try (DataOutputStream out = new DataOutputStream(app().openFileOutput("p", 0))) {
      new Storage(p).save(out);
    }
    var s = new Storage();
    s.load(app(), "p");
    var q = new Playlist(s, app());
    assertEquals(DONE, s.state);
    assertTrue(before <= s.timestamp && s.timestamp <= System.currentTimeMillis());
    assertEquals(asList("id", "name", tracks(p), asList(1, 0), asList(2, 0), p.extras),
        asList(q.id, q.name, tracks(q), q.order, q.states, q.extras));
  }

  @Test public void cancelledStorageLoadsNothing() throws IOException {
    saved("a");
    Storage before = new Storage(), during = new Storage();
    // before is cancelled ahead of load(), while during is cancelled from inside openFileInput.
    // Both must end CANCELLED with timestamp 0 and no tracks.
    before.state = CANCELLED;
    before.load(app(), "p");
    during.load(new ContextWrapper(app()) {
      @Override public FileInputStream openFileInput(String name) throws FileNotFoundException {
        during.state = CANCELLED; // as if from another thread
        return super.openFileInput(name);
      }
    }, "p");
    for (Storage s : asList(before, during)) {
      assertEquals(CANCELLED, s.state);
      assertEquals(0, s.timestamp);
      assertTrue(new Playlist(s, app()).tracks.isEmpty());
    }
  }
}
