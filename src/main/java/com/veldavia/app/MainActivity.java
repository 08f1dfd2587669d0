/*
 * Four page views are switched by a floating nav bar, and the selected tab index survives
 * recreation through the saved state bundle. Text from the input and media from the system picker
 * both leave as ACTION_SEND intents aimed at VerdictActivity. The bubble toggle first checks
 * overlay permission, then asks for screen-capture consent and hands the granted result to
 * BubbleService as a foreground service. onResume re-reads the bubble's running flag and the
 * tallies stored in UiPrefs, so the home greeting, stats and profile match whatever happened while
 * the screen was hidden.
 */
package com.veldavia.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.veldavia.app.bubble.BubbleService;
import com.veldavia.app.ui.BigToggle;
import com.veldavia.app.ui.FloatingNavBar;
import com.veldavia.app.ui.WeekBars;

import java.util.Calendar;
import java.util.List;

/**
 * Main screen with four tabs: text check, photo/video, the live-screen bubble and the profile.
 * Text and picked media are handed to {@link VerdictActivity} for the result.
 */
public class MainActivity extends BaseActivity {

  /**
   * Bundle key for the selected tab; written in onSaveInstanceState and read back in onCreate.
   */
  private static final String STATE_TAB = "tab";
  /**
   * These indices double as positions in pages and as the order in which tabs are added to nav, so
   * all three must stay aligned.
   */
  private static final int TAB_TEXT = 0, TAB_MEDIA = 1, TAB_BUBBLE = 2, TAB_PROFILE = 3;

  private View[] pages;
  private FloatingNavBar nav;
  private EditText claimText;
  private BigToggle bubbleToggle;
  private TextView bubbleStatus;

  // Registered at field initialization (an Activity Result API rule).
  private final ActivityResultLauncher<PickVisualMediaRequest> pickMedia =
      registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onMediaPicked);
  /**
   * On approval the consent result is forwarded to the bubble service; a cancelled or refused
   * dialog fails the check below and nothing is started.
   */
  private final ActivityResultLauncher<Intent> screenCaptureConsent =
      registerForActivityResult(
          new ActivityResultContracts.StartActivityForResult(),
          result -> {
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
              // The result code and data intent travel to the service as extras under these two
              // keys.
              Intent svc =
                  new Intent(this, BubbleService.class)
                      .putExtra("result_code", result.getResultCode())
                      .putExtra("result_data", result.getData());
              // Started as a foreground service, which on Android obliges the service to call
              // startForeground soon after it starts.
              ContextCompat.startForegroundService(this, svc);
              Toast.makeText(this, R.string.toast_bubble_started, Toast.LENGTH_LONG).show();
              showBubbleState(true, true);
              // Step out of the app so the bubble sits over the content to check.
              moveTaskToBack(true);
            }
          });

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Before super.onCreate so the splash window is in place.
    SplashScreen.installSplashScreen(this);
    // The window draws behind the system bars from here on, which is why applyInsets pads the
    // root.
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    // Array order follows TAB_TEXT, TAB_MEDIA, TAB_BUBBLE and TAB_PROFILE, since showPage indexes
    // it by tab number.
    pages =
        new View[] {
          findViewById(R.id.page_text),
          findViewById(R.id.page_media),
          findViewById(R.id.page_bubble),
          findViewById(R.id.page_profile)
        };
    nav = findViewById(R.id.nav);
    claimText = findViewById(R.id.claim_text);
    bubbleToggle = findViewById(R.id.bubble_toggle);
    bubbleStatus = findViewById(R.id.bubble_status);

    // The inset listener reads the nav field, which is already assigned above.
    applyInsets(findViewById(R.id.root));

    // Navigation.
    nav.addTab(R.drawable.ic_text, R.string.nav_text);
    // The addTab call order defines tab indices 0 to 3, matching the TAB_ constants.
    nav.addTab(R.drawable.ic_image, R.string.nav_media);
    nav.addTab(R.drawable.ic_bubble, R.string.nav_bubble);
    nav.addTab(R.drawable.ic_person, R.string.nav_profile);
    nav.setOnTabSelectedListener(tab -> showPage(tab, true));
    // Tapping the current tab scrolls its page back to the top.
    nav.setOnTabReselectedListener(tab -> ((ScrollView) pages[tab]).smoothScrollTo(0, 0));
    // Falls back to the text tab on a fresh start or when the key is absent.
    int startTab = savedInstanceState != null ? savedInstanceState.getInt(STATE_TAB, TAB_TEXT) : TAB_TEXT;
    // Both the nav highlight and the page visibility are set without animation, so a restored
    // screen appears in place.
    nav.select(startTab, false);
    showPage(startTab, false);

    findViewById(R.id.btn_settings)
        .setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));

    // Check tab actions.
    findViewById(R.id.btn_paste).setOnClickListener(v -> pasteFromClipboard());
    // Clearing fires afterTextChanged, which swaps the clear button back to paste.
    findViewById(R.id.btn_clear).setOnClickListener(v -> claimText.setText(""));
    findViewById(R.id.btn_check_text).setOnClickListener(v -> checkText());
    claimText.addTextChangedListener(
        new TextWatcher() {
          @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
          @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
          @Override public void afterTextChanged(Editable s) { updateTextBox(); }
        });
    // Called once by hand because the watcher only reacts to changes, and restored text needs the
    // matching buttons.
    updateTextBox();

    // Quick tiles.
    findViewById(R.id.tile_media).setOnClickListener(v -> goToTab(TAB_MEDIA));
    findViewById(R.id.tile_bubble).setOnClickListener(v -> goToTab(TAB_BUBBLE));

    // Media tab.
    findViewById(R.id.btn_pick_photo)
        .setOnClickListener(
            v ->
                pickMedia.launch(
                    new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build()));
    findViewById(R.id.btn_pick_video)
        .setOnClickListener(
            v ->
                pickMedia.launch(
                    new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                        .build()));
    // What can be checked where.
    addInfoRows(
        findViewById(R.id.spot_list),
        new int[] {R.drawable.ic_image, R.drawable.ic_video, R.drawable.ic_screenshot},
        new int[] {R.string.spot_photo, R.string.spot_video, R.string.spot_screens});

    // Bubble tab.
    addSteps(findViewById(R.id.bubble_steps), R.string.bubble_step1, R.string.bubble_step2, R.string.bubble_step3);
    // The bubble state is switched by toggleBubble, which also updates the toggle through
    // showBubbleState.
    bubbleToggle.setOnClickListener(v -> toggleBubble());

    findViewById(R.id.avatar)
        .setOnClickListener(v -> Toast.makeText(this, R.string.toast_accounts_soon, Toast.LENGTH_SHORT).show());

    findViewById(R.id.btn_share_app).setOnClickListener(v -> shareApp());

    // First-check button jumps to the text tab and focuses the input.
    findViewById(R.id.btn_first_check)
        .setOnClickListener(
            v -> {
              goToTab(TAB_TEXT);
              claimText.requestFocus();
            });

    // Clip the split bar to its rounded outline.
    findViewById(R.id.split_bar).setClipToOutline(true);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The bubble may have stopped outside the app; show its actual state.
    showBubbleState(BubbleService.isRunning(), false);
    refreshHome();
    refreshProfile(/* animate */ false);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Restored in onCreate, so the user returns to the same tab after rotation or process
    // recreation.
    outState.putInt(STATE_TAB, nav.getSelected());
  }

  // region navigation

  private void showPage(int tab, boolean animate) {
    // Exactly one page is visible; every other page is GONE so it takes no layout space.
    for (int i = 0; i < pages.length; i++) pages[i].setVisibility(i == tab ? View.VISIBLE : View.GONE);
    // The profile is rebuilt whenever it is shown, so its numbers are current even without an
    // onResume.
    if (tab == TAB_PROFILE) refreshProfile(animate);
    if (animate) {
      View page = pages[tab];
      page.setAlpha(0f);
      // Converts 12 dp to pixels, e.g. 24 px at density 2.0, then slides the page up to 0 while
      // fading it in over 180 ms.
      page.setTranslationY(12 * getResources().getDisplayMetrics().density);
      page.animate().alpha(1f).translationY(0f).setDuration(180).start();
    }
  }

  /**
   * Used by the tiles and the first-check button so that the nav highlight and the visible page
   * change together.
   */
  private void goToTab(int tab) {
    nav.select(tab, true);
    showPage(tab, true);
  }

  // endregion

  /** Pads on system bars + IME, and hides the nav bar while typing so it doesn't cover a button. */
  private void applyInsets(View root) {
    ViewCompat.setOnApplyWindowInsetsListener(
        root,
        (v, insets) -> {
          androidx.core.graphics.Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
          androidx.core.graphics.Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
          boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
          // Bottom padding takes the larger of nav bar and keyboard, e.g. bars 48 px and keyboard
          // 800 px gives 800, so the two are not added twice.
          v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
          nav.setVisibility(imeVisible ? View.GONE : View.VISIBLE);
          return WindowInsetsCompat.CONSUMED;
        });
  }

  /**
   * Steps are numbered from 1 in the order the resource ids are passed.
   */
  private void addSteps(LinearLayout host, int... stepsResIds) {
    LayoutInflater in = LayoutInflater.from(this);
    for (int i = 0; i < stepsResIds.length; i++) {
      View row = in.inflate(R.layout.item_step, host, false);
      ((TextView) row.findViewById(R.id.step_number)).setText(String.valueOf(i + 1));
      ((TextView) row.findViewById(R.id.step_text)).setText(stepsResIds[i]);
      // Connector line only between steps, not after the last one.
      if (i == stepsResIds.length - 1) row.findViewById(R.id.step_line).setVisibility(View.INVISIBLE);
      // Inserting at index i places the steps ahead of any children already in the host layout.
      host.addView(row, i);
    }
  }

  /**
   * The icon array drives the loop, so textRes needs at least as many entries as iconRes.
   */
  private void addInfoRows(LinearLayout host, int[] iconRes, int[] textRes) {
    LayoutInflater in = LayoutInflater.from(this);
    for (int i = 0; i < iconRes.length; i++) {
      View row = in.inflate(R.layout.item_info_row, host, false);
      ((ImageView) row.findViewById(R.id.info_icon)).setImageResource(iconRes[i]);
      ((TextView) row.findViewById(R.id.info_text)).setText(textRes[i]);
      host.addView(row);
    }
  }

  // region bubble

  private void toggleBubble() {
    // A running bubble is stopped through an ACTION_STOP intent, and the toggle is set off right
    // away rather than waiting for the service.
    if (BubbleService.isRunning()) {
      startService(new Intent(this, BubbleService.class).setAction(BubbleService.ACTION_STOP));
      showBubbleState(false, true);
      return;
    }
    // Without overlay permission the user is sent to this package's system settings page; tapping
    // the toggle again after granting reaches the consent step.
    if (!Settings.canDrawOverlays(this)) {
      Toast.makeText(this, R.string.toast_overlay_permission, Toast.LENGTH_LONG).show();
      startActivity(
          new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
              Uri.parse("package:" + getPackageName())));
      return;
    }
    MediaProjectionManager mpm = getSystemService(MediaProjectionManager.class);
    // The consent outcome arrives in the screenCaptureConsent callback above.
    screenCaptureConsent.launch(mpm.createScreenCaptureIntent());
  }

  /** Reflects the bubble's state on the bubble tab: the toggle position and status text. */
  private void showBubbleState(boolean running, boolean animate) {
    bubbleToggle.setChecked(running, animate);
    bubbleStatus.setText(running ? R.string.bubble_status_on : R.string.bubble_status_off);
  }

  // endregion

  /** Greeting by time of day plus the check tally (or an invitation to start). */
  private void refreshHome() {
    // Hours 0 to 11 give morning, 12 to 16 afternoon and 17 to 23 evening, e.g. 16:59 is afternoon
    // and 17:00 is evening.
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    int greeting =
        hour < 12 ? R.string.greeting_morning
            : hour < 17 ? R.string.greeting_afternoon : R.string.greeting_evening;
    ((TextView) findViewById(R.id.greeting)).setText(greeting);

    int total = UiPrefs.checksDone(this);
    int fakes = UiPrefs.fakesCaught(this);
    String stats;
    // Zero checks shows the invitation text; otherwise the check count is pluralised and, only
    // when fakes is positive, joined with the fake count, e.g. 5 checks and 2 fakes.
    if (total == 0) {
      stats = getString(R.string.home_stats_none);
    } else {
      stats = getResources()
          .getQuantityString(R.plurals.home_stats_checks, total, total);
      if (fakes > 0) {
        stats = getString(
            R.string.home_stats_join, stats,
            getResources().getQuantityString(R.plurals.home_stats_fakes, fakes, fakes));
      }
    }
    ((TextView) findViewById(R.id.home_stats)).setText(stats);
  }

  // region check input

  private void updateTextBox() {
    // Whitespace-only input counts as empty; the check button is only dimmed, not disabled, so
    // checkText repeats the test.
    boolean empty = claimText.getText().toString().trim().isEmpty();
    findViewById(R.id.btn_paste).setVisibility(empty ? View.VISIBLE : View.GONE);
    findViewById(R.id.btn_clear).setVisibility(empty ? View.GONE : View.VISIBLE);
    findViewById(R.id.btn_check_text).setAlpha(empty ? 0.5f : 1f);
  }

  private void pasteFromClipboard() {
    ClipboardManager cm = getSystemService(ClipboardManager.class);
    // Only the first clip item is used, coerced to text so that non-text clips still yield a
    // string when possible.
    ClipData clip = cm != null ? cm.getPrimaryClip() : null;
    CharSequence text = null;
    if (clip != null && clip.getItemCount() > 0) {
      text = clip.getItemAt(0).coerceToText(this);
    }
    // Null or blank clipboard content leaves the input untouched and shows a toast.
    if (text == null || text.toString().trim().isEmpty()) {
      Toast.makeText(this, R.string.toast_clipboard_empty, Toast.LENGTH_SHORT).show();
      return;
    }
    claimText.setText(text);
    // Puts the caret after the pasted text.
    claimText.setSelection(claimText.length());
  }

  private void checkText() {
    String text = claimText.getText().toString().trim();
    if (text.isEmpty()) {
      Toast.makeText(this, R.string.toast_enter_text, Toast.LENGTH_SHORT).show();
      return;
    }
    // The trimmed text goes out as plain text with an explicit target class, so no chooser is
    // shown.
    startActivity(new Intent(Intent.ACTION_SEND).setClass(this, VerdictActivity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
  }

  private void onMediaPicked(Uri uri) {
    if (uri == null) return; // user cancelled
    String type = getContentResolver().getType(uri); // e.g. image/jpeg or video/mp4
    Intent intent =
        new Intent(Intent.ACTION_SEND)
            .setClass(this, VerdictActivity.class)
            .setType(type != null ? type : "image/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivity(intent);
  }

  // endregion

  // region profile

  /** Profile tab: split-verdict stats, the 7-day trend and the recent checks. */
  private void refreshProfile(boolean animateTrend) {
    int total = UiPrefs.checksDone(this);
    int fakes = UiPrefs.fakesCaught(this);

    // Empty and stats groups are mutually exclusive, decided only by the total check count.
    findViewById(R.id.profile_empty).setVisibility(total == 0 ? View.VISIBLE : View.GONE);
    findViewById(R.id.stats_group).setVisibility(total == 0 ? View.GONE : View.VISIBLE);
    // With no checks, the counts, trend and recent list are left as they are.
    if (total == 0) return;

    ((TextView) findViewById(R.id.stat_checks)).setText(String.valueOf(total));
    ((TextView) findViewById(R.id.stat_fakes)).setText(String.valueOf(fakes));
    ((TextView) findViewById(R.id.stat_real)).setText(String.valueOf(total - fakes));

    // Weights split the bar proportionally, e.g. 3 fakes and 7 real give a 30 to 70 split.
    setWeight(findViewById(R.id.split_fake), fakes);
    setWeight(findViewById(R.id.split_real), total - fakes);

    // Trend over the last 7 days.
    int[] week = UiPrefs.checksPerDay(this, 7);
    int weekTotal = 0;
    for (int c : week) weekTotal += c;
    WeekBars bars = findViewById(R.id.week_bars);
    bars.setCounts(week, animateTrend);
    bars.setContentDescription(
        getResources().getQuantityString(R.plurals.week_cd, weekTotal, weekTotal));

    // The recent list is rebuilt on every refresh.
    LinearLayout recentList = findViewById(R.id.recent_list);
    // Cleared first because this runs on every onResume and profile switch; without it, rows would
    // pile up.
    recentList.removeAllViews();
    List<UiPrefs.Check> recent = UiPrefs.recentChecks(this);
    findViewById(R.id.recent_empty).setVisibility(recent.isEmpty() ? View.VISIBLE : View.GONE);
    LayoutInflater in = LayoutInflater.from(this);
    for (UiPrefs.Check check : recent) {
      View row = in.inflate(R.layout.item_recent, recentList, false);
      ImageView icon = row.findViewById(R.id.recent_icon);
      // Icon and tint colour follow the check's red flag, with a white glyph in both cases.
      icon.setImageResource(check.red ? R.drawable.ic_warning : R.drawable.ic_check_circle);
      icon.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
          check.red ? R.color.verdict_red : R.color.verdict_green)));
      icon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
      ((TextView) row.findViewById(R.id.recent_title)).setText(getString(
          R.string.recent_row_fmt, getString(kindLabel(check.kind)),
          getString(check.red ? R.string.recent_fake : R.string.recent_real)));
      // Taken per row; gaps under a minute read as just now, longer ones as a relative span
      // rounded to minutes.
      long now = System.currentTimeMillis();
      ((TextView) row.findViewById(R.id.recent_time)).setText(
          now - check.time < DateUtils.MINUTE_IN_MILLIS
              ? getString(R.string.recent_just_now)
              : DateUtils.getRelativeTimeSpanString(check.time, now, DateUtils.MINUTE_IN_MILLIS));
      recentList.addView(row, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * The layout params are set back on the view so that the new weight triggers a layout pass.
   */
  private static void setWeight(View v, int weight) {
    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
    lp.weight = weight;
    v.setLayoutParams(lp);
  }

  /**
   * Any kind other than video or photo, including null, gets the text label.
   */
  private static int kindLabel(String kind) {
    if ("video".equals(kind)) return R.string.kind_video;
    if ("photo".equals(kind)) return R.string.kind_photo;
    return R.string.kind_text;
  }

  // endregion

  /** Opens the share sheet with a ready message about the app. */
  private void shareApp() {
    // A chooser is used so the user picks the target app each time.
    Intent send =
        new Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message));
    startActivity(Intent.createChooser(send, getString(R.string.btn_share_app)));
  }
}
