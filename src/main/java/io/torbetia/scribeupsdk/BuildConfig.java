package io.torbetia.scribeupsdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.torbetia.scribeupsdk";
  public static final String BUILD_TYPE = "release";
  public static final String BASE_URL = "https://api.vendor.example";
  public static final String SDK_VERSION = "0.10.2";
}
