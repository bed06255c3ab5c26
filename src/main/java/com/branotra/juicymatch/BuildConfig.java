package com.branotra.juicymatch;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "fit.juicymatch.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.9.1";
  public static final String PLAYER_API_BASE_URL = "https://player-api.example";
  public static final boolean ADS_ENABLED = Boolean.parseBoolean("false");
}
