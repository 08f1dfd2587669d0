package com.veldavia.app;

import static com.veldavia.app.TestSupport.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.veldavia.app.api.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VerdictActivityTest {

  private final Context app = RuntimeEnvironment.getApplication();

  private static Intent text(String text) {
    return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
  }

  private VerdictActivity open(Intent intent) throws Exception {
    VerdictActivity a = Robolectric.buildActivity(VerdictActivity.class,
        intent.setClass(app, VerdictActivity.class)).setup().get();
    await(() -> a.findViewById(R.id.result_group).getVisibility() == View.VISIBLE, 500);
    return a;
  }

  private static String shown(VerdictActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test public void falseClaimShowsRedVerdictAndIsRecorded() throws Exception {
    try (TestSupport.Stub stub = new TestSupport.Stub("--delay-ms", "300")) {
      ApiClient.setBaseUrl(app, stub.url);
      VerdictActivity a = open(text("  Drinking hot water with salt cures COVID-19  "));
      assertEquals("This claim is false", shown(a, R.id.verdict_title_en));
      assertEquals("100% confidence", shown(a, R.id.confidence_label));
      assertEquals(1, UiPrefs.fakesCaught(app));
    }
  }
}
