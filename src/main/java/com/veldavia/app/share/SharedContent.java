package com.veldavia.app.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/** What another app (or this one) shared: a text, or one image or video. */
public final class SharedContent {

  public final String text;
  public final Uri uri;
  public final String mimeType;
  /** Several items were shared; only the first is kept. */
  public final boolean hadMultiple;

  private SharedContent(String text, Uri uri, String mimeType, boolean hadMultiple) {
    this.text = text;
    this.uri = uri;
    this.mimeType = mimeType;
    this.hadMultiple = hadMultiple;
  }

  /** Reads an ACTION_SEND or ACTION_SEND_MULTIPLE intent; null when nothing usable came. */
  public static SharedContent from(Context ctx, Intent intent) {
    if (intent == null) return null;
    if (Intent.ACTION_SEND.equals(intent.getAction())) {
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream != null) return media(ctx, intent, stream, false);
      CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
      if (text == null || text.toString().trim().isEmpty()) return null;
      return new SharedContent(text.toString().trim(), null, "text/plain", false);
    }
    if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
      ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (streams == null || streams.isEmpty() || streams.get(0) == null) return null;
      return media(ctx, intent, streams.get(0), streams.size() > 1);
    }
    return null;
  }

  private static SharedContent media(Context ctx, Intent intent, Uri uri, boolean multiple) {
    // A wildcard or missing type on the intent gives way to the provider's own type.
    String type = intent.getType();
    if (type == null || type.contains("*")) {
      String resolved = ctx.getContentResolver().getType(uri);
      if (resolved != null) type = resolved;
    }
    return new SharedContent(null, uri, type, multiple);
  }

  public boolean isText() {
    return text != null;
  }

  public boolean isSupportedMedia() {
    return mimeType != null && (mimeType.startsWith("image/") || isVideo());
  }

  public boolean isVideo() {
    return mimeType != null && mimeType.startsWith("video/");
  }
}
