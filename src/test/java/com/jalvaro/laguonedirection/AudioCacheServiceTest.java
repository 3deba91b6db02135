/*
 * Tests the audio cache service and its downloader, loader and saver services under Robolectric.
 * setUp binds a fresh service, points it at CACHE, runs what that starts, and then collects the
 * cache broadcasts into got. Tests send intents through act or call the service directly, drive
 * the started services with run or await, and assert the sequence of names, the map on disk and
 * the foreground state. web serves the bytes that downloads fetch.
 */
package com.jalvaro.laguonedirection;

import static com.jalvaro.laguonedirection.AndroidHost.*;
import static com.jalvaro.laguonedirection.CacheItem.State.*;
import static com.jalvaro.laguonedirection.FileDownloaderTest.*;
import static java.util.Arrays.asList;
import static android.app.PendingIntent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.app.PendingIntent;
import android.content.*;
import android.net.ConnectivityManager;
import java.io.File;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * CACHE is the service's own map file and OTHER a second map file; NEW is only ever queued in
   * memory and is never downloaded here.
   */
  static final String CACHE = "cache.dat", OTHER = "other.dat", NEW = "http://host/new.mp3";
  /**
   * Passed to web and compared with each downloaded or kept file.
   */
  final byte[] body = "ID3 audio".getBytes();
  /**
   * A broadcast with action test.PLAY; tests check that it is sent when autoplay is asked for.
   */
  final PendingIntent play = getBroadcast(app(), 0, new Intent("test.PLAY"), FLAG_IMMUTABLE);
  Web web;
  List<Intent> got;
  String song;
  AudioCacheService svc;

  @Before public void setUp() throws Exception {
    reset();
    web = new Web(body);
    song = web.url("/song.mp3");
    svc = bindable(AudioCacheService.class);
    svc.setCurrentFile(CACHE, true); // as the activity does once bound
    // Runs whatever setCurrentFile started before recording begins, so those broadcasts are not in
    // got.
    run();
    got = record("AudioCache", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED",
        "SAVED", "LOADED", "ERROR");
  }

  @After public void tearDown() {
    web.stop();
  }

  /**
   * Explicit intent to AudioCacheService with the full action name and the address extra, since
   * AndroidHost.start needs a component.
   */
  Intent act(String action, String uri) {
    return new Intent("com.jalvaro.laguonedirection.AudioCache.action." + action)
        .setClass(app(), AudioCacheService.class).putExtra(X + "FROM_URI", uri);
  }

  Intent last(String name) {
    // Relies on names(got) lining up with got index for index; a name never heard makes
    // lastIndexOf return -1, and the get throws.
    return got.get(names(got).lastIndexOf(name));
  }

  /**
   * Puts a real file on disk and records it as cached and persisted for song, so no download is
   * needed.
   */
  File keep(AudioCacheMap map) throws Exception {
    File f = new File(app().getFilesDir(), "kept.mp3");
    Files.write(f.toPath(), body);
    map.setPath(song, f.getPath());
    map.setPersisted(song, true);
    return f;
  }

  @Test public void downloadRunsToDownloadedThenSavesMap() throws Exception {
    start(act("DOWNLOAD", song).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
    // The service is in the foreground as soon as the download is accepted, before any service
    // runs.
    assertNotNull(shadowOf(svc).getLastForegroundNotification());
    run();
    // The whole order is checked: queued, downloading, downloaded, then the map saved.
    assertEquals(asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED", "SAVED"), names(got));
    assertTrue(svc.isCached(song));
    assertArrayEquals(body, Files.readAllBytes(Paths.get(svc.getPath(song))));
    assertEquals("test.PLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
    assertTrue(AudioCacheLoader.readMap(app(), CACHE).isCached(song));
    // After the last download the service leaves the foreground and removes its notification.
    assertTrue(shadowOf(svc).isForegroundStopped());
    assertNull(shadowOf(svc).getLastForegroundNotification());
  }

  @Test public void cachedFileIsNotFetchedAgainWhileOnDisk() throws Exception {
    File f = keep(svc.cacheMap);
    // A file already on disk is reported at once, without starting the downloader or going to the
    // foreground.
    assertTrue(svc.download(song, false, false, null));
    idleMain();
    assertEquals(asList("=READY", "ALREADY_IN_CACHE"), names(got));
    assertNull(shadowOf(svc).getLastForegroundNotification());
    // Once the file is gone the entry no longer counts, and a second call starts a download.
    f.delete();
    assertTrue(svc.download(song, false, false, null));
    assertEquals(1, shadowOf(app()).getAllStartedServices().size()); // the downloader
  }

  @Test public void httpErrorAndHtmlPageAreRefused() {
    start(act("DOWNLOAD", web.url("/gone.mp3")));
    start(act("DOWNLOAD", web.url("/page.mp3")));
    run();
    // The first ERROR comes from the 404 and the last from the HTML page; both downloads are
    // refused.
    assertTrue(got.get(names(got).indexOf("ERROR")).getStringExtra(X + "FILE").contains("404"));
    assertTrue(last("ERROR").getStringExtra(X + "FILE").contains("text/html"));
    assertEquals(ERROR, svc.getItem(web.url("/page.mp3")).state);
    assertTrue(shadowOf(svc).isForegroundStopped());
  }

  @Test public void cancelledDownloadEndsCancelled() throws Exception {
    String slow = web.url("/slow.mp3");
    assertTrue(svc.download(slow, false, false, null));
    var c = web.live(shadowOf(app()).getNextStartedService());
    // Cancels while the transfer is live.
    cancel(c, slow, 0);
    web.finish(c);
    assertEquals(CANCELLED, svc.getItem(slow).state);
    assertFalse(names(got).contains("DOWNLOADED") || svc.isCached(slow));
    assertTrue(shadowOf(svc).isForegroundStopped());
  }

  @Test public void deleteRemovesCachedFile() throws Exception {
    File f = keep(svc.cacheMap);
    start(act("DELETE", song));
    // Delete completes asynchronously, hence await rather than run.
    await(() -> names(got).contains("DELETED"));
    assertFalse(f.exists() || svc.isCached(song));
    assertEquals(asList("=READY", "DELETED"), names(got));
    // TO_PATH carries the path of the deleted file.
    assertEquals(f.getPath(), last("DELETED").getStringExtra(X + "TO_PATH"));
  }

  @Test public void saveCacheOnlyIfChangedSkipsCleanMap() throws Exception {
    Intent ifChanged = act("SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true);
    // A plain SAVE_CACHE writes even an unchanged map.
    start(act("SAVE_CACHE", null));
    run();
    assertEquals(asList("SAVED"), names(got));
    Thread.sleep(5); // the map is dirty only when changed at a later millisecond
    svc.setItemState(song, READY);
    // The change makes the first conditional save write and the second skip, so only one more
    // SAVED follows =READY.
    start(ifChanged);
    run();
    start(ifChanged);
    run();
    assertEquals(asList("SAVED", "=READY", "SAVED"), names(got));
    assertTrue(AudioCacheLoader.readMap(app(), CACHE).hasItem(song));
  }

  @Test public void loadCacheReadsSavedMapKeepingNewItems() throws Exception {
    AudioCacheMap map = new AudioCacheMap(null);
    File f = keep(map);
    AudioCacheSaver.writeMap(app(), CACHE, map);
    // An item known only in memory must survive the load.
    svc.setItemState(NEW, QUEUED);
    start(act("LOAD_CACHE", null));
    run();
    assertEquals(CACHE, last("LOADED").getStringExtra(X + "FILENAME"));
    assertEquals(f.getPath(), svc.getPath(song));
    // Loading merges the file's items into the live map instead of replacing it.
    assertTrue(svc.isCached(song) && svc.hasItem(NEW));
  }

  @Test public void mergeAndDeleteTakesOtherCacheAndDropsItsFile() throws Exception {
    AudioCacheMap map = new AudioCacheMap(null);
    keep(map);
    AudioCacheSaver.writeMap(app(), OTHER, map);
    svc.setItemState(NEW, QUEUED);
    // Starts the loader directly for OTHER, with the flag to merge and then delete that file.
    start(new Intent(app(), AudioCacheLoader.class).putExtra(X + "FILENAME", OTHER).putExtra(X + "MERGE_AND_DELETE", true));
    await(() -> !app().getFileStreamPath(OTHER).exists());
    assertEquals(OTHER, last("LOADED").getStringExtra(X + "FILENAME"));
    assertTrue(svc.isCached(song) && svc.hasItem(NEW));
    // The service keeps its own map object under CACHE, while OTHER ends with no map and is
    // reported not found.
    assertSame(svc.cacheMap, AudioCacheService.getCacheMap(CACHE));
    assertNull(AudioCacheService.getCacheMap(OTHER));
    assertTrue(AudioCacheService.isNotFound(app(), OTHER));
  }

  @Test public void downloadForOtherCacheIsRecordedThere() throws Exception {
    String to = new File(app().getCacheDir(), "o.mp3").getPath();
    // A downloader started for OTHER writes to the given path and records it in OTHER's saved map,
    // not in the service's.
    start(new Intent(app(), FileDownloader.class).putExtra(X + "FROM_URI", song).putExtra(X + "TO_PATH", to)
        .putExtra(X + "AUDIO_CACHE_FILENAME", OTHER).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
    run();
    assertEquals(asList("DOWNLOADED"), names(got));
    assertTrue(AudioCacheLoader.readMap(app(), OTHER).isCached(song));
    assertEquals(to, AudioCacheLoader.readMap(app(), OTHER).getPath(song));
    // The service's own map stays without the song.
    assertFalse(svc.hasItem(song));
    assertEquals("test.PLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
  }

  @Test public void emptyKeyOrOfflineDownloadIsRefused() {
    // Empty and null addresses are refused before any state is kept.
    assertFalse(svc.download("", false, false, null));
    assertFalse(svc.download(null, false, false, null));
    // With no active network the download is refused too, and nothing is queued, started or shown.
    shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    assertFalse(svc.download(song, false, false, null));
    assertFalse(svc.hasItem(song));
    assertTrue(shadowOf(app()).getAllStartedServices().isEmpty());
    assertNull(shadowOf(svc).getLastForegroundNotification());
  }

  @Test public void loadAskedWhileSavingWaitsForSave() {
    start(act("SAVE_CACHE", null));
    start(act("LOAD_CACHE", null));
    // The load waits: so far only the saver has been started.
    assertEquals(1, shadowOf(app()).getAllStartedServices().size()); // the saver
    run();
    // run starts the waiting loader after SAVED.
    assertEquals(asList("SAVED", "LOADED"), names(got));
  }

  @Test public void itemChangedWhileSavingIsSavedNextTime() throws Exception {
    start(act("SAVE_CACHE", null));
    // Takes the saver's intent off the queue so it is run by hand below instead of by run.
    Intent save = shadowOf(app()).getNextStartedService();
    Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save); // SAVED not yet heard
    Thread.sleep(5);
    svc.setItemState(song, READY);
    start(act("SAVE_CACHE", null)); // dropped: a save is running
    run();
    // The map stayed dirty from the change made during the first save, so this conditional save
    // writes it.
    start(act("SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true));
    run();
    assertTrue(AudioCacheLoader.readMap(app(), CACHE).hasItem(song));
  }

  @Test public void otherCacheDownloadLeavesOwnDownloadInForeground() {
    svc.setItemState(song, READY);
    // Leaves the service's own download started but not yet run, so the service stays in the
    // foreground.
    assertTrue(svc.download(web.url("/gone.mp3"), false, false, null));
    start(new Intent(app(), FileDownloader.class).putExtra(X + "FROM_URI", song)
        .putExtra(X + "TO_PATH", app().getCacheDir().getPath()).putExtra(X + "AUDIO_CACHE_FILENAME", OTHER));
    // Only the main looper is idled, so the service's own download does not run.
    idleMain();
    assertTrue(names(got).contains("DOWNLOADED"));
    // A download that finishes for another cache file does not end the foreground state while the
    // service's own download is pending.
    assertFalse(shadowOf(svc).isForegroundStopped());
  }

  @Test public void loadOfOtherFileCanBeAskedAgain() throws Exception {
    AudioCacheSaver.writeMap(app(), OTHER, new AudioCacheMap(null));
    Intent load = act("LOAD_CACHE", null).putExtra(X + "FILENAME", OTHER);
    start(load);
    run();
    start(load);
    // After the first load of OTHER finishes, the same request starts the loader again instead of
    // being ignored.
    assertNotNull(shadowOf(app()).getNextStartedService()); // the loader again
  }
}
