package com.veldavia.app;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base screen that applies the user's font-size preference. The factor is baked into the resources'
 * configuration, so every sp text in the view hierarchy (and anything inflated from these contexts)
 * scales at once. Resolution-independent dips do not scale, keeping the layout geometry intact.
 */
public abstract class BaseActivity extends AppCompatActivity {

  /**
   * Upper bound on the combined scale; without it a large system setting times a large preference
   * can push text past the layout.
   */
  private static final float MAX_FONT_SCALE = 2.0f;
  private float appliedScale;

  @Override
  protected void attachBaseContext(Context newBase) {
    // The raw preference, not the capped result, is kept so the check in onResume compares like
    // with like.
    appliedScale = UiPrefs.fontScale(newBase);
    // Copy so the base context's configuration is left unchanged.
    Configuration configuration = new Configuration(newBase.getResources().getConfiguration());
    // System scale times preference, capped. For example, 1.3 × 1.75 = 2.275, which becomes 2.0.
    configuration.fontScale = Math.min(configuration.fontScale * appliedScale, MAX_FONT_SCALE);
    super.attachBaseContext(newBase.createConfigurationContext(configuration));
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The preference can change in another screen; recreate once so every view picks it up.
    if (UiPrefs.fontScale(this) != appliedScale) recreate();
  }
}
