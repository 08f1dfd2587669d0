package com.veldavia.app;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Edge-to-edge helper: pads a view so content clears the system bars and the keyboard. */
final class Insets {

  private Insets() {}

  /**
   * Call once per view. A later call would capture padding that already includes the bars as its
   * base.
   */
  static void padForSystemBars(View v) {
    // Capture the XML padding once; each inset callback applies it over the freshly measured bars
    // so padding never accumulates across repeated inset passes.
    final int basePaddingLeft = v.getPaddingLeft();
    final int basePaddingTop = v.getPaddingTop();
    final int basePaddingRight = v.getPaddingRight();
    final int basePaddingBottom = v.getPaddingBottom();
    ViewCompat.setOnApplyWindowInsetsListener(
        v,
        (view, insets) -> {
          // Combining the types gives the larger inset per side, so the keyboard replaces the
          // navigation bar inset rather than adding to it.
          androidx.core.graphics.Insets bars =
              insets.getInsets(
                  WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime());
          view.setPadding(
              basePaddingLeft + bars.left,
              basePaddingTop + bars.top,
              basePaddingRight + bars.right,
              basePaddingBottom + bars.bottom);
          // Consumed here so child views do not pad for the same bars again.
          return WindowInsetsCompat.CONSUMED;
        });
  }
}
