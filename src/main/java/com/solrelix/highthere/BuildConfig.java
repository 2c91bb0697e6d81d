package com.solrelix.highthere;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrelix.highthere";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dev";
  public static final int VERSION_CODE = 22028;
  public static final String VERSION_NAME = "2.2.7";
}
