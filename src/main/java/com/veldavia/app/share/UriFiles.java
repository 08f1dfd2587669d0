package com.veldavia.app.share;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies shared content into the app's cache so it can be uploaded as a file. */
public final class UriFiles {

  /** The content is larger than the cap. */
  public static final class TooLargeException extends IOException {
    TooLargeException(long maxBytes) {
      super("larger than " + maxBytes + " bytes");
    }
  }

  private UriFiles() {}

  /** Copies the content into a new cache file; on any failure no partial file is left. */
  public static File copyToCache(Context ctx, Uri uri, String mimeType, long maxBytes)
      throws IOException {
    File out = File.createTempFile("shared_", null, ctx.getCacheDir());
    try (InputStream in = ctx.getContentResolver().openInputStream(uri);
        OutputStream os = new FileOutputStream(out)) {
      if (in == null) throw new FileNotFoundException(String.valueOf(uri));
      byte[] buf = new byte[64 * 1024];
      long total = 0;
      for (int n; (n = in.read(buf)) != -1; ) {
        total += n;
        if (total > maxBytes) throw new TooLargeException(maxBytes);
        os.write(buf, 0, n);
      }
    } catch (IOException | RuntimeException e) {
      out.delete();
      throw e;
    }
    return out;
  }

  /** The provider's display name for the content, or the fallback. */
  public static String displayName(Context ctx, Uri uri, String fallback) {
    try (Cursor c =
        ctx.getContentResolver()
            .query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      String name = c != null && c.moveToFirst() ? c.getString(0) : null;
      if (name != null && !name.isEmpty()) return name;
    } catch (RuntimeException ignored) {
      // A provider without the column, or a file URI, has no display name.
    }
    return fallback;
  }
}
