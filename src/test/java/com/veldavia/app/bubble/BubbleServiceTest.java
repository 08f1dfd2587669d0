/*
 * Starts BubbleService with a result code and data intent standing for granted screen-capture
 * consent, then checks its foreground notification, overlay windows, the running flag MainActivity
 * shows, tap-to-capture and drag-to-close. start() creates the service and delivers one start
 * command; windows() lists the views Robolectric's window manager holds for that service, which is
 * how the bubble and the close target are found. Touches go straight to the bubble view as raw
 * down, move, up or cancel events, with no looper run between them.
 */
package com.veldavia.app.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.veldavia.app.MainActivity;
import com.veldavia.app.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BubbleServiceTest {

  private final Context app = RuntimeEnvironment.getApplication();

  private ServiceController<BubbleService> start() {
    Intent consent = new Intent(app, BubbleService.class)
        .putExtra("result_code", Activity.RESULT_OK).putExtra("result_data", new Intent());
    // Flags 0 and start id 1; later commands in a test use a higher id.
    return Robolectric.buildService(BubbleService.class, consent).create().startCommand(0, 1);
  }

  private static List<View> windows(BubbleService service) {
    // The shadow of the service's window manager records every view added to it and not yet
    // removed.
    ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(WindowManager.class));
    return wm.getViews();
  }

  private static void touch(View v, int action, float x, float y) {
    // Down time and event time are both 0; only the action and position matter to these tests.
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  @Test public void bubbleRunsUntilStoppedAndTheMainScreenShowsIt() {
    ServiceController<BubbleService> service = start();
    // A static flag, read by MainActivity to show the bubble status.
    assertTrue(BubbleService.isRunning());
    Notification n = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(app.getString(R.string.bubble_notification_title), n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(app.getString(R.string.bubble_channel),
        app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()).getName());
    assertEquals(app.getString(R.string.bubble_stop), n.actions[0].title.toString());
    // The notification's stop action carries a pending intent whose saved intent has ACTION_STOP.
    assertEquals(BubbleService.ACTION_STOP,
        shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
    // While running, the bubble is the only overlay.
    assertEquals(1, windows(service.get()).size());
    View bubble = windows(service.get()).get(0);

    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(app.getString(R.string.bubble_status_on),
        ((TextView) main.get().findViewById(R.id.bubble_status)).getText().toString());

    // Delivering ACTION_STOP as a second command makes the service stop itself; destroying it then
    // clears the flag and removes the bubble.
    service.withIntent(new Intent(BubbleService.ACTION_STOP)).startCommand(0, 2);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    assertFalse(BubbleService.isRunning());
    assertFalse(windows(service.get()).contains(bubble));
    // Resuming again makes the main screen re-read the flag and show the off status.
    main.pause().resume();
    assertEquals(app.getString(R.string.bubble_status_off),
        ((TextView) main.get().findViewById(R.id.bubble_status)).getText().toString());
    main.pause().stop().destroy();
  }

  @Test public void tapCapturesAndDraggingToTheBottomCloses() {
    ServiceController<BubbleService> service = start();
    View bubble = windows(service.get()).get(0);
    touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
    touch(bubble, MotionEvent.ACTION_UP, 10, 10);
    // Down and up at the same point count as a tap; idling a second lets the capture attempt run
    // and report failure.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    // Robolectric hands out no media projection, so there is no frame to capture.
    assertEquals(app.getString(R.string.toast_capture_failed), ShadowToast.getTextOfLatestToast());

    // Five pixels above the bottom edge of the display.
    int bottom = app.getResources().getDisplayMetrics().heightPixels - 5;
    touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
    touch(bubble, MotionEvent.ACTION_MOVE, 10, bottom);
    touch(bubble, MotionEvent.ACTION_CANCEL, 10, bottom); // a cancelled drag hides the close target
    // After the cancelled drag only the bubble remains and the service keeps running.
    assertEquals(1, windows(service.get()).size());
    assertFalse(shadowOf(service.get()).isStoppedBySelf());
    touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
    touch(bubble, MotionEvent.ACTION_MOVE, 10, bottom);
    // Dragging near the bottom adds a second overlay, the close hint.
    assertEquals(2, windows(service.get()).size());
    assertEquals(app.getString(R.string.bubble_close_hint),
        ((TextView) windows(service.get()).get(1)).getText().toString());
    // Releasing over the close target shows the closed toast and stops the service.
    touch(bubble, MotionEvent.ACTION_UP, 10, bottom);
    assertEquals(app.getString(R.string.toast_bubble_closed), ShadowToast.getTextOfLatestToast());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
  }
}
