package com.synedex.adjutant;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.synedex.adjutant";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.0.3";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final int VERSION_CODE = 6;
}
