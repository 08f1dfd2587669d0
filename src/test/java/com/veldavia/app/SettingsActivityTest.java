/*
 * Drives SettingsActivity under Robolectric and checks that each setting is shown, stored through
 * UiPrefs or ApiClient, and applied to the app. Tests reach the screen through open(), which tears
 * down any earlier controller first, and act on it through click(), which idles the main looper
 * and re-reads the controller because a click may recreate the activity. setUp checks that the
 * base URL starts at the build default, then points it at a port nothing listens on, so health
 * checks fail unless a test supplies a server. Whatever controller is left is paused, stopped and
 * destroyed after each test.
 */
package com.veldavia.app;

import static com.veldavia.app.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.LocaleManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.veldavia.app.api.ApiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private ActivityController<SettingsActivity> controller;
  /**
   * Must be refreshed from the controller after anything that can recreate the activity, or the
   * assertions read views of a destroyed instance.
   */
  private SettingsActivity a;

  /** Points the health check at a closed port of this machine. */
  @Before public void setUp() throws Exception {
    // Asserting the default first shows that no stored address carried over from another test.
    assertEquals(BuildConfig.API_BASE_URL, ApiClient.getBaseUrl(app));
    // freePort binds port 0 and releases it, so connections to this address are very likely
    // refused; a test that saves nothing else sees the unreachable status.
    ApiClient.setBaseUrl(app, "http://127.0.0.1:" + TestSupport.freePort() + "/");
  }

  @After public void tearDown() {
    // The null check covers a test that never opened the screen and one that cleared the
    // controller after tearing down itself.
    if (controller != null) controller.pause().stop().destroy();
  }

  private SettingsActivity open() {
    // Lets a test reopen the screen mid-test, as the server test does, with a fresh activity and
    // no leftover one still resumed.
    tearDown();
    // setup() runs the activity through create, start and resume, so views are laid out and the
    // screen has begun its first health check.
    controller = Robolectric.buildActivity(SettingsActivity.class).setup();
    a = controller.get();
    return a;
  }

  private int checked(int group) {
    // For a single-selection group this gives the id of the checked button, or View.NO_ID when
    // none is checked.
    return ((MaterialButtonToggleGroup) a.findViewById(group)).getCheckedButtonId();
  }

  /** Clicks, then lets a recreation that the click caused take place. */
  private void click(int id) {
    a.findViewById(id).performClick();
    // Idling runs the recreation the click posted, such as after a theme change, before the next
    // assertion.
    shadowOf(Looper.getMainLooper()).idle();
    // After a recreation the controller holds the new instance.
    a = controller.get();
  }

  private String text(int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test public void themeIsShownStoredAndAppliedToTheApp() {
    open();
    // With nothing stored, the light button is checked and R.color.bg resolves to its light value.
    assertEquals(R.id.theme_light, checked(R.id.theme_group));
    assertEquals(0xFFF3F5F9, ContextCompat.getColor(a, R.color.bg));
    click(R.id.theme_dark);
    assertEquals(UiPrefs.THEME_DARK, UiPrefs.theme(app));
    assertEquals(R.id.theme_dark, checked(R.id.theme_group));
    // The recreated activity resolves the same color resource to the dark value, so the night mode
    // reached its resources.
    assertEquals(0xFF101418, ContextCompat.getColor(a, R.color.bg));
    tearDown();
    controller = null;
    // Forcing night mode off and re-running the application's onCreate shows that app start-up
    // reapplies the stored dark theme, not only this screen.
    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    ((VeldaviaApp) app).onCreate();
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
  }

  @Test public void languageSwitchesTheAppStrings() {
    open();
    assertEquals(R.id.lang_en, checked(R.id.lang_group));
    click(R.id.lang_bn);
    // The choice goes to the platform's per-app locale list, read back here as a language tag.
    assertEquals("bn", app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
    // The system applies the app's locale to its configuration.
    RuntimeEnvironment.setQualifiers("bn");
    // Recreating reloads resources under the new qualifiers; the Bengali button must still be
    // checked and the title must come from the Bengali strings.
    controller.recreate();
    a = controller.get();
    assertEquals(R.id.lang_bn, checked(R.id.lang_group));
    assertEquals("সেটিংস", a.getString(R.string.settings_title));
  }

  @Test public void textSizeIsStoredAndScalesTextHereAndOnTheMainScreen() {
    // With no stored size the main screen starts at 1.15, the scale UiPrefsTest shows for the
    // large setting.
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(1.15f, main.get().getResources().getConfiguration().fontScale, 0.001f);
    // Stopped but not destroyed, so the same main screen can later be brought back and checked for
    // the new scale.
    main.pause().stop();
    open();
    assertEquals(R.id.size_large, checked(R.id.size_group));
    click(R.id.size_small);
    assertEquals(UiPrefs.SIZE_SMALL, UiPrefs.textSize(app));
    assertEquals(R.id.size_small, checked(R.id.size_group));
    // The settings screen has already applied the small scale of 0.9 to its own configuration.
    assertEquals(0.9f, a.getResources().getConfiguration().fontScale, 0.001f);
    // Restarting the stopped main screen and idling lets it react to the changed preference on its
    // way back to the front.
    main.restart().start().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0.9f, main.get().getResources().getConfiguration().fontScale, 0.001f);
    main.pause().stop().destroy();
  }

  @Test public void vibrateSwitchStoresThePreference() {
    open();
    // Vibration on fakes is on by default, and one click on the switch turns it off.
    assertTrue(UiPrefs.vibrateOnFake(app));
    click(R.id.switch_vibrate);
    assertFalse(UiPrefs.vibrateOnFake(app));
  }

  @Test public void serverAddressIsSavedAndHealthChecked() throws Exception {
    open();
    // The field shows the current base URL, here the refused-port address from setUp.
    assertEquals(ApiClient.getBaseUrl(app), text(R.id.server_url));
    EditText url = a.findViewById(R.id.server_url);
    url.setText("not an address");
    // An unparseable address yields the invalid-URL message and the offline state.
    click(R.id.btn_save_server);
    assertEquals(app.getString(R.string.server_invalid_url), text(R.id.server_status));
    assertEquals(app.getString(R.string.status_offline), text(R.id.server_state));
    try (TestSupport.Stub stub = new TestSupport.Stub()) {
      // The address is typed without its trailing slash; the field then shows it with the slash,
      // so saving normalizes the address.
      url.setText(stub.url.substring(0, stub.url.length() - 1));
      // No idling here, so the checking texts the click sets right away are still visible to the
      // next assertions.
      a.findViewById(R.id.btn_save_server).performClick();
      assertEquals(stub.url, text(R.id.server_url));
      assertEquals(app.getString(R.string.server_checking), text(R.id.server_status));
      assertEquals(app.getString(R.string.status_checking), text(R.id.server_state));
      // await alternates short real sleeps with 100 ms of virtual time until the network callback
      // replaces the checking text.
      await(() -> !text(R.id.server_status).equals(app.getString(R.string.server_checking)), 100);
      // The status combines the version and mode that the server reports.
      assertEquals("Connected · version 0.4.0-stub (mock mode)", text(R.id.server_status));
      assertEquals(stub.url, ApiClient.getBaseUrl(app));
      // A check still pending when the screen is recreated leaves the old screen alone.
      SettingsActivity old = a;
      // Starts a check on the old instance and recreates before its result can arrive.
      old.findViewById(R.id.btn_save_server).performClick();
      controller.recreate();
      a = controller.get();
      // After the new screen finishes its own check, the extra sleep and idle give the old check
      // time to post its result too.
      await(() -> !text(R.id.server_status).equals(app.getString(R.string.server_checking)), 100);
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idle();
      // The old screen still says checking, so a result arriving after recreation is not applied
      // to the destroyed instance.
      assertEquals(app.getString(R.string.status_checking),
          ((TextView) old.findViewById(R.id.server_state)).getText().toString());
    }
    // The server is closed now; a fresh screen checks the saved address and finds nothing
    // listening there.
    open();
    await(() -> !text(R.id.server_status).equals(app.getString(R.string.server_checking)), 100);
    assertEquals(app.getString(R.string.server_unreachable), text(R.id.server_status));
  }

  @Test public void infoRowsOpenHelpContactAndAbout() {
    open();
    LinearLayout rows = a.findViewById(R.id.info_rows);
    // Exactly four rows, checked below by position.
    assertEquals(4, rows.getChildCount());
    rows.getChildAt(0).performClick();
    // The first row opens a dialog whose message is the how-to text.
    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
    assertEquals(app.getString(R.string.how_to_body), message.getText().toString());
    // The second row hides its chevron and shows the coming-soon subtitle.
    assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.row_chevron).getVisibility());
    assertEquals(app.getString(R.string.set_coming_soon),
        ((TextView) rows.getChildAt(1).findViewById(R.id.row_subtitle)).getText().toString());
    rows.getChildAt(2).performClick();
    // The shadow records the third row's ACTION_VIEW intent instead of launching anything.
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The fourth row's subtitle shows the app version.
    assertEquals("Version 0.4.0",
        ((TextView) rows.getChildAt(3).findViewById(R.id.row_subtitle)).getText().toString());
    click(R.id.btn_back);
    // The back button finishes the screen.
    assertTrue(a.isFinishing());
  }
}
