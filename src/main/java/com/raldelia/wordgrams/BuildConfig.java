package com.raldelia.wordgrams;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.raldelia.wordgrams";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.67.19799";
  public static final int VERSION_CODE = 1019799;
}
