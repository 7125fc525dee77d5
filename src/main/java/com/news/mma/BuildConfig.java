package com.news.mma;

/**
 * Automatic build config.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obvovia.literss.paid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "litersspaid";
  public static final int VERSION_CODE = 29;
  public static final String VERSION_NAME = "2.4.1";
}
