package com.galnomex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galnomex.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10000;
  public static final String VERSION_NAME = "1.0.0";
  // Field from default config.
  public static final String OAK = "YOUR_APP_KEY";
  // Field from default config.
  public static final String UTSVersion = "33433335313836";
}
