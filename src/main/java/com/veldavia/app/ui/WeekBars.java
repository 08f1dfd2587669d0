/*
 * Bar chart of daily counts. setCounts stores a copy and sets the grow factor, either straight to
 * 1 or animated from 0 to 1 over 500 ms, redrawing each time. onDraw gives each entry an equal
 * slot with a full-height background, then draws a bar scaled by its count over the largest count
 * and by grow.
 */
package com.veldavia.app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.veldavia.app.R;

/**
 * Bar chart of checks per day, oldest first and today last. Bars are scaled to the largest
 * count; every day keeps a faint slot so an empty day still shows.
 */
public class WeekBars extends View {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private int[] counts = new int[0];
  /** Growth of the bars, 0 to 1. */
  private float grow = 1f;

  public WeekBars(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCounts(int[] counts, boolean animate) {
    // Copied, so later changes to the caller's array do not change the chart.
    this.counts = counts.clone();
    if (animate) {
      ValueAnimator a = ValueAnimator.ofFloat(0f, 1f).setDuration(500);
      a.addUpdateListener(v -> {
        grow = (float) v.getAnimatedValue();
        invalidate();
      });
      a.start();
    } else {
      grow = 1f;
      invalidate();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int n = counts.length;
    // An empty array draws nothing.
    if (n == 0) return;
    int max = 0;
    for (int c : counts) max = Math.max(max, c);
    // A width of 700 with 7 days gives slots of 100 px, a gap of 20 px, bars 80 px wide and a
    // corner radius of 40, so the bar ends are round.
    float slot = getWidth() / (float) n, gap = slot * 0.2f, h = getHeight(), r = (slot - gap) / 2f;
    int slotColor = ContextCompat.getColor(getContext(), R.color.segment_bg);
    int todayColor = ContextCompat.getColor(getContext(), R.color.accent);
    int pastColor = ContextCompat.getColor(getContext(), R.color.accent_soft);
    for (int i = 0; i < n; i++) {
      float left = i * slot + gap / 2f, right = left + slot - gap;
      paint.setColor(slotColor);
      canvas.drawRoundRect(left, 0, right, h, r, r, paint);
      // Skipping zero counts also keeps max at 0 from ever being used as a divisor when every day
      // is empty.
      if (counts[i] == 0) continue;
      // With counts {1, 4, 2}, a height of 200 and grow at 1, the bar for 2 gets its top at 200 −
      // 200·2/4 = 100.
      float top = h - h * grow * counts[i] / max;
      // Only the last entry uses the strong accent colour.
      paint.setColor(i == n - 1 ? todayColor : pastColor);
      canvas.drawRoundRect(left, top, right, h, r, r, paint);
    }
  }
}
