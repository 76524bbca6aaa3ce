package com.honeywell;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.honeywell";
  public static final String BUILD_TYPE = "release";
  public static final String CR_API_VERSION = "";
}
