/*
 * Builds the settings screen: toggle groups for theme, language and text size, a vibrate switch,
 * an editable backend address with a live health check, and a column of info rows. Each control is
 * first set from current state (UiPrefs, the application locales or the configuration) and only
 * then gets its listener, so setting the initial check writes nothing back. Saving a server
 * address goes through ApiClient validation, rewrites the field with the stored value and reruns
 * the health check. The asynchronous result drives showConnection, which owns the one pulse
 * animator that onDestroy cancels.
 */
package com.veldavia.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.veldavia.app.api.ApiClient;
import com.veldavia.app.api.ApiModels;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Theme / language / text-size toggles, the vibrate switch, the backend server
 * address with a live health check, and the info rows.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Opened with ACTION_VIEW from the contact row.
     */
    private static final String CONTACT_URL = "https://profile.example/contact";

    private EditText serverUrl;
    private TextView serverStatus, serverState;
    private View serverDot;
    /**
     * Infinite alpha animation on serverDot while a check is pending. It stays null until the
     * first pulsing showConnection call, and each later call cancels it before replacing it.
     */
    private ObjectAnimator dotPulse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is enabled before the content view is set.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Insets.padForSystemBars(findViewById(R.id.scroll));

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        setUpTheme();
        setUpLanguage();
        setUpTextSize();
        MaterialSwitch vibrateSwitch = findViewById(R.id.switch_vibrate);
        // The stored value is applied before the listener is attached, so restoring it does not
        // save it again.
        vibrateSwitch.setChecked(UiPrefs.vibrateOnFake(this));
        vibrateSwitch.setOnCheckedChangeListener(
                (button, checked) -> UiPrefs.setVibrateOnFake(this, checked));

        serverUrl = findViewById(R.id.server_url);
        serverStatus = findViewById(R.id.server_status);
        serverState = findViewById(R.id.server_state);
        serverDot = findViewById(R.id.server_dot);
        // Starts the field from the currently stored base URL.
        serverUrl.setText(ApiClient.getBaseUrl(this));

        findViewById(R.id.btn_save_server).setOnClickListener(v -> saveServerAndCheck());
        setUpInfoRows();

        // Runs once per creation, so the recreate() after a text-size change also starts a fresh
        // check.
        checkHealth();
    }

    private void setUpTheme() {
        MaterialButtonToggleGroup group = findViewById(R.id.theme_group);
        // Reflect the theme already in effect (covers the "system" default).
        int uiMode = getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        // Only light or dark can be shown, so a system-default theme shows whichever one the
        // system is using right now.
        group.check(uiMode == Configuration.UI_MODE_NIGHT_YES
                ? R.id.theme_dark : R.id.theme_light);
        group.addOnButtonCheckedListener((g, checkedId, isChecked) -> {
            if (!isChecked) return; // ignore deselect echo
            // Only light or dark is ever stored from here. Picking the button that matches the
            // current system mode still fixes the theme instead of following the system.
            UiPrefs.setTheme(this,
                    checkedId == R.id.theme_dark ? UiPrefs.THEME_DARK : UiPrefs.THEME_LIGHT);
        });
    }

    private void setUpLanguage() {
        MaterialButtonToggleGroup group = findViewById(R.id.lang_group);
        LocaleListCompat locales = AppCompatDelegate.getApplicationLocales();
        // An empty application locale list means no per-app language was set, so the device
        // default picks the starting button. Any language other than bn selects English.
        Locale current = locales.isEmpty() ? Locale.getDefault() : locales.get(0);
        group.check("bn".equals(current.getLanguage()) ? R.id.lang_bn : R.id.lang_en);
        group.addOnButtonCheckedListener((g, checkedId, isChecked) -> {
            if (!isChecked) return;
            // AppCompat keeps the chosen tag and recreates running activities when the application
            // locale changes.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(
                    checkedId == R.id.lang_bn ? "bn" : "en"));
        });
    }

    private void setUpTextSize() {
        MaterialButtonToggleGroup group = findViewById(R.id.size_group);
        int[] ids = { R.id.size_small, R.id.size_medium, R.id.size_large };
        // Stored sizes 0, 1 and 2 index this array directly, matching SIZE_SMALL, SIZE_MEDIUM and
        // SIZE_LARGE.
        group.check(ids[UiPrefs.textSize(this)]);
        group.addOnButtonCheckedListener((g, checkedId, isChecked) -> {
            if (!isChecked) return;
            int size = checkedId == R.id.size_small ? UiPrefs.SIZE_SMALL
                    : checkedId == R.id.size_medium ? UiPrefs.SIZE_MEDIUM
                    : UiPrefs.SIZE_LARGE;
            // Skipping an unchanged size avoids a needless save and recreate().
            if (size == UiPrefs.textSize(this)) return;
            UiPrefs.setTextSize(this, size);
            recreate(); // remeasure all sp text with the new scale
        });
    }

    private void saveServerAndCheck() {
        // A rejected address leaves the user's text in place so it can be corrected, and no
        // request is sent.
        if (!ApiClient.setBaseUrl(this, serverUrl.getText().toString())) {
            serverStatus.setText(R.string.server_invalid_url);
            showConnection(R.color.status_bad, R.string.status_offline, false);
            return;
        }
        // Replacing the text with getBaseUrl shows the form ApiClient actually stored, which may
        // differ from what was typed.
        serverUrl.setText(ApiClient.getBaseUrl(this));
        checkHealth();
    }

    private void checkHealth() {
        serverStatus.setText(R.string.server_checking);
        showConnection(R.color.status_wait, R.string.status_checking, true);
        // The call is asynchronous, and the dot pulses in the waiting color until a callback
        // replaces that state.
        ApiClient.get(this).health().enqueue(new Callback<ApiModels.Health>() {
            @Override public void onResponse(Call<ApiModels.Health> call,
                                             Response<ApiModels.Health> r) {
                // The response can arrive after the user has left this screen or it was
                // recreated; finishing or destroyed activities get no UI updates.
                if (isFinishing() || isDestroyed()) return;
                ApiModels.Health h = r.body();
                // Connected needs a successful HTTP response, a parsed body and status "ok". A
                // successful response with any other status falls to the error branch, which then
                // shows its code, e.g. 200.
                if (r.isSuccessful() && h != null && "ok".equals(h.status)) {
                    serverStatus.setText(getString(
                            h.mockMode ? R.string.server_ok_mock : R.string.server_ok, h.version));
                    showConnection(R.color.status_ok, R.string.status_connected, true);
                } else {
                    serverStatus.setText(getString(R.string.server_error_code, r.code()));
                    showConnection(R.color.status_bad, R.string.status_offline, false);
                }
            }

            @Override public void onFailure(Call<ApiModels.Health> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                // Reached when no HTTP response was obtained or processing it threw, so there is
                // no status code to show.
                serverStatus.setText(R.string.server_unreachable);
                showConnection(R.color.status_bad, R.string.status_offline, false);
            }
        });
    }

    /** Colors the live-status dot + label; pulses the dot while checking. */
    private void showConnection(int colorRes, int labelRes, boolean pulsing) {
        serverDot.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(this, colorRes)));
        serverState.setText(labelRes);
        // Cancelling first and then resetting alpha to 1 keeps only one animator running and stops
        // a halted pulse from leaving the dot half faded.
        if (dotPulse != null) dotPulse.cancel();
        serverDot.setAlpha(1f);
        if (pulsing) {
            // Alpha runs from 1 to 0.35 in 900 ms, then back. One full fade-out and return takes
            // 1800 ms and repeats until cancelled.
            dotPulse = ObjectAnimator.ofFloat(serverDot, View.ALPHA, 1f, 0.35f).setDuration(900);
            dotPulse.setRepeatMode(ValueAnimator.REVERSE);
            dotPulse.setRepeatCount(ValueAnimator.INFINITE);
            dotPulse.start();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The pulse repeats with no end, so it is stopped along with the activity.
        if (dotPulse != null) dotPulse.cancel();
    }

    private void setUpInfoRows() {
        LinearLayout rows = findViewById(R.id.info_rows);
        // Only the how-to and contact rows get click actions. The other two pass null and render
        // as static rows.
        addRow(rows, R.drawable.ic_info, getString(R.string.set_how_to), null,
                v -> new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.set_how_to)
                        .setMessage(R.string.how_to_body)
                        .setPositiveButton(R.string.btn_ok, null)
                        .show());
        addRow(rows, R.drawable.ic_shield_check, getString(R.string.set_privacy),
                getString(R.string.set_coming_soon), null);
        addRow(rows, R.drawable.ic_person, getString(R.string.set_contact),
                getString(R.string.set_contact_sub), v -> {
                    // With no app able to open the link, the tap does nothing.
                    try {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(CONTACT_URL)));
                    } catch (ActivityNotFoundException ignored) { }
                });
        // The subtitle is formatted with the app's version name from the build config.
        addRow(rows, R.drawable.ic_history, getString(R.string.set_about),
                getString(R.string.about_fmt, BuildConfig.VERSION_NAME), null);
    }

    private void addRow(LinearLayout rows, int icon, String label, String sub,
                        View.OnClickListener action) {
        // Inflated against rows to get layout params but not attached, because addView at the end
        // attaches it.
        View row = LayoutInflater.from(this).inflate(R.layout.item_setting_row, rows, false);
        ((ImageView) row.findViewById(R.id.row_icon)).setImageResource(icon);
        ((TextView) row.findViewById(R.id.row_title)).setText(label);
        TextView subView = row.findViewById(R.id.row_subtitle);
        // With a null subtitle the view keeps whatever visibility the row layout gives it.
        if (sub != null) {
            subView.setText(sub);
            subView.setVisibility(View.VISIBLE);
        }
        if (action != null) {
            row.setOnClickListener(action);
        } else {
            // Rows without an action hide the chevron and drop the background so they do not look
            // tappable.
            row.findViewById(R.id.row_chevron).setVisibility(View.GONE);
            row.setBackground(null); // non-tappable row
        }
        rows.addView(row);
    }
}
