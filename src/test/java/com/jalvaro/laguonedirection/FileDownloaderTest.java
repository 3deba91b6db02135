/*
 * Tests FileDownloader under Robolectric against a real HTTP server on the loopback address. It
 * records the local broadcasts the service sends and checks their order and extras, along with the
 * bytes written to disk. Each test gets a new server and a new receiver, registered after reset(),
 * and the server is stopped afterwards. Slow downloads use two latches so that a test can send
 * cancels while the request is held open. The test then releases the request and lets the worker
 * looper finish.
 */
package com.jalvaro.laguonedirection;

import static com.jalvaro.laguonedirection.AndroidHost.*;
import static com.jalvaro.laguonedirection.FileDownloader.*;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  /**
   * Prefix for extras read by their raw name, such as STATUS in names().
   */
  static final String X = "com.jalvaro.laguonedirection.extra.";
  /**
   * 3 << 20 is 3,145,728 bytes, large enough that a progress broadcast can report at least 2 << 20
   * bytes, as downloadsToFileReportingProgress checks.
   */
  final byte[] body = new byte[3 << 20];
  Web web;
  List<Intent> got;
  String song, slow, dir;

  /** The loopback HTTP server; AudioCacheServiceTest uses it too. */
  static final class Web {
    /**
     * asked opens when a /slow.mp3 request arrives, so live() knows the download is under way. go
     * holds that response back until finish() or stop() releases it, capped at 10 s so a handler
     * never waits forever.
     */
    final CountDownLatch asked = new CountDownLatch(1), go = new CountDownLatch(1);
    final HttpServer server;
    final byte[] body;
    /**
     * Volatile because handler threads on the server's executor write it while the test thread
     * reads it.
     */
    volatile int hits;

    Web(byte[] body) throws IOException {
      this.body = body;
      // Port 0 lets the system choose a free port, which url() reads back from the bound address.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      // A cached pool gives each exchange its own thread, so a /slow.mp3 handler blocked on go
      // does not hold up other requests.
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/song.mp3", x -> reply(x, 200, "audio/mpeg"));
      server.createContext("/gone.mp3", x -> reply(x, 404, "audio/mpeg"));
      server.createContext("/page.mp3", x -> reply(x, 200, "text/html; charset=utf-8"));
      // The interrupt is swallowed so that stop()'s shutdownNow still lets a held handler reply
      // and close.
      server.createContext("/slow.mp3", x -> {
        asked.countDown();
        try { go.await(10, SECONDS); } catch (InterruptedException e) { }
        reply(x, 200, "audio/mpeg");
      });
      server.start();
    }

    /**
     * Every status, 404 included, sends the full body with its length, and hits counts requests on
     * all paths alike.
     */
    void reply(HttpExchange x, int status, String type) throws IOException {
      hits++;
      x.getResponseHeaders().set("Content-Type", type);
      x.sendResponseHeaders(status, body.length);
      x.getResponseBody().write(body);
      x.close();
    }

    String url(String path) {
      return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    void stop() {
      // go is released before stopping so a held /slow.mp3 handler can return; stop(0) waits no
      // grace period.
      go.countDown();
      server.stop(0);
      ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** Starts a download of /slow.mp3 on a service kept up for cancels. */
    ServiceController<FileDownloader> live(Intent download) throws InterruptedException {
      // The first start uses startId 1; cancel() later uses 2 on this same instance, so cancels
      // reach the service while its worker is busy.
      var c = Robolectric.buildService(FileDownloader.class).create();
      c.withIntent(download).startCommand(0, 1);
      // Waits up to 10 s until the server has seen the request, so any cancel sent afterwards
      // lands mid-download.
      assertTrue(asked.await(10, SECONDS));
      return c;
    }

    /** Lets /slow.mp3 answer; a service that stopped itself is destroyed, as on Android. */
    void finish(ServiceController<FileDownloader> c) throws InterruptedException {
      // The service's worker looper, read by its private field name.
      Looper worker = getField(c.get(), "mServiceLooper");
      boolean stopped = shadowOf(c.get()).isStoppedBySelf();
      // A service that stopped itself is destroyed before the response is released. Its worker
      // then finishes the current download, quits, and join waits up to 10 s for its thread.
      // Otherwise the worker is idled so that queued work runs, and the service is then destroyed.
      if (stopped) c.destroy();
      go.countDown();
      if (stopped) worker.getThread().join(10000);
      else { shadowOf(worker).idle(); c.destroy(); }
      // Broadcasts posted from the worker reach the recorder only once the main looper runs.
      idleMain();
    }
  }

  /**
   * Sends ACTION_CANCEL with the given URI and timestamp as a second start command, then idles the
   * main looper so that any CANCELLED broadcast is recorded.
   */
  static void cancel(ServiceController<FileDownloader> c, String uri, long timestamp) {
    c.withIntent(new Intent(app(), FileDownloader.class).setAction(ACTION_CANCEL)
        .putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TIMESTAMP, timestamp)).startCommand(0, 2);
    idleMain();
  }

  /** Records component's local broadcasts of these names. */
  static List<Intent> record(String component, String... names) {
    List<Intent> got = new ArrayList<>();
    IntentFilter f = new IntentFilter();
    // Full action names are the package prefix, the component, ".broadcast." and the name; for
    // example, PROGRESS from FileDownloader.
    for (String n : names) f.addAction("com.jalvaro.laguonedirection." + component + ".broadcast." + n);
    // A filter rejects intents that carry categories it lacks, so adding DEFAULT lets broadcasts
    // with that category match.
    f.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) { got.add(i); }
    }, f);
    return got;
  }

  /** The action names, a STATUS_CHANGE as "=" and its status. */
  static List<String> names(List<Intent> got) {
    // For example, an action ending in ".PROGRESS" maps to "PROGRESS", and a STATUS_CHANGE whose
    // STATUS extra is S maps to "=S".
    return got.stream().map(i -> i.getAction().endsWith("STATUS_CHANGE") ? "=" + i.getStringExtra(X + "STATUS")
        : i.getAction().substring(i.getAction().lastIndexOf('.') + 1)).toList();
  }

  @Before public void setUp() throws Exception {
    reset();
    // The fixed seed makes the body the same on every run. Web serves this same array, so served
    // and expected bytes match exactly.
    new Random(7).nextBytes(body);
    web = new Web(body);
    song = web.url("/song.mp3");
    slow = web.url("/slow.mp3");
    dir = app().getCacheDir().getPath();
    got = record("FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
  }

  @After public void tearDown() { web.stop(); }

  /**
   * Builds a download intent with no action; the target may be a file path or a folder.
   */
  Intent dl(String from, String to) {
    return new Intent(app(), FileDownloader.class).putExtra(EXTRA_FROM_URI, from).putExtra(EXTRA_TO_PATH, to);
  }

  @Test public void downloadsToFileReportingProgress() throws Exception {
    File to = new File(dir, "x.mp3");
    start(dl(song, to.getPath()));
    idleMain();
    assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), names(got));
    // Index 1 is PROGRESS, whose total equals the body length because the server sends that as the
    // content length.
    assertEquals(body.length, got.get(1).getLongExtra(EXTRA_TOTAL_BYTES, 0));
    assertTrue(got.get(1).getLongExtra(EXTRA_PROGRESS_BYTES, 0) >= 2 << 20);
    assertArrayEquals(body, Files.readAllBytes(to.toPath()));
  }

  @Test public void folderTargetGetsNameFromUrl() throws Exception {
    start(dl(song, dir));
    idleMain();
    File to = new File(dir, "song.mp3");
    // Index 2 is DOWNLOADED. Its target path is the folder joined with the URL's last segment,
    // here song.mp3.
    assertEquals(to.getPath(), got.get(2).getStringExtra(EXTRA_TO_PATH));
    assertArrayEquals(body, Files.readAllBytes(to.toPath()));
  }

  @Test public void overwriteFalseKeepsExistingFile() throws Exception {
    File to = new File(dir, "x.mp3");
    Files.write(to.toPath(), "old".getBytes());
    // When the file exists and overwrite is false, only DOWNLOADED is broadcast, no request is
    // made and the old bytes stay. The second start without the extra replaces them, so
    // overwriting is the default.
    start(dl(song, to.getPath()).putExtra(EXTRA_OVERWRITE, false));
    idleMain();
    assertEquals(asList("DOWNLOADED"), names(got));
    assertEquals("old", new String(Files.readAllBytes(to.toPath())));
    assertEquals(0, web.hits);
    start(dl(song, to.getPath()));
    assertArrayEquals(body, Files.readAllBytes(to.toPath()));
  }

  @Test public void olderOrOtherCancelLeavesDownloadRunning() throws Exception {
    // The download is stamped 200. A cancel for the same URI at 100, for another URI at 300, or
    // with an empty URI and 0 each leave it running.
    var c = web.live(dl(slow, dir).putExtra(EXTRA_TIMESTAMP, 200L));
    cancel(c, slow, 100);
    cancel(c, song, 300);
    cancel(c, "", 0);
    assertEquals(asList("DOWNLOADING"), names(got));
    web.finish(c);
    assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), names(got));
  }

  @Test public void cancelOfUriStopsDownload() throws Exception {
    var c = web.live(dl(slow, dir).putExtra(EXTRA_TIMESTAMP, 200L));
    // The same URI and the same timestamp of 200 stop the download, and CANCELLED carries that
    // URI.
    cancel(c, slow, 200);
    assertEquals(asList("DOWNLOADING", "CANCELLED"), names(got));
    assertEquals(slow, got.get(1).getStringExtra(EXTRA_FROM_URI));
    web.finish(c);
    assertFalse(names(got).contains("DOWNLOADED"));
  }

  @Test public void cancelWithoutExtrasStopsAnyDownload() throws Exception {
    var c = web.live(dl(slow, dir));
    // A cancel with no extras at all stops the download, unlike the empty URI and zero timestamp
    // tried in olderOrOtherCancelLeavesDownloadRunning.
    c.withIntent(new Intent(ACTION_CANCEL, null, app(), FileDownloader.class)).startCommand(0, 2);
    idleMain();
    assertEquals(asList("DOWNLOADING", "CANCELLED"), names(got));
    web.finish(c);
  }

  @Test public void missingParametersAreAnError() {
    // Missing target, missing source, and both missing each give one ERROR, and the server is
    // never contacted.
    start(dl(song, null));
    start(dl(null, dir));
    start(new Intent(app(), FileDownloader.class));
    idleMain();
    assertEquals(asList("ERROR", "ERROR", "ERROR"), names(got));
    assertEquals(app().getString(R.string.error_invalid_parameters), got.get(1).getStringExtra(EXTRA_ERROR_MESSAGE));
    assertEquals(0, web.hits);
  }
}
