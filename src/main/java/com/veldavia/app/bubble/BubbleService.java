/*
 * Keeps a floating screen-capture bubble alive over other apps. onStartCommand goes to the
 * foreground first, then builds the projection from the "result_code" and "result_data" extras,
 * then adds the bubble, and both setup steps are guarded so a repeated start command does nothing
 * new. The bubble's touch listener tells a tap from a drag: a tap runs capture, which reads the
 * newest mirrored frame, writes it as a PNG in the cache and sends it to VerdictActivity, while a
 * drag shows the close strip and a drop inside that strip stops the service. The main-thread
 * handler, the overlay views and the projection objects are state shared by these paths, and
 * onDestroy releases all of them.
 */
package com.veldavia.app.bubble;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.veldavia.app.R;
import com.veldavia.app.VerdictActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The live-screen bubble: a foreground media-projection service that floats a bubble over other
 * apps. A tap captures the screen once and hands the PNG to {@link VerdictActivity} as a shared
 * image; dragging the bubble onto the close target at the bottom ends the service.
 */
public class BubbleService extends Service {

  /**
   * Sent by the notification's stop action; onStartCommand checks for it before anything else.
   */
  public static final String ACTION_STOP = "com.veldavia.app.bubble.STOP";
  private static final String CHANNEL_ID = "bubble";
  private static final int NOTIFICATION_ID = 1;
  /** Delay between hiding the bubble and reading the frame, so the bubble is not in the shot. */
  private static final long CAPTURE_DELAY_MS = 150;

  /**
   * Volatile so that a read from another thread sees the latest value written by onCreate or
   * onDestroy.
   */
  private static volatile boolean running;

  /**
   * Runs the projection callbacks, the virtual display callbacks and the delayed capture on the
   * main thread; onDestroy clears it so a pending capture cannot run after teardown.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private WindowManager windowManager;
  /**
   * Null while no bubble is on screen; onStartCommand only adds one when this is null.
   */
  private View bubble;
  /**
   * Non-null only while a drag is in progress and the strip is on screen.
   */
  private TextView closeTarget;
  private WindowManager.LayoutParams bubbleParams;
  /**
   * startProjection fills these three together; they stay null without consent, and capture treats
   * a null reader as a failure.
   */
  private MediaProjection projection;
  private VirtualDisplay display;
  private ImageReader reader;

  /** True from the service's start until it is destroyed. */
  public static boolean isRunning() {
    return running;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    running = true;
    windowManager = getSystemService(WindowManager.class);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A stop request ends the service here without going to the foreground or touching the
    // projection.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Foreground first: the projection may only be taken by a running media-projection service.
    ServiceCompat.startForeground(this, NOTIFICATION_ID, buildNotification(),
        Build.VERSION.SDK_INT >= 29 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION : 0);
    // The consent result arrives as extras on the start intent, so a start command without them
    // still shows the bubble, and capture will then report a failure.
    Intent consent = intent != null ? intent.getParcelableExtra("result_data") : null;
    // The null check on projection stops a second start command from opening a second virtual
    // display.
    if (projection == null && consent != null) startProjection(intent.getIntExtra("result_code", 0), consent);
    if (bubble == null) showBubble();
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    running = false;
    // Drops any capture still waiting out its delay, so it cannot use the reader after the reader
    // is closed below.
    handler.removeCallbacksAndMessages(null);
    // The service can be destroyed during a drag, so the strip is removed here as well.
    hideCloseTarget();
    if (bubble != null) windowManager.removeView(bubble);
    bubble = null;
    // The display writes into the reader's surface, so the display is released before the reader
    // is closed and the projection is stopped.
    if (display != null) display.release();
    if (reader != null) reader.close();
    if (projection != null) projection.stop();
    projection = null;
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }

  private android.app.Notification buildNotification() {
    // Notification channels exist only from API 26. On those versions the channel is registered
    // before the builder below refers to CHANNEL_ID.
    if (Build.VERSION.SDK_INT >= 26) {
      getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
          CHANNEL_ID, getString(R.string.bubble_channel), NotificationManager.IMPORTANCE_LOW));
    }
    // Sends ACTION_STOP back to this service, and onStartCommand turns that into stopSelf.
    PendingIntent stop = PendingIntent.getService(this, 0,
        new Intent(this, BubbleService.class).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_bubble)
        .setContentTitle(getString(R.string.bubble_notification_title))
        .setContentText(getString(R.string.bubble_notification_text))
        .setOngoing(true)
        .addAction(0, getString(R.string.bubble_stop), stop)
        .build();
  }

  /** One virtual display mirrors the screen into an image reader for the service's lifetime. */
  private void startProjection(int resultCode, Intent consent) {
    projection = getSystemService(MediaProjectionManager.class).getMediaProjection(resultCode, consent);
    // No projection means no reader either, so a later tap reaches the failure toast in capture.
    if (projection == null) return;
    // If the system or the user ends the projection, the service stops too, because it cannot
    // capture any more.
    projection.registerCallback(new MediaProjection.Callback() {
      @Override public void onStop() {
        stopSelf();
      }
    }, handler);
    DisplayMetrics m = getResources().getDisplayMetrics();
    // The reader keeps two buffers, so acquireLatestImage can drop an older frame and return the
    // newest. The size comes from the display metrics read at this point.
    reader = ImageReader.newInstance(m.widthPixels, m.heightPixels, PixelFormat.RGBA_8888, 2);
    display = projection.createVirtualDisplay("veldavia-capture", m.widthPixels, m.heightPixels,
        m.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null,
        handler);
  }

  private static int overlayType() {
    // From API 26 an overlay window must use TYPE_APPLICATION_OVERLAY; older versions use
    // TYPE_PHONE.
    return Build.VERSION.SDK_INT >= 26
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;
  }

  private int dp(int value) {
    // Converts dp to pixels with rounding. At density 2.75, dp(56) is 154 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  @SuppressLint("ClickableViewAccessibility")
  private void showBubble() {
    ImageView view = new ImageView(this);
    view.setImageResource(R.drawable.bubble_bg);
    view.setContentDescription(getString(R.string.bubble_notification_text));
    // FLAG_NOT_FOCUSABLE lets key input keep going to the app underneath. The TOP|START gravity
    // makes x and y offsets from the top-left corner, so a drag delta can be added to them
    // directly.
    bubbleParams = new WindowManager.LayoutParams(dp(56), dp(56), overlayType(),
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    bubbleParams.gravity = Gravity.TOP | Gravity.START;
    bubbleParams.y = dp(160);
    // Any movement that stays within this many pixels of the touch-down point counts as a tap, not
    // a drag.
    int slop = ViewConfiguration.get(this).getScaledTouchSlop();
    view.setOnTouchListener(new View.OnTouchListener() {
      private float downX, downY;
      private int startX, startY;
      private boolean dragging;

      @Override public boolean onTouch(View v, MotionEvent e) {
        switch (e.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            // Raw screen coordinates are used because the bubble moves during the drag, which
            // would shift any coordinates measured inside the view.
            downX = e.getRawX();
            downY = e.getRawY();
            startX = bubbleParams.x;
            startY = bubbleParams.y;
            dragging = false;
            // Returning true claims the gesture, so the MOVE and UP events that follow come to
            // this listener.
            return true;
          case MotionEvent.ACTION_MOVE:
            float dx = e.getRawX() - downX, dy = e.getRawY() - downY;
            // With a slop of 24 px, a move of (10, 10) is about 14 px and is still a tap, while
            // (20, 20) is about 28 px and starts a drag. Once dragging starts it lasts until the
            // next DOWN.
            if (!dragging && Math.hypot(dx, dy) > slop) {
              dragging = true;
              showCloseTarget();
            }
            if (dragging) {
              bubbleParams.x = startX + Math.round(dx);
              bubbleParams.y = startY + Math.round(dy);
              windowManager.updateViewLayout(bubble, bubbleParams);
            }
            return true;
          case MotionEvent.ACTION_UP:
            // The strip is removed on every release, whether the gesture ended as a tap, a drag
            // elsewhere, or a drop on the strip.
            hideCloseTarget();
            if (!dragging) {
              capture();
            } else if (overCloseTarget(e.getRawY())) {
              Toast.makeText(BubbleService.this, R.string.toast_bubble_closed, Toast.LENGTH_SHORT).show();
              stopSelf();
            }
            return true;
          case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture never captures and never closes the service.
            hideCloseTarget();
            return true;
          default:
            return false;
        }
      }
    });
    // The field is set before addView, because the drag code passes this field to
    // updateViewLayout.
    bubble = view;
    windowManager.addView(bubble, bubbleParams);
  }

  /** The close target is a strip along the bottom of the screen. */
  private int closeZoneHeight() {
    // Used both as the strip's height and in the hit test, so the area shown and the area tested
    // are the same.
    return dp(120);
  }

  private boolean overCloseTarget(float rawY) {
    // With heightPixels 2000 and density 2, the zone is 240 px, so a release at a raw Y of 1760 or
    // more counts as a drop on the strip.
    return rawY >= getResources().getDisplayMetrics().heightPixels - closeZoneHeight();
  }

  private void showCloseTarget() {
    // The strip is added at most once per drag, even though MOVE events keep arriving.
    if (closeTarget != null) return;
    closeTarget = new TextView(this);
    closeTarget.setText(R.string.bubble_close_hint);
    closeTarget.setGravity(Gravity.CENTER);
    closeTarget.setTextColor(ContextCompat.getColor(this, R.color.on_accent));
    closeTarget.setBackgroundColor(ContextCompat.getColor(this, R.color.status_bad));
    // FLAG_NOT_TOUCHABLE means the strip never takes touches itself; the release position alone
    // decides whether the drop hit it.
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT, closeZoneHeight(), overlayType(),
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
        PixelFormat.TRANSLUCENT);
    lp.gravity = Gravity.BOTTOM;
    windowManager.addView(closeTarget, lp);
  }

  private void hideCloseTarget() {
    // Safe to call again and again: UP, CANCEL and onDestroy all call it, whether or not the strip
    // is showing.
    if (closeTarget != null) windowManager.removeView(closeTarget);
    closeTarget = null;
  }

  /** Hides the bubble, takes the latest mirrored frame and opens it for checking. */
  private void capture() {
    if (reader == null) {
      // Without a reader, because there was no consent or the projection failed, the tap only
      // shows the failure toast.
      Toast.makeText(this, R.string.toast_capture_failed, Toast.LENGTH_SHORT).show();
      return;
    }
    // The bubble is hidden first, and the frame is read only after CAPTURE_DELAY_MS.
    bubble.setVisibility(View.INVISIBLE);
    handler.postDelayed(() -> {
      if (bubble != null) bubble.setVisibility(View.VISIBLE);
      // Try-with-resources closes the Image, which returns its buffer to the reader. A null
      // result, meaning no frame is available, becomes an IOException so that it takes the same
      // failure path.
      try (Image image = reader.acquireLatestImage()) {
        if (image == null) throw new IOException("no frame");
        openForCheck(savePng(image));
      } catch (IOException | RuntimeException e) {
        Toast.makeText(this, R.string.toast_capture_failed, Toast.LENGTH_SHORT).show();
      }
    }, CAPTURE_DELAY_MS);
  }

  private File savePng(Image image) throws IOException {
    // The reader was made with RGBA_8888, so there is a single plane, and its byte order fits the
    // ARGB_8888 bitmap filled below.
    Image.Plane plane = image.getPlanes()[0];
    ByteBuffer pixels = plane.getBuffer();
    int width = image.getWidth(), height = image.getHeight();
    // Rows can be padded past the image width; the padded bitmap is cropped back.
    int rowWidth = plane.getRowStride() / plane.getPixelStride();
    Bitmap padded = Bitmap.createBitmap(rowWidth, height, Bitmap.Config.ARGB_8888);
    padded.copyPixelsFromBuffer(pixels);
    Bitmap shot = Bitmap.createBitmap(padded, 0, 0, width, height);
    // The timestamp in the name gives each capture its own file in the cache directory.
    File file = new File(getCacheDir(), "screen_" + System.currentTimeMillis() + ".png");
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value of 100 has no effect on the result.
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  private void openForCheck(File png) {
    // The authority must match the app's FileProvider, and the cache directory must be one of its
    // shared paths, or this call throws. That exception is caught in capture.
    Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", png);
    // It is shaped as an ACTION_SEND share with EXTRA_STREAM, the same form SharedContent.from
    // reads, but setClass sends it straight to VerdictActivity. NEW_TASK is needed because a
    // Service is starting an activity.
    startActivity(new Intent(Intent.ACTION_SEND)
        .setClass(this, VerdictActivity.class)
        .setType("image/png")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
