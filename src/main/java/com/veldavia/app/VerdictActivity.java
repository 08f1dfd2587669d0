/*
 * Takes text or media shared in through an intent, submits it as a checking job and polls the
 * server until a verdict arrives, an error comes back or the wait deadline passes. Text is sent
 * right away. Media is first copied into the cache on a single background thread and then uploaded
 * as a multipart part from the UI thread. Both submissions share one callback, which stores the
 * job id and schedules polling on the main-thread handler. That handler also drives the rotating
 * loading tips. showLoading, showResult and showError each clear every pending callback, so any
 * change of screen stops polling and tip rotation together.
 */
package com.veldavia.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;
import com.veldavia.app.api.ApiClient;
import com.veldavia.app.api.ApiModels;
import com.veldavia.app.api.ApiService;
import com.veldavia.app.share.SharedContent;
import com.veldavia.app.share.UriFiles;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Receives shared text or media, submits it for checking, polls for the result
 *  and shows the verdict. A copied media file lives only in the cache and is
 *  deleted once the result is in or the activity is destroyed. */
public class VerdictActivity extends BaseActivity {

    /** Engine name reported when the server could not reach a real decision. */
    private static final String ENGINE_FALLBACK = "fallback";
    /** Upper bound on how long we'll wait before giving up with a retryable message. */
    private static final long MAX_WAIT_MS = 25_000L;
    /** Cap on a single shared file. */
    private static final long MAX_UPLOAD_BYTES = 50L * 1024 * 1024;
    /**
     * Used as the first poll delay when the server gives no positive pollAfterMs, and as the gap
     * between every later poll.
     */
    private static final long POLL_INTERVAL_MS = 1500L;
    /**
     * Period at which rotateTip reschedules itself while the loading screen is shown.
     */
    private static final long TIP_INTERVAL_MS = 2200L;
    // Confidence thresholds for the certainty word.
    private static final int VERY_SURE = 85;
    /**
     * Compared against the rounded percentage: 85 and up reads as high, 65 to 84 as mid, and below
     * 65 as low. For example, a confidence of 0.846 rounds to 85 and reads as high.
     */
    private static final int FAIRLY_SURE = 65;
    // Vibration pattern for a fake verdict: wait 0, on, off, on.
    private static final long[] FAKE_BUZZ = {0, 350, 180, 350};
    // Haptic types: dedicated reject/confirm on API 30+, classic fallbacks under it.
    private static final int HAPTIC_REJECT = Build.VERSION.SDK_INT >= 30
            ? HapticFeedbackConstants.REJECT : HapticFeedbackConstants.LONG_PRESS;
    private static final int HAPTIC_CONFIRM = Build.VERSION.SDK_INT >= 30
            ? HapticFeedbackConstants.CONFIRM : HapticFeedbackConstants.VIRTUAL_KEY;

    /**
     * Bound once in onCreate; the render methods only toggle their visibility and content.
     */
    private View root, loadingGroup, resultGroup, buttonBar, hero, certaintyCard, adviceCard;
    private View loadingIcon;
    private TextView loadingTip, titleBn, titleEn, advice, explanationBn, explanationEn,
            confidenceLabel, certaintyWord, detail;
    private ImageView icon, adviceIcon;
    private ProgressBar confidenceBar;
    private MaterialButton retryButton, shareButton;
    /**
     * Built lazily on the first showLoading and reused after that; it is cancelled when the result
     * group appears and in onDestroy.
     */
    private ObjectAnimator loadingPulse;
    /**
     * Carries both the poll and rotateTip callbacks, so a single removeCallbacksAndMessages(null)
     * clears both kinds.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so media copies run one at a time in submission order; onDestroy shuts it
     * down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private ApiService api;
    /**
     * Holds only the most recently enqueued call, which onDestroy cancels.
     */
    private Call<?> inFlight;
    private File tempFile;
    private String jobId;
    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not move the MAX_WAIT_MS
     * deadline.
     */
    private long startedAt;
    private int tipIndex;
    private ApiModels.Result lastResult; // kept for the share action
    /**
     * Used by both submitText and submitMedia; on success it hands off to poll through the
     * handler.
     */
    private final Callback<ApiModels.JobCreated> jobCallback = new Callback<ApiModels.JobCreated>() {
        @Override public void onResponse(Call<ApiModels.JobCreated> call, Response<ApiModels.JobCreated> r) {
            if (isFinishing()) return;
            ApiModels.JobCreated job = r.body();
            // A non-2xx reply, an empty body or a missing jobId all go through errorForHttp. A 2xx
            // reply with a bad body therefore ends up as the generic server error.
            if (!r.isSuccessful() || job == null || job.jobId == null) {
                showError(errorForHttp(r.code()));
                return;
            }
            jobId = job.jobId;
            // Uses the server's suggested delay when it is positive; zero or a negative value
            // falls back to POLL_INTERVAL_MS.
            handler.postDelayed(VerdictActivity.this::poll,
                    job.pollAfterMs > 0 ? job.pollAfterMs : POLL_INTERVAL_MS);
        }
        @Override public void onFailure(Call<ApiModels.JobCreated> call, Throwable t) {
            // A call cancelled by onDestroy also arrives here, and the guard keeps it from drawing
            // an error screen.
            if (call.isCanceled() || isFinishing()) return;
            showError(errorForThrowable(t));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Makes both system bars transparent, with a dark status bar style, so the padding from
        // applyInsets is what keeps content clear of the bars.
        EdgeToEdge.enable(this,
                SystemBarStyle.dark(Color.TRANSPARENT),
                SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verdict);
        root = findViewById(R.id.root);
        loadingGroup = findViewById(R.id.loading_group);
        loadingTip = findViewById(R.id.loading_tip);
        loadingIcon = findViewById(R.id.loading_icon);
        resultGroup = findViewById(R.id.result_group);
        hero = findViewById(R.id.hero);
        icon = findViewById(R.id.verdict_icon);
        titleBn = findViewById(R.id.verdict_title_bn);
        titleEn = findViewById(R.id.verdict_title_en);
        certaintyCard = findViewById(R.id.certainty_card);
        certaintyWord = findViewById(R.id.certainty_word);
        adviceCard = findViewById(R.id.advice_card);
        adviceIcon = findViewById(R.id.advice_icon);
        advice = findViewById(R.id.advice);
        explanationBn = findViewById(R.id.explanation_bn);
        explanationEn = findViewById(R.id.explanation_en);
        confidenceBar = findViewById(R.id.confidence_bar);
        confidenceLabel = findViewById(R.id.confidence_label);
        detail = findViewById(R.id.detail);
        buttonBar = findViewById(R.id.button_bar);
        retryButton = findViewById(R.id.btn_retry);
        shareButton = findViewById(R.id.btn_share);
        applyInsets();
        findViewById(R.id.btn_done).setOnClickListener(v -> finish());
        // Retry replays the original intent, so the shared item is read again and, for media,
        // copied again.
        retryButton.setOnClickListener(v -> start(getIntent()));
        shareButton.setOnClickListener(v -> shareResult());
        // Must be assigned before start, because start can call submitText synchronously.
        api = ApiClient.get(this);
        start(getIntent());
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (inFlight != null) inFlight.cancel();
        if (loadingPulse != null) loadingPulse.cancel();
        io.shutdownNow();
        deleteTempFile(); // the forwarded file is never kept
    }

    // ---- flow ----

    private void start(Intent intent) {
        // Runs first so that even an immediate error replaces a fresh loading screen, and so that
        // callbacks left over from an earlier attempt are cleared.
        showLoading();
        SharedContent shared = SharedContent.from(this, intent);
        if (shared == null) { showError(R.string.error_nothing_shared); return; }
        // Set before submission, so the deadline also counts file copying and upload time, not
        // just polling.
        startedAt = SystemClock.elapsedRealtime();
        if (shared.isText()) submitText(shared.text);
        else if (!shared.isSupportedMedia()) showError(R.string.error_unsupported);
        else {
            // Only one item is checked; the toast tells the user that the others were ignored.
            if (shared.hadMultiple) {
                Toast.makeText(this, R.string.toast_first_item_only, Toast.LENGTH_SHORT).show();
            }
            submitMedia(shared);
        }
    }

    private void submitText(String text) {
        Call<ApiModels.JobCreated> call = api.verifyText(new ApiModels.TextRequest(text));
        inFlight = call;
        call.enqueue(jobCallback);
    }

    private void submitMedia(SharedContent shared) {
        io.execute(() -> {
            try {
                // Removes the copy left from an earlier attempt, such as a retry, before making a
                // new one.
                deleteTempFile();
                // copyToCache is given MAX_UPLOAD_BYTES and reports an oversized file through
                // TooLargeException, which is caught below.
                File f = UriFiles.copyToCache(this, shared.uri, shared.mimeType, MAX_UPLOAD_BYTES);
                tempFile = f;
                // Used only when the content's display name cannot be read; the extension follows
                // the video or image type.
                String fallback = shared.isVideo() ? "shared.mp4" : "shared.jpg";
                String name = UriFiles.displayName(this, shared.uri, fallback);
                // The multipart field name is "file" and the body streams from the cached copy
                // with the shared MIME type.
                MultipartBody.Part part = MultipartBody.Part.createFormData(
                        "file", name, RequestBody.create(f, MediaType.parse(shared.mimeType)));
                runOnUiThread(() -> {
                    // The activity may have finished while the file was copying; then no request
                    // is sent, and the copy is deleted here since onDestroy may have run first.
                    if (isFinishing() || isDestroyed()) { deleteTempFile(); return; }
                    Call<ApiModels.JobCreated> call = api.verifyMedia(part);
                    inFlight = call;
                    call.enqueue(jobCallback);
                });
            } catch (UriFiles.TooLargeException e) {
                // Both catch paths post back to the UI thread, because showError touches views.
                runOnUiThread(() -> showError(R.string.error_too_large));
            } catch (IOException | SecurityException e) {
                runOnUiThread(() -> showError(R.string.error_cannot_read));
            }
        });
    }

    private void poll() {
        // jobId was set by jobCallback before this poll was scheduled.
        Call<ApiModels.Result> call = api.result(jobId);
        inFlight = call;
        call.enqueue(new Callback<ApiModels.Result>() {
            @Override public void onResponse(Call<ApiModels.Result> call, Response<ApiModels.Result> r) {
                if (isFinishing()) return;
                ApiModels.Result res = r.body();
                if (!r.isSuccessful() || res == null) {
                    showError(errorForHttp(r.code()));
                } else if (res.isFinished() && res.verdict != null) {
                    showResult(res);
                } else {
                    pollAgainOrGiveUp();
                }
            }
            @Override public void onFailure(Call<ApiModels.Result> call, Throwable t) {
                if (call.isCanceled() || isFinishing()) return;
                // Network failures while polling never end the flow on their own; only the
                // deadline in pollAgainOrGiveUp does.
                pollAgainOrGiveUp(); // transient network blips are normal
            }
        });
    }

    private void pollAgainOrGiveUp() {
        // The comparison is strictly greater than. For example, a failure 24,000 ms after start
        // schedules another poll, and if that poll fails after about 25,500 ms the timeout error
        // is shown.
        if (SystemClock.elapsedRealtime() - startedAt > MAX_WAIT_MS) {
            showError(R.string.error_timeout);
        } else {
            handler.postDelayed(this::poll, POLL_INTERVAL_MS);
        }
    }

    // ---- rendering ----

    /** Pads the loading group, the hero and the button bar for the system bars,
     *  on top of the hero's top and the button bar's bottom padding from the layout. */
    private void applyInsets() {
        // Captured once, outside the listener, so repeated inset dispatches add bar heights to the
        // layout's original padding instead of stacking on earlier results.
        final int heroPadT = hero.getPaddingTop();
        final int buttonPadB = buttonBar.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // The loading group's top and bottom padding are replaced outright by the bar heights,
            // not added to.
            loadingGroup.setPadding(loadingGroup.getPaddingLeft(), bars.top,
                    loadingGroup.getPaddingRight(), bars.bottom);
            hero.setPadding(hero.getPaddingLeft(), heroPadT + bars.top,
                    hero.getPaddingRight(), hero.getPaddingBottom());
            buttonBar.setPadding(buttonBar.getPaddingLeft(), buttonBar.getPaddingTop(),
                    buttonBar.getPaddingRight(), buttonPadB + bars.bottom);
            // Consuming the insets stops them from being passed on to child views, which would
            // otherwise pad a second time.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    private void showLoading() {
        handler.removeCallbacksAndMessages(null);
        setBackground(R.color.verdict_loading);
        loadingGroup.setVisibility(View.VISIBLE);
        resultGroup.setVisibility(View.GONE);
        if (loadingPulse == null) {
            loadingPulse = ObjectAnimator.ofPropertyValuesHolder(
                    loadingIcon,
                    PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.08f),
                    PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.08f));
            loadingPulse.setDuration(700);
            loadingPulse.setRepeatMode(ObjectAnimator.REVERSE);
            loadingPulse.setRepeatCount(ObjectAnimator.INFINITE);
        }
        loadingPulse.start();
        // Reset so that each loading pass starts from the first tip.
        tipIndex = 0;
        rotateTip();
    }

    private void rotateTip() {
        String[] tips = getResources().getStringArray(R.array.loading_tips);
        // The post-increment and the modulo wrap the index. With three tips the order is 0, 1, 2,
        // 0 and so on, and the method reposts itself until the handler is cleared.
        loadingTip.setText(tips[tipIndex++ % tips.length]);
        handler.postDelayed(this::rotateTip, TIP_INTERVAL_MS);
    }

    private void showResult(ApiModels.Result result) {
        handler.removeCallbacksAndMessages(null);
        // The cached media copy is dropped as soon as the result is in.
        deleteTempFile();
        boolean red = result.isRed();
        // Red takes precedence: a red verdict from the fallback engine still shows as red. Only
        // non-red results from that engine are inconclusive.
        boolean inconclusive = !red && ENGINE_FALLBACK.equals(result.engine);
        setHero(red ? R.color.verdict_red
                : (inconclusive ? R.color.verdict_neutral : R.color.verdict_green));
        icon.setImageResource(red ? R.drawable.ic_verdict_fake
                : (inconclusive ? R.drawable.ic_verdict_error : R.drawable.ic_verdict_real));
        // A missing title falls back to the red or green strings, chosen by redness alone.
        titleBn.setText(result.title != null ? result.title.bn
                : getString(red ? R.string.fallback_red_bn : R.string.fallback_green_bn));
        titleEn.setText(result.title != null ? result.title.en
                : getString(red ? R.string.fallback_red_en : R.string.fallback_green_en));
        explanationBn.setText(result.explanation != null ? result.explanation.bn : "");
        explanationEn.setText(result.explanation != null ? result.explanation.en : "");
        // Confidence is a fraction scaled to a percentage, and null becomes 0. For example, 0.72
        // becomes 72, which is a mid certainty.
        int pct = result.confidence != null
                ? (int) Math.round(result.confidence * 100) : 0;
        certaintyWord.setText(pct >= VERY_SURE ? R.string.certainty_high
                : pct >= FAIRLY_SURE ? R.string.certainty_mid : R.string.certainty_low);
        confidenceLabel.setText(getString(R.string.confidence_fmt, pct));
        confidenceBar.setProgressTintList(android.content.res.ColorStateList.valueOf(
                ContextCompat.getColor(this, red ? R.color.verdict_red
                        : (inconclusive ? R.color.verdict_neutral : R.color.verdict_green))));
        // The bar animates from 0 up to the percentage over 700 ms.
        ObjectAnimator.ofInt(confidenceBar, "progress", 0, pct).setDuration(700).start();
        certaintyCard.setVisibility(View.VISIBLE);
        advice.setText(red ? R.string.advice_red
                : (inconclusive ? R.string.advice_unsure : R.string.advice_green));
        adviceIcon.setImageResource(red ? R.drawable.ic_warning
                : (inconclusive ? R.drawable.ic_info : R.drawable.ic_check_circle));
        int tint = ContextCompat.getColor(this, red ? R.color.status_bad
                : (inconclusive ? R.color.text_muted : R.color.status_ok));
        adviceIcon.setImageTintList(android.content.res.ColorStateList.valueOf(tint));
        adviceCard.setVisibility(View.VISIBLE);

        // Playful reveal.
        icon.setScaleX(0.3f);
        icon.setScaleY(0.3f);
        icon.animate().scaleX(1f).scaleY(1f).setDuration(450)
                .setInterpolator(new OvershootInterpolator(2f)).start();
        // A red result vibrates only when the preference allows it, and otherwise gives no haptic
        // at all. Every non-red result, inconclusive included, gets the confirm haptic.
        if (red && UiPrefs.vibrateOnFake(this)) {
            buzz();
        } else if (!red) {
            root.performHapticFeedback(HAPTIC_CONFIRM);
        }

        // Inconclusive results are not recorded.
        if (!inconclusive) UiPrefs.recordCheck(this, red, result.kind);

        if (result.matchedClaim != null) {
            detail.setText(getString(R.string.matched_claim_fmt,
                    result.matchedClaim.claimBn, result.matchedClaim.claimEn));
            detail.setVisibility(View.VISIBLE);
        } else {
            detail.setVisibility(View.GONE);
        }
        // Only a rendered result is stored, so the share action works only after showResult.
        lastResult = result;
        retryButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
        showResultGroup();
    }

    private void buzz() {
        // Vibrate with the fake pattern; fall back to view haptics without a vibrator.
        Vibrator vibrator = Build.VERSION.SDK_INT >= 31
                ? getSystemService(VibratorManager.class).getDefaultVibrator()
                : (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Without a usable vibrator, a reject haptic on the root view stands in for the pattern.
        if (vibrator == null || !vibrator.hasVibrator()) {
            root.performHapticFeedback(HAPTIC_REJECT);
        } else if (Build.VERSION.SDK_INT >= 26) {
            // A repeat index of -1 plays the waveform once.
            vibrator.vibrate(VibrationEffect.createWaveform(FAKE_BUZZ, -1));
        } else {
            vibrator.vibrate(FAKE_BUZZ, -1);
        }
    }

    private void shareResult() {
        // Sharing needs both a title and an explanation; without them the button does nothing.
        if (lastResult == null || lastResult.title == null || lastResult.explanation == null) return;
        // The marker depends only on redness, so an inconclusive result is shared with the check
        // mark.
        String body = (lastResult.isRed() ? "⚠️ " : "✅ ") + lastResult.title.bn + " · "
                + lastResult.title.en + "\n\n"
                + lastResult.explanation.bn + "\n\n"
                + lastResult.explanation.en + "\n\n"
                + getString(R.string.share_result_footer);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(send, getString(R.string.share_result_chooser));
        // Never route a result back into this activity — that would re-check it.
        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                new android.content.ComponentName[]{new android.content.ComponentName(this,
                        VerdictActivity.class)});
        startActivity(chooser);
    }

    private void showError(int messageRes) {
        handler.removeCallbacksAndMessages(null);
        setHero(R.color.verdict_neutral);
        icon.setImageResource(R.drawable.ic_verdict_error);
        titleBn.setText(R.string.error_title_bn);
        titleEn.setText(R.string.error_title_en);
        // Split the "Bengali\nEnglish" resource into its two lines.
        String[] lines = getString(messageRes).split("\n", 2);
        explanationBn.setText(lines[0]);
        explanationEn.setText(lines.length > 1 ? lines[1] : "");
        certaintyCard.setVisibility(View.GONE);
        adviceCard.setVisibility(View.GONE);
        detail.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.GONE);
        showResultGroup();
    }

    private void showResultGroup() {
        // Stops the loading pulse before the loading group is hidden.
        if (loadingPulse != null) loadingPulse.cancel();
        loadingGroup.setVisibility(View.GONE);
        resultGroup.setVisibility(View.VISIBLE);
        // Starts the group transparent and fades it in over 250 ms.
        resultGroup.setAlpha(0f);
        resultGroup.animate().alpha(1f).setDuration(250).start();
    }

    private void setBackground(int colorRes) {
        // Used only by the loading state; result and error screens colour the root through
        // setHero.
        root.setBackgroundColor(ContextCompat.getColor(this, colorRes));
    }

    /** Tints the hero and gives the root the same background color. */
    private void setHero(int colorRes) {
        int color = ContextCompat.getColor(this, colorRes);
        hero.setBackgroundTintList(android.content.res.ColorStateList.valueOf(color));
        root.setBackgroundColor(color);
    }

    /**
     * Maps 413 to too large, 415 to unsupported and 404 to expired. Anything else, including a 2xx
     * reply with an unusable body, maps to the server error.
     */
    private static int errorForHttp(int code) {
        if (code == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) return R.string.error_too_large;
        if (code == HttpURLConnection.HTTP_UNSUPPORTED_TYPE) return R.string.error_unsupported;
        if (code == HttpURLConnection.HTTP_NOT_FOUND) return R.string.error_expired;
        return R.string.error_server;
    }

    private static int errorForThrowable(Throwable t) {
        // A failed host lookup or a refused connection is shown as having no internet.
        if (t instanceof UnknownHostException || t instanceof ConnectException) {
            return R.string.error_no_internet;
        }
        if (t instanceof SocketTimeoutException) return R.string.error_timeout;
        return R.string.error_server;
    }

    private void deleteTempFile() {
        // The field is cleared before deleting, so a second call finds null; the delete result is
        // ignored.
        File f = tempFile;
        tempFile = null;
        if (f != null) //noinspection ResultOfMethodCallIgnored (best-effort delete)
            f.delete();
    }

}
