package com.obleria;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obleria";
  public static final String BUILD_TYPE = "release";
  public static final String APP_NAME = "inspectionmanager";
  public static final int VERSION_CODE = 240;
  public static final String VERSION_NAME = "1.2.40";
}
