/*
 * Bottom navigation bar. Each tab's index is the number of children present when addTab is called.
 * The selected index is the only state: a click on another tab restyles and animates through
 * select and then notifies the selected listener, and a click on the selected tab only notifies
 * the reselected listener. Calling select directly moves the selection without notifying anyone.
 */
package com.veldavia.app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.veldavia.app.R;

/** Bottom navigation: a row of icon-and-label tabs, one of them selected. */
public class FloatingNavBar extends LinearLayout {

  public interface OnTabSelectedListener {
    void onTabSelected(int index);
  }

  public interface OnTabReselectedListener {
    void onTabReselected(int index);
  }

  private int selected;
  private OnTabSelectedListener selectedListener;
  private OnTabReselectedListener reselectedListener;

  public FloatingNavBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
  }

  public void addTab(int iconRes, int labelRes) {
    // The index is captured once, so tabs must be added only through addTab. style also casts
    // every child to TextView.
    final int index = getChildCount();
    TextView tab = new TextView(getContext());
    tab.setText(labelRes);
    tab.setGravity(Gravity.CENTER);
    tab.setTextSize(12);
    tab.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
    int pad = Math.round(6 * getResources().getDisplayMetrics().density);
    tab.setPadding(pad, pad, pad, pad);
    tab.setCompoundDrawablePadding(pad / 2);
    tab.setOnClickListener(v -> onTabClick(index));
    addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    // The new tab is styled at once, so a selection made before any tabs existed is shown as soon
    // as that tab is added. With the default of 0, the first tab starts selected.
    style(index, index == selected);
  }

  private void onTabClick(int index) {
    // A repeat tap never calls select; only the reselected listener hears about it.
    if (index == selected) {
      if (reselectedListener != null) reselectedListener.onTabReselected(index);
      return;
    }
    select(index, true);
    if (selectedListener != null) selectedListener.onTabSelected(index);
  }

  /** Moves the selection without calling a listener. */
  public void select(int index, boolean animate) {
    int old = selected;
    selected = index;
    for (int i = 0; i < getChildCount(); i++) style(i, i == index);
    // The index check lets select be called before the tab exists: the index is stored, and addTab
    // styles that tab later.
    if (animate && old != index && index < getChildCount()) {
      // The new tab starts at 85% size and grows back to full size over 180 ms.
      getChildAt(index).setScaleX(0.85f);
      getChildAt(index).setScaleY(0.85f);
      getChildAt(index).animate().scaleX(1f).scaleY(1f).setDuration(180).start();
    }
  }

  public int getSelected() {
    return selected;
  }

  private void style(int index, boolean on) {
    TextView tab = (TextView) getChildAt(index);
    int color = ContextCompat.getColor(getContext(), on ? R.color.accent : R.color.text_muted);
    tab.setSelected(on);
    tab.setTextColor(color);
    tab.setCompoundDrawableTintList(ColorStateList.valueOf(color));
    // Only the selected tab gets the pill background; 0 removes it from the others.
    tab.setBackgroundResource(on ? R.drawable.bg_pill : 0);
  }

  public void setOnTabSelectedListener(OnTabSelectedListener listener) {
    selectedListener = listener;
  }

  public void setOnTabReselectedListener(OnTabReselectedListener listener) {
    reselectedListener = listener;
  }
}
