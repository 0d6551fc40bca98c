package com.velnenor.wallpaper.liquid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnenor.wallpaper.light.j81";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lightJ81";
  public static final int VERSION_CODE = 2097184;
  public static final String VERSION_NAME = "1.0.A.0.32";
}
