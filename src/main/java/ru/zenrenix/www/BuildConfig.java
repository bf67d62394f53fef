package ru.zenrenix.www;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.zenrenix.www";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tmdriver";
  public static final int VERSION_CODE = 198;
  public static final String VERSION_NAME = "@string/app_version";
}
