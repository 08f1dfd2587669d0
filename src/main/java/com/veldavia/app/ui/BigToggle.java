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
 * A large on/off switch: a pill track with a round thumb, left and muted when off, right and in
 * the accent colour when on. A click does not flip it; the owner calls setChecked.
 */
public class BigToggle extends View {

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private boolean checked;
  /** Thumb position, 0 at the left (off) to 1 at the right (on). */
  private float position;
  private ValueAnimator animator;

  public BigToggle(Context context, AttributeSet attrs) {
    super(context, attrs);
    setClickable(true);
    setContentDescription(context.getString(R.string.toggle_off));
  }

  public boolean isChecked() {
    return checked;
  }

  public void setChecked(boolean checked, boolean animate) {
    this.checked = checked;
    setContentDescription(getContext().getString(checked ? R.string.toggle_on : R.string.toggle_off));
    if (animator != null) animator.cancel();
    float target = checked ? 1f : 0f;
    if (animate) {
      animator = ValueAnimator.ofFloat(position, target).setDuration(200);
      animator.addUpdateListener(a -> {
        position = (float) a.getAnimatedValue();
        invalidate();
      });
      animator.start();
    } else {
      position = target;
      invalidate();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float w = getWidth(), h = getHeight(), r = h / 2f, inset = h * 0.1f;
    paint.setColor(ContextCompat.getColor(getContext(), checked ? R.color.accent : R.color.outline));
    canvas.drawRoundRect(0, 0, w, h, r, r, paint);
    paint.setColor(ContextCompat.getColor(getContext(), R.color.surface));
    float cx = r + position * (w - 2 * r);
    canvas.drawCircle(cx, r, r - inset, paint);
  }
}
