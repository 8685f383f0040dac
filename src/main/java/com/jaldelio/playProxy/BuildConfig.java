package com.jaldelio.playProxy;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaldelio.playProxy";
  public static final String BUILD_TYPE = "release";
}
