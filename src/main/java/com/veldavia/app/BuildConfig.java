package com.veldavia.app;

/** Build configuration. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.veldavia.app";
  public static final String BUILD_TYPE = "release";
public static final String VERSION_NAME = "0.4.0";
public static final int VERSION_CODE = 2;
  public static final String API_BASE_URL = "https://YOUR-BACKEND.up.railway.app/";
  public static final boolean DEMO_BUBBLE = false;
}
