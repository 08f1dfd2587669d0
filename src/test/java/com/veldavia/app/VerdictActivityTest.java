/*
 * Opens VerdictActivity with share intents and checks the verdicts, errors, stored tallies,
 * vibration and result sharing. Most tests start stubs/server.py on a free port and point
 * ApiClient at it; others use a refused port or a JDK HttpServer that always answers 500. start()
 * turns the intent into an explicit one for VerdictActivity and runs it to resume; open() then
 * waits until result_group shows, which happens for verdicts and errors alike. Files are offered
 * through the app's FileProvider from the cache folder, whose cached roots setUp clears so they
 * match this test's data folder.
 */
package com.veldavia.app;

import static com.veldavia.app.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;
import com.veldavia.app.api.ApiClient;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerdictActivityTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private ActivityController<VerdictActivity> controller;
  private VerdictActivity a;

  @Before public void setUp() throws Exception {
    // Without the reset, getUriForFile could map files against the cache folder of an earlier
    // test's data directory.
    TestSupport.resetFileProvider();
  }

  @After public void tearDown() {
    // Leaves no started activity behind for the next test.
    if (controller != null) controller.pause().stop().destroy();
  }

  private static Intent text(String text) {
    // A plain-text share as another app sends it.
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  /** A file in the cache, shared through the app's FileProvider. */
  private Uri shared(String name, byte[] data) throws Exception {
    File f = new File(app.getCacheDir(), name);
    Files.write(f.toPath(), data);
    // The content URI uses the app's provider authority, so the activity reads the file back
    // through the content resolver.
    return FileProvider.getUriForFile(app, "com.veldavia.app.fileprovider", f);
  }

  private Uri sample(String name) throws Exception {
    // Copies a sample from stubs/samples into the cache under the same name.
    return shared(name, Files.readAllBytes(Paths.get("stubs/samples", name)));
  }

  private static Intent media(Uri uri, String type) {
    return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri);
  }

  private void start(Intent intent) {
    tearDown();
    // setClass makes the implicit share intent explicit; setup() runs create through resume, which
    // starts the check.
    controller = Robolectric.buildActivity(VerdictActivity.class, intent.setClass(app, VerdictActivity.class)).setup();
    a = controller.get();
  }

  private void open(Intent intent) throws Exception {
    start(intent);
    // Steps of 500 ms virtual time, up to 400 of them, let slow server replies and timeouts
    // complete within the wait.
    awaitResult(500);
  }

  private void awaitResult(long stepMs) throws Exception {
    await(() -> a.findViewById(R.id.result_group).getVisibility() == View.VISIBLE, stepMs);
  }

  private String shown(int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private int background() {
    // The root's background is a plain color that changes with the verdict.
    return ((ColorDrawable) a.findViewById(R.id.root).getBackground()).getColor();
  }

  private void assertError(int message) {
    // Each error string holds a Bengali line, then a newline, then an English line; index 0 goes
    // to explanation_bn and index 1 to explanation_en.
    String[] lines = app.getString(message).split("\n");
    assertEquals(lines[1], shown(R.id.explanation_en));
    assertEquals(lines[0], shown(R.id.explanation_bn));
    // An error offers retry and hides sharing.
    assertEquals(View.VISIBLE, a.findViewById(R.id.btn_retry).getVisibility());
    assertEquals(View.GONE, a.findViewById(R.id.btn_share).getVisibility());
  }

  @Test public void falseClaimShowsRedVerdictRecordsItAndVibrates() throws Exception {
    // The options after the script path go straight to server.py.
    try (TestSupport.Stub stub = new TestSupport.Stub("--delay-ms", "300")) {
      ApiClient.setBaseUrl(app, stub.url);
      open(text("Drinking hot water with salt cures COVID-19"));
      assertEquals("This claim is false", shown(R.id.verdict_title_en));
      assertEquals("100% confidence", shown(R.id.confidence_label));
      assertEquals(app.getString(R.string.certainty_high), shown(R.id.certainty_word));
      assertEquals(app.getString(R.string.advice_red), shown(R.id.advice));
      // The detail text quotes the claim that was checked.
      assertTrue(shown(R.id.detail).contains("Drinking hot water with salt cures COVID-19"));
      assertEquals(ContextCompat.getColor(app, R.color.verdict_red), background());
      // The false verdict adds one to the fakes-caught count.
      assertEquals(1, UiPrefs.fakesCaught(app));
      Vibrator vibrator = app.getSystemService(VibratorManager.class).getDefaultVibrator();
      // A Vibrator pattern alternates off and on times: no delay, 350 ms buzz, 180 ms pause, 350
      // ms buzz.
      assertArrayEquals(new long[] {0, 350, 180, 350}, shadowOf(vibrator).getPattern());

      a.findViewById(R.id.btn_share).performClick();
      Intent chooser = shadowOf(a).getNextStartedActivity();
      // The share button starts a chooser, so the text sits in the intent wrapped under
      // EXTRA_INTENT.
      String body = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
      // The body joins the Bengali and English titles with " · " and ends with the share footer.
      assertTrue(body.contains("দাবিটি ভুয়া · This claim is false"));
      assertTrue(body.endsWith(app.getString(R.string.share_result_footer)));
      // Excluding VerdictActivity keeps the chooser from offering to send the result back into
      // this same screen.
      assertEquals(new ComponentName(app, VerdictActivity.class),
          chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS)[0]);
      a.findViewById(R.id.btn_done).performClick();
      // Done finishes the screen.
      assertTrue(a.isFinishing());
    }
  }

  @Test public void trueClaimIsGreenAndUnknownTextIsInconclusive() throws Exception {
    try (TestSupport.Stub stub = new TestSupport.Stub("--delay-ms", "300")) {
      ApiClient.setBaseUrl(app, stub.url);
      open(text("Padma Bridge opened to traffic in June 2022"));
      assertEquals(ContextCompat.getColor(app, R.color.verdict_green), background());
      assertEquals(app.getString(R.string.advice_green), shown(R.id.advice));
      open(text("The moon is made of cheese"));
      // Text the server cannot rate gets the neutral color, the unsure advice and no detail.
      assertEquals(ContextCompat.getColor(app, R.color.verdict_neutral), background());
      assertEquals(app.getString(R.string.advice_unsure), shown(R.id.advice));
      assertEquals(View.GONE, a.findViewById(R.id.detail).getVisibility());
      // Together the green and the inconclusive result leave checksDone at 1.
      assertEquals(1, UiPrefs.checksDone(app));
    }
  }

  @Test public void photosAndVideosAreUploadedAndTheCopyDeleted() throws Exception {
    try (TestSupport.Stub stub = new TestSupport.Stub("--delay-ms", "300")) {
      ApiClient.setBaseUrl(app, stub.url);
      open(media(sample("edited_photo.png"), "image/png"));
      assertEquals("This photo is edited", shown(R.id.verdict_title_en));
      // Photo confidence is shown as a whole percentage.
      assertEquals("93% confidence", shown(R.id.confidence_label));
      ArrayList<Uri> two = new ArrayList<>(Arrays.asList(sample("original_video.mp4"), sample("edited_photo.png")));
      // Two items are shared at once; only the first, the video, is checked and a toast says so.
      open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putExtra(Intent.EXTRA_STREAM, two));
      assertEquals(app.getString(R.string.toast_first_item_only), ShadowToast.getTextOfLatestToast());
      assertEquals("This video is original", shown(R.id.verdict_title_en));
      // The newest entry in the recent-checks list is of kind video.
      assertEquals("video", UiPrefs.recentChecks(app).get(0).kind);
      // No file starting with shared_ is left in the cache after the uploads.
      assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("shared_")).length);
    }
  }

  @Test public void localProblemsShowTheirErrorAndRetryStartsAgain() throws Exception {
    try (TestSupport.Stub stub = new TestSupport.Stub("--delay-ms", "300")) {
      ApiClient.setBaseUrl(app, stub.url);
      // A send intent with no text and no stream counts as nothing shared.
      open(new Intent(Intent.ACTION_SEND));
      assertError(R.string.error_nothing_shared);
      // A PDF is refused as unsupported.
      open(media(shared("paper.pdf", new byte[] {'%', 'P', 'D', 'F'}), "application/pdf"));
      assertError(R.string.error_unsupported);
      File big = new File(app.getCacheDir(), "big.mp4");
      try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
        // One byte over 50 MiB; setLength gives the file that size without the test writing its
        // contents.
        f.setLength(50L * 1024 * 1024 + 1);
      }
      open(media(FileProvider.getUriForFile(app, "com.veldavia.app.fileprovider", big), "video/mp4"));
      assertError(R.string.error_too_large);
      // The refused items leave no shared_ copy in the cache either.
      assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("shared_")).length);
      Uri missing = Uri.parse("content://com.veldavia.app.fileprovider/cache/gone.png");
      open(media(missing, "image/png"));
      // A provider URI for a file that does not exist gives the cannot-read error.
      assertError(R.string.error_cannot_read);

      // Creating the missing file and then tapping retry shows that retry re-reads the same URI
      // and runs the whole check again.
      shared("gone.png", Files.readAllBytes(Paths.get("stubs/samples/edited_photo.png")));
      a.findViewById(R.id.btn_retry).performClick();
      awaitResult(500);
      assertEquals("This photo is edited", shown(R.id.verdict_title_en));
    }
  }

  @Test public void serverErrorsShowTheirMessage() throws Exception {
    // A refused port shows up as no internet.
    ApiClient.setBaseUrl(app, "http://127.0.0.1:" + TestSupport.freePort() + "/");
    open(text("anything"));
    assertError(R.string.error_no_internet);
    try (TestSupport.Stub stub = new TestSupport.Stub("--max-bytes", "100")) {
      ApiClient.setBaseUrl(app, stub.url);
      // A server limited to 100 bytes refuses the sample photo, shown as the too-large error.
      open(media(sample("edited_photo.png"), "image/png"));
      assertError(R.string.error_too_large);
    }
    try (TestSupport.Stub stub = new TestSupport.Stub("--job-ttl-ms", "0")) {
      ApiClient.setBaseUrl(app, stub.url);
      // Bytes that are not an image, sent as PNG, come back as unsupported.
      open(media(shared("text.png", "not a picture".getBytes()), "image/png"));
      assertError(R.string.error_unsupported);
      open(text("anything"));
      // With the stub told to keep jobs for 0 ms, a text check ends in the expired error.
      assertError(R.string.error_expired);
    }
    HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    broken.createContext("/", exchange -> {
      // A length of -1 sends status 500 with no body.
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    broken.start();
    try {
      ApiClient.setBaseUrl(app, "http://127.0.0.1:" + broken.getAddress().getPort() + "/");
      open(text("anything"));
      assertError(R.string.error_server);
    } finally {
      // Runs even when an assertion fails, so the port is released.
      broken.stop(0);
    }
  }

  @Test public void noResultWithin25SecondsTimesOut() throws Exception {
    // The stub's reply is delayed far beyond the screen's limit.
    try (TestSupport.Stub stub = new TestSupport.Stub("--delay-ms", "600000")) {
      ApiClient.setBaseUrl(app, stub.url);
      long startedAt = android.os.SystemClock.elapsedRealtime();
      start(text("slow"));
      String[] tips = app.getResources().getStringArray(R.array.loading_tips);
      assertEquals(tips[0], shown(R.id.loading_tip));
      // After 2.2 s of virtual time the loading tip has moved on from the first entry to the
      // second.
      shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2200));
      assertEquals(tips[1], shown(R.id.loading_tip));
      awaitResult(500);
      assertError(R.string.error_timeout);
      long waited = android.os.SystemClock.elapsedRealtime() - startedAt;
      // elapsedRealtime follows Robolectric's virtual clock, so this measures the idled time: the
      // timeout must land between 25 and 30 seconds.
      assertTrue("waited " + waited, waited > 25_000 && waited < 30_000);
    }
  }
}
