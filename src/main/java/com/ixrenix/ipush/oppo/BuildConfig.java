package com.ixrenix.ipush.oppo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ixrenix.ipush.oppo";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_VER = "5.3.1.5";
}
