package com.veldavia.app;

import android.app.Application;

/**
 * Application entry. Applies the saved night-mode setting process-wide before any activity inflates
 * so the very first frame already has the right light/dark colors.
 */
public class VeldaviaApp extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // Night mode is process-wide, so it is set once here rather than in each screen.
    UiPrefs.applyTheme(UiPrefs.theme(this));
  }
}
