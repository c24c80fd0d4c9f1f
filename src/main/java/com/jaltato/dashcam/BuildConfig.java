package com.jaltato.dashcam;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaltato.dashcam";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Machlink2";
  public static final int VERSION_CODE = 1351;
  public static final String VERSION_NAME = "2.4.2";
}
