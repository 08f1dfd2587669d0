/*
 * Robolectric tests that drive MainActivity through its views. A new activity is set up for each
 * test, and tearDown destroys it. Every click and tab tap is followed by idling the main looper,
 * so work posted by the click has run before the assertions. The tests cover tab switching and its
 * state surviving recreation, page padding above the nav bar, the text, media and bubble flows,
 * and the home and profile stats written through UiPrefs.recordCheck, which show up after a pause
 * and resume.
 */
package com.veldavia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veldavia.app.bubble.BubbleService;
import com.veldavia.app.ui.FloatingNavBar;

import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private final ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class).setup();
  /**
   * Not final: a test that recreates the activity points this at the new instance.
   */
  private MainActivity a = controller.get();

  @Before public void setUp() throws Exception {
    TestSupport.resetFileProvider();
  }

  @After public void tearDown() {
    // Moves the activity through its remaining lifecycle so that each test ends with it destroyed.
    controller.pause().stop().destroy();
  }

  private void click(int id) {
    a.findViewById(id).performClick();
    // Runs the tasks the click posted that are due now.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void tapTab(int index) {
    ((ViewGroup) a.findViewById(R.id.nav)).getChildAt(index).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private boolean shows(int id) {
    return a.findViewById(id).getVisibility() == View.VISIBLE;
  }

  private String text(int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  private Intent nextStarted() {
    return shadowOf(a).getNextStartedActivity();
  }

  @Test public void tabsShowTheirPageScrollToTopAndSurviveRecreation() {
    assertTrue(shows(R.id.page_text));
    tapTab(3);
    assertTrue(shows(R.id.page_profile));
    assertFalse(shows(R.id.page_text) || shows(R.id.page_media) || shows(R.id.page_bubble));
    ScrollView page = a.findViewById(R.id.page_profile);
    page.scrollTo(0, 300);
    assertTrue(page.getScrollY() > 0);
    // A second tap on the selected tab makes the page scroll back to the top.
    tapTab(3);
    // Without drawing, the scroll only advances when computeScroll is called, so it is driven by
    // hand for 60 frames of 16 ms, about 960 ms.
    for (int frame = 0; frame < 60; frame++) { // frames that Robolectric does not draw
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
      page.computeScroll();
    }
    assertEquals(0, page.getScrollY());
    tapTab(2);
    // After recreation the third tab and its page are still selected.
    a = controller.recreate().get();
    assertTrue(shows(R.id.page_bubble));
    assertEquals(2, ((FloatingNavBar) a.findViewById(R.id.nav)).getSelected());
  }

  @Test public void eachPageScrolledToItsEndShowsItsLastViewAboveTheNavBar() {
    int[] pages = {R.id.page_text, R.id.page_media, R.id.page_bubble, R.id.page_profile};
    for (int i = 0; i < pages.length; i++) {
      tapTab(i);
      ScrollView page = a.findViewById(pages[i]);
      // Scrolls each page to its end and checks that the bottom of its last child is at or above
      // the top of the nav bar. The height check makes sure the child was actually laid out.
      page.scrollTo(0, 100_000); // ScrollView clamps this to its end
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      ViewGroup content = (ViewGroup) page.getChildAt(0);
      View last = content.getChildAt(content.getChildCount() - 1);
      int[] lastAt = new int[2], navAt = new int[2];
      last.getLocationInWindow(lastAt);
      a.findViewById(R.id.nav).getLocationInWindow(navAt);
      assertTrue("page " + i + ": " + lastAt[1] + "+" + last.getHeight() + " vs " + navAt[1],
          last.getHeight() > 0 && lastAt[1] + last.getHeight() <= navAt[1]);
    }
  }

  @Test public void textTabPastesClearsAndChecksTrimmedText() {
    EditText box = a.findViewById(R.id.claim_text);
    click(R.id.btn_paste);
    // With an empty clipboard, Paste only shows a toast.
    assertEquals(app.getString(R.string.toast_clipboard_empty), ShadowToast.getTextOfLatestToast());
    app.getSystemService(ClipboardManager.class)
        .setPrimaryClip(ClipData.newPlainText("", "  Rumour of the day "));
    click(R.id.btn_paste);
    // Pasted text goes into the box unchanged, surrounding spaces included; only the text sent to
    // VerdictActivity is trimmed.
    assertEquals("  Rumour of the day ", box.getText().toString());
    // Paste and Clear take turns: whichever one fits the box's state is the one shown.
    assertFalse(shows(R.id.btn_paste));
    assertTrue(shows(R.id.btn_clear));
    click(R.id.btn_check_text);
    Intent sent = nextStarted();
    assertEquals(VerdictActivity.class.getName(), sent.getComponent().getClassName());
    assertEquals("Rumour of the day", sent.getStringExtra(Intent.EXTRA_TEXT));
    click(R.id.btn_clear);
    assertEquals("", box.getText().toString());
    assertTrue(shows(R.id.btn_paste));
    click(R.id.btn_check_text);
    assertEquals(app.getString(R.string.toast_enter_text), ShadowToast.getTextOfLatestToast());
    // A blank box shows a toast and starts nothing.
    assertNull(nextStarted());
  }

  @Test public void homeGreetsByHourAndCountsChecks() {
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // Hours up to 11 get the morning greeting, 12 to 16 the afternoon one, and 17 onwards the
    // evening one.
    assertEquals(app.getString(hour < 12 ? R.string.greeting_morning
        : hour < 17 ? R.string.greeting_afternoon : R.string.greeting_evening), text(R.id.greeting));
    assertEquals(app.getString(R.string.home_stats_none), text(R.id.home_stats));
    UiPrefs.recordCheck(app, false, "text");
    // The stats line is read again on resume, so pausing and resuming shows the check just
    // recorded.
    controller.pause().resume();
    assertEquals("1 check", text(R.id.home_stats));
    UiPrefs.recordCheck(app, true, "image/png");
    UiPrefs.recordCheck(app, true, "video/mp4");
    controller.pause().resume();
    // Of the three checks, the two recorded with true are the ones shown as fakes caught.
    assertEquals("3 checks · 2 fakes caught", text(R.id.home_stats));
  }

  @Test public void tilesAndSettingsButtonNavigate() {
    click(R.id.tile_media);
    assertTrue(shows(R.id.page_media));
    tapTab(0);
    click(R.id.tile_bubble);
    assertTrue(shows(R.id.page_bubble));
    click(R.id.btn_settings);
    assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
  }

  @Test public void mediaTabPicksPhotosAndVideos() {
    tapTab(1);
    assertEquals(3, ((LinearLayout) a.findViewById(R.id.spot_list)).getChildCount());
    click(R.id.btn_pick_video);
    // Each picker asks for any type within its media family.
    assertEquals("video/*", shadowOf(a).getNextStartedActivityForResult().intent.getType());
    click(R.id.btn_pick_photo);
    Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals("image/*", picker.getType());
    Uri picked = Uri.parse("content://com.veldavia.app.fileprovider/cache/photo.jpg");
    // The picked URI is passed to VerdictActivity unchanged, and its .jpg path comes with the type
    // image/jpeg.
    shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    Intent sent = nextStarted();
    assertEquals(VerdictActivity.class.getName(), sent.getComponent().getClassName());
    assertEquals(picked, sent.getParcelableExtra(Intent.EXTRA_STREAM));
    assertEquals("image/jpeg", sent.getType());
  }

  @Test public void bubbleTabAsksForOverlayThenScreenCapture() {
    tapTab(2);
    LinearLayout steps = a.findViewById(R.id.bubble_steps);
    assertEquals(3, steps.getChildCount());
    // The steps are numbered from 1. The connector line shows under every step except the last.
    assertEquals("3", ((TextView) steps.getChildAt(2).findViewById(R.id.step_number)).getText());
    assertEquals(View.VISIBLE, steps.getChildAt(1).findViewById(R.id.step_line).getVisibility());
    assertEquals(View.INVISIBLE, steps.getChildAt(2).findViewById(R.id.step_line).getVisibility());
    assertEquals(app.getString(R.string.bubble_status_off), text(R.id.bubble_status));
    assertEquals(app.getString(R.string.toggle_off), a.findViewById(R.id.bubble_toggle).getContentDescription());

    // Without overlay permission, turning the toggle on only shows a toast and opens the system
    // overlay settings.
    ShadowSettings.setCanDrawOverlays(false);
    click(R.id.bubble_toggle);
    assertEquals(app.getString(R.string.toast_overlay_permission), ShadowToast.getTextOfLatestToast());
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextStarted().getAction());

    ShadowSettings.setCanDrawOverlays(true);
    click(R.id.bubble_toggle);
    Intent consent = shadowOf(a).getNextStartedActivityForResult().intent;
    // With permission, an OK consent result starts BubbleService with the "result_data" extra that
    // its onStartCommand reads. The status text and the toggle description then switch to on.
    shadowOf(a).receiveResult(consent, Activity.RESULT_OK, new Intent());
    Intent service = shadowOf(a).getNextStartedService();
    assertEquals(BubbleService.class.getName(), service.getComponent().getClassName());
    assertNotNull(service.getParcelableExtra("result_data"));
    assertEquals(app.getString(R.string.bubble_status_on), text(R.id.bubble_status));
    assertEquals(app.getString(R.string.toggle_on), a.findViewById(R.id.bubble_toggle).getContentDescription());
  }

  @Test public void profileShowsEmptyStateThenStatsAndRecentChecks() {
    tapTab(3);
    assertTrue(shows(R.id.profile_empty));
    assertFalse(shows(R.id.stats_group));
    click(R.id.avatar);
    assertEquals(app.getString(R.string.toast_accounts_soon), ShadowToast.getTextOfLatestToast());

    // Five real checks and one fake. The counts, the fake share of the split bar, the week summary
    // and the newest-first recent list all follow from these.
    for (int i = 0; i < 5; i++) UiPrefs.recordCheck(app, false, "text");
    UiPrefs.recordCheck(app, true, "video/mp4");
    controller.pause().resume();
    assertFalse(shows(R.id.profile_empty));
    assertEquals("6", text(R.id.stat_checks));
    assertEquals("1", text(R.id.stat_fakes));
    assertEquals("5", text(R.id.stat_real));
    ViewGroup fakes = (ViewGroup) a.findViewById(R.id.stat_fakes).getParent(); // label under its number
    assertEquals(a.getString(R.string.stat_fakes), ((TextView) fakes.getChildAt(1)).getText().toString());
    assertEquals(1f, ((LinearLayout.LayoutParams) a.findViewById(R.id.split_fake).getLayoutParams()).weight, 0);
    assertEquals("6 checks in the last 7 days", a.findViewById(R.id.week_bars).getContentDescription());
    LinearLayout recent = a.findViewById(R.id.recent_list);
    // The recent list shows five of the six checks, starting with the video fake recorded last.
    assertEquals(5, recent.getChildCount());
    assertEquals("Video · fake", ((TextView) recent.getChildAt(0).findViewById(R.id.recent_title)).getText());
    assertEquals("just now", ((TextView) recent.getChildAt(0).findViewById(R.id.recent_time)).getText());
  }

  @Test public void firstCheckButtonFocusesTheTextBox() {
    tapTab(3);
    // The empty-state button opens the text tab and puts focus in its box.
    click(R.id.btn_first_check);
    assertTrue(shows(R.id.page_text));
    assertTrue(a.findViewById(R.id.claim_text).hasFocus());
  }

  @Test public void shareAppOpensTheChooser() {
    click(R.id.btn_share_app);
    // Sharing the app opens a chooser that wraps a send intent carrying the share message.
    Intent chooser = nextStarted();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(app.getString(R.string.share_app_message), send.getStringExtra(Intent.EXTRA_TEXT));
  }
}
