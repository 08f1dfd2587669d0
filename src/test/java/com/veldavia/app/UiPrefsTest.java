/*
 * Checks UiPrefs' per-day check tally, kept as a date:count string in SharedPreferences, and how a
 * stored text size maps to a font scale.
 */
package com.veldavia.app;

import static org.junit.Assert.*;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiPrefsTest {

  private final Context app = RuntimeEnvironment.getApplication();

  private static String daysAgo(int days) {
    // Uses local time, so keys match the day UiPrefs treats as today.
    Calendar cal = Calendar.getInstance();
    cal.add(Calendar.DAY_OF_YEAR, -days);
    // Locale.US keeps the digits ASCII whatever the default locale is.
    return new SimpleDateFormat("yyyyMMdd", Locale.US).format(cal.getTime());
  }

  @Test public void dayTallyKeepsTwoWeeksAndPlacesTodayLast() {
    StringBuilder days = new StringBuilder();
    // Seeds twenty past days, with the day i days ago counted i times, then records one check
    // today.
    for (int i = 1; i <= 20; i++) days.append(daysAgo(i)).append(':').append(i).append(';');
    app.getSharedPreferences("veldavia_ui", Context.MODE_PRIVATE).edit()
        .putString("day_counts", days.toString()).commit();
    UiPrefs.recordCheck(app, false, null);
    // Oldest first: six days ago holds 6, down to 1 yesterday, then today's single check last.
    assertArrayEquals(new int[] {6, 5, 4, 3, 2, 1, 1}, UiPrefs.checksPerDay(app, 7));
    int[] month = UiPrefs.checksPerDay(app, 30);
    // In a 30-day result index 29-d is d days ago; fourteen days ago reads 0 although 14 was
    // seeded, while thirteen days ago keeps 13.
    assertEquals(0, month[30 - 1 - 14]);
    assertEquals(13, month[30 - 1 - 13]);
  }

  @Test public void unknownTextSizeReadsAsLarge() {
    // 7 matches no size constant and reads as large, scale 1.15.
    UiPrefs.setTextSize(app, 7);
    assertEquals(1.15f, UiPrefs.fontScale(app), 0);
    UiPrefs.setTextSize(app, UiPrefs.SIZE_SMALL);
    assertEquals(0.9f, UiPrefs.fontScale(app), 0);
  }
}
