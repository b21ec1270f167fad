package com.sybenia.insight;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sybenia.insight";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "env4Prod";
  public static final int VERSION_CODE = 86;
  public static final String VERSION_NAME = "2.0.2";
  public static final String ENV_URL = "https://app.example/";
}
