/*
 * Wraps one private shared-preferences file, reached through the application context, that holds
 * display settings and small usage statistics. Theme, text size and vibration are simple keyed
 * values whose defaults are system, large and on, and setTheme also pushes the mode to AppCompat.
 * recordCheck is the only writer of the statistics: it bumps two counters, prepends to a capped
 * recent-checks string and tallies today in a capped per-day string, all in one apply(). The
 * readers parse those strings back and skip malformed entries.
 */
package com.veldavia.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Display preferences + lightweight local stats (check counts, recent checks,
 * per-day totals), kept in on-device shared preferences.
 */
public final class UiPrefs {

    private static final String PREFS = "veldavia_ui";
    private static final String KEY_THEME = "theme";
    private static final String KEY_TEXT_SIZE = "text_size";

    public static final String THEME_SYSTEM = "system";
    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK = "dark";

    public static final int SIZE_SMALL = 0;
    public static final int SIZE_MEDIUM = 1;
    public static final int SIZE_LARGE = 2;

    private UiPrefs() { }

    public static String theme(Context ctx) {
        // System is the default when nothing is stored.
        return prefs(ctx).getString(KEY_THEME, THEME_SYSTEM);
    }

    /** Persists the choice and applies it live. */
    public static void setTheme(Context ctx, String theme) {
        prefs(ctx).edit().putString(KEY_THEME, theme).apply();
        applyTheme(theme);
    }

    static void applyTheme(String theme) {
        // Any value other than light or dark, including system or null, follows the system.
        int mode = THEME_LIGHT.equals(theme) ? AppCompatDelegate.MODE_NIGHT_NO
                : THEME_DARK.equals(theme) ? AppCompatDelegate.MODE_NIGHT_YES
                : AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        AppCompatDelegate.setDefaultNightMode(mode);
    }

    // ---- text size (user-tunable font scale) ----

    public static int textSize(Context ctx) {
        // Large is the default when nothing is stored.
        return prefs(ctx).getInt(KEY_TEXT_SIZE, SIZE_LARGE);
    }

    public static void setTextSize(Context ctx, int size) {
        // Unlike setTheme, this applies nothing. SettingsActivity recreates itself after calling
        // it.
        prefs(ctx).edit().putInt(KEY_TEXT_SIZE, size).apply();
    }

    /**
     * Indexed by SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE.
     */
    private static final float[] FONT_SCALES = { 0.90f, 1.00f, 1.15f };

    /** Font scale for the chosen text size; out-of-range values fall back to large. */
    public static float fontScale(Context ctx) {
        int size = textSize(ctx);
        // A stored 7 or -1 becomes index 2 and gives 1.15.
        if (size < 0 || size >= FONT_SCALES.length) size = SIZE_LARGE;
        return FONT_SCALES[size];
    }

    /** Whether to vibrate when a check flags a fake. Default on. */
    public static boolean vibrateOnFake(Context ctx) {
        return prefs(ctx).getBoolean(KEY_VIBRATE, true);
    }

    public static void setVibrateOnFake(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(KEY_VIBRATE, on).apply();
    }
    private static final String KEY_VIBRATE = "vibrate_on_fake";

    // ---- stats ----

    private static final String KEY_CHECKS = "stat_checks";
    private static final String KEY_FAKES = "stat_fakes";
    private static final String KEY_RECENT = "recent";   // "time|red|kind;time|red|kind;…"
    private static final String KEY_DAYS = "day_counts"; // "yyyyMMdd:count;…"
    /**
     * One new entry plus at most MAX_RECENT - 1 older ones, so the list never holds more than
     * five.
     */
    private static final int MAX_RECENT = 5;
    /**
     * Day tallies kept, today included.
     */
    private static final int MAX_DAYS = 14;

    /**
     * One parsed recent-check entry. time is epoch milliseconds from System.currentTimeMillis, and
     * kind, when written here, is one of the kindOf results.
     */
    public static final class Check {
        public final long time;
        public final boolean red;
        public final String kind;

        Check(long time, boolean red, String kind) {
            this.time = time;
            this.red = red;
            this.kind = kind;
        }
    }

    /** Records one completed check: counters + a "recent" entry + today's tally. */
    public static void recordCheck(Context ctx, boolean red, String source) {
        SharedPreferences p = prefs(ctx);
        // Recent list: prepend newest, keep the last few.
        StringBuilder recent = new StringBuilder()
                .append(System.currentTimeMillis()).append('|')
                .append(red ? 1 : 0).append('|').append(kindOf(source));
        // Existing entries are read back through the parser, so malformed ones are dropped when
        // the string is rewritten.
        List<Check> existing = recentChecks(ctx);
        // Copies at most 4 older entries in their stored newest-first order, so once five are
        // stored the oldest falls off.
        for (int i = 0; i < existing.size() && i < MAX_RECENT - 1; i++) {
            Check c = existing.get(i);
            recent.append(';').append(c.time).append('|')
                    .append(c.red ? 1 : 0).append('|').append(c.kind);
        }
        // All four keys go through one editor, so they are committed together.
        p.edit()
                .putInt(KEY_CHECKS, p.getInt(KEY_CHECKS, 0) + 1)
                .putInt(KEY_FAKES, p.getInt(KEY_FAKES, 0) + (red ? 1 : 0))
                .putString(KEY_RECENT, recent.toString())
                .putString(KEY_DAYS, bumpToday(p.getString(KEY_DAYS, "")))
                .apply();
    }

    public static int checksDone(Context ctx) { return prefs(ctx).getInt(KEY_CHECKS, 0); }

    public static int fakesCaught(Context ctx) { return prefs(ctx).getInt(KEY_FAKES, 0); }

    public static List<Check> recentChecks(Context ctx) {
        List<Check> out = new ArrayList<>();
        String raw = prefs(ctx).getString(KEY_RECENT, "");
        // An unset key yields an empty list. Otherwise each ';' entry is a time|flag|kind triple.
        if (raw.isEmpty()) return out;
        for (String entry : raw.split(";")) {
            String[] f = entry.split("\\|");
            if (f.length != 3) continue;
            try {
                // Any flag other than "1" counts as not red.
                out.add(new Check(Long.parseLong(f[0]), "1".equals(f[1]), f[2]));
            } catch (NumberFormatException ignored) { }
        }
        return out;
    }

    /** Checks per day for the last {@code days} days, oldest first. */
    public static int[] checksPerDay(Context ctx, int days) {
        Map<String, Integer> tally = parseDays(prefs(ctx).getString(KEY_DAYS, ""));
        int[] out = new int[days];
        Calendar cal = Calendar.getInstance();
        // Fills from the end: for days = 3, out[2] is today, out[1] yesterday and out[0] two days
        // ago, with 0 for any day without a tally.
        for (int i = days - 1; i >= 0; i--) {
            String key = dayKey(cal.getTime());
            Integer c = tally.get(key);
            out[i] = c != null ? c : 0;
            // Stepping by DAY_OF_YEAR rolls across month and year ends.
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }
        return out;
    }

    private static String bumpToday(String raw) {
        String today = dayKey(new Date());
        Map<String, Integer> tally = parseDays(raw);
        Integer cur = tally.get(today);
        // If today's entry reads T:3 it becomes T:4; with no entry it starts at T:1.
        StringBuilder out = new StringBuilder(today).append(':').append(cur != null ? cur + 1 : 1);
        // Keep the newest MAX_DAYS entries.
        int kept = 1;
        // Stored entries are newest first because each write puts today at the front, so stopping
        // at MAX_DAYS drops the oldest days. Today's old entry is skipped because it was just
        // rewritten.
        for (String entry : raw.split(";")) {
            if (kept >= MAX_DAYS) break;
            if (entry.isEmpty() || entry.startsWith(today + ":")) continue;
            out.append(';').append(entry);
            kept++;
        }
        return out.toString();
    }

    private static Map<String, Integer> parseDays(String raw) {
        Map<String, Integer> tally = new HashMap<>();
        for (String entry : raw.split(";")) {
            // Entries without exactly one colon, including the empty string from splitting "", are
            // skipped, and a count that fails to parse is ignored.
            String[] f = entry.split(":");
            if (f.length != 2) continue;
            try { tally.put(f[0], Integer.parseInt(f[1])); } catch (NumberFormatException ignored) { }
        }
        return tally;
    }

    private static String dayKey(Date d) {
        // Locale.US keeps the key's digits fixed whatever language the app uses, and the default
        // time zone decides where a day ends.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(d);
    }

    private static String kindOf(String source) {
        if (source == null) return "text";
        // video is tested first, so a source naming both video and photo counts as video. A null
        // or unmatched source is text.
        if (source.contains("video")) return "video";
        if (source.contains("image") || source.contains("photo")) return "photo";
        return "text";
    }

    private static SharedPreferences prefs(Context ctx) {
        // The application context gives every caller the same preferences file whichever Context
        // is passed, and MODE_PRIVATE limits it to this app.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
