package com.veldavia.app.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.veldavia.app.BuildConfig;

import okhttp3.HttpUrl;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Builds the backend client for the server address saved in Settings. */
public final class ApiClient {

  private static final String PREFS = "veldavia_api";
  private static final String KEY_BASE_URL = "base_url";

  private static ApiService service;
  private static String serviceUrl;

  private ApiClient() {}

  /** The client for the saved address, rebuilt only when the address changed. */
  public static synchronized ApiService get(Context ctx) {
    String url = getBaseUrl(ctx);
    if (service == null || !url.equals(serviceUrl)) {
      Handler main = new Handler(Looper.getMainLooper());
      service =
          new Retrofit.Builder()
              .baseUrl(url)
              .addConverterFactory(GsonConverterFactory.create())
              // Callbacks touch views, so they are delivered on the main thread.
              .callbackExecutor(main::post)
              .build()
              .create(ApiService.class);
      serviceUrl = url;
    }
    return service;
  }

  public static String getBaseUrl(Context ctx) {
    return prefs(ctx).getString(KEY_BASE_URL, BuildConfig.API_BASE_URL);
  }

  /**
   * Saves text that is an http(s) address, with the trailing slash Retrofit needs, and returns
   * true; anything else returns false and keeps the saved address.
   */
  public static boolean setBaseUrl(Context ctx, String text) {
    String url = text == null ? "" : text.trim();
    if (!url.endsWith("/")) url += "/";
    HttpUrl parsed = HttpUrl.parse(url);
    if (parsed == null) return false;
    prefs(ctx).edit().putString(KEY_BASE_URL, parsed.toString()).apply();
    return true;
  }

  private static SharedPreferences prefs(Context ctx) {
    return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
